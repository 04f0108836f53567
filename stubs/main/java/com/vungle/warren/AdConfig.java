// Stand-in for the Vungle SDK: AdConfig (stubs/, not the real SDK).
package com.vungle.warren;

public class AdConfig {
    private int adOrientation;

    public void setAdOrientation(int orientation) {
        adOrientation = orientation;
    }
}
