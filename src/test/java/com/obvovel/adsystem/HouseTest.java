/*
 * Checks the house interstitial module, ObvovelInterstitial, against a local BackendServer and its
 * media host. start() publishes a config that names a feature (text, link, image, install reward)
 * and an ad package, builds the Communicator and the module as the engine would, and starts the
 * communicator. Each test waits for engine callbacks, which EngineHouse records into Backend's log
 * as strings such as "Reloaded 7". It then shows the feature or the custom package on the
 * GearActivity root layout, clicks its buttons, and checks the callbacks and the root's child
 * count. stop() releases the module first, then the communicator, then the server.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovel.standin.BackendServer;
import com.obvovel.standin.MediaStandIn;
import com.seldera.dating.DSMainActivity;
import com.seldera.gear.GearActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, HouseTest.EngineHouse.class})
public class HouseTest {
    // Field initializers run once per test instance, so every test gets its own server and media
    // host.
    private final BackendServer server = new BackendServer(Backend.KEY);
    // serve and servePackage hand back the values the config below stores as FeatureImage and
    // AdPkg, so the module fetches these files from this host.
    private final MediaStandIn media = new MediaStandIn(server);
    private DSMainActivity activity;
    private Communicator communicator;
    private ObvovelInterstitial house;

    public HouseTest() throws Exception {}

    /** The ss answer names the feature, its image and the package; the engine builds the module with its adapter (peer 7). */
    @Before
    public void start() throws Exception {
        // The base package carries no elements of its own and lists "en" as its only localization.
        // The custom test asserts that promo.zip and promo_en.zip are each downloaded once.
        Map<String, byte[]> base = new LinkedHashMap<>();
        base.put("promo/ad.json", ("{\"Localizations\":[\"en\"],\"LocalizationFiles\":[\"en\"],\"Elements\":[]}").getBytes());
        base.put("promo/bg.png", WallTest.image("png"));
        // The Close button below has no pressed state.
        String button = "{\"Type\":\"Button\",\"Command\":\"%s\",\"HitBox\":{\"X\":%s,\"Y\":0.8,\"Width\":0.3,\"Height\":0.1},\"Idle\":{\"Type\":\"Sprite\",\"Color\":{\"A\":255}},\"Click\":{}}";
        // The layout holds a background sprite using bg.png, a text whose Value "title" is a key
        // resolved through the en Dictionary to "Play Cats now", and two buttons made from the
        // template. The first button is Install at X 0.1 and the second is Close at X 0.6. The
        // custom test clicks index 1 and expects "CustomButtonPress 7 1", so the reported index
        // follows element order.
        String elements = "[{\"Type\":\"Sprite\",\"Image\":\"bg.png\",\"X\":0.1,\"Y\":0.1,\"Width\":0.8,\"Height\":0.5,\"Color\":{\"A\":255}},"
                + "{\"Type\":\"Text\",\"Value\":\"title\",\"X\":0.1,\"Y\":0.6,\"Width\":0.8,\"Height\":0.1,\"Size\":0.05,\"Font\":{\"File\":\"none.ttf\"},\"Color\":{\"A\":255}},"
                + String.format(button, "Install", "0.1") + "," + String.format(button, "Close", "0.6").replace(",\"Click\":{}", "") + "]";
        Map<String, byte[]> english = Map.of("ad.json", ("{\"Elements\":" + elements + ",\"Dictionary\":{\"en\":{\"title\":\"Play Cats now\"}}}").getBytes());
        media.servePackage("promo_en.zip", english);
        // FeatureText, FeatureReward and FeatureLink come back in the tests as GetText() "Try
        // Cats", GetInstallRewardCount() 5 and the ACTION_VIEW intent's data. Refresh and AdPkgMD5
        // travel with them.
        server.setConfig(new JSONObject().put("Refresh", 600).put("FeatureID", 7).put("FeatureText", "Try Cats")
                .put("FeatureLink", "market://details?id=cats").put("FeatureImage", media.serve("feature.png", WallTest.image("png")))
                .put("FeatureReward", 5).put("FeatureRewardType", 2)
                .put("AdPkg", media.servePackage("promo.zip", base)).put("AdPkgMD5", "md5-1"));
        activity = Backend.startActivity(true);
        Map<Integer, Object> params = Backend.params();
        // Both modules are built with this same map, so the value is set before either constructor
        // runs.
        params.put(67328, "en");
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        // Peer 7 becomes the first number in every recorded callback, for example "Show 7".
        house = new ObvovelInterstitial(communicator, Backend.adapter("ObvovelInterstitial", 7), params);
        // Start comes last, after the module exists, matching the engine's start order.
        communicator.Start();
    }

    @After
    public void stop() {
        // Resources are released in the reverse of their creation order.
        house.Release();
        communicator.Release();
        server.close();
    }

    // Walks the tree depth first, parent before children, and appends matches to found, which it
    // also returns. Results are therefore in layout order, which is what makes buttons.get(1) the
    // second button drawn.
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    // Button extends TextView, so button labels appear in this list next to plain texts.
    private static List<String> texts(View layout) {
        List<String> texts = new ArrayList<>();
        views(layout, TextView.class, new ArrayList<>()).forEach(t -> texts.add(t.getText().toString()));
        return texts;
    }

    // Returns the first button whose label equals text exactly. A missing button fails the test
    // through the AssertionError.
    private static Button button(View layout, String text) {
        for (Button b : views(layout, Button.class, new ArrayList<>()))
            if (text.equals(b.getText().toString()))
                return b;
        throw new AssertionError("no button " + text);
    }

    // Advances the paused main looper's clock by 500 ms. This runs the posted work that adds or
    // removes the ad's view, which is why child counts are checked only after it.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void theFeatureShowsOnTheRootLayoutAndItsButtonsReport() throws Exception {
        // The text and reward are read only after "Reloaded 7", because they come from the config
        // answer.
        Backend.awaitEngine("Reloaded 7");
        assertEquals("Try Cats", house.GetText());
        assertEquals(5, house.GetInstallRewardCount());
        RelativeLayout root = GearActivity.getRoot();
        assertSame(root, AdSystem.GetInstance().GetRootView());
        int before = root.getChildCount();

        // The new layout is appended, so it sits at index before, one past the old last child.
        assertTrue(house.Show());
        idle();
        Backend.awaitEngine("Show 7");
        assertEquals(before + 1, root.getChildCount());
        View layout = root.getChildAt(before);
        assertTrue(texts(layout).contains("Try Cats"));
        // The dismiss button is reported as index 1 in both ButtonPress and Close; the install
        // button in the next test is index 0.
        button(layout, "No Thanks").performClick();
        Backend.awaitEngine("ButtonPress 7 1");
        Backend.awaitEngine("Close 7 1");
        idle();
        assertEquals(before, root.getChildCount());
    }

    // Stopping and starting the activity makes the module fetch its config again. A null config
    // keeps the server's current one.
    private void refresh(JSONObject config) {
        if (config != null)
            server.setConfig(config);
        AdSystem.OnStop(activity);
        AdSystem.OnStart(activity);
    }

    @Test
    public void anInstalledFeatureComesBackWithTheNextRefreshAndAnEndedOneIsRemoved() throws Exception {
        Backend.awaitEngine("CustomReloaded 7");
        Backend.awaitEngine("Reloaded 7");
        // Only the first, install button gets a new label here, and the click below finds it by
        // that label.
        house.SetButtonTexts("Get", null);
        assertTrue(house.Show());
        idle();
        button(GearActivity.getRoot(), "Get").performClick();
        Backend.awaitEngine("ButtonPress 7 0");
        Backend.awaitEngine("Close 7 0");
        // After an install, both the feature and the custom package are removed with reason 1, and
        // Show and ShowCustom then return false.
        Backend.awaitEngine("Removed 7 1");
        Backend.awaitEngine("CustomRemoved 7 1");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("market://details?id=cats", install.getDataString());
        idle();
        assertFalse(house.Show());
        assertFalse(house.ShowCustom());

        refresh(null);
        // The refresh reloads both parts, which makes each callback's count reach 2. promo.zip is
        // still downloaded only once, with the same AdPkg and md5 in the config.
        Backend.await(() -> Backend.count("Reloaded 7") == 2 && Backend.count("CustomReloaded 7") == 2);
        assertEquals(1, media.downloads("promo.zip"));
        assertTrue(house.Show());
        house.Hide();
        idle();
        // Hide reports button -1 rather than a button index.
        Backend.awaitEngine("Close 7 -1");

        // This config drops every Feature field and points AdPkg at a file the host does not
        // serve. The reasons reported, 2 and 3, differ from the install case's 1.
        refresh(new JSONObject().put("Refresh", 600).put("AdPkg", server.base() + "/media/missing.zip"));
        Backend.awaitEngine("Removed 7 2");
        Backend.awaitEngine("CustomRemoved 7 3");
        assertFalse(house.Show());
        assertFalse(house.ShowCustom());
    }

    @Test
    public void theCustomPackageShowsAndHides() throws Exception {
        // Only the custom package's load is awaited here. The feature's load is not needed for
        // ShowCustom.
        Backend.awaitEngine("CustomReloaded 7");
        assertEquals(1, media.downloads("promo.zip"));
        assertEquals(1, media.downloads("promo_en.zip"));
        RelativeLayout root = GearActivity.getRoot();
        int before = root.getChildCount();

        assertTrue(house.ShowCustom());
        idle();
        Backend.awaitEngine("CustomShow 7");
        assertEquals(before + 1, root.getChildCount());
        View frame = root.getChildAt(before);
        assertTrue(texts(frame).contains("Play Cats now"));
        // Only the background sprite names an image. The buttons' Idle sprites have none, so
        // exactly one ImageView has a drawable.
        assertEquals(1, views(frame, ImageView.class, new ArrayList<>()).stream().filter(i -> i.getDrawable() != null).count());
        List<Button> buttons = views(frame, Button.class, new ArrayList<>());
        assertEquals(2, buttons.size());
        // Index 1 is the Close element, the second button in element order.
        buttons.get(1).performClick();
        Backend.awaitEngine("CustomButtonPress 7 1");
        idle();
        Backend.awaitEngine("CustomClose 7 1");
        assertEquals(before, root.getChildCount());

        assertTrue(house.ShowCustom());
        idle();
        house.HideCustom();
        idle();
        // HideCustom, like Hide, reports -1, and the frame is gone after the looper idles.
        Backend.awaitEngine("CustomClose 7 -1");
        assertEquals(before, root.getChildCount());
    }

    /** The engine's side of the ObvovelInterstitial adapter. */
    @Implements(value = com.obvovel.adsystemnative.ObvovelInterstitial.class, isInAndroidSdk = false)
    public static class EngineHouse {
        /**
         * Each shadow replaces a native callback and records its name with the peer and argument.
         * For example, nativeOnObvovelInterstitialClose(7, -1) is logged as "Close 7 -1", the
         * string the tests wait for.
         */
        @Implementation protected void nativeOnObvovelInterstitialShow(long p) { Backend.engine("Show", p); }
        @Implementation protected void nativeOnObvovelInterstitialReloaded(long p) { Backend.engine("Reloaded", p); }
        @Implementation protected void nativeOnObvovelInterstitialRemoved(long p, int reason) { Backend.engine("Removed", p, reason); }
        @Implementation protected void nativeOnObvovelInterstitialButtonPress(long p, int button) { Backend.engine("ButtonPress", p, button); }
        @Implementation protected void nativeOnObvovelInterstitialClose(long p, int button) { Backend.engine("Close", p, button); }
        @Implementation protected void nativeOnObvovelInterstitialCustomShow(long p) { Backend.engine("CustomShow", p); }
        @Implementation protected void nativeOnObvovelInterstitialCustomReloaded(long p) { Backend.engine("CustomReloaded", p); }
        @Implementation protected void nativeOnObvovelInterstitialCustomRemoved(long p, int reason) { Backend.engine("CustomRemoved", p, reason); }
        @Implementation protected void nativeOnObvovelInterstitialCustomButtonPress(long p, int button) { Backend.engine("CustomButtonPress", p, button); }
        @Implementation protected void nativeOnObvovelInterstitialCustomClose(long p, int button) { Backend.engine("CustomClose", p, button); }
    }
}
