/*
 * Tests downloads, hashes, internet checks and the timer in gcs Utils against a local HttpServer
 * that serves a 20000-byte body. The Engine shadow replaces the native callbacks and records each
 * as text. start fills the body, starts the server and launches the activity, then clears calls so
 * that startup traffic is not counted. stop shuts down the server and the activity and resets the
 * static terminated and exited flags so the next launch can run. await turns asynchronous
 * callbacks into ordered assertions by idling the main looper until a matching call is recorded.
 */
package com.seldera.dating;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obvovel.gcs.Utils;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-17: downloads, hashes, internet checks and the timer of gcs Utils, served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineGcsTest.Engine.class)
public class EngineGcsTest {

    /** The engine's side of gcs Utils: records its calls, marking main-thread ones that came off it. */
    @Implements(value = Utils.class, isInAndroidSdk = false)
    public static class Engine {
        /**
         * Synchronized because callbacks arrive from worker threads as well as the main thread.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        /**
         * A call that should come on the main thread but arrives elsewhere gets a suffix, so an
         * exact-match assertion on it fails. Progress and hash calls skip this check.
         */
        static void main(String call) { calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : call + " off the main thread"); }

        @Implementation protected static void OnRegisterProgress(long listener, int id, long done, long total) { calls.add("progress " + done + "/" + total); }
        @Implementation protected static void OnFinish(long listener, int id) { main("finish " + listener + " " + id); }
        @Implementation protected static void OnFail(long listener, int id, int code) { main("fail " + listener + " " + id + " " + code); }
        @Implementation protected static void OnCalculatedHash(int id, String hash) { calls.add("hash " + id + " " + hash); }
        @Implementation protected static void OnInternetConnectionCheck(boolean available) { main("check " + available); }
        @Implementation protected static void OnInternetConnected() { main("connected"); }
        @Implementation protected static void OnInternetDisconnected() { main("disconnected"); }
        @Implementation protected static void OnRunnable() { main("runnable"); }
    }

    private static final byte[] BODY = new byte[20000];
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<DSMainActivity> controller;
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Fills the body so that bytes depend on their offset, e.g. byte 300 is (2100 + 1) & 0xff
        // = 53, so a resume that writes at the wrong offset is caught.
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) (i * 7 + i / 256);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), range = exchange.getRequestHeaders().getFirst("Range");
            // Each request is logged as "path Player Range", e.g. "/file p1 null" when no Range
            // header was sent.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Player") + " " + range);
            // "/whole" serves the file as "/file" does, but ignores the Range.
            boolean whole = path.equals("/whole"), found = whole || path.equals("/file");
            // Non-digits are stripped from the Range, so "bytes=5000-" starts the body at 5000.
            int from = range == null || whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // "/file" answers 200 in full or 206 from the Range start, "/whole" always 200,
            // "/busy" 504 and anything else 404. A length of -1 means no body.
            exchange.sendResponseHeaders(found ? (range == null || whole ? 200 : 206) : path.equals("/busy") ? 504 : 404, found ? BODY.length - from : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(BODY, from, BODY.length - from);
            }
        });
        server.start();
        // The server was bound to port 0, so the OS picked a free port and the URL is built from
        // it.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Start.launch();
        Engine.calls.clear();
    }

    @After
    public void stop() {
        server.stop(0);
        controller.pause().stop().destroy();
        // These static flags stay set after the activity is destroyed, so they are cleared here so
        // that the next test can launch again.
        GearActivity.s_terminated = false;
        GameLoop.s_exited = false;
    }

    /** Runs the main looper until the engine has had a call that starts so (bounded). */
    private static void await(String call) throws InterruptedException {
        // Polls at most 500 × 20 ms, about 10 s, and does not fail when it runs out; the
        // assertions that follow do.
        for (int i = 0; i < 500 && Engine.calls.stream().noneMatch(c -> c.startsWith(call)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadDataReturnsTheBodyOrNull() {
        // DownloadData blocks and returns the bytes, or null for the 404 path.
        assertArrayEquals(BODY, controller.get().DownloadData(url + "/file"));
        assertNull(controller.get().DownloadData(url + "/missing"));
    }

    @Test
    public void downloadFileSavesWithProgressAndFinish() throws Exception {
        // Here 5 is the listener echoed in callbacks, "p1" goes out as the Player header and
        // BODY.length is the expected size. The returned id comes back in "finish".
        int id = Utils.DownloadFile(5, url + "/file", "dl/a.bin", "p1", BODY.length);
        await("finish");

        File file = new File(Utils.GetPathToRootFolder() + "dl/a.bin");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The download is written to a ".tmp" file that is gone once the final file exists.
        assertFalse(new File(file + ".tmp").exists());
        // The last two calls are the full progress and then the finish for this listener and id.
        assertEquals(Arrays.asList("progress 20000/20000", "finish 5 " + id), Engine.calls.subList(Engine.calls.size() - 2, Engine.calls.size()));
        assertEquals(List.of("/file p1 null"), requests);
    }

    @Test
    public void downloadFileResumesAPartialTmpWithARange() throws Exception {
        File file = new File(Utils.GetPathToRootFolder() + "dl/b.bin");
        file.getParentFile().mkdirs();
        // A 5000-byte partial ".tmp" makes the download ask for "bytes=5000-", and progress totals
        // still count the whole 20000.
        Files.write(new File(file + ".tmp").toPath(), Arrays.copyOf(BODY, 5000));
        Utils.DownloadFile(5, url + "/file", "dl/b.bin", "p1", BODY.length);
        await("finish");

        assertEquals(List.of("/file p1 bytes=5000-"), requests);
        assertTrue(Engine.calls.get(0).endsWith("/20000"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A server that ignores the Range sends the whole file, which replaces the partial one.
        Files.write(new File(file + ".tmp").toPath(), Arrays.copyOf(BODY, 5000));
        Engine.calls.clear();
        // "/whole" answers 200 with the full body, so the partial file is replaced rather than
        // appended to. The progress just before "finish" reads 20000/20000.
        Utils.DownloadFile(5, url + "/whole", "dl/b.bin", "p1", BODY.length);
        await("finish");
        assertTrue(Engine.calls.get(Engine.calls.size() - 2).endsWith("20000/20000"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFailuresReachTheEngineWithTheirCode() throws Exception {
        int missing = Utils.DownloadFile(6, url + "/missing", "dl/c.bin", "p1", 1);
        await("fail 6 " + missing);
        int busy = Utils.DownloadFile(6, url + "/busy", "dl/c.bin", "p1", 1);
        await("fail 6 " + busy);
        // A 404 reaches the engine as code 5 and a 504 as code 2, and neither leaves a file
        // behind.
        assertEquals(Arrays.asList("fail 6 " + missing + " 5", "fail 6 " + busy + " 2"), Engine.calls);
        assertFalse(new File(Utils.GetPathToRootFolder() + "dl/c.bin").exists());
    }

    @Test
    public void hashesOfFilesAndData() throws Exception {
        File file = new File(Utils.GetPathToRootFolder() + "abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // GetFileHash gives a 32-digit hex digest and GetDataHash a 40-digit one, so the two use
        // different algorithms.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.GetFileHash("abc.txt"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc".getBytes()));

        int id = Utils.GetFileHashAsync("abc.txt");
        await("hash");
        // The async hash reports through OnCalculatedHash with the id GetFileHashAsync returned.
        assertEquals(List.of("hash " + id + " 900150983cd24fb0d6963f7d28e17f72"), Engine.calls);
        // A missing file hashes as "".
        assertEquals("", Utils.GetFileHash("none.txt"));
    }

    @Test
    public void internetChecksAnswerOnTheMainThread() throws Exception {
        assertTrue(Utils.IsConnectedToInternet());
        // With n = 2 the "/file" address answers, so the result is true.
        Utils.CheckInternetConnection(new String[] {url + "/missing", url + "/file"}, 2);
        await("check true");
        // Only the first n addresses are tried.
        Utils.CheckInternetConnection(new String[] {url + "/missing", url + "/file"}, 1);
        await("check false");
        assertEquals(Arrays.asList("check true", "check false"), Engine.calls);
    }

    @Test
    public void runnableComesAfterItsDelayUnlessRemoved() {
        // The runnable fires at exactly 300 ms: nothing at 299 and the call at 300. The second
        // post is removed, so only one "runnable" is ever recorded.
        Utils.PostRunnable(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(List.of(), Engine.calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Utils.PostRunnable(300);
        Utils.RemoveRunnable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("runnable"), Engine.calls);
    }

    @Test
    public void connectivityChangesReachTheEngine() throws Exception {
        Context context = controller.get();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network and broadcasting "no connectivity" makes the engine hear
        // "disconnected".
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        await("disconnected");
        assertFalse(Utils.IsConnectedToInternet());
        // Offline, a failed download reports "no internet connection" (1).
        int id = Utils.DownloadFile(6, url + "/missing", "dl/d.bin", "p1", 1);
        await("fail");

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network and broadcasting a connection brings "connected", after the
        // offline failure.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 1));
        await("connected");
        assertEquals(Arrays.asList("disconnected", "fail 6 " + id + " 1", "connected"), Engine.calls);
    }
}
