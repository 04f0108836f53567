/*
 * Contract for a banner provider: listeners are registered and removed, the provider supplies the
 * View to place, and the caller drives show, hide and refresh.
 */
package com.obvovel.adsystem.modulesservices;

import android.view.View;

import com.obvovel.adsystem.Banners;

/**
 * A provider that shows banners. Implementers extend com.obvovel.adsystem.Provider.
 */
public interface IBannersService {
    void BannersAddListener(Banners.IBanners listener);
    void BannersRemoveListener(Banners.IBanners listener);
    View BannersGetView();
    boolean BannersAvailable();
    void BannersShow();
    void BannersHide();
    void BannersRefresh();
}
