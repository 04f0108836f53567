/*
 * Downloads a Facebook avatar from a local HTTP server whose address is set in the
 * "facebook.graph.address" property. Each test starts the server on a free port, makes AsyncTask
 * run inline on the calling thread and launches the activity. A test then serves a PNG or a 404 at
 * the user's picture path. The engine callback must be absent after the looper idles, because it
 * only arrives on the next game-loop tick.
 */
package com.seldera.dating;

import com.seldera.standin.ShadowMatrixBitmap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Avatars come from a picture server of the test's own, named by the Graph address setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FacebookNatives.class, ShadowMatrixBitmap.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FacebookAvatarTest {
    // A fresh server for each test; the @After method stops it and clears the property.
    private HttpServer server;
    private DSMainActivity activity;

    @Before
    public void startServerAndGame() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen port is read back into the
        // property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The served path "/20/picture" shows that the user ID and "picture" follow this trailing
        // slash.
        System.setProperty("facebook.graph.address", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The download runs at once on the calling thread; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = FacebookNatives.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("facebook.graph.address");
    }

    @Test
    public void avatarIsDownloadedFlippedAndHandedOnNextTick() throws Exception {
        // A one-pixel-wide, two-row image: red on top, blue below.
        BufferedImage picture = new BufferedImage(1, 2, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(0, 0, 0xffff0000);
        picture.setRGB(0, 1, 0xff0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        serve("/20/picture", 200, png.toByteArray());

        activity.fetchFBAvatar("20");
        FacebookNatives.idle();
        // The decoded result is held, so nothing reaches the engine until the tick.
        assertEquals(List.of(), FacebookNatives.calls);
        FacebookNatives.tick();
        assertEquals(List.of("avatar 1x2 20"), FacebookNatives.calls);
        // Bottom row (blue) first; LEGACY graphics copies ARGB ints.
        assertArrayEquals(new byte[] {-1, 0, 0, -1, -1, -1, 0, 0}, FacebookNatives.avatarPixels);
    }

    @Test
    public void failedDownloadHandsNothingOn() throws Exception {
        serve("/20/picture", 404, new byte[0]);

        activity.fetchFBAvatar("20");
        FacebookNatives.idle();
        FacebookNatives.tick();
        // A 404 produces no avatar callback, even after a tick.
        assertEquals(List.of(), FacebookNatives.calls);
    }

    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            // Length -1 tells HttpServer that the response has no body; 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Closing the stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
