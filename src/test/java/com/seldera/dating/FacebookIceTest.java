package com.seldera.dating;

import com.facebook.FacebookStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookNatives.class)
public class FacebookIceTest {

    /** 26 ice requests and an invite: two pages of app requests (25 a page). */
    @Test
    public void iceReachesFriendWhoDeletesAllAndReportsSenderOnce() {
        DSMainActivity activity = FacebookNatives.start();
        FacebookStandIn.addUser("20", "Bea");
        FacebookStandIn.addUser("30", "Cy");
        FacebookNatives.login(activity, "10", "Ann");
        // Bea (20) becomes friends with Ann (10) and Cy (30).
        FacebookStandIn.addFriends("20", "10", "30");
        FacebookNatives.calls.clear();
        // Each send is idled on its own so that its success callback is recorded before the next
        // send.
        for (int i = 0; i < 26; i++) {
            activity.sendIceToFBFriend("20");
            FacebookNatives.idle();
        }
        assertEquals(Collections.nCopies(26, "ice sent 20"), FacebookNatives.calls);
        activity.facebookLogout();
        FacebookNatives.login(activity, "30", "Cy");
        // Cy's invite adds one more request for Bea: 26 ice plus 1 invite gives 27.
        activity.inviteFBFriends();
        FacebookNatives.idle();
        activity.facebookLogout();
        FacebookNatives.login(activity, "20", "Bea");
        assertEquals(27, FacebookStandIn.getAppRequests("20").size());

        FacebookNatives.calls.clear();
        activity.processReceivedFBRequests();
        FacebookNatives.idle();
        // Ann sent 26 ice but is named once, and Cy's invite adds no name.
        assertEquals(List.of("ice senders [10]"), FacebookNatives.calls);
        // Requests on both pages are deleted, not only those on the first 25.
        assertEquals(List.of(), FacebookStandIn.getAppRequests("20"));
    }

    @Test
    public void iceThatCannotBeSentIsNotReported() {
        DSMainActivity activity = FacebookNatives.start();
        FacebookStandIn.addUser("20", "Bea");
        FacebookNatives.login(activity, "10", "Ann");
        FacebookNatives.calls.clear();

        // Bea is not Ann's friend, so the send fails: no callback and no stored request.
        activity.sendIceToFBFriend("20");
        FacebookNatives.idle();
        assertEquals(List.of(), FacebookNatives.calls);
        assertEquals(List.of(), FacebookStandIn.getAppRequests("20"));
    }
}
