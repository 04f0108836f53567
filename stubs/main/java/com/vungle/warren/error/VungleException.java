// Stand-in for the Vungle SDK: VungleException (stubs/, not the real SDK).
package com.vungle.warren.error;

public class VungleException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int exceptionCode;

    public VungleException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
