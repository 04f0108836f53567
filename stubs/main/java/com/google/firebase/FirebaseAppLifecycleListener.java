// Stand-in for Firebase core (stubs/, not the real SDK): callback for the deletion of a FirebaseApp.
package com.google.firebase;

public interface FirebaseAppLifecycleListener {
    void onDeleted(String name, FirebaseOptions options);
}
