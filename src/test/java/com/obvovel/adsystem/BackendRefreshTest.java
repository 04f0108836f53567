/*
 * Tests the Communicator's refresh cycle against the backend server inherited from Backend. Each
 * test sets the server's config, starts an activity and a Communicator for a peer, then waits for
 * the server's "ss" queries and for engine callbacks in Backend's log. The log entries are strings
 * such as "Refresh <peer> <count> ...", read through awaitEngine and count. awaitARefreshAMinuteOn
 * reads the Communicator's private scheduler to see when the next refresh is due.
 */
package com.obvovel.adsystem;

import com.seldera.dating.DSMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BackendRefreshTest extends Backend {
    private DSMainActivity activity;

    /**
     * The peer is echoed in the engine log, so start(1) is followed by "ResponseReceived 1".
     */
    private Communicator start(long peer) throws Exception {
        return Backend.start(Backend.params(), peer, null);
    }

    /** Waits until the communicator's pool holds a refresh due in more than 50 s. */
    private static void awaitARefreshAMinuteOn(Communicator communicator) throws InterruptedException {
        // The cast to Delayed holds because a ScheduledThreadPoolExecutor queues only scheduled
        // futures. A delay over 50 s tells a minute-long wait apart from Refresh's short one.
        ScheduledThreadPoolExecutor executor = ReflectionHelpers.getField(communicator, "executor");
        Backend.await(() -> executor.getQueue().stream().anyMatch(task -> ((java.util.concurrent.Delayed) task).getDelay(TimeUnit.SECONDS) > 50));
    }

    @Test
    public void startRefreshesEveryModuleFromTheServer() throws Exception {
        // TestMode and Stamp come back through IsTestMode and GetServerTime. Greeting is only
        // checked to reach the engine inside the refresh text.
        server.setConfig(new JSONObject("{\"TestMode\":1,\"Stamp\":1700000000,\"Greeting\":\"hello\"}"));
        activity = Backend.startActivity(true);
        Communicator communicator = start(1);

        // Waits up to 10 s for the first query. It then checks the app name, language, device id
        // and engine value 2 that the Communicator sends.
        JSONObject query = server.await("ss", 1, 10000);
        assertEquals("dating", query.getString("app"));
        assertEquals("en", query.getString("lang"));
        assertEquals(communicator.GetDeviceID(), query.getString("did"));
        assertEquals(2, query.getInt("engine"));
        assertTrue(Backend.awaitEngine("Refresh 2 1 ").contains("hello"));
        Backend.awaitEngine("ResponseReceived 1");
        assertTrue(communicator.IsTestMode());
        assertTrue(communicator.GetServerTime() >= 1700000000);
        assertEquals("Engine", communicator.GetModule("Engine").GetName());
        // A module name with no module behind it yields null.
        assertNull(communicator.GetModule("Points"));
    }

    @Test
    public void theAnswerIsCachedForTheNextStartAndTheNextRefreshFollowsRefresh() throws Exception {
        // Refresh 1 asks for the next query about a second later. The test checks a gap of at
        // least 900 ms, which leaves some timer slack. No TestMode in the config means IsTestMode
        // is false.
        server.setConfig(new JSONObject("{\"Refresh\":1,\"Greeting\":\"cached\"}"));
        activity = Backend.startActivity(true);
        Communicator communicator = start(1);
        server.await("ss", 1, 10000);
        long first = System.currentTimeMillis();
        server.await("ss", 2, 10000);
        assertTrue(System.currentTimeMillis() - first >= 900);
        assertFalse(communicator.IsTestMode());
        communicator.Release();

        // After Release, a new Communicator first replays the cached answer, greeting included,
        // and then refreshes live.
        start(3);
        assertTrue(Backend.awaitEngine("RefreshFromCache 4").contains("cached"));
        Backend.awaitEngine("Refresh 4 1 ");
    }

    @Test
    public void aBadAnswerFailsAndIsRetried() throws Exception {
        server.setConfig(new JSONObject("{\"Refresh\":1,\"Stamp\":2000}"));
        activity = Backend.startActivity(true);
        Communicator communicator = start(1);
        Backend.awaitEngine("Refresh 2 1 ");
        // Answers signed with another key fail validation. The retry is then scheduled about a
        // minute on, not after Refresh's one second.
        server.answerKey = "forged";
        Backend.awaitEngine("RefreshFailed 2 2");
        Backend.awaitEngine("ResponseReceiveFailed 1");
        awaitARefreshAMinuteOn(communicator);

        // With the key restored but an older Stamp, the answer after OnStop and OnStart is still
        // refused. The time stamp stays 2000 and a second ResponseReceiveFailed is logged.
        server.answerKey = Backend.KEY;
        server.setConfig(new JSONObject("{\"Stamp\":1000}"));
        AdSystem.OnStop(activity);
        AdSystem.OnStart(activity);
        Backend.awaitEngine("RefreshFailed 2 3");
        assertEquals(2000, communicator.GetTimeStamp());
        assertEquals(2, Backend.count("ResponseReceiveFailed 1"));
    }

    @Test
    public void aRefreshThatIsNoNumberFallsBackToAMinute() throws Exception {
        // A Refresh that is no number still lets the answer be accepted, and the next refresh
        // waits over 50 s.
        server.setConfig(new JSONObject("{\"Refresh\":\"soon\"}"));
        activity = Backend.startActivity(true);
        Communicator communicator = start(1);
        Backend.awaitEngine("ResponseReceived 1");
        awaitARefreshAMinuteOn(communicator);
    }
}
