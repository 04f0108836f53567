// Stand-in for Google Sign-In (stubs/, not the real SDK): a signed-in account, used by the project as a type only.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    GoogleSignInAccount() {
    }
}
