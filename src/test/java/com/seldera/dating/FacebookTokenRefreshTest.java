package com.seldera.dating;

import com.facebook.FacebookStandIn;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game starts with the session of an earlier run, whose token the start refreshes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookTokenRefreshTest {

    @Before
    public void earlierRunLoggedIn() {
        FacebookStandIn.resetForTests();
        FacebookNatives.calls.clear();
        FacebookStandIn.signIn("10", "Ann");
        // Logs in without an activity, as an earlier run would have done, so a session already
        // exists when the activity launches.
        LoginManager.getInstance().logInWithReadPermissions(null, List.of("public_profile"));
        FacebookNatives.idle();
    }

    @Test
    public void failedRefreshLogsOut() {
        // Makes the refresh done at launch fail, so the start-up logs out: an empty name and then
        // "logged out".
        FacebookStandIn.failNextTokenRefresh();
        DSMainActivity activity = FacebookNatives.launch();

        assertEquals(List.of("name ", "logged out"), FacebookNatives.calls);
        assertFalse(activity.isFacebookLoggedIn());
    }

    @Test
    public void refreshedTokenKeepsPlayerLoggedIn() {
        DSMainActivity activity = FacebookNatives.launch();

        // A successful refresh sends no callbacks at all, not even a repeated login.
        assertEquals(List.of(), FacebookNatives.calls);
        assertTrue(activity.isFacebookLoggedIn());
    }
}
