/*
 * Tests Connection and Session against a local server whose "echo" command answers with what it
 * was told to say. Requests are signed with a key, and each answer is checked against the server's
 * signature of its body. Failures, validations and session updates reach Backend's engine log
 * through Robolectric shadows of the native listener methods. The tests read that log and the
 * server's own records (received, rejected). Setting the server's answerKey to another key makes
 * its signatures stop matching, which drives the validation-failure paths.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import com.obvovel.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * These shadows make the native Request and Session callbacks land in the log instead of in native
 * code.
 */
@Config(shadows = {BackendRequestTest.EngineRequest.class, BackendRequestTest.EngineSession.class})
public class BackendRequestTest extends Backend {
    private URL url;

    @Before
    public void echo() throws Exception {
        url = new URL(server.url());
        // echo answers {"said": <say>}, so each test can tell which request an answer belongs to.
        server.commands.put("echo", query -> new JSONObject().put("said", query.getString("say")));
    }

    private static Request.Data say(String what) throws Exception {
        return new Request.Data(new JSONObject().put("cm", "echo").put("say", what), false);
    }

    @Test
    public void signedRequestsAreAnsweredAndCheckedSyncAndAsync() throws Exception {
        Connection connection = new Connection(new URL[] {url}, Backend.KEY);
        // SyncRequest returns the body only after it validates against the key.
        assertEquals("{\"said\":\"hi\"}", connection.SyncRequest(say("hi")));

        // The number given to the listener prefixes its log lines. An async answer is logged first
        // as Validated, then as Received with the body and the server's signature.
        connection.RequestStartWithListener(say("later"), new com.obvovel.adsystemnative.Request(7));
        assertEquals("Validated 7 {\"said\":\"later\"}", Backend.awaitEngine("Validated 7"));
        assertEquals("Received 7 {\"said\":\"later\"} " + BackendServer.sign(Backend.KEY, "{\"said\":\"later\"}".getBytes()), Backend.awaitEngine("Received 7"));

        // With answers signed by another key, SyncRequest returns null.
        // SyncRequestWithoutValidation still hands back the body and signature, which match that
        // other key. The async path logs ValidationFailed and never Validated.
        server.answerKey = "other-key";
        assertNull(connection.SyncRequest(say("forged")));
        Pair<String, String> raw = connection.SyncRequestWithoutValidation(say("forged"));
        assertEquals(BackendServer.sign("other-key", raw.first.getBytes()), raw.second);
        connection.RequestStartWithListener(say("forged"), new com.obvovel.adsystemnative.Request(8));
        Backend.awaitEngine("ValidationFailed 8 {\"said\":\"forged\"}");
        assertEquals(0, Backend.count("Validated 8"));

        // Here the server itself refuses the request, because the signature made with the wrong
        // key does not match, and it records one rejection.
        assertNull(new Connection(new URL[] {url}, "wrong-key").SyncRequest(say("who")));
        assertEquals(1, server.rejected().size());
    }

    @Test
    public void anUnreachableAddressMovesToTheNextOne() throws Exception {
        int closed;
        // Binding port 0 and closing the socket gives a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        URL unreachable = new URL("http://127.0.0.1:" + closed + BackendServer.PATH);
        // The first URL cannot connect, so the request moves on to the second, which answers.
        assertEquals("{\"said\":\"there\"}", new Connection(new URL[] {unreachable, url}, Backend.KEY).SyncRequest(say("there")));

        // With no URL left to try, the listener gets CANNOT_CONNECT.
        new Connection(new URL[] {unreachable}, Backend.KEY).RequestStartWithListener(say("nobody"), new com.obvovel.adsystemnative.Request(9));
        assertEquals("Failed 9 " + Request.ECode.CANNOT_CONNECT.asInt() + " Couldn't get response", Backend.awaitEngine("Failed 9"));
    }

    @Test
    public void anUnresolvableHostIsReportedAsSuch() throws Exception {
        // The reserved .invalid domain never resolves, so the error is UNRESOLVED_HOST rather than
        // CANNOT_CONNECT.
        URL unresolvable = new URL("http://backend.invalid" + BackendServer.PATH);
        new Connection(new URL[] {unresolvable}, Backend.KEY).RequestStartWithListener(say("nobody"), new com.obvovel.adsystemnative.Request(12));
        assertEquals("Failed 12 " + Request.ECode.UNRESOLVED_HOST.asInt() + " Couldn't get response", Backend.awaitEngine("Failed 12"));
    }

