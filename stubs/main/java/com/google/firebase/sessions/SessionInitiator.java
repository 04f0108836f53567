// Stand-in for Firebase Sessions (stubs/, not the real SDK): used by the project as a type only.
package com.google.firebase.sessions;

public final class SessionInitiator {
    private SessionInitiator() {
    }
}
