/*
 * Tests that the offerwall loads its game list and icons from a local BackendServer, caches them
 * and reloads them. AppsWallStandIn publishes the list and MediaStandIn serves the icons, both
 * through that one server. A Robolectric shadow replaces the engine's ObvovelOfferwall callbacks
 * so that they report to Backend. start builds the Communicator first, then hands it and the same
 * params map to ObvovelOfferwall. stop releases the communicator before closing the server. Each
 * test starts a load with communicator.Start or RefreshAdsList and waits for
 * "WallLoaded"/"WallLoadFailed" engine calls. It then checks the parsed ads, the cached icon files
 * and the per-icon download counts.
 */
package com.obvovel.adsystem;

import com.obvovel.standin.AppsWallStandIn;
import com.obvovel.standin.BackendServer;
import com.obvovel.standin.MediaStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, WallTest.EngineWall.class})
public class WallTest {
    // The wall and media objects below are built on this server, so the game list and the icons it
    // links to come from one base URL.
    private final BackendServer server = new BackendServer(Backend.KEY);
    private final MediaStandIn media = new MediaStandIn(server);
    private final AppsWallStandIn wall = new AppsWallStandIn(server);
    private Communicator communicator;
    private ObvovelOfferwall offerwall;

    public WallTest() throws Exception {}

    /** As the engine builds it: the Communicator, then the module with its engine adapter (peer 6) and the market parameter. */
    @Before
    public void start() throws Exception {
        // The config is in place before any module is constructed or started, so every request
        // from them sees it.
        server.setConfig(new JSONObject("{\"Refresh\":600}"));
        Backend.startActivity(true);
        Map<Integer, Object> params = Backend.params();
        // The market value "google" must match the key passed to wall.setGames, and the first test
        // asserts that the request's "market" field carries it.
        params.put(67584, "google");
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        // The adapter's peer is 6, so every engine callback from this module is recorded with 6,
        // as in "WallLoaded 6 2".
        offerwall = new ObvovelOfferwall(communicator, Backend.adapter("ObvovelOfferwall", 6), params);
    }

    @After
    public void stop() {
        communicator.Release();
        server.close();
    }

    // Encodes a blank 8x8 RGB image in the named ImageIO format, so each served icon holds real
    // image bytes of the type its file name claims.
    static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    // The icon's format is the text after its first '.', so "dogs.jpg" is encoded with "jpg". "h"
    // carries the version, and bumping it from v1 to v2 is what makes the icon download again in
    // the reload step.
    private JSONObject game(int id, String name, String icon, String version) throws Exception {
        return new JSONObject().put("AppID", id).put("Name", name).put("Desc", name + " game")
                .put("Link", "https://games.example/" + id).put("Icon", media.serve(icon, image(icon.substring(icon.indexOf('.') + 1))))
                .put("h", version);
    }

    @Test
    public void theListAndIconsLoadIntoTheCacheAndReload() throws Exception {
        // This game's icon points at a path the media server never registered, so only two of the
        // three games load and index 2 stays null.
        JSONObject missing = game(3, "Gone", "cats.png", "v1").put("Icon", server.base() + "/media/gone.png");
        wall.setGames("google", new JSONArray().put(game(1, "Cats", "cats.png", "v1")).put(game(2, "Dogs", "dogs.jpg", "v1")).put(missing));
        communicator.Start();

        Backend.awaitEngine("WallLoaded 6 2");
        // Waits up to 10000 ms for the first appsWall request and checks the market it carried.
        assertEquals("google", server.await("appsWall", 1, 10000).getString("market"));
        ObvovelOfferwall.GameAd cats = offerwall.GetAdByIndex(0);
        assertEquals("Cats", cats.gameTitle);
        assertEquals("Cats game", cats.gameDescription);
        assertEquals("https://games.example/1", cats.link.toString());
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_PNG, cats.textureType);
        // A cached icon lands under ObvovelOfferwall/<AppID>/en/<icon file name>, here
        // ObvovelOfferwall/1/en/cats.png.
        assertTrue(new File(cats.texturePath).getPath().endsWith("ObvovelOfferwall/1/en/cats.png") && new File(cats.texturePath).isFile());
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_JPEG, offerwall.GetAdByIndex(1).textureType);
        assertNull(offerwall.GetAdByIndex(2));

        // The second list swaps the order and raises Dogs to v2 while Cats keeps v1.
        wall.setGames("google", new JSONArray().put(game(2, "Dogs 2", "dogs.jpg", "v2")).put(game(1, "Cats", "cats.png", "v1")));
        offerwall.RefreshAdsList();
        // The count only reaches 2 once the reload has finished, because the first load already
        // logged one "WallLoaded 6 2".
        Backend.await(() -> Backend.count("WallLoaded 6 2") == 2);
        assertEquals("Dogs 2", offerwall.GetAdByIndex(0).gameTitle);
        // dogs.jpg was fetched twice because its version changed, and cats.png once because its
        // cached file was reused.
        assertEquals(2, media.downloads("dogs.jpg"));
        assertEquals(1, media.downloads("cats.png"));
    }

    @Test
    public void aFailedLoadIsReportedAndTheLastListLoadsFromTheCache() throws Exception {
        // Only the first request is answered with 500, so the first refresh fails and the next one
        // succeeds.
        server.nextStatuses.add(500);
        offerwall.RefreshAdsList();
        Backend.awaitEngine("WallLoadFailed 6");

        wall.setGames("google", new JSONArray().put(game(1, "Cats", "cats.png", "v1")));
        offerwall.RefreshAdsList();
        Backend.awaitEngine("WallLoaded 6 1");
        // The list is saved after the loaded call, on the worker thread that made the request.
        android.content.SharedPreferences saved = offerwall.GetAdSystem().GetActivity().getPreferences(android.content.Context.MODE_PRIVATE);
        Backend.await(() -> saved.contains("AdSystemObvovelOfferwallResponse"));
        // With a forged answer key the fresh reply is rejected, so the wall reports a failure and
        // also loads the saved list again. Both counts therefore reach 2, and no icon is
        // downloaded again.
        server.answerKey = "forged";
        offerwall.RefreshAdsList();
        Backend.await(() -> Backend.count("WallLoadFailed 6") == 2 && Backend.count("WallLoaded 6 1") == 2);
        assertEquals("Cats", offerwall.GetAdByIndex(0).gameTitle);
        assertEquals(1, media.downloads("cats.png"));
    }

    /** The engine's side of the ObvovelOfferwall adapter. */
    @Implements(value = com.obvovel.adsystemnative.ObvovelOfferwall.class, isInAndroidSdk = false)
    public static class EngineWall {
        /**
         * Each native callback is recorded as its name followed by the peer and any count, e.g.
         * "WallLoaded 6 2".
         */
        @Implementation protected void nativeOnObvovelOfferwallLoaded(long p, int count) { Backend.engine("WallLoaded", p, count); }
        @Implementation protected void nativeOnObvovelOfferwallLoadFailed(long p) { Backend.engine("WallLoadFailed", p); }
    }
}
