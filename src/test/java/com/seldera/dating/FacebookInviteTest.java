/*
 * Checks that an invite sent after an ice goes to every friend as an ordinary app request, is not
 * reported as ice, and is deleted without naming an ice sender when the invited friend processes
 * its requests.
 */
package com.seldera.dating;

import com.facebook.FacebookStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookInviteTest {

    /** Sent after an ice, the invite is not reported as ice; the invited friend's pass deletes it and names no ice sender. */
    @Test
    public void invitedFriendReceivesRequestThatIsNotIce() throws Exception {
        DSMainActivity activity = FacebookNatives.startWithFriends();

        // Ann (10) sends ice to Bea (20), then invites both friends.
        activity.sendIceToFBFriend("20");
        FacebookNatives.idle();
        activity.inviteFBFriends();
        FacebookNatives.idle();
        assertEquals(List.of("ice sent 20"), FacebookNatives.calls);
        // Bea holds two requests: the ice and the invite.
        assertEquals(2, FacebookStandIn.getAppRequests("20").size());
        // Cy holds only the invite, sent from Ann.
        List<JSONObject> invites = FacebookStandIn.getAppRequests("30");
        assertEquals(1, invites.size());
        assertEquals("10", invites.get(0).getJSONObject("from").getString("id"));

        activity.facebookLogout();
        FacebookNatives.login(activity, "30", "Cy");
        FacebookNatives.calls.clear();
        activity.processReceivedFBRequests();
        FacebookNatives.idle();
        // An empty sender list is still reported, and Cy's invite is deleted.
        assertEquals(List.of("ice senders []"), FacebookNatives.calls);
        assertEquals(List.of(), FacebookStandIn.getAppRequests("30"));
    }
}
