/*
 * Holds the integer constants the ad system is configured with: module bit flags, parameter-map
 * keys, and the log-level and provider enums. Provider-specific keys are built by shifting the
 * provider id left by 8 bits, so each provider owns a block of 256 keys. The first key of a block
 * holds that provider's modules mask, which Provider.Build reads, and the following keys hold its
 * settings. Module flags are single bits, so one mask can name several modules and can be walked
 * bit by bit with First, Next and Last.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

@Keep
public class Parameters {

    /**
     * Convenience overload that uses the enum's numeric id.
     */
    public static int GetParamsKeyBaseForProvider(EProviders providerId) {
        return GetParamsKeyBaseForProvider(providerId.asInt());
    }

    public static int GetParamsKeyBaseForProvider(int providerId) {
        // Example: provider 2 gives 2 << 8 = 512, so its keys run from 512 to 767. The highest id
        // Provider.BuildAll tries, 31, gives a base of 7936.
        return providerId << 8;
    }

    /**
     * Module identifiers are distinct powers of two so they can be OR-ed into a mask. NONE (0) and
     * ANY (-1, every bit set) lie outside that range of single bits.
     */
    public static class EModule {
        public static final int NONE = 0;
        public static final int ANY = -1;


        public static final int FIRST = 1 << 0;           /** The first module */

        /**
         * ADVERTISERS shares the value 1 with FIRST, so a walk from First starts with it.
         */
        public static final int ADVERTISERS             = FIRST;   /** Advertisers Module */
        public static final int BANNERS                 = 1 << 1;  /** Banners Module */
        public static final int COMMUNICATOR            = 1 << 2;  /** Communicator Module */
        public static final int DLC                     = 1 << 3;  /** DLC Module */
        public static final int EVENTS                  = 1 << 4;  /** Events Module */
        public static final int FRIENDS                 = 1 << 5;  /** Friends Module */
        public static final int INTERSTITIALS           = 1 << 6;  /** Interstitials Module */
        public static final int OBVOVEL_INTERSTITIAL= 1 << 7;  /** Obvovel Interstitial Module */
        public static final int OBVOVEL_OFFERWALL   = 1 << 8;  /** Obvovel Offerwall Module */
        public static final int OFFERS                  = 1 << 9;  /** Offers Module */

        public static final int OFFERWALLS              = 1 << 10; /** Offerwalls Module */

        public static final int POINTS                  = 1 << 11; /** Points Module */
        public static final int SAVES                   = 1 << 12; /** Saves Module */

        public static final int VIDEO                   = 1 << 13; /** Video Module */

        /**
         * LAST is 1 << 13 = 8192; a walk must stop once Next passes it.
         */
        public static final int LAST                    = VIDEO;   /** The last module */

        /**
         * First, Next and Last walk the bits from FIRST to LAST.
         */
        public static int First() {
            return FIRST;
        }

        public static int Next(int value) {
            // Doubles the value to step to the next bit. After LAST (8192) it yields 16384, which
            // is above Last and ends the loop in Provider.WriteConnectedModulesToJson.
            return value << 1;
        }

        public static int Last() {
            return LAST;
        }

        public static String GetName(int module) {
            // Only single module values match. A combined mask such as BANNERS | VIDEO (8194)
            // falls to the default and returns Unknown.
            switch (module) {
                case ANY:
                    return "Any";
                case NONE:
                    return "None";
                case Parameters.EModule.ADVERTISERS:
                    return "Advertisers";
                case BANNERS:
                    return "Banners";
                case COMMUNICATOR:
                    return "Communicator";
                case DLC:
                    return "DLC";
                case EVENTS:
                    return "Events";
                case FRIENDS:
                    return "Friends";
                case INTERSTITIALS:
                    return "Interstitials";
                case OBVOVEL_INTERSTITIAL:
                    return "Obvovel Interstitial";
                case OBVOVEL_OFFERWALL:
                    return "Obvovel Offerwall";
                case OFFERS:
                    return "Offers";
                case OFFERWALLS:
                    return "Offerwalls";
                case POINTS:
                    return "Points";
                case SAVES:
                    return "Saves";
                case VIDEO:
                    return "Video";
                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Keys for the Integer-keyed parameters map; the provider keys below follow the same layout as
     * GetParamsKeyBaseForProvider.
     */
    public static class EKey {

        public static final int COMMUNICATOR_APP_ID = 0x10200;
        public static final int COMMUNICATOR_SECRET_KEY = 0x10201;
        public static final int COMMUNICATOR_LANGUAGE = 0x10202;
        public static final int COMMUNICATOR_RETRY_COUNT = 0x10203;

        public static final int ADSYSTEM_LOG_LEVEL = 0x20000;


        public static final int DLC_MIN_VERSION = 0x10300;
        public static final int DLC_MAX_VERSION = 0x10301;
        public static final int DLC_FILES_PATH = 0x10302;


        public static final int VIDEO_AUTOMATIC_LOADING = 0x10D00;
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = 0x10D01;


        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 0x10800;

        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x10700;

        /* Providers */

        /* Adjust */

        /** Flags to initialize module Adjust */
        public final static int ADJUST_FLAGS = (EProviders.ADJUST.asInt() << 8);
        /**
         * ADJUST is 1, so its block starts at 256: the flags key is 256, the app token 257, the
         * secret 258 and the sandbox switch 259.
         */
        public final static int ADJUST_APP_TOKEN = (EProviders.ADJUST.asInt() << 8) + 1;
        public final static int ADJUST_APP_SECRET = (EProviders.ADJUST.asInt() << 8) + 2;
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = (EProviders.ADJUST.asInt() << 8) + 3;


        /* Admob */

        /** Flags to initialize module Admob */
        public final static int ADMOB_FLAGS = (EProviders.ADMOB.asInt() << 8);
        /**
         * ADMOB is 2, so its flags sit at 512, the banner unit id at 513 and test ads at 514.
         */
        public final static int ADMOB_BANNERS_AD_UNIT_ID = (EProviders.ADMOB.asInt() << 8) + 1;
        public final static int ADMOB_ENABLE_TEST_ADS = (EProviders.ADMOB.asInt() << 8) + 2;


        /* Amazon */

        /** Flags to initialize module Amazon */
        public final static int AMAZON_FLAGS = (EProviders.AMAZON.asInt() << 8);
        /**
         * AMAZON is 3, so its flags key is 768 and the app key is 769.
         */
        public final static int AMAZON_APP_KEY = (EProviders.AMAZON.asInt() << 8) + 1;


        /* AppLovin */

        /** Flags to initialize module AppLovin */
        public static final int APPLOVIN_FLAGS = (EProviders.APPLOVIN.asInt() << 8);


        /* Obvovel */

        /** Flags to initialize module Obvovel */
        public static final int OBVOVEL_FLAGS = (EProviders.OBVOVEL.asInt() << 8);


        /* Vungle */

        public final static int VUNGLE_FLAGS = (EProviders.VUNGLE.asInt() << 8);
        /**
         * VUNGLE is 6, so after the flags key 1536 these keys are 1537 and 1538.
         */
        public final static int VUNGLE_APP_ID = (EProviders.VUNGLE.asInt() << 8) + 1;
        public final static int VUNGLE_PLACEMENT_ID = (EProviders.VUNGLE.asInt() << 8) + 2;

    }

    /**
     * Ordered levels with values 0 to 3. ALL is the highest, and it is the level Offerwalls and
     * Points check before logging.
     */
    public enum ELogLevels {
        NONE(0),
        BASIC(1),
        DETAILED(2),
        ALL(3);

        private final int value;

        ELogLevels(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }
    }

    /**
     * Provider ids. Each number is what GetParamsKeyBaseForProvider shifts and what
     * Provider.RegisterDefault registers factories under.
     */
    public enum EProviders {
        UNKNOWN(0),
        ADJUST(1),
        ADMOB(2),
        AMAZON(3),
        APPLOVIN(4),
        OBVOVEL(5),
        VUNGLE(6);

        private final int value;

        EProviders(int value) {
            this.value = value;
        }

        public int asInt() {
            return value;
        }

        /**
         * Linear search over all values; an id with no match, such as 7, returns UNKNOWN rather
         * than null.
         */
        public static EProviders fromInt(int providerId) {
            for (EProviders providerIdDescriptor : EProviders.values()) {
                if (providerIdDescriptor.asInt() == providerId) {
                    return providerIdDescriptor;
                }
            }

            return UNKNOWN;
        }

        public String GetName() {
            switch (this) {
                case UNKNOWN:
                    return "Unknown";
                case ADJUST:
                    return "Adjust";
                case ADMOB:
                    return "AdMob";
                case AMAZON:
                    return "Amazon";
                case APPLOVIN:
                    return "AppLovin";
                case OBVOVEL:
                    return "Obvovel";
                case VUNGLE:
                    return "Vungle";
                default:
                    return "None";
            }
        }
    }
}
