/*
 * Checks how the ad system picks and keeps a device id, how its permission prompts are raised and
 * answered, and how the GDPR consent is stored and announced. Device-id tests start a communicator
 * with Backend.start and read the chosen id from the communicator, the server's "ss" query and the
 * activity's preferences. Permission tests queue requests through AdSystem.RequestPermission and
 * answer the system prompts one at a time with answerPermission, collecting the outcomes in
 * answers.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.seldera.dating.DSMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BackendDeviceTest extends Backend {

    @Test
    public void theImeiIsChosenStoredReportedAndKeptOverARestart() throws Exception {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The telephony service reports an IMEI, and with the phone permission granted that IMEI
        // is chosen over the Android id.
        shadowOf(telephony).setDeviceId("imei-1");
        DSMainActivity activity = Backend.startActivity(true);
        Communicator communicator = Backend.start(Backend.params(), 1, null);
        assertEquals("imei-1", communicator.GetDeviceID());
        Backend.awaitEngine("DeviceIdLoaded 1");
        // The chosen id travels as "did" in the first "ss" query.
        assertEquals("imei-1", server.await("ss", 1, 10000).getString("did"));
        SharedPreferences stash = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("imei-1", stash.getString("AdSystemDeviceId", null));
        // The id and its type, 1 for this IMEI case, are stored in the activity's private
        // preferences.
        assertEquals(1, stash.getLong("AdSystemDeviceIdType", 0));

        // With the IMEI gone, a communicator started at peer 3 still returns the stored id, so the
        // stored value wins over reading the device again.
        shadowOf(telephony).setDeviceId(null);
        assertEquals("imei-1", Backend.start(Backend.params(), 3, null).GetDeviceID());
        Backend.awaitEngine("DeviceIdLoaded 3");
    }

    @Test
    public void withoutThePhonePermissionTheAndroidIdIsChosenAndStartWaitsForIt() throws Exception {
        DSMainActivity activity = Backend.startActivity(false);
        // Declines the phone prompt raised at launch.
        Backend.answerPermission(activity, false);
        Communicator communicator = Backend.start(Backend.params(), 1, null);
        // Starting the communicator raises the coarse location prompt, and no device id is loaded
        // while it and the phone prompt that follows are unanswered.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, Backend.answerPermission(activity, false));
        assertEquals(0, Backend.count("DeviceIdLoaded"));
        assertEquals(Manifest.permission.READ_PHONE_STATE, Backend.answerPermission(activity, false));
        // Only after the second phone prompt is declined does the id load, falling back to the
        // Android id.
        Backend.awaitEngine("DeviceIdLoaded 1");
        assertEquals("android-id", communicator.GetDeviceID());
        assertEquals("android-id", server.await("ss", 1, 10000).getString("did"));
    }

    @Test
    public void theConsentIsStoredReportedAfterARestartAndReachesItsListeners() {
        DSMainActivity activity = Backend.startActivity(true);
        Privacy privacy = AdSystem.GetInstance().GetPrivacy();
        // Nothing is stored yet, so the status starts as UNKNOWN.
        assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, privacy.GetGDPRConsentStatus());
        List<Privacy.EGDPRConsentStatus> heard = new ArrayList<>();
        Privacy.IPrivacyListener listener = heard::add;
        privacy.AddListener(listener);
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // Setting the same status again does not notify, so the listener hears GRANTED only once.
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        assertEquals(List.of(Privacy.EGDPRConsentStatus.GRANTED), heard);
        // A new instance for the same activity reads the stored status back, as after a restart.
        assertEquals(Privacy.EGDPRConsentStatus.GRANTED, AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 0).GetPrivacy().GetGDPRConsentStatus());
    }

    private final List<String> answers = new ArrayList<>();

    private void ask(String permission) {
        // Each answer is recorded with its permission, so the test checks both the outcome and the
        // order of answers.
        AdSystem.GetInstance().RequestPermission(permission, () -> answers.add("accept " + permission), () -> answers.add("decline " + permission));
    }

    @Test
    public void aPermissionIsAskedThroughTheFragmentAndAnsweredInTurn() {
        DSMainActivity activity = Backend.startActivity(false);
        // The phone prompt raised at launch is first in line and is answered before the test's own
        // requests.
        assertEquals(Manifest.permission.READ_PHONE_STATE, Backend.answerPermission(activity, false));

        ask(Manifest.permission.CAMERA);
        ask(Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.CAMERA, Backend.answerPermission(activity, true));
        assertEquals(List.of("accept " + Manifest.permission.CAMERA), answers);
        assertEquals(Manifest.permission.RECORD_AUDIO, Backend.answerPermission(activity, false));
        // CAMERA is already granted, so the request is accepted without a new prompt, as the third
        // answer shows.
        ask(Manifest.permission.CAMERA);
        assertEquals(List.of("accept " + Manifest.permission.CAMERA, "decline " + Manifest.permission.RECORD_AUDIO, "accept " + Manifest.permission.CAMERA), answers);
    }

    @Test
    public void theAppsOwnDialogComesFirstWhenARationaleIsDue() {
        DSMainActivity activity = Backend.startActivity(true);
        List<Runnable> dialogAnswers = new ArrayList<>();
        // The listener gets the permission and the two answers; it stores accept then decline, so
        // even indices accept and odd ones decline.
        AdSystem.GetInstance().SetPermissionDialogListener((permission, accept, decline) -> {
            dialogAnswers.add(accept);
            dialogAnswers.add(decline);
        });
        // A rationale is due for CAMERA, which routes the request to the app's own dialog first.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ask(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        // No system prompt is started while the app's dialog is unanswered.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Index 1 is the decline of the first request, which ends it without any system prompt.
        dialogAnswers.get(1).run();
        assertEquals(List.of("decline " + Manifest.permission.CAMERA), answers);

        ask(Manifest.permission.CAMERA);
        // Index 2 is the accept of the second request, and accepting opens the system prompt.
        dialogAnswers.get(2).run();
        assertEquals(Manifest.permission.CAMERA, Backend.answerPermission(activity, true));
        assertEquals("accept " + Manifest.permission.CAMERA, answers.get(1));
    }
}
