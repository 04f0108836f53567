/*
 * Contract for a video provider: listeners, a player-id hook, a readiness check, and per-unit
 * availability, show, load and reward queries, where a null AdUnitId addresses any unit of the
 * provider.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

/**
 * A provider of video ads. Implementers extend com.obvovel.adsystem.Provider. A null AdUnitId
 * means any unit of the provider.
 */
public interface IVideoService {
    void VideoAddListener(Video.IVideo listener);
    void VideoRemoveListener(Video.IVideo listener);
    void VideoOnPlayerIdChanged(String playerId);
    String GetServiceName();
    boolean IsInitializedForVideos();
    void SetVideoUnitIds(List<AdUnitId> adUnitIds);
    boolean VideoAvailable(AdUnitId id);
    boolean VideoShow(AdUnitId id);
    void VideoLoad(AdUnitId id);
    String GetRewardCurrency(AdUnitId id);
    float GetRewardAmount(AdUnitId id);
}
