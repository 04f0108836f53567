/*
 * Tests the Friends module: the id and progress it sends with refreshes, and its invite, progress
 * and challenger requests, against a server extended with friend commands. The Friends module with
 * adapter peer 5 is built before Start, so settings made first go up with the first "ss" query. In
 * each test, requests get ids in call order from 1, and each request's answer or failure reaches
 * the engine log under its id through the EngineFriends shadow. The shadow copies maps into
 * TreeMaps, so the logged text has a fixed key order.
 */
package com.obvovel.adsystem;

import com.obvovel.standin.BackendServer;
import com.obvovel.standin.FriendsStandIn;
import com.seldera.dating.DSMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, Backend.EngineModule.class, FriendsTest.EngineFriends.class})
public class FriendsTest {
    private final BackendServer server = new BackendServer(Backend.KEY);
    private DSMainActivity activity;
    private Communicator communicator;
    private Friends friends;

    public FriendsTest() throws Exception {
        // FriendsStandIn adds the friend commands to this server.
        new FriendsStandIn(server);
    }

    /** As the engine builds it: the Communicator, then the module with its engine adapter (peer 5). */
    @Before
    public void start() throws Exception {
        server.setConfig(new JSONObject("{\"Refresh\":600}"));
        activity = Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), Backend.params());
        friends = new Friends(communicator, Backend.adapter("Friends", 5));
    }

    @After
    public void stop() {
        communicator.Release();
        server.close();
    }

    @Test
    public void invitesProgressAndChallengersGoThroughTheServer() throws Exception {
        friends.SetId(0, "ann");
        friends.SetProgress("level 7".getBytes());
        communicator.Start();
        JSONObject ss = server.await("ss", 1, 10000);
        // The id set before Start goes up as fbid with the first refresh.
        assertEquals("ann", ss.getString("fbid"));
        Backend.awaitEngine("ResponseReceived 1");

        // The duplicate cy is merged, so the logged map has one entry per distinct friend.
        // InviteFriends returns the request id, 1, and the server decides each friend's value.
        assertEquals(1, friends.InviteFriends(0, new String[] {"bob", "ann", "cy", "cy"}, 2));
        assertEquals("InviteResponse 5 1 {ann=2, bob=0, cy=3}", Backend.awaitEngine("InviteResponse 5 1"));
        // The last InviteFriends argument goes up as ptype.
        assertEquals("2", server.await("invite", 1, 10000).getString("ptype"));
        friends.InviteFriends(0, new String[] {"bob"}, 2);
        assertEquals("InviteResponse 5 2 {bob=1}", Backend.awaitEngine("InviteResponse 5 2"));

        friends.RequestFriendsProgress(new String[] {"ann", "bob"});
        // Only ann has stored progress, so bob is absent from the answer.
        assertEquals("ProgressReceived 5 3 {ann=level 7}", Backend.awaitEngine("ProgressReceived 5 3"));

        // With the id switched to bob, GetChallengers answers with ann.
        friends.UnsetId(0);
        friends.SetId(0, "bob");
        friends.GetChallengers();
        assertEquals("ChallengersReceived 5 4 [ann]", Backend.awaitEngine("ChallengersReceived 5 4"));
    }

    @Test
    public void progressOfAFailedRefreshGoesUpWithTheNextOne() throws Exception {
        // This engine module logs Refresh and RefreshFailed under peer 9, which is how the test
        // learns each refresh's outcome.
        new com.obvovel.adsystemnative.Module(9, communicator, "Engine").PostInit();
        friends.SetId(0, "ann");
        friends.SetProgress("level 1".getBytes());
        server.answerKey = "forged";
        communicator.Start();
        // Progress is sent Base64-encoded.
        assertEquals(Base64.encode("level 1".getBytes()), server.await("ss", 1, 10000).getString("progress"));
        // The engine's module comes after Friends, so Friends has taken the failure when it hears of it.
        Backend.awaitEngine("RefreshFailed 9 1");

        // Because the forged answer failed, the same progress goes up again with the next refresh.
        // Once that refresh succeeds, the third query carries no progress.
        server.answerKey = Backend.KEY;
        AdSystem.OnStop(activity);
        AdSystem.OnStart(activity);
        assertEquals(Base64.encode("level 1".getBytes()), server.await("ss", 2, 10000).getString("progress"));
        Backend.awaitEngine("Refresh 9 2");
        AdSystem.OnStop(activity);
        AdSystem.OnStart(activity);
        assertFalse(server.await("ss", 3, 10000).has("progress"));
    }

    @Test
    public void friendsAreAskedInBatchesOfFiftyAndTheResultsMerged() throws Exception {
        friends.SetId(0, "ann");
        friends.SetProgress("level 3".getBytes());
        communicator.Start();
        Backend.awaitEngine("ResponseReceived 1");
        // 51 friends exceed one batch of fifty, so two fp queries go out: 50 names, then ann
        // alone. Both answers merge into one ProgressReceived under request id 1.
        String[] asked = new String[51];
        Arrays.fill(asked, "nobody");
        asked[50] = "ann";

        friends.RequestFriendsProgress(asked);
        assertEquals("ProgressReceived 5 1 {ann=level 3}", Backend.awaitEngine("ProgressReceived 5 1"));
        assertEquals(50, server.await("fp", 1, 10000).getJSONArray("fbtarget").length());
        assertEquals("[\"ann\"]", server.await("fp", 2, 10000).getJSONArray("fbtarget").toString());
    }

    @Test
    public void withoutAnIdNothingIsAskedAndFailedAnswersReportEachFailure() throws Exception {
        // Without an id, InviteFriends and GetChallengers return 0.
        assertEquals(0, friends.InviteFriends(0, new String[] {"bob"}, 1));
        assertEquals(0, friends.GetChallengers());

        friends.SetId(0, "ann");
        // Forged answers make each of the three requests fail on its own callback, and the server
        // receives three queries in all.
        server.answerKey = "forged";
        friends.InviteFriends(0, new String[] {"bob"}, 1);
        friends.RequestFriendsProgress(new String[] {"bob"});
        friends.GetChallengers();
        Backend.awaitEngine("InviteFailed 5 1");
        Backend.awaitEngine("ProgressFailed 5 2");
        Backend.awaitEngine("ChallengersFailed 5 3");
        assertEquals(3, server.received("invite").size() + server.received("fp").size() + server.received("pl").size());
    }

    /** The engine's side of the Friends adapter. */
    @Implements(value = com.obvovel.adsystemnative.Friends.class, isInAndroidSdk = false)
    public static class EngineFriends {
        @Implementation protected void nativeOnFriendsInviteResponseReceived(long p, int id, Map<String, Integer> data) { Backend.engine("InviteResponse", p, id, new TreeMap<>(data)); }
        @Implementation protected void nativeOnFriendsInviteFailed(long p, int id) { Backend.engine("InviteFailed", p, id); }
        /**
         * Progress bytes are turned into strings, in key order, for the log.
         */
        @Implementation protected void nativeOnFriendsProgressReceived(long p, int id, Map<String, byte[]> data) {
            Map<String, String> text = new TreeMap<>();
            data.forEach((k, v) -> text.put(k, new String(v)));
            Backend.engine("ProgressReceived", p, id, text);
        }
        @Implementation protected void nativeOnFriendsProgressFailed(long p, int id) { Backend.engine("ProgressFailed", p, id); }
        @Implementation protected void nativeOnFriendsChallengersReceived(long p, int id, String[] data) { Backend.engine("ChallengersReceived", p, id, Arrays.toString(data)); }
        @Implementation protected void nativeOnFriendsChallengersFailed(long p, int id) { Backend.engine("ChallengersFailed", p, id); }
    }
}
