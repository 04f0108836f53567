package com.obvovel.adsystem;

import com.obvovel.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Backend.EngineCommunicator.class, Backend.EngineModule.class})
public class BackendRefreshTest {
    private final BackendServer server = new BackendServer(Backend.KEY);

    public BackendRefreshTest() throws Exception {}

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void startRefreshesEveryModuleFromTheServer() throws Exception {
        server.setConfig(new JSONObject("{\"Refresh\":1,\"TestMode\":1,\"Stamp\":1700000000,\"Greeting\":\"hello\"}"));
        Backend.startActivity(true);
        Communicator communicator = new Communicator(Backend.adapter("Communicator", 1), Backend.params());
        com.obvovel.adsystemnative.Module module = new com.obvovel.adsystemnative.Module(2, communicator, "Engine");
        module.PostInit();
        communicator.Start();

        JSONObject query = server.await("ss", 1, 10000);
        assertEquals("dating", query.getString("app"));
        assertEquals("en", query.getString("lang"));
        assertEquals(2, query.getInt("engine"));
        assertTrue(Backend.awaitEngine("Refresh 2 1 ").contains("hello"));
        Backend.awaitEngine("ResponseReceived 1");
        assertTrue(communicator.IsTestMode());
        assertTrue(communicator.GetServerTime() >= 1700000000);
        assertSame(module, communicator.GetModule("Engine"));
    }
}
