/*
 * Checks login and logout. Logging in reports the player's name and then the login to the engine,
 * and the activity's getters return the user's ID and first name. Logging out reports an empty
 * name and then the logout, and the getters return empty strings. A login attempt while no user is
 * signed in on the device reports nothing and leaves the player logged out.
 */
package com.seldera.dating;

import com.facebook.FacebookStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookLoginTest {

    @Test
    public void loginReportsPlayerAndLogoutEndsIt() {
        DSMainActivity activity = FacebookNatives.start();
        FacebookNatives.login(activity, "10", "Ann");

        // The name is reported before the login.
        assertEquals(List.of("name Ann", "logged in"), FacebookNatives.calls);
        assertTrue(activity.isFacebookLoggedIn());
        assertEquals("10", activity.getFacebookUserID());
        assertEquals("Ann", activity.getFacebookUserFirstName());

        FacebookNatives.calls.clear();
        activity.facebookLogout();
        // Logout sends an empty name before "logged out".
        assertEquals(List.of("name ", "logged out"), FacebookNatives.calls);
        assertFalse(activity.isFacebookLoggedIn());
        assertEquals("", activity.getFacebookUserID());
        assertEquals("", activity.getFacebookUserFirstName());
    }

    @Test
    public void loginWithNoUserOnDeviceIsCanceled() {
        DSMainActivity activity = FacebookNatives.start();
        // The user exists in the graph but is not signed in on the device, so the login is
        // canceled.
        FacebookStandIn.addUser("10", "Ann");
        activity.facebookLogin();
        FacebookNatives.idle();

        assertEquals(List.of(), FacebookNatives.calls);
        assertFalse(activity.isFacebookLoggedIn());
    }
}
