// Stand-in for the Facebook SDK's ProfileTracker (stubs/, not the real SDK).
package com.facebook;

/**
 * Unlike the SDK's ProfileTracker, this one has no stopTracking, so a tracker can't be detached.
 */
public abstract class ProfileTracker {
    /** Tracks from construction on, until FacebookStandIn.resetForTests(). */
    public ProfileTracker() {
        Profile.trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
