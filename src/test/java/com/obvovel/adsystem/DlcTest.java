/*
 * Tests the DLC module's file list and downloads against a server that offers levels/forest.pak:
 * 5000 random bytes written into a temporary folder. start builds the Communicator and DLC module
 * as the engine would, waits for the list, and registers free space for the download folder
 * through ShadowStatFs. Download steps come back through the EngineDlc shadow into Backend's
 * engine log, tagged with the update id. The shadow can also cancel a download from inside its
 * first progress callback through the shared cancelOnProgress field.
 */
package com.obvovel.adsystem;

import com.obvovel.standin.BackendServer;
import com.obvovel.standin.DlcService;
import com.seldera.gear.GearActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, DlcTest.EngineDlc.class})
public class DlcTest {
    // Each test gets a fresh folder, which the server serves files from and which is deleted
    // afterwards.
    @Rule public TemporaryFolder files = new TemporaryFolder();
    private final BackendServer server = new BackendServer(Backend.KEY);
    // Filled from Random(7), so the bytes are the same on every run. Downloaded files are compared
    // against it.
    private final byte[] forest = new byte[5000];
    private final Map<Integer, Object> params = Backend.params();
    private Communicator communicator;
    private File served;
    /** The module the engine cancels on the first progress it hears. */
    static volatile DLC cancelOnProgress;

    public DlcTest() throws Exception {
        // A long Refresh keeps scheduled refreshes from mixing with the downloads.
        server.setConfig(new JSONObject().put("Refresh", 600));
        new Random(7).nextBytes(forest);
        params.put(66304, 1);
        params.put(66305, 7);
    }

    @After
    public void stop() {
        communicator.Release();
        server.close();
    }

