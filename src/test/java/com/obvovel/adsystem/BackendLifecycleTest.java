/*
 * Follows the activity lifecycle through AdSystem: listener callbacks in order, held refreshes
 * while the app is stopped, callbacks deferred until ExecuteCallbacks, and a refresh delayed until
 * the network returns. Each test launches the activity, starts a communicator at peer 1 and then
 * watches the server's "ss" queries and the engine calls recorded by Backend.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.seldera.dating.DSMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BackendLifecycleTest extends Backend {

    @Test
    public void theLifecycleReachesEveryListenerAndAStoppedAppHoldsItsRefreshes() throws Exception {
        // The running app queries repeatedly under this config, so a halt while stopped can be
        // seen.
        server.setConfig(new JSONObject("{\"Refresh\":1}"));
        ActivityController<DSMainActivity> controller = Backend.launch(true);
        List<String> heard = new ArrayList<>();
        // OnAdvertisingIdReceived records nothing, so it never appears in the expected list.
        AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification() {
            public void OnCreate() { heard.add("create"); }
            public void OnStart() { heard.add("start"); }
            public void OnResume() { heard.add("resume"); }
            public void OnPause() { heard.add("pause"); }
            public void OnStop() { heard.add("stop"); }
            public void OnDestroy() { heard.add("destroy"); }
            public void OnPlayerIdSet(String id) { heard.add("player " + id); }
            public void OnRemotePushNotificationsTokenSet(String token) { heard.add("token " + token); }
            public void OnActivityResult(int request, int result, Intent data) { heard.add("result " + request + " " + result); }
            public void OnAdvertisingIdReceived() {}
        };
        // Added after launch, so the create, start and resume of the launch are not heard; the
        // expected list begins with pause.
        AdSystem.GetInstance().AddListener(listener);
        Backend.start(Backend.params(), 1, null);
        server.await("ss", 1, 10000);
        controller.pause().stop();
        // The pause lets a query already under way arrive before the count is taken.
        Thread.sleep(1500);
        int queries = server.received("ss").size();
        Thread.sleep(2000);
        // No query arrives during 2 s while stopped.
        assertEquals(queries, server.received("ss").size());
        controller.restart().resume();
        // Restarting brings at least one further query within 5 s.
        server.await("ss", queries + 1, 5000);

        controller.get().onActivityResult(5, 1, null);
        AdSystem.GetInstance().SetPlayerId("player-1");
        AdSystem.GetInstance().SetRemotePushNotificationsToken("token-1");
        controller.pause().stop().destroy();
        // The whole sequence, including the activity result, player id and push token notices
        // between the two stops.
        assertEquals(List.of("pause", "stop", "start", "resume", "result 5 1", "player player-1", "token token-1", "pause", "stop", "destroy"), heard);
    }

    @Test
    public void withACallbacksCountCallbacksWaitForExecuteCallbacks() throws Exception {
        DSMainActivity activity = Backend.startActivity(true);
        // With 1 as the last argument, communicator callbacks wait in a queue until
        // ExecuteCallbacks runs them.
        AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 1);
        Backend.start(Backend.params(), 1, null);
        // The trailing space makes the prefix match request id 1 only and not, say, 10; peer 2 is
        // the module added by start.
        Backend.awaitEngine("Refresh 2 1 ");
        // Neither the device-id nor the response callback has reached the engine while they are
        // queued.
        assertEquals(0, Backend.count("DeviceIdLoaded") + Backend.count("ResponseReceived"));
        // The first call runs the queued device-id callback and returns 1.
        assertEquals(1, adSystem.ExecuteCallbacks());
        assertEquals(1, Backend.count("DeviceIdLoaded 1"));
        // The response callback may be queued later, so the test polls until one call runs it; a
        // final call finds the queue empty and returns 0.
        Backend.await(() -> adSystem.ExecuteCallbacks() == 1);
        assertEquals(1, Backend.count("ResponseReceived 1"));
        assertEquals(0, adSystem.ExecuteCallbacks());
    }

    @Test
    public void withoutANetworkTheRefreshWaitsForTheConnection() throws Exception {
        DSMainActivity activity = Backend.startActivity(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the first refresh fails at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Backend.start(Backend.params(), 1, null);
        Backend.awaitEngine("ResponseReceiveFailed 1");
        // Only the communicator hears the failure: no query reaches the server and no module gets
        // RefreshFailed.
        assertEquals(0, Backend.count("RefreshFailed") + server.received("ss").size());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast, with a network now active, starts the refresh that was held.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The receiver runs on the main looper, which is idled so it handles the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        server.await("ss", 1, 10000);
        Backend.awaitEngine("ResponseReceived 1");
    }
}
