/*
 * Checks the Saves module, which keeps one cloud save per player, against a BackendServer whose
 * "save" command is answered by SavesService. Adapters with peer 2 and peer 3 act as two devices
 * over one Communicator, so both share its device id. Tests connect players, write and flush data,
 * then check reads, timestamps, conflicts, refusals and retries through the engine callbacks that
 * EngineSaves records. Retries are driven by advancing the main looper's clock.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import com.obvovel.standin.BackendServer;
import com.obvovel.standin.SavesService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, SavesTest.EngineSaves.class})
public class SavesTest {
    private final BackendServer server = new BackendServer(Backend.KEY);
    private Communicator communicator;

    // Runs for every test, giving the fresh server its save handler and a config without modules.
    public SavesTest() throws Exception {
        new SavesService(server);
        server.setConfig(new JSONObject().put("Refresh", 600));
    }

    @Before
    public void start() throws Exception {
        Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), Backend.params());
    }

    @After
    public void stop() {
        communicator.Release();
        server.close();
    }

    /** The engine's Saves module with the given peer, ready for players. */
    private Saves saves(long peer) throws Exception {
        Saves saves = new Saves(communicator, Backend.adapter("Saves", peer));
        communicator.Start();
        Backend.awaitEngine("SavesModuleReady " + peer);
        return saves;
    }

    // Uses at least n because the same callback string can be logged more than once, for example
    // "SavesStateChanged 2 0" twice per write.
    private static void awaitCount(String call, int n) throws InterruptedException {
        Backend.await(() -> Backend.count(call) >= n);
    }

    private static void write(Saves saves, String text) {
        saves.Write(text.getBytes(StandardCharsets.UTF_8));
        saves.Flush();
    }

    // Passes only when the call throws a RuntimeException with exactly this message. fail throws
    // an AssertionError, which is an Error, so the catch does not swallow it.
    private static void refused(Runnable call, String message) {
        try {
            call.run();
            fail("allowed: " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aSaveWrittenAndFlushedOnOneDeviceIsReadOnAnother() throws Exception {
        Saves phone = saves(2);
        phone.SetPlayerId("ann");
        Backend.awaitEngine("PlayerConnect 2 ann");
        // With no save stored for ann yet, Read gives an empty array rather than null.
        assertEquals(0, phone.Read().length);
        write(phone, "level 7");
        awaitCount("SavesStateChanged 2 0", 2);
        // The login is itself a save request, so the second request is the upload, and it carries
        // ann's uid.
        assertEquals("ann", server.await("save", 2, 10000).getString("uid"));
        assertFalse(phone.IsSavePending());

        Saves tablet = saves(3);
        tablet.SetPlayerId("ann");
        Backend.awaitEngine("PlayerConnect 3 ann");
        assertArrayEquals("level 7".getBytes(StandardCharsets.UTF_8), tablet.Read());
        // The tablet logs in after the upload, so it receives the phone's bytes, timestamp and
        // device id.
        assertEquals(phone.GetTimestamp(), tablet.GetTimestamp());
        assertEquals(communicator.GetDeviceID(), tablet.GetDeviceId());

        phone.UnsetPlayerId();
        Backend.awaitEngine("PlayerDisconnect 2");
        assertFalse(phone.IsPlayerSet());
    }

    @Test
    public void aStaleWriteRaisesAConflictThatResolveConflictSettles() throws Exception {
        // The phone is built before saves(3) so that the single Start there brings up both
        // modules. That is why peer 2's ready callback is awaited separately.
        Saves phone = new Saves(communicator, Backend.adapter("Saves", 2)), tablet = saves(3);
        Backend.awaitEngine("SavesModuleReady 2");
        phone.SetPlayerId("ann");
        tablet.SetPlayerId("ann");
        Backend.awaitEngine("PlayerConnect 2 ann");
        Backend.awaitEngine("PlayerConnect 3 ann");
        write(tablet, "tablet");
        awaitCount("SavesStateChanged 3 0", 2);

        // The phone's write is stale because the tablet uploaded after the phone logged in.
        write(phone, "phone");
        String conflict = Backend.awaitEngine("SavesConflict 2");
        // The conflict carries the server's save id 1, the server's data "tablet" and its
        // timestamp, which match the tablet's.
        assertTrue(conflict, conflict.startsWith("SavesConflict 2 1 tablet " + tablet.GetTimestamp()));
        assertTrue(phone.IsConflictPending());
        refused(() -> phone.Write(new byte[1]), "Cannot write while conflict is pending.");
        // While a conflict is pending, writes are refused, and a resolution must quote the
        // conflict id, here 1 rather than 7.
        refused(() -> phone.ResolveConflict(7, new byte[1], true, true), "Conflict id does not match.");

        phone.ResolveConflict(1, "phone+tablet".getBytes(StandardCharsets.UTF_8), true, true);
        phone.Flush();
        // The fifth save request is the resolved upload, and it names the settled conflict as "1".
        assertEquals("1", server.await("save", 5, 10000).getString("conflict"));
        awaitCount("SavesStateChanged 2 0", 2);
        assertFalse(phone.IsConflictPending());

        // Setting the same player id again disconnects and reconnects the tablet, which loads the
        // merged save.
        tablet.SetPlayerId("ann");
        Backend.awaitEngine("PlayerDisconnect 3");
        awaitCount("PlayerConnect 3 ann", 2);
        assertArrayEquals("phone+tablet".getBytes(StandardCharsets.UTF_8), tablet.Read());
    }

    @Test
    public void writesAreRefusedWithoutTheRequestedPlayerAndFailuresAreRetriedAfterABackOff() throws Exception {
        Saves saves = saves(2);
        refused(() -> saves.Write(new byte[1]), "Cannot write while not connected.");
        saves.SetPlayerId("ann");
        Backend.awaitEngine("PlayerConnect 2 ann");

        // The pending save goes out under the current player before a switch; it fails and waits.
        saves.Write("ann's".getBytes(StandardCharsets.UTF_8));
        // The 500 answers the next request, which is the pending upload still sent under ann.
        server.nextStatuses.add(500);
        saves.SetPlayerId("bob");
        Backend.awaitEngine("SavesConnectionError 2");
        assertTrue(saves.IsSavePending());
        // Until the new player connects, writes are refused with a message different from the one
        // given with no player.
        refused(() -> saves.Write(new byte[1]), "Cannot write while not connected to server with the latest player id.");

        // Fifteen seconds of main looper time covers the back-off, so both the upload and bob's
        // login are retried.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Backend.awaitEngine("PlayerConnect 2 bob");
        // The second save request the server received carries uid ann, so the data written before
        // the switch went out under ann.
        JSONObject upload = server.received("save").get(1);
        assertEquals("ann", upload.getString("uid"));

        // With no save pending, this 500 hits cid's login. It is reported as a player connection
        // error, and writes are refused as when no player is set.
        server.nextStatuses.add(500);
        saves.SetPlayerId("cid");
        Backend.awaitEngine("PlayerConnectionError 2");
        refused(() -> saves.Write(new byte[1]), "Cannot write while not connected.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Backend.awaitEngine("PlayerConnect 2 cid");
    }

    @Test
    public void aPlayerSetBeforeTheServerListConnectsWhenTheListArrives() throws Exception {
        Saves saves = new Saves(communicator, Backend.adapter("Saves", 2));
        saves.SetPlayerId("ann");
        communicator.Start();
        Backend.awaitEngine("SavesModuleReady 2");
        Backend.awaitEngine("PlayerConnect 2 ann");
    }

    @Test
    public void aCutCloudSaveReadsAsEmptyAndAWriteTheServerRefusesIsKeptForTheRetry() throws Exception {
        // The stored handler is kept so it can be put back for the retry.
        BackendServer.Command store = server.commands.get("save");
        // The login is answered with a save cut off after its zlib header.
        server.commands.put("save", query -> new JSONObject().put("status", "fail").put("sid", 1).put("save", "eJw=").put("t", 1).put("did", "d"));
        Saves saves = saves(2);
        saves.SetPlayerId("ann");
        Backend.awaitEngine("PlayerConnect 2 ann");
        // A save that cannot be read is treated as empty rather than failing the connect.
        assertEquals(0, saves.Read().length);

        // A "fail" status with an ordinary HTTP answer also leaves the write pending.
        server.commands.put("save", query -> new JSONObject().put("status", "fail"));
        write(saves, "level 7");
        server.await("save", 2, 10000);
        Backend.await(saves::IsSavePending);
        server.commands.put("save", store);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After the handler is restored and the back-off passes, the third request uploads the
        // kept data under ann, and pending clears.
        assertEquals("ann", server.await("save", 3, 10000).getString("uid"));
        Backend.await(() -> !saves.IsSavePending());
    }

    /** The engine's side of the Saves adapter. */
    @Implements(value = com.obvovel.adsystemnative.Saves.class, isInAndroidSdk = false)
    public static class EngineSaves {
        /**
         * Each shadow replaces a native callback and logs its name, peer and arguments as one
         * string. The conflict's bytes are decoded as UTF-8 so the tests can match the text
         * "tablet".
         */
        @Implementation protected void nativeOnSavesModuleReady(long p) { Backend.engine("SavesModuleReady", p); }
        @Implementation protected void nativeOnPlayerConnect(long p, String id) { Backend.engine("PlayerConnect", p, id); }
        @Implementation protected void nativeOnPlayerDisconnect(long p) { Backend.engine("PlayerDisconnect", p); }
        @Implementation protected void nativeOnPlayerConnectionError(long p) { Backend.engine("PlayerConnectionError", p); }
        @Implementation protected void nativeOnSavesConnectionError(long p) { Backend.engine("SavesConnectionError", p); }
        @Implementation protected void nativeOnSavesConflict(long p, int sid, byte[] save, int t, String did) {
            Backend.engine("SavesConflict", p, sid, new String(save, StandardCharsets.UTF_8), t, did);
        }
        @Implementation protected void nativeOnSavesStateChanged(long p, int state) { Backend.engine("SavesStateChanged", p, state); }
    }
}