    /** The server offers levels/forest.pak; the engine's DLC module loads the list. */
    private DLC start() throws Exception {
        served = new File(files.newFolder("levels"), "forest.pak");
        Files.write(served.toPath(), forest);
        // Ties the DLC handlers to the server and to the temporary root that holds the file.
        new DlcService(server, files.getRoot());
        Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        DLC dlc = new DLC(communicator, Backend.adapter("DLC", 2), params);
        communicator.Start();
        Backend.awaitEngine("DlcListUpdated 2");
        // Registers plenty of free space for the DLC folder, so downloads pass the space check. A
        // test that lowers it sees failure code 2.
        ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 1000, 1000, 1000);
        return dlc;
    }

    @Test
    public void theListIsLoadedAndCachedAndAFileDownloadsOnce() throws Exception {
        DLC dlc = start();
        // DlcFileSize gives 5 for the 5000-byte file, a scaled size rather than the byte count.
        assertEquals(5, dlc.DlcFileSize("forest.pak"));
        int id = dlc.UpdateDlcFile("forest.pak", false);
        String path = dlc.GetPathToDlcFolder() + "forest.pak";
        // The id returned by UpdateDlcFile tags every later callback. Complete carries the final
        // path inside the DLC folder.
        assertEquals("DlcFileUpdateComplete 2 " + id + " " + path, Backend.awaitEngine("DlcFileUpdateComplete 2"));
        Backend.awaitEngine("DlcFileUpdateStart 2 " + id + " 5000");
        // More than one progress callback shows the file came in pieces, the last reporting 5000
        // of 5000.
        assertTrue(Backend.count("DlcFileUpdateProgress 2 " + id) > 1);
        Backend.awaitEngine("DlcFileUpdateProgress 2 " + id + " 5000 5000");
        assertArrayEquals(forest, Files.readAllBytes(new File(path).toPath()));

        // Updating the unchanged file again reports UpToDate under the same id.
        dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateUpToDate 2 " + id);

        // A new DLC module on the same Communicator reports DlcListLoadedFromCache and knows the
        // file's size at once.
        DLC restarted = new DLC(communicator, Backend.adapter("DLC", 3), params);
        Backend.awaitEngine("DlcListLoadedFromCache 3");
        assertEquals(5, restarted.DlcFileSize("forest.pak"));
    }

    @Test
    public void aCanceledDownloadResumesFromItsPartialFile() throws Exception {
        DLC dlc = start();
        // The shadow cancels on the first progress callback. This leaves a forest.pak.tmp shorter
        // than the file and no completion.
        cancelOnProgress = dlc;
        int id = dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateCanceled 2 " + id);
        long kept = new File(dlc.GetPathToDlcFolder() + "forest.pak.tmp").length();
        assertTrue(kept > 0 && kept < forest.length);
        assertEquals(0, Backend.count("DlcFileUpdateComplete"));

        // Clears the log under the Backend class lock, so the awaits below see only the resumed
        // download's callbacks.
        synchronized (Backend.class) {
            Backend.engine.clear();
        }
        dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateComplete 2 " + id);
        String[] first = Backend.awaitEngine("DlcFileUpdateProgress").split(" ");
        // Fields are name, peer, id, loaded, total. A first loaded count already past the kept
        // bytes shows the download resumed from the partial file.
        assertTrue(Long.parseLong(first[3]) > kept);
        assertArrayEquals(forest, Files.readAllBytes(new File(dlc.GetPathToDlcFolder() + "forest.pak").toPath()));
    }

    @Test
    public void downloadsFailWithoutSpaceOnAWrongMd5AndWithoutTheServer() throws Exception {
        DLC dlc = start();
        String path = dlc.GetPathToDlcFolder() + "forest.pak";
        // Zero free blocks fails the update with code 2.
        ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 1000, 0, 0);
        int id = dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateFailed 2 " + id + " 2");

        ShadowStatFs.registerStats(dlc.GetPathToDlcFolder(), 1000, 1000, 1000);
        // Changing one served byte breaks the MD5 check. The update fails with code 0, and both
        // the file and its .tmp are removed.
        forest[0]++;
        Files.write(served.toPath(), forest);
        dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateFailed 2 " + id + " 0");
        assertFalse(new File(path).exists() || new File(path + ".tmp").exists());

        // With the server closed, the update fails with code 1.
        server.close();
        dlc.UpdateDlcFile("forest.pak", false);
        Backend.awaitEngine("DlcFileUpdateFailed 2 " + id + " 1");
    }

    @Test
    public void aServerWhoseFileFailsItsCheckLeavesTheNextServerTheWholeFile() throws Exception {
        DLC dlc = start();
        // The first server answers every request with 100 wrong bytes; the good one comes second.
        server.http().createContext("/bad/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        // Wraps the existing ss command so that its answer lists the bad server as DLC1 and the
        // real one as DLC2. The bad address is Base64-encoded, in the same form as the value moved
        // from DLC1.
        BackendServer.Command ss = server.commands.get("ss");
        String bad = java.util.Base64.getEncoder().encodeToString((server.base() + "/bad/").getBytes());
        server.commands.put("ss", query -> {
            JSONObject answer = (JSONObject) ss.answer(query);
            return answer.put("DLC2", answer.get("DLC1")).put("DLC1", bad);
        });
        // OnStop then OnStart forces a refresh, and the module then holds both servers.
        AdSystem.OnStop(GearActivity.getInstance());
        AdSystem.OnStart(GearActivity.getInstance());
        Backend.await(() -> dlc.servers.length == 2);

        String path = dlc.GetPathToDlcFolder() + "forest.pak";
        // A correct 1000-byte partial file is left in place. The bad server's bytes fail the
        // check, yet the final file matches in full, so the second server supplied the whole file.
        Files.write(new File(path + ".tmp").toPath(), Arrays.copyOf(forest, 1000));
        int id = dlc.UpdateDlcFile("forest.pak", false);
        assertEquals("DlcFileUpdateComplete 2 " + id + " " + path, Backend.awaitEngine("DlcFileUpdateComplete 2"));
        assertArrayEquals(forest, Files.readAllBytes(new File(path).toPath()));
    }

    /** The engine's side of the DLC adapter. */
    @Implements(value = com.obvovel.adsystemnative.DLC.class, isInAndroidSdk = false)
    public static class EngineDlc {
        @Implementation protected void nativeOnDlcListUpdated(long p) { Backend.engine("DlcListUpdated", p); }
        @Implementation protected void nativeOnDlcListLoadedFromCache(long p) { Backend.engine("DlcListLoadedFromCache", p); }
        @Implementation protected void nativeOnDlcFileUpdateStart(long p, int id, long size) { Backend.engine("DlcFileUpdateStart", p, id, size); }
        /**
         * cancelOnProgress is read and cleared before cancelling, so only one progress callback of
         * one download ever cancels.
         */
        @Implementation protected void nativeOnDlcFileUpdateProgress(long p, int id, long loaded, long total) {
            Backend.engine("DlcFileUpdateProgress", p, id, loaded, total);
            DLC dlc = cancelOnProgress;
            cancelOnProgress = null;
            if (dlc != null)
                dlc.CancelDlcUpdate(id);
        }
        @Implementation protected void nativeOnDlcFileUpdateComplete(long p, int id, String path) { Backend.engine("DlcFileUpdateComplete", p, id, path); }
        @Implementation protected void nativeOnDlcFileUpdateCanceled(long p, int id) { Backend.engine("DlcFileUpdateCanceled", p, id); }
        @Implementation protected void nativeOnDlcFileUpdateFailed(long p, int id, int error) { Backend.engine("DlcFileUpdateFailed", p, id, error); }
        @Implementation protected void nativeOnDlcFileUpdateUpToDate(long p, int id) { Backend.engine("DlcFileUpdateUpToDate", p, id); }
    }
}
