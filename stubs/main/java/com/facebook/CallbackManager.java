// Stand-in for the Facebook SDK's CallbackManager (stubs/, not the real SDK).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when a callback registered for requestCode took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
