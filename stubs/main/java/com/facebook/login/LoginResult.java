// Stand-in for the Facebook SDK's LoginResult (stubs/, not the real SDK). The code uses the type only.
package com.facebook.login;

/**
 * Carries no access token or permissions, unlike the SDK's LoginResult.
 */
public class LoginResult {
    LoginResult() {
    }
}
