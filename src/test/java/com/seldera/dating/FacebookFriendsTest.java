/*
 * Checks that the logged-in player's friend list reaches the engine as a JSON array of id and
 * first_name objects, and only on the game-loop tick after the request completes. With 51 friends
 * only the first page of 50 is passed on, and after logout a fetch passes nothing on.
 */
package com.seldera.dating;

import com.facebook.FacebookStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookFriendsTest {

    @Test
    public void friendListReachesEngineOnNextTick() {
        DSMainActivity activity = FacebookNatives.startWithFriends();

        activity.fetchFBFriendList();
        FacebookNatives.idle();
        // Idling the looper completes the request, but the list is held until the tick.
        assertEquals(List.of(), FacebookNatives.calls);
        FacebookNatives.tick();
        // Friends appear in the order they were added, each with only id and first_name.
        assertEquals(List.of("friends [{\"id\":\"20\",\"first_name\":\"Bea\"},{\"id\":\"30\",\"first_name\":\"Cy\"}]"), FacebookNatives.calls);
    }

    /** Only the first page, of 50, is handed on; logged out, nothing is. */
    @Test
    public void firstPageOf50AndNothingWhenLoggedOut() throws Exception {
        DSMainActivity activity = FacebookNatives.start();
        FacebookNatives.login(activity, "10", "Ann");
        // Ids 100 to 150 give 51 friends, one more than a page.
        for (int i = 100; i < 151; i++) {
            FacebookStandIn.addUser("" + i, "F" + i);
            FacebookStandIn.addFriends("10", "" + i);
        }
        FacebookNatives.calls.clear();
        activity.fetchFBFriendList();
        FacebookNatives.idle();
        FacebookNatives.tick();
        assertEquals(1, FacebookNatives.calls.size());
        // The "friends " prefix is cut off so that the rest parses as a JSON array.
        assertEquals(50, new JSONArray(FacebookNatives.calls.get(0).substring("friends ".length())).length());

        activity.facebookLogout();
        FacebookNatives.calls.clear();
        activity.fetchFBFriendList();
        FacebookNatives.idle();
        FacebookNatives.tick();
        // Once logged out, no friend list is passed on even after the tick.
        assertEquals(List.of(), FacebookNatives.calls);
    }
}