    @Test
    public void aGatewayTimeoutIsRetriedOnlyWhileRetriesLast() throws Exception {
        Connection connection = new Connection(new URL[] {url}, Backend.KEY);
        // With one retry, a single 504 is followed by a second attempt that succeeds. With zero
        // retries, the same 504 ends the request as TIMEOUT.
        connection.SetRetryCount(1);
        server.nextStatuses.add(504);
        assertEquals("{\"said\":\"again\"}", connection.SyncRequest(say("again")));

        connection.SetRetryCount(0);
        server.nextStatuses.add(504);
        connection.RequestStartWithListener(say("once"), new com.obvovel.adsystemnative.Request(10));
        assertEquals("Failed 10 " + Request.ECode.TIMEOUT.asInt() + " Couldn't get response", Backend.awaitEngine("Failed 10"));
        assertEquals(1, server.received("echo").size());
    }

    @Test
    public void aSessionAnswersWithItsUserDataAndCancels() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // slow waits until release counts down and then throws. This keeps the request in flight
        // while the test cancels it.
        server.commands.put("slow", query -> {
            release.await(10, TimeUnit.SECONDS);
            throw new Exception("answered late");
        });
        // Both URLs point at the same server. slow being received only once shows the canceled
        // request was not sent to the second address.
        Session session = new Connection(new URL[] {url, url}, Backend.KEY).OpenSession();
        session.SetListener(new com.obvovel.adsystemnative.Session(11));
        // The user data passed with a request, here 5, comes back with SessionUpdated.
        session.Request(say("hello"), 5L);
        assertEquals("SessionUpdated 11 {\"said\":\"hello\"} 5", Backend.awaitEngine("SessionUpdated 11"));

        session.Request(new Request.Data(new JSONObject().put("cm", "slow"), false), 6L);
        server.await("slow", 1, 10000);
        // Canceling while slow is in flight reports SessionCanceled with that request's user data,
        // 6.
        session.Cancel();
        release.countDown();
        assertEquals("SessionCanceled 11 6", Backend.awaitEngine("SessionCanceled 11"));
        assertEquals(1, server.received("slow").size());
    }

    @Test
    public void aRequestMadeRightAfterACancelKeepsItsUserData() throws Exception {
        CountDownLatch release = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.commands.put("slow", query -> {
            release.await(10, TimeUnit.SECONDS);
            throw new Exception("answered late");
        });
        server.commands.put("next", query -> {
            answer.await(10, TimeUnit.SECONDS);
            return new JSONObject().put("said", "next");
        });
        Session session = new Connection(new URL[] {url, url}, Backend.KEY).OpenSession();
        session.SetListener(new com.obvovel.adsystemnative.Session(13));
        session.Request(new Request.Data(new JSONObject().put("cm", "slow"), false), 6L);
        server.await("slow", 1, 10000);
        session.Cancel();
        // The new request carries 7, so a cancel logged against 7 would mean the old request's end
        // was taken for the new one.
        session.Request(new Request.Data(new JSONObject().put("cm", "next"), false), 7L);
        // The canceled request ends before the new one is answered.
        release.countDown();
        // The pause lets the slow request's end be handled before next is allowed to answer.
        Thread.sleep(500);
        answer.countDown();
        assertEquals("SessionUpdated 13 {\"said\":\"next\"} 7", Backend.awaitEngine("SessionUpdated 13"));
        assertEquals(0, Backend.count("SessionCanceled 13 7"));
    }

    @Implements(value = com.obvovel.adsystemnative.Request.class, isInAndroidSdk = false)
    public static class EngineRequest {
        /**
         * Each shadow logs the callback under a short name with its peer. Received also logs the
         * hash, while ValidationFailed leaves it out.
         */
        @Implementation protected void nativeOnRequestFailed(long p, int code, String details) { Backend.engine("Failed", p, code, details); }
        @Implementation protected boolean nativeOnResponseReceived(long p, String content, String hash) { Backend.engine("Received", p, content, hash); return true; }
        @Implementation protected void nativeOnResponseValidationFailed(long p, String content, String hash) { Backend.engine("ValidationFailed", p, content); }
        @Implementation protected void nativeOnResponseValidated(long p, String content) { Backend.engine("Validated", p, content); }
        @Implementation protected void nativeOnRequestCanceled(long p) { Backend.engine("Canceled", p); }
    }

    @Implements(value = com.obvovel.adsystemnative.Session.class, isInAndroidSdk = false)
    public static class EngineSession {
        /**
         * Session callbacks log the user data, which is how the tests match an answer to the
         * request that carried it.
         */
        @Implementation protected void nativeOnSessionUpdatedWithUserData(long p, String content, long userData) { Backend.engine("SessionUpdated", p, content, userData); }
        @Implementation protected void nativeOnSessionFailedWithUserData(long p, String details, long userData) { Backend.engine("SessionFailed", p, details, userData); }
        @Implementation protected void nativeOnSessionCanceledWithUserData(long p, long userData) { Backend.engine("SessionCanceled", p, userData); }
    }
}
