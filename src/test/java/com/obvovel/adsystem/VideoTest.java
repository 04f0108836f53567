/*
 * Builds the Video module with its AdMob and Vungle providers the way the engine does, then drives
 * loads, shows, consent and pause handling. startVideo publishes a JSON config, starts the
 * activity, and builds the Communicator and the module with the given parameters before calling
 * Start. Callbacks that would reach the native engine are logged as strings through EngineVideo.
 * The tests read that log with until, awaitEngine and engineSince, pumping the main looper where
 * provider answers are delivered.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.standin.BackendServer;
import com.seldera.dating.DSMainActivity;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.standin.ShadowGameLoop;
import com.vungle.warren.Vungle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Video module with its providers on the SDK stand-ins, driven as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, VideoTest.EngineVideo.class})
public class VideoTest {
    // VUNGLE + 1 is the key that carries the Vungle app id in the parameter pairs below.
    static final int ADMOB = 0x200, VUNGLE = 0x600, AUTO_LOAD = 68864, NO_PLAYER_ID = 68865;

    private final BackendServer server = new BackendServer(Backend.KEY);
    private final List<Object> modules = new ArrayList<>();
    private DSMainActivity activity;
    private Communicator communicator;
    private Video video;
    // Set by the listener below at the moment the ad opens.
    private boolean playingAtOpen;

    public VideoTest() throws Exception {}

    @Before
    public void freshSdks() {
        // Vungle keeps consent and user id from earlier tests. The consent test expects a null
        // status at first, so the state is reset before each test.
        Vungle.resetForTests();
    }

    @After
    public void stop() {
        // The null check covers a test that fails before building a communicator.
        if (communicator != null)
            communicator.Release();
        server.close();
    }

    /** Runs the main looper (where the SDK stand-ins answer) until the condition holds, for up to 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, which is about 10 s. idle runs only due tasks and does
        // not move the clock, and the sleep gives other threads time to answer.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met within 10 s; the engine got " + engineSince(0), condition.getAsBoolean());
    }

    static void awaitEngine(String call) throws InterruptedException {
        // Any occurrence counts, including one logged before this call.
        until(() -> Backend.count(call) > 0);
    }

    /** The engine's calls from index `from` on. */
    static List<String> engineSince(int from) {
        // subList is a view of the live log, so it is copied while holding the Backend class lock.
        // The caller gets a snapshot it can compare with a fixed list.
        synchronized (Backend.class) {
            return new ArrayList<>(Backend.engine.subList(from, Backend.engine.size()));
        }
    }

    /** The engine's parameters with the given provider keys and values, in pairs. */
    static Map<Integer, Object> params(Object... pairs) {
        // Reads pairs as key at an even index, value at the next. A non-Integer key throws
        // ClassCastException and an odd count throws an index exception.
        Map<Integer, Object> params = Backend.params();
        for (int i = 0; i < pairs.length; i += 2)
            params.put((Integer) pairs[i], pairs[i + 1]);
        return params;
    }

    /** As the engine starts it: the Communicator (peer 1), the Video module with its adapter (peer 7), Start. */
    private void startVideo(String config, Map<Integer, Object> params) throws Exception {
        // The config is set before the activity starts, so the first fetch already sees it.
        server.setConfig(new JSONObject(config));
        activity = Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        Object engineVideo = Backend.adapter("Video", 7);
        modules.add(engineVideo);
        // The same adapter object serves as the module's engine listener through Video.IVideo.
        video = new Video(communicator, (Video.IVideo) engineVideo, params);
        shadowOf(Looper.getMainLooper()).idle(); // the SDKs finish starting
        communicator.Start();
    }

    @Test
    public void adMobLoadsEachCategoryAndPlaysItThroughTheEngine() throws Exception {
        // rewarded_p1 is empty, so the category "rewarded" loads from rewarded_p2. "broken" has no
        // other priority, so only it reports LoadFailed.
        startVideo("{\"Video\":\"AdMob\",\"adkeys\":{\"AdMob\":{\"rewarded_p1\":\"\",\"rewarded_p2\":\"unit-rewarded\","
                + "\"Interstitial_Main\":\"unit-2\",\"broken\":\"\"}}}", params(ADMOB, 8192, AUTO_LOAD, 1, NO_PLAYER_ID, 1));
        // The provider number is 2 for AdMob here and 6 for Vungle in the next test.
        awaitEngine("Initialized 7 2");
        awaitEngine("Load 7 rewarded");
        awaitEngine("Load 7 Interstitial_Main");
        // An empty unit fails: the category falls back to its next priority, and reports only when none is left.
        awaitEngine("LoadFailed 7 broken");
        assertEquals(0, Backend.count("LoadFailed 7 rewarded"));
        assertTrue(video.IsAvailable("rewarded"));
        assertFalse(video.IsAvailable("broken"));
        assertEquals("reward", video.GetRewardCurrency("rewarded"));
        assertEquals(1f, video.GetRewardAmount("rewarded"), 0);

        // Takes the log length first so that only this show's callbacks are compared, in exact
        // order.
        int from = engineSince(0).size();
        video.Show("rewarded");
        assertEquals(Arrays.asList("Open 7 rewarded", "Impression 7 2 rewarded Rewarded", "Reward 7 reward 1 rewarded", "Close 7 rewarded"), engineSince(from));

        from = engineSince(0).size();
        video.Show("Interstitial_Main");
        assertEquals(Arrays.asList("Open 7 Interstitial_Main", "Impression 7 2 Interstitial_Main Interstitial", "Close 7 Interstitial_Main"), engineSince(from));

        // Showing rewarded again right after it played is refused with OpenFailed, as is a
        // category with no unit.
        video.Show("rewarded");
        video.Show("unknown");
        awaitEngine("OpenFailed 7 rewarded");
        awaitEngine("OpenFailed 7 unknown");
    }

    @Test
    public void vungleWaitsForThePlayerIdThenPlays() throws Exception {
        startVideo("{\"Video\":\"Vungle\",\"adkeys\":{\"Vungle\":{\"rewarded\":\"placement-1\"}}}",
                params(VUNGLE, 8192, VUNGLE + 1, "vungle-app", AUTO_LOAD, 1));
        awaitEngine("Initialized 7 6");
        // Waiting for the communicator's response and idling once more shows that the config alone
        // starts no load without a player id.
        until(() -> Backend.count("ResponseReceived 1") > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Backend.count("Load 7"));

        AdSystem.GetInstance().SetPlayerId("player-1");
        awaitEngine("Load 7 rewarded");
        // The player id is handed to Vungle as its incentivized user id before the load.
        assertEquals("player-1", Vungle.getIncentivizedUserIdForTests());
        assertTrue(video.IsAvailable("rewarded"));

        int from = engineSince(0).size();
        video.Show("rewarded");
        until(() -> Backend.count("Load 7 rewarded") == 2);
        // Vungle gives no adFormat, so the impression shows null, and its reward currency is
        // "default". The placement loads again after closing.
        assertEquals(Arrays.asList("Open 7 rewarded", "Impression 7 6 rewarded null", "Reward 7 default 1 rewarded", "Close 7 rewarded", "Load 7 rewarded"), engineSince(from));
    }

    @Test
    @Config(shadows = VideoTest.EngineLoop.class)
    public void theGameIsNotPausedUnderAVideo() throws Exception {
        startVideo("{\"Video\":\"AdMob\",\"adkeys\":{\"AdMob\":{\"rewarded\":\"unit-rewarded\"}}}", params(ADMOB, 8192, AUTO_LOAD, 1, NO_PLAYER_ID, 1));
        // Creates the game loop whose nativeOnPause the EngineLoop shadow counts.
        new GameLoop(null);
        activity.onCreatedAdVideoModule(video);
        video.AddListener(osPausesUnderTheAd, true);
        awaitEngine("Load 7 rewarded");

        video.Show("rewarded");
        awaitEngine("Close 7 rewarded");
        // The video is already marked playing when the ad opens, so the listener's pause never
        // reaches the engine. After close, the mark is cleared and a pause reaches the engine
        // once.
        assertTrue(playingAtOpen);
        assertEquals(0, Backend.count("nativeOnPause"));
        assertFalse(GearActivity.getInstance().isVideoPlaying());
        GameLoop.Pause();
        assertEquals(1, Backend.count("nativeOnPause"));
    }

    @Test
    public void consentReachesVungleAndAdMobsNetworks() throws Exception {
        activity = Backend.startActivity(true);
        Privacy privacy = AdSystem.GetInstance().GetPrivacy();
        communicator = new Communicator(Backend.adapter("Communicator", 1), Backend.params());
        // A null engine adapter is enough here, since only the consent forwarding is checked.
        modules.add(new Video(communicator, null, params(ADMOB, 8192)));
        // AdMob forwards consent to its mediated networks (here the Vungle SDK) once MobileAds is initialized.
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        assertNull(Vungle.getConsentStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus());
        // Once MobileAds is up, a change takes effect without idling, and UNKNOWN is passed on as
        // OPTED_OUT.
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.UNKNOWN);
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());

        // The Vungle provider passes the status on at once when it is built, and each change after.
        Vungle.resetForTests();
        // Built while the status is UNKNOWN, so the provider passes OPTED_OUT at construction.
        modules.add(new Video(communicator, null, params(VUNGLE, 8192, VUNGLE + 1, "vungle-app")));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus());
    }

    // Acts as the system does when an ad covers the game. Only OnVideoOpen does anything: it
    // records the playing flag, then pauses the loop.
    private final Video.IVideo osPausesUnderTheAd = new Video.IVideo() {
        // The ad covers the game, so the system pauses the activity.
        @Override public void OnVideoOpen(Parameters.EProviders provider, AdUnitId id) {
            playingAtOpen = GearActivity.getInstance().isVideoPlaying();
            GameLoop.Pause();
        }
        @Override public void OnVideoLoad(Parameters.EProviders provider, AdUnitId id) {}
        @Override public void OnVideoLoadFailed(Parameters.EProviders provider, AdUnitId id) {}
        @Override public void OnVideoOpenFailed(Parameters.EProviders provider, AdUnitId id) {}
        @Override public void OnVideoClose(Parameters.EProviders provider, AdUnitId id) {}
        @Override public void OnVideoReward(Parameters.EProviders provider, String currency, int amount, AdUnitId id, Map<String, String> params) {}
        @Override public void OnVideoProviderInitialized(Parameters.EProviders provider) {}
        @Override public void OnVideoImpressionSuccess(Parameters.EProviders provider, AdUnitId id, Map<String, String> params) {}
    };

    /** The engine's side of the Video adapter. */
    @Implements(value = com.obvovel.adsystemnative.Video.class, isInAndroidSdk = false)
    public static class EngineVideo {
        /**
         * Each shadow logs a native Video callback as name, peer and arguments. For example,
         * nativeOnVideoLoad(7, "rewarded") becomes "Load 7 rewarded".
         */
        @Implementation protected void nativeOnVideoLoad(long p, String id) { Backend.engine("Load", p, id); }
        @Implementation protected void nativeOnVideoLoadFailed(long p, String id) { Backend.engine("LoadFailed", p, id); }
        @Implementation protected void nativeOnVideoOpen(long p, String id) { Backend.engine("Open", p, id); }
        @Implementation protected void nativeOnVideoOpenFailed(long p, String id) { Backend.engine("OpenFailed", p, id); }
        @Implementation protected void nativeOnVideoClose(long p, String id) { Backend.engine("Close", p, id); }
        @Implementation protected void nativeOnVideoReward(long p, String currency, int points, String id) { Backend.engine("Reward", p, currency, points, id); }
        @Implementation protected void nativeOnVideoProviderInitialized(long p, int provider) { Backend.engine("Initialized", p, provider); }
        @Implementation protected void nativeOnVideoImpressionSuccess(long p, int provider, String id, Map<String, String> extra) {
            // Only the adFormat entry is kept. A null map or a missing entry logs as "null".
            Backend.engine("Impression", p, provider, id, extra == null ? null : extra.get("adFormat"));
        }
    }

    /** The engine's pause, recorded. */
    @Implements(value = GameLoop.class, isInAndroidSdk = false)
    public static class EngineLoop extends ShadowGameLoop {
        /**
         * Logs the pause that would reach the engine, so a test can count it.
         */
        @Implementation protected void nativeOnPause() { Backend.engine("nativeOnPause"); }
    }
}
