// Stand-in for the Vungle SDK: AdConfig (stubs/, not the real SDK).
package com.vungle.warren;

public class AdConfig {
    /** Nothing is displayed, so the orientation changes nothing. */
    public void setAdOrientation(int orientation) {
    }
}
