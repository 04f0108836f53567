// Stand-in for Firebase core (stubs/, not the real SDK): the options type, used by the project as a type only.
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }
}
