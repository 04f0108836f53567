// Stand-in for the Google Mobile Ads SDK: InitializationStatus (stubs/, not the real SDK).
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /** Keyed by adapter class name. */
    Map<String, AdapterStatus> getAdapterStatusMap();
}
