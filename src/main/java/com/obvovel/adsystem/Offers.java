/*
 * Turns offer data from the server, or from a cached copy, into listener calls about the current
 * timed offer and the next one. Refresh reports an offer when OfferID is nonzero, and reports
 * expiry only when the previous refresh had an offer. RefreshFromCache first subtracts the minutes
 * elapsed since the cache time. lastOfferType carries the last offer ID between calls, and all
 * listener calls are posted through AddCallback.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

import org.json.JSONObject;

@SuppressWarnings("unused")
@Keep
public class Offers extends Module
{
    /**
     * OFFER_RESERVED is 2, so the IDs built from it run from 3 to 12. The deprecated misspelled
     * name is an alias with the same value 1.
     */
    public static final int OFFER_HALF_OF_GAME_COST = 1;
    @Deprecated
    public static final int OFFER_HALf_OF_GAME_COST = 1;
    public static final int OFFER_RESERVED = 2;
    public static final int OFFER_BUY_FOR_HALF_PRICE = OFFER_RESERVED + 1;
    public static final int OFFER_SPECIAL_GAME = OFFER_RESERVED + 2;
    public static final int OFFER_AMAZON_FULL_GAME_SALE = OFFER_RESERVED + 3;
    public static final int OFFER_AMAZON_POINTS_FOR_FREE = OFFER_RESERVED + 4;
    public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = OFFER_RESERVED + 5;
    public static final int OFFER_COLLECTORS_EDITION_SALE = OFFER_RESERVED + 6;
    public static final int OFFER_COLLECTORS_EDITION_UPGRADE_SALE = OFFER_RESERVED + 7;
    public static final int OFFER_FULL_GAME_SALE = OFFER_RESERVED + 8;
    public static final int OFFER_AMAZON_COLLECTORS_EDITION_UPGRADE_SALE = OFFER_RESERVED + 9;
    public static final int OFFER_AMAZON_COLLECTORS_EDITION_SALE = OFFER_RESERVED + 10;

    @Keep
    public interface IOffers
    {
        void OnOffersUpdate(int uid, int offerID, int minutes, String data);
        void OnOffersUpdateNext(int offerID, int timeToStart);
        void OnOffersExpired();
    }
    /**
     * May be null; each posted runnable checks it.
     */
    final IOffers listener;

    @Keep
    public Offers(final Communicator communicator, final IOffers listener)
    {
        super(communicator, "Offers");
        this.listener = listener;
        PostInit();
    }

    /**
     * Missing fields read as 0. An OfferID of 0 after a nonzero one means the offer ended, so
     * OnOffersExpired fires once; later refreshes without an offer stay silent because
     * lastOfferType is then 0. The next-offer call is independent of the current offer.
     */
    @Override
    protected void Refresh(int id, final JSONObject data)
    {
        final int uid = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerID = Utils.OptIntFormJson(data, "OfferID", 0);
        final int minutes = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferId = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        if(offerID != 0)
        {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnOffersUpdate(uid, offerID, minutes, data.optString("OfferData"));
                }
            });
        }
        else if(lastOfferType != 0)
        {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnOffersExpired();
                }
            });
        }
        if(nextOfferId != 0)
        {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnOffersUpdateNext(nextOfferId, nextOfferTime);
                }
            });
        }
        lastOfferType = offerID;
    }

    /**
     * time is compared with System.currentTimeMillis, and whole minutes elapsed are subtracted
     * from both durations. E.g. OfferTime 90 cached 30.5 minutes ago loses 30 and reports 60 left.
     * An offer already over resets lastOfferType to 0 without an expiry call, and a next offer
     * whose time has passed is not reported.
     */
    @Override
    protected void RefreshFromCache(final JSONObject data, long time, long upTime)
    {
        final int uid = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerID = Utils.OptIntFormJson(data, "OfferID", 0);
        final int minutes = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferId = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        final int timeLost = (int)((System.currentTimeMillis() - time) / (60 * 1000));
        if(offerID != 0) {
            final int minutesLeft = minutes - timeLost;
            if (minutesLeft > 0)
            {
                lastOfferType = offerID;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnOffersUpdate(uid, offerID, minutesLeft, data.optString("OfferData"));
                    }
                });
            }
            else lastOfferType = 0;
        }
        if(nextOfferId != 0)
        {
            final int minutesLeft = nextOfferTime - timeLost;
            if(minutesLeft > 0)
            {
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnOffersUpdateNext(nextOfferId, minutesLeft);
                    }
                });
            }
        }
    }

    /**
     * ID of the last active offer, 0 when none; it decides whether a refresh without an offer
     * counts as expiry.
     */
    private int lastOfferType = 0;
}
