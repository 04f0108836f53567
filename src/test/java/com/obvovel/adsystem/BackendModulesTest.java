/*
 * Exercises modules that ride on the communicator's refreshes: the language, error reports, event
 * counts, point rewards, offers and the provider list of test-mode queries. Each test launches the
 * activity and starts a communicator at peer 1 with modules built by the start function, then
 * forces refreshes by stopping and starting the app and reads the numbered "ss" queries on the
 * server. Points and offers adapters are shadowed here so their engine calls are recorded beside
 * the ones Backend records.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = {BackendModulesTest.EnginePoints.class, BackendModulesTest.EngineOffers.class})
public class BackendModulesTest extends Backend {
    // An instance field, so each test starts from Backend.params() and may add module entries
    // freely.
    private final Map<Integer, Object> params = Backend.params();
    private Activity activity;

    /** The app goes to the background and comes back: the Communicator refreshes at once. */
    private JSONObject refreshNow(int n) throws Exception {
        // A stop and start makes the communicator refresh at once; n is the total count of "ss"
        // queries to wait for, not a count of refreshes.
        AdSystem.OnStop(activity);
        AdSystem.OnStart(activity);
        return server.await("ss", n, 10000);
    }

    @Test
    public void aLanguageReachesEveryModuleAndTheNextQueryAndErrorsAreReported() throws Exception {
        activity = Backend.startActivity(true);
        Communicator communicator = Backend.start(params, 1, null);
        Backend.awaitEngine("ResponseReceived 1");
        communicator.SetLanguage("de");
        communicator.SetLanguage("de");
        assertEquals("de", refreshNow(2).getString("lang"));
        Backend.awaitEngine("OnLanguageChanged 2 de");
        assertEquals(1, Backend.count("OnLanguageChanged 2 de"));

        // The report is read without waiting, so it has reached the server by the time ReportError
        // returns.
        communicator.ReportError("engine stopped", true);
        JSONObject report = server.received("err").get(0);
        // The message travels Base64-encoded and is decoded back to text.
        assertEquals("engine stopped", new String(Base64.decode(report.getString("msg"))));
        assertEquals("dating", report.getString("app"));
        assertEquals("android-id", report.getString("did"));
    }

    @Test
    public void eventCountsGoWithTheNextQueryAndAreConsumedByItsAnswer() throws Exception {
        params.put(0x500, Parameters.EModule.EVENTS);
        activity = Backend.startActivity(true);
        Events[] events = new Events[1];
        // The events are sent before Start, so they go with the first query: 2 + 3 = 5 for id 7.
        Backend.start(params, 1, communicator -> {
            events[0] = new Events(communicator, params);
            events[0].SendEvent(7, 2);
            events[0].SendEvent(7, 3);
            events[0].SetStoreLocale("de_DE");
            return events[0];
        });
        JSONObject query = server.await("ss", 1, 10000);
        assertEquals(5, query.getJSONObject("events").getInt("7"));
        assertEquals("de_DE", query.getString("sc"));
        Backend.awaitEngine("ResponseReceived 1");
        // The answer consumes the counts, leaving an empty stored object.
        assertEquals("{}", activity.getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Events", null));

        events[0].SendEvent(8, 1);
        // An answer under a forged key fails as "RefreshFailed 2 2" and does not consume event 8,
        // so query 3 still carries it.
        server.answerKey = "forged";
        assertEquals(1, refreshNow(2).getJSONObject("events").getInt("8"));
        Backend.awaitEngine("RefreshFailed 2 2");
        server.answerKey = Backend.KEY;
        assertEquals(1, refreshNow(3).getJSONObject("events").getInt("8"));
        Backend.awaitEngine("Refresh 2 3 ");
        // Once the valid answer has consumed event 8, the next query has no "events" key at all.
        assertFalse(refreshNow(4).has("events"));
    }

    @Test
    public void acceptedPointsAreSentBackToBeConsumed() throws Exception {
        server.setConfig(new JSONObject("{\"rewards\":[{\"name\":\"gold\",\"count\":5,\"type\":0},{\"name\":\"gems\",\"count\":2,\"type\":1}]}"));
        activity = Backend.startActivity(true);
        Object[] points = new Object[2];
        // Arrays hold the adapter, peer 3, and the module because a lambda can only assign into an
        // effectively final holder.
        Backend.start(params, 1, communicator -> points[1] = new Points(communicator, (Points.IPoints) (points[0] = Backend.adapter("Points", 3))));
        Backend.awaitEngine("PointsReceived 3 gems 2 1");
        // EnginePoints accepts only "gold", so gold is accepted and gems refused.
        assertEquals("PointsReceived 3 gold 5 0", Backend.awaitEngine("PointsReceived 3 gold"));
        // The second query sends back only the accepted reward for consumption.
        assertEquals("[{\"name\":\"gold\",\"count\":5,\"type\":0}]", server.await("ss", 2, 10000).getJSONArray("consume").toString());
        Backend.await(() -> server.config().optJSONArray("rewards").length() == 1);
        assertEquals("gems", server.config().getJSONArray("rewards").getJSONObject(0).getString("name"));

        // Rewards that arrive while a consume is still answered are dropped; wait until it is.
        Backend.await(() -> !(Boolean) ReflectionHelpers.getField(points[1], "consuming"));
        // With its adapter released, the module no longer delivers rewards, so the next queries
        // consume nothing and gems reached the engine only once.
        ReflectionHelpers.callInstanceMethod(points[0], "Release");
        refreshNow(3);
        assertEquals("[]", server.await("ss", 4, 10000).getJSONArray("consume").toString());
        assertEquals(1, Backend.count("PointsReceived 3 gems"));
    }

    @Test
    public void anOfferReachesTheEngineReplaysWithTheTimeLeftAndExpires() throws Exception {
        // The offer lasts 30 minutes and the next one comes in 90.
        server.setConfig(new JSONObject("{\"OfferUID\":11,\"OfferID\":3,\"OfferTime\":30,\"OfferData\":\"half\",\"NextOfferID\":4,\"NextOfferTime\":90}"));
        activity = Backend.startActivity(true);
        Communicator first = Backend.start(params, 1, communicator -> new Offers(communicator, Backend.adapter("Offers", 3)));
        Backend.awaitEngine("OffersUpdate 3 11 3 30 half");
        Backend.awaitEngine("OffersUpdateNext 3 4 90");
        // Waits until the answer is stored with its save time, which the second communicator
        // replays.
        Backend.await(() -> activity.getPreferences(Context.MODE_PRIVATE).contains("AdSystemResponseSavedOn"));
        first.Release();

        // Later answers carry no offer, so anything the second communicator reports comes from the
        // stored answer.
        server.setConfig(new JSONObject());
        // Moving the save time back 10 minutes leaves 30 - 10 = 20 minutes for the offer and 90 -
        // 10 = 80 for the next one.
        long tenMinutesAgo = activity.getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseSavedOn", 0) - 10 * 60 * 1000;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("AdSystemResponseSavedOn", tenMinutesAgo).commit();
        Backend.start(params, 5, communicator -> new Offers(communicator, Backend.adapter("Offers", 7)));
        // The answer without an offer then expires the replayed one.
        Backend.awaitEngine("OffersExpired 7");
        assertTrue(Backend.engine.indexOf("OffersUpdate 7 11 3 20 half") >= 0);
        assertTrue(Backend.engine.indexOf("OffersUpdateNext 7 4 80") >= 0);
    }

    @Test
    public void advertisersAddTheProvidersTheirMaskNamesToTestModeQueries() throws Exception {
        params.put(0x500, Parameters.EModule.ADVERTISERS);
        params.put(0x100, Parameters.EModule.EVENTS);
        server.setConfig(new JSONObject("{\"TestMode\":1}"));
        activity = Backend.startActivity(true);
        Backend.start(params, 1, communicator -> new Advertisers(communicator, params));
        // The first query has no provider list, since test mode only arrives with the first
        // answer.
        assertFalse(server.await("ss", 1, 10000).has("providers"));
        Backend.awaitEngine("ResponseReceived 1");
        AdSystem.GetInstance().SetPlayerId("player-7");
        JSONObject query = refreshNow(2);
        // The provider list names each provider with whether it exists, its status and its
        // modules.
        assertEquals("{\"Obvovel\":{\"Exists\":\"Yes\",\"Status\":\"initialized\",\"Modules\":\"Advertisers\"}}", query.getJSONObject("providers").toString());
        assertEquals("player-7", query.getString("Player ID"));
    }

    @Test
    public void vungleNamesItsModulesInTestModeQueries() throws Exception {
        params.put(0x600, Parameters.EModule.VIDEO);
        params.put(0x601, "vungle-app");
        server.setConfig(new JSONObject("{\"TestMode\":1,\"Video\":\"Vungle\"}"));
        activity = Backend.startActivity(true);
        Backend.start(params, 1, communicator -> new Video(communicator, Backend.adapter("Video", 7), params));
        Backend.awaitEngine("ResponseReceived 1");
        // Under test mode the Vungle provider reports "Video" as its modules.
        assertEquals("Video", refreshNow(2).getJSONObject("providers").getJSONObject("Vungle").getString("Modules"));
    }

    @Implements(value = com.obvovel.adsystemnative.Points.class, isInAndroidSdk = false)
    public static class EnginePoints {
        /**
         * Returns true only for "gold", so the test can tell accepted rewards from refused ones.
         */
        @Implementation protected boolean nativeOnPointsReceived(long p, String currency, int points, int type) {
            Backend.engine("PointsReceived", p, currency, points, type);
            return currency.equals("gold");
        }
    }

    @Implements(value = com.obvovel.adsystemnative.Offers.class, isInAndroidSdk = false)
    public static class EngineOffers {
        @Implementation protected void nativeOnOffersUpdate(long p, int uid, int id, int minutes, String data) { Backend.engine("OffersUpdate", p, uid, id, minutes, data); }
        @Implementation protected void nativeOnOffersUpdateNext(long p, int id, int minutes) { Backend.engine("OffersUpdateNext", p, id, minutes); }
        @Implementation protected void nativeOnOffersExpired(long p) { Backend.engine("OffersExpired", p); }
    }
}
