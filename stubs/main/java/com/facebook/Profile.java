// Stand-in for the Facebook SDK's Profile (stubs/, not the real SDK): the signed-in user's profile
// from FacebookStandIn's graph. Every ProfileTracker is told when the current profile changes.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Profile {
    static volatile Profile current = null;
    static final List<ProfileTracker> trackers = new CopyOnWriteArrayList<>();

    final String id;
    private final String firstName;

    Profile(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public String getFirstName() {
        return firstName;
    }

    /** Clears the profile at once when no token is current; otherwise loads it later on the main looper. */
    public static void fetchProfileForCurrentAccessToken() {
        final AccessToken token = AccessToken.current;
        if (token == null) {
            setCurrent(null);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Profile profile = FacebookStandIn.profileOf(token.getUserId());
            if (profile != null && token == AccessToken.current) {
                setCurrent(profile);
            }
        });
    }

    static void setCurrent(Profile profile) {
        Profile old = current;
        current = profile;
        boolean same = old == null ? profile == null
            : profile != null && old.id.equals(profile.id) && Objects.equals(old.firstName, profile.firstName);
        if (!same) {
            for (ProfileTracker tracker : trackers) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
