// Stand-in for the Facebook SDK's FacebookRequestError (stubs/, not the real SDK): the error of a
// Graph request that FacebookStandIn's graph refused.
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
