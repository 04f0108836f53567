package com.seldera.dating;

import android.os.Looper;

import com.facebook.FacebookStandIn;
import com.seldera.gear.GameLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records the engine's Facebook callbacks (the natives of Facebook) for the Facebook* tests, and starts the program. */
@Implements(value = Facebook.class, isInAndroidSdk = false)
public class FacebookNatives {
    /**
     * Static and shared by every test; start() and startWithFriends() clear it, and tests clear it
     * before a step they check.
     */
    static final List<String> calls = new ArrayList<>();
    /**
     * Holds only the pixels of the most recent avatar callback.
     */
    static byte[] avatarPixels;

    /** Starts DSMainActivity on a fresh stand-in, with nothing recorded yet. */
    static DSMainActivity start() {
        // Drops the users, friends and requests left by earlier tests.
        FacebookStandIn.resetForTests();
        calls.clear();
        return launch();
    }

    /** Starts the program with Ann (10) logged in and Bea (20) and Cy (30) her friends, with nothing recorded yet. */
    static DSMainActivity startWithFriends() {
        DSMainActivity activity = start();
        FacebookStandIn.addUser("20", "Bea");
        FacebookStandIn.addUser("30", "Cy");
        login(activity, "10", "Ann");
        FacebookStandIn.addFriends("10", "20", "30");
        // Clears the name and login entries from the setup login, so a test sees only its own
        // calls.
        calls.clear();
        return activity;
    }

    /** Starts DSMainActivity and lets its start-up finish. */
    static DSMainActivity launch() {
        DSMainActivity activity = Start.launch().get();
        // Lets work that the start-up posted, such as the SDK's setup, finish before the test goes
        // on.
        idle();
        return activity;
    }

    /** Runs what the SDK and the activity posted to the main looper. */
    static void idle() {
        // Runs only tasks already due on the paused main looper; the clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One game-loop tick, on the test thread. */
    static void tick() {
        // Runs Tick on a new loop built with null; the tests depend on this tick to receive
        // results held for the engine.
        new GameLoop(null).Tick();
    }

    /** Logs in the user, who is added to the graph as signed in on the device. */
    static void login(DSMainActivity activity, String userId, String firstName) {
        // Signing in on the device first is what lets facebookLogin succeed instead of being
        // canceled.
        FacebookStandIn.signIn(userId, firstName);
        activity.facebookLogin();
        idle();
    }

    @Implementation
    protected void nativeFriendListResponse(String friendList) {
        calls.add("friends " + friendList);
    }

    @Implementation
    protected void nativeProcessIceSenders(String[] iceSenders) {
        calls.add("ice senders " + Arrays.toString(iceSenders));
    }

    @Implementation
    protected void nativeFBAvatarResponse(byte[] imgData, int width, int height, String userID) {
        avatarPixels = imgData;
        calls.add("avatar " + width + "x" + height + " " + userID);
    }

    @Implementation
    protected void nativeOnFBLoggedIn() {
        calls.add("logged in");
    }

    @Implementation
    protected void nativeOnFBLoggedOut() {
        calls.add("logged out");
    }

    @Implementation
    protected void nativeOnPlayerNameReceived(String playerName) {
        calls.add("name " + playerName);
    }

    @Implementation
    protected void nativeOnSendIceSuccess(String receiverID) {
        calls.add("ice sent " + receiverID);
    }
}
