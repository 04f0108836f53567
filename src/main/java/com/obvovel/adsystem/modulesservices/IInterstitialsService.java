/*
 * Contract for interstitials: listener registration, an explicit load, and a show whose outcome
 * comes back as a boolean.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Interstitials;

/**
 * A provider of interstitial ads. Implementers extend com.obvovel.adsystem.Provider.
 */
public interface IInterstitialsService {
    void InterstitialAddListener(Interstitials.IInterstitials listener);
    void InterstitialRemoveListener(Interstitials.IInterstitials listener);
    boolean InterstitialShow();
    void InterstitialLoad();
}
