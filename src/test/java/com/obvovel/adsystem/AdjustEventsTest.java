/*
 * Drives the Adjust provider through Communicator, Events and Video against a BackendServer whose
 * config supplies the event tokens, then checks what the Adjust SDK recorded through its test
 * accessors. Each test resets the SDK first, builds the parameter map, launches the activity,
 * creates the modules, idles the main looper and calls Start, in that order. The first test covers
 * named events, purchases and ad events; the second covers the session parameters kept for the
 * player, the push token and the test-mode mark that follows the server's answers.
 */
package com.obvovel.adsystem;

import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.obvovel.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Events through the Adjust provider on the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, VideoTest.EngineVideo.class})
public class AdjustEventsTest {
    static final int ADJUST = 0x100;

    // Built in a field initializer whose constructor can throw a checked exception, which is why
    // the test class constructor declares throws Exception; JUnit builds a new instance, and so a
    // new server, for each test.
    private final BackendServer server = new BackendServer(Backend.KEY);
    private Communicator communicator;
    private Events events;
    private Object engineVideo;

    public AdjustEventsTest() throws Exception {}

    @Before
    public void freshSdk() {
        // Runs before every test so tracked events, config and session parameters left by the
        // previous test do not leak into the assertions.
        Adjust.resetForTests();
    }

    @After
    public void stop() {
        // Both tests assign communicator; if a test fails before that assignment the field is null
        // and this line throws too.
        communicator.Release();
        server.close();
    }

    // Tokens in tracking order, so assertions compare both which events reached the SDK and their
    // sequence.
    private static List<String> tracked() {
        List<String> tokens = new ArrayList<>();
        for (AdjustEvent event : Adjust.getTrackedEventsForTests())
            tokens.add(event.getEventTokenForTests());
        return tokens;
    }

    // Reads the arguments as alternating key and value; map("a", "1", "b", "2") gives {a=1, b=2},
    // a repeated key keeps its last value, and an odd count throws on the last key.
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void eventsPurchasesAndAdEventsReachAdjustWithTheServersTokens() throws Exception {
        // Video goes to AdMob with one rewarded unit, and the Adjust section maps event names to
        // tokens, including "Empty" whose token is the empty string.
        server.setConfig(new JSONObject("{\"Video\":\"AdMob\",\"adkeys\":{\"AdMob\":{\"rewarded\":\"unit-rewarded\"},"
                + "\"Adjust\":{\"Level\":\"tok-level\",\"Purchase\":\"tok-buy\",\"AdReward\":\"tok-reward\",\"AdImpression\":\"tok-imp\",\"Empty\":\"\"}}}"));
        // Alternating keys and values for the provider entries; the test relies only on the app
        // token and on the video unit being loaded automatically.
        Map<Integer, Object> params = VideoTest.params(ADJUST, 16, ADJUST + 1, "app-token",
                VideoTest.ADMOB, 8192, VideoTest.AUTO_LOAD, 1, VideoTest.NO_PLAYER_ID, 1);
        Backend.startActivity(true);
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        events = new Events(communicator, params);
        engineVideo = Backend.adapter("Video", 7);
        Video video = new Video(communicator, (Video.IVideo) engineVideo, params);
        // Runs work the constructors posted to the main thread before Start begins the first
        // query.
        shadowOf(Looper.getMainLooper()).idle();
        communicator.Start();
        // The rewarded unit must be loaded through the video adapter, peer 7, and the first answer
        // delivered to the communicator, peer 1, before events are sent, since the tokens come
        // from that answer.
        VideoTest.awaitEngine("Load 7 rewarded");
        VideoTest.awaitEngine("ResponseReceived 1");
        assertEquals("app-token", Adjust.getConfigForTests().getAppTokenForTests());
        assertEquals("production", Adjust.getConfigForTests().getEnvironmentForTests());

        events.SendEvent("Level", 1);
        events.SendEvent("Empty", 1);
        events.SendEvent("Unknown", 1);
        String product = "{\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}";
        // A purchase needs both the product and the transaction.
        events.SendEvent(1, "Purchase", map("product", product), null);
        // Only this call, with both product and transaction, is tracked, as "tok-buy".
        events.SendEvent(1, "Purchase", map("product", product, "transaction", "{\"orderId\":\"order-1\",\"productId\":\"gems\"}"), null);
        assertEquals(Arrays.asList("tok-level", "tok-buy"), tracked());
        AdjustEvent purchase = Adjust.getTrackedEventsForTests().get(1);
        // The revenue is the product's micros divided by a million: 1990000 / 1000000 = 1.99.
        assertEquals(1.99, purchase.getRevenueForTests(), 1e-9);
        assertEquals("EUR", purchase.getCurrencyForTests());
        assertEquals("order-1", purchase.getOrderIdForTests());
        // The transaction's orderId becomes the event's order id and its productId the "sku"
        // callback parameter.
        assertEquals("gems", purchase.getCallbackParametersForTests().get("sku"));

        // One rewarded show records an impression and then a reward, in that order, after the two
        // earlier events.
        video.Show("rewarded");
        assertEquals(Arrays.asList("tok-level", "tok-buy", "tok-imp", "tok-reward"), tracked());
        Map<String, String> impression = Adjust.getTrackedEventsForTests().get(2).getCallbackParametersForTests();
        assertEquals("AdMob", impression.get("provider"));
        assertEquals("unit-rewarded", impression.get("adUnitId"));
        // The impression reports a value of "0" micros and names the provider and unit from the
        // server config.
        assertEquals("0", impression.get("valueInMicros"));
        Map<String, String> reward = Adjust.getTrackedEventsForTests().get(3).getCallbackParametersForTests();
        assertEquals("reward", reward.get("rewardType"));
        // The reward parameters come back as strings, here type "reward" and amount "1".
        assertEquals("1", reward.get("rewardAmount"));
    }

    @Test
    public void adjustKeepsThePlayerThePushTokenAndTheTestMode() throws Exception {
        // TestMode turns on the session mark; the final check needs at least one more query after
        // the config changes, which this setting has to produce within the wait.
        server.setConfig(new JSONObject("{\"TestMode\":1,\"Refresh\":1}"));
        Map<Integer, Object> params = VideoTest.params(ADJUST, 16, ADJUST + 1, "app-token");
        Backend.startActivity(true);
        AdSystem.GetInstance().SetPlayerId("player-1");
        communicator = new Communicator(Backend.adapter("Communicator", 1), params);
        events = new Events(communicator, params);
        assertEquals(map("pid", "player-1"), Adjust.getSessionCallbackParametersForTests());
        communicator.Start();
        // The test mark appears only once an answer carrying TestMode has arrived, so the test
        // polls for it.
        VideoTest.until(() -> "1".equals(Adjust.getSessionCallbackParametersForTests().get("adsystem_test")));

        AdSystem.GetInstance().SetPlayerId("player-2");
        AdSystem.GetInstance().SetRemotePushNotificationsToken("push-1");
        events.SetSessionParameter(1, "level", "3");
        // A new player id replaces "pid", the mark stays, and the session parameter is added
        // beside them.
        assertEquals(map("pid", "player-2", "adsystem_test", "1", "level", "3"), Adjust.getSessionCallbackParametersForTests());
        assertEquals("push-1", Adjust.getPushTokenForTests());

        // An answer without TestMode takes the mark off.
        server.setConfig(new JSONObject("{\"Refresh\":60}"));
        // Needs another refresh to reach the server and come back without TestMode before the mark
        // is removed.
        VideoTest.until(() -> !Adjust.getSessionCallbackParametersForTests().containsKey("adsystem_test"));
    }
}
