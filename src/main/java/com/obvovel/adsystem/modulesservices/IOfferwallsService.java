/*
 * Contract for offerwalls: listener registration, a show returning a boolean, and a refresh of the
 * provider's state.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Offerwalls;

/**
 * A provider of offerwalls. Implementers extend com.obvovel.adsystem.Provider.
 */
public interface IOfferwallsService {
    void OfferwallsAddListener(Offerwalls.IOfferwalls listener);
    void OfferwallsRemoveListener(Offerwalls.IOfferwalls listener);
    boolean OfferwallsShow();
    void Refresh();
}
