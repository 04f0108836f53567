// Stand-in for Google Play services (stubs/, not the real SDK): the failure of a Google API call.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Built from a message, whereas the SDK's ApiException takes a Status that carries the code.
     */
    public ApiException(String message) {
        super(message);
    }
}
