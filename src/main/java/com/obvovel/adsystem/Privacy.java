/*
 * Keeps the user's GDPR consent status and persists it in the activity's private preferences under
 * a fixed key. Registered listeners are notified whenever the status changes. The constructor
 * starts from UNKNOWN and then overwrites it with the stored value, so AdSystem's activity must be
 * available when an instance is created.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

public class Privacy {

    /**
     * Codes 1 to 3 identify the statuses, and FromCode maps them back.
     */
    public enum EGDPRConsentStatus {
        NOT_GRANTED(1),
        GRANTED(2),
        UNKNOWN(3);

        private int code;

        EGDPRConsentStatus(int code) {
            this.code = code;
        }

        public int GetCode() {
            return code;
        }

        public String GetName() {
            switch (this) {
                case NOT_GRANTED:
                    return "NO";
                case GRANTED:
                    return "YES";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    return "UNEXPECTED";
            }
        }

        static public EGDPRConsentStatus FromCode(int code) {
            switch (code) {
                case 1:
                    return NOT_GRANTED;
                case 2:
                    return GRANTED;
                case 3:
                    return UNKNOWN;
                default:
                    // Codes outside 1 to 3 give null, so callers must check the result.
                    return null;
            }
        }
    }


    private static final String GDPR_CONSENT_CACHE_KEY = "AdSystemGDPRConsent";

    /**
     * Declared volatile so a status set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile EGDPRConsentStatus gdprConsentStatus;
    private Delegates<IPrivacyListener> delegateHandler;

    public Privacy() {
        delegateHandler = new Delegates<>();
        gdprConsentStatus = EGDPRConsentStatus.UNKNOWN;

        ReadGDPRConsentStatusFromCache();
    }

    @Keep
    public void SetGDPRConsentStatus(final EGDPRConsentStatus newConsentStatus) {
        // Setting the status it already has writes nothing and notifies no one.
        if (gdprConsentStatus != newConsentStatus) {
            gdprConsentStatus = newConsentStatus;

            // The preferences are updated before listeners run, so a listener that reads them sees
            // the new value.
            WriteGDPRConsentStatusToCache();

            delegateHandler.ForEach(new Delegates.Action<IPrivacyListener>() {
                @Override
                public void perform(IPrivacyListener delegate) {
                    delegate.OnGDPRConsentStatusUpdated(newConsentStatus);
                }
            });
        }
    }

    @Keep
    public EGDPRConsentStatus GetGDPRConsentStatus() {
        return gdprConsentStatus;
    }

    @Keep
    public void AddListener(IPrivacyListener delegate) {
        delegateHandler.Add(delegate);
    }

    private void ReadGDPRConsentStatusFromCache() {
        SharedPreferences storage = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try {
            // The status is stored as the enum constant's name. When nothing is stored, the
            // current name (UNKNOWN) is the default, so valueOf just restores UNKNOWN.
            String storageValue = storage.getString(GDPR_CONSENT_CACHE_KEY, gdprConsentStatus.toString());
            // A stored string that names no constant throws IllegalArgumentException, and a stored
            // value that is not a string throws ClassCastException.
            gdprConsentStatus = EGDPRConsentStatus.valueOf(storageValue);
        } catch (IllegalArgumentException | ClassCastException e) {
            // keep the current status if the stored value is invalid
        }
    }

    private void WriteGDPRConsentStatusToCache() {
        SharedPreferences storage = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor storageEditor = storage.edit();
        storageEditor.putString(GDPR_CONSENT_CACHE_KEY, gdprConsentStatus.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        storageEditor.apply();
    }


    @Keep
    public interface IPrivacyListener {
        void OnGDPRConsentStatusUpdated(EGDPRConsentStatus newConsentStatus);
    }
}
