/*
 * Drives the Banners module as the engine would. A Communicator and modules are built with engine
 * adapters, and the Communicator starts and receives a config naming the provider. Show and Hide
 * then change the banner layout's visibility. The checks idle the main looper first, so that view
 * changes made on it are applied. Load results come back through the EngineBanners shadow into
 * Backend's engine log, which the tests poll with VideoTest.until.
 */
package com.obvovel.adsystem;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.obvovel.standin.BackendServer;
import com.seldera.gear.GearActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banners in the activity's banner layout through AdMob on the SDK stand-in, and the ad formats this app has no provider for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, BannersTest.EngineBanners.class})
public class BannersTest {
    private final BackendServer server = new BackendServer(Backend.KEY);
    private Communicator communicator;
    private Banners banners;

    public BannersTest() throws Exception {}

    @After
    public void stop() {
        // banners stays null in the test that never builds one, and this check keeps stop from
        // failing there.
        if (banners != null)
            banners.Hide();
        communicator.Release();
        server.close();
    }

    /** As the engine starts it: the Communicator (peer 1), the Banners module with its adapter (peer 8), Start. */
    private void start(String config, Map<Integer, Object> params) throws Exception {
        server.setConfig(new JSONObject(config));
        Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        banners = new Banners(communicator, Backend.adapter("Banners", 8), params);
        communicator.Start();
        // Start returns before the config is answered, so the helper waits for the first
        // ResponseReceived before the test acts.
        VideoTest.until(() -> Backend.count("ResponseReceived 1") > 0);
    }

    @Test
    public void bannerShowsInTheActivityLayoutHidesAndRefreshes() throws Exception {
        // The last param is the banner unit. An empty one, as in the next test, makes loading
        // fail.
        start("{\"Banner\":\"AdMob\"}", VideoTest.params(VideoTest.ADMOB, 2, VideoTest.ADMOB + 1, "banner-unit"));
        LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
        // The banner layout hangs off the activity root and holds the AdView as its first child,
        // which stays GONE until Show.
        assertSame(GearActivity.getRoot(), layout.getParent());
        AdView view = (AdView) layout.getChildAt(0);
        assertEquals(View.GONE, view.getVisibility());
        // The banner loads as the provider is built, before it is shown.
        VideoTest.until(() -> Backend.count("BannersLoaded 8 2") == 1);

        banners.Show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        banners.Hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        // After Hide, AllowedToShow is false.
        assertFalse(banners.AllowedToShow());
        // loads is the number of loads logged so far, so that later reloads can be counted from
        // here.
        int loads = Backend.count("BannersLoaded 8 2");

        // Showing again shows the banner at once and refreshes it; so does the app coming back.
        banners.Show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
        VideoTest.until(() -> Backend.count("BannersLoaded 8 2") == loads + 1);
        // OnStop then OnStart reloads the banner once more.
        AdSystem.OnStop(GearActivity.getInstance());
        AdSystem.OnStart(GearActivity.getInstance());
        VideoTest.until(() -> Backend.count("BannersLoaded 8 2") == loads + 2);
    }

    @Test
    public void aBannerThatFailsToLoadStaysHidden() throws Exception {
        // With an empty unit the load fails. After Show, the view stays GONE and no BannersLoaded
        // is ever logged.
        start("{\"Banner\":\"AdMob\"}", VideoTest.params(VideoTest.ADMOB, 2, VideoTest.ADMOB + 1, ""));
        banners.Show();
        VideoTest.awaitEngine("BannersLoadFailed 8 2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, AdSystem.GetInstance().GetBannersLayout().getChildAt(0).getVisibility());
        assertEquals(0, Backend.count("BannersLoaded"));
    }

    @Test
    public void interstitialsAndOfferwallsHaveNothingToShow() throws Exception {
        // AdMob is named for both modules, but it serves neither.
        Map<Integer, Object> params = VideoTest.params(VideoTest.ADMOB, 64 | 1024);
        server.setConfig(new JSONObject("{\"Feature\":\"AdMob\",\"Offerwall\":\"AdMob\"}"));
        Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        Interstitials interstitials = new Interstitials(communicator, Backend.adapter("Interstitials", 9), params);
        Offerwalls offerwalls = new Offerwalls(communicator, Backend.adapter("Offerwalls", 10), params);
        communicator.Start();
        VideoTest.until(() -> Backend.count("ResponseReceived 1") > 0);
        // Show returns false for both, since no provider serves these formats.
        assertFalse(interstitials.Show());
        assertFalse(offerwalls.Show());
    }

    /** The engine's side of the Banners adapter. */
    @Implements(value = com.obvovel.adsystemnative.Banners.class, isInAndroidSdk = false)
    public static class EngineBanners {
        /**
         * Each callback logs its name, peer and provider, so "BannersLoaded 8 2" means peer 8 with
         * provider 2.
         */
        @Implementation protected void nativeOnBannersLoaded(long p, int provider) { Backend.engine("BannersLoaded", p, provider); }
        @Implementation protected void nativeOnBannersLoadFailed(long p, int provider) { Backend.engine("BannersLoadFailed", p, provider); }
        @Implementation protected void nativeOnBannersOpen(long p, int provider) { Backend.engine("BannersOpen", p, provider); }
        @Implementation protected void nativeOnBannersClose(long p, int provider) { Backend.engine("BannersClose", p, provider); }
    }
}
