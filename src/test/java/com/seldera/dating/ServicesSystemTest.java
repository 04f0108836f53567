/*
 * Checks the activity's system services: clipboard, toast, e-mail and web intents, vibration,
 * spinner, and device and app facts, as the activity and gcs Utils report them. UtilsCallbacks
 * replaces the callback that returns the advertiser id, so the id can be read back. Many of the
 * calls post work to the main looper, so the tests idle it explicitly. offMain calls from a worker
 * thread the way the engine does, idling the main looper until the call returns. Values reported
 * by the device are set first through Robolectric shadows and then compared with what the code
 * returns.
 */
package com.seldera.dating;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;

import com.obvovel.gcs.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, jobs 4-9: clipboard, toast, e-mail and web, vibration, spinner, device and app facts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesSystemTest.UtilsCallbacks.class)
public class ServicesSystemTest {

    /** Records the engine callbacks of gcs Utils. */
    @Implements(value = Utils.class, isInAndroidSdk = false)
    public static class UtilsCallbacks {
        /**
         * Collects every id passed to OnAdvertiserId. The tests clear it before each lookup.
         */
        static final List<String> advertiserIds = new ArrayList<>();

        @Implementation
        protected static void OnAdvertiserId(String id) {
            advertiserIds.add(id);
        }
    }

    @After
    public void releaseUtils() {
        Utils.OnDestroy();
    }

    static DSMainActivity start() {
        return Start.launch().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls from another thread, as the engine does, while the main looper is idled; bounded. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // The call runs on a new thread so that anything it posts to the main looper and waits for
        // can run.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polls at most 500 times with 10 ms sleeps, about 5 s, idling the main looper on each
        // round.
        for (int i = 0; i < 500 && !task.isDone(); i++) {
            idle();
            Thread.sleep(10);
        }
        // One more idle runs anything the call posted just before it finished.
        idle();
        return task.get(1, TimeUnit.SECONDS);
    }

    static String clip(Context c) {
        // Reads the text of the first item in the primary clip.
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void clipboardIsWrittenAndRead() throws Exception {
        DSMainActivity a = start();
        a.copyToClipboard("one");
        idle();
        assertEquals("one", clip(a));
        // The write is made from a worker thread and still lands on the clipboard once the main
        // looper has run.
        offMain(() -> { a.SetClipboardContent("two"); return null; });
        assertEquals("two", clip(a));
        assertEquals("two", offMain(a::GetClipboardContent));
    }

    @Test
    public void emptyClipboardReadsTheLastValueOnTheUiThread() {
        DSMainActivity a = start();
        // An empty clipboard reads as "".
        assertEquals("", a.GetClipboardContent());
        a.SetClipboardContent("kept");
        assertEquals("kept", a.GetClipboardContent());
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // After the clipboard is cleared, a read on the UI thread still returns the last value
        // written, not "".
        assertEquals("kept", a.GetClipboardContent());
    }

    @Test
    public void toastIsShownForItsDuration() throws Exception {
        DSMainActivity a = start();
        offMain(() -> { a.ShowToast("Saved", 3000); return null; });
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Idling for the three seconds shows two more toasts, so a 3000 ms request is covered by
        // showing the toast again rather than showing it once.
        assertEquals(shown + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void emailAndWebStartActivities() {
        DSMainActivity a = start();
        assertTrue(a.sendEmail("a@example.com", "Hi", "Body", false));
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        // The e-mail is started for a result with the EMAIL_RESPONSE request code.
        assertEquals(DSMainActivity.EMAIL_RESPONSE, sent.requestCode);
        assertEquals(Intent.ACTION_SENDTO, sent.intent.getAction());
        assertEquals(Uri.parse("mailto:"), sent.intent.getData());
        assertArrayEquals(new String[] {"a@example.com"}, sent.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", sent.intent.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(a.sendEmail("a@example.com", "Hi", "<b>Bold</b>", true));
        // With the HTML flag, the body is sent as styled text: its plain form is "Bold", without
        // the tags.
        CharSequence html = shadowOf(a).getNextStartedActivityForResult().intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(html instanceof Spanned);
        assertEquals("Bold", html.toString());

        a.openURL("https://example.com/page");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());
        // The web page is opened with a VIEW intent that has FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void emailFailsWithoutAMailApp() {
        DSMainActivity a = start();
        // With activity checks on, starting an intent that no activity can handle fails, so
        // sendEmail returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(a.sendEmail("a@example.com", "Hi", "Body", false));
    }

    @Test
    public void vibrationIsClampedAndSilencedUnlessForced() {
        DSMainActivity a = start();
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        a.vibrate(15000, false);
        // A request for 15000 ms is capped at 10000 ms.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        a.vibrate(300, false);
        // In silent ringer mode, an unforced vibration is skipped, so the last recorded duration
        // is still 10000.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        a.vibrate(300, true);
        // A forced vibration runs even in silent mode.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void vibrationClampedToZeroDoesNotVibrate() {
        DSMainActivity a = start();
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        a.vibrate(-5, false);
        // A negative duration is raised to 0, and a duration of 0 does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void spinnerIsShownAndDismissed() {
        DSMainActivity a = start();
        a.enableSystemSpinner(true);
        idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        assertTrue(spinner.isShowing());
        a.enableSystemSpinner(true);
        idle();
        // Enabling the spinner a second time reuses the dialog already showing, instead of opening
        // another one.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        a.enableSystemSpinner(false);
        idle();
        assertFalse(spinner.isShowing());
        // Disabling the spinner when none is showing must not throw.
        a.enableSystemSpinner(false);
        idle();
    }

    @Test
    public void deviceAndAppFacts() throws Exception {
        DSMainActivity a = start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes, which is 3 GiB.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The value is set on both the activity's and the application's ActivityManager, so it
        // holds whichever context the code reads.
        shadowOf((ActivityManager) a.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        // There are 100 blocks in total, 20 free and 10 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        byte[] cert = {1, 2, 3};
        // The package's signing certificate is replaced with three known bytes, so the hash
        // checked below can be computed in the test.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] {new Signature(cert)};

        // Robolectric's default display is 320 by 470 pixels at 160 dpi.
        assertArrayEquals(new int[] {320, 470}, a.getRealDimensions());
        // Pixels are divided by the DPI and the diagonal is taken: hypot(2, 2.9375) is about 3.554
        // inches.
        assertEquals(Math.hypot(320 / 160.0, 470 / 160.0), a.getRealDeviceScreenSizeInInches(), 1e-4);
        assertEquals(160f, a.getDeviceDPI(), 0f);
        assertEquals("1.4.4", a.getBuildVersion());
        assertEquals("Dating Game", a.getGameName());
        assertEquals(Build.MODEL, a.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, a.getAPIVersion());
        assertEquals(337, a.getBuildNr());
        assertEquals(3L << 30, a.getTotalDeviceMemory());
        assertFalse(a.hasNotch());
        assertTrue(a.isConnectedToInternet());
        assertEquals(3L << 30, a.GetTotalRAM());
        assertEquals(a.getApplicationInfo().dataDir, a.GetApplicationDataPath());
        assertSame(a.getAssets(), a.GetAssetManager());

        assertEquals("1.4.4", Utils.GetVersion());
        assertEquals(337, Utils.GetBuild());
        assertEquals(Build.MODEL, Utils.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, Utils.GetDeviceOSVersion());
        assertEquals("US", Utils.GetDeviceRegion());
        assertEquals("0123abcd", Utils.GetDeviceIdentifier());
        assertEquals("0123abcd", Utils.GetAndroidID());
        assertEquals("en", Utils.GetDeviceLanguage());
        // Robolectric's clock does not move while nothing idles, so the uptime equals
        // elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime(), Utils.GetUpTime());
        // Free space is the 10 available blocks times the block size, not the 20 free blocks.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, Utils.GetFreeSpaceOnDevice());
        // The root path is the external files folder with a trailing slash.
        assertEquals(a.getExternalFilesDir(null).getAbsolutePath() + "/", Utils.GetPathToRootFolder());
        UtilsCallbacks.advertiserIds.clear();
        Utils.GetAdvertiserID();
        // With the default manufacturer, the callback receives an empty id.
        assertEquals(List.of(""), UtilsCallbacks.advertiserIds);
        // The certificate hash is the SHA-1 of the signature bytes, Base64-encoded without line
        // breaks.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)), Utils.GetCertificateHash());
    }

    @Test
    public void factsFollowTelephonyVendorAndNetwork() {
        DSMainActivity a = start();
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        // The network country of the telephony service takes precedence and is upper-cased.
        assertEquals("DE", Utils.GetDeviceRegion());

        ShadowBuild.setManufacturer("Amazon");
        Settings.Secure.putString(a.getContentResolver(), "advertising_id", "ad-7");
        UtilsCallbacks.advertiserIds.clear();
        Utils.GetAdvertiserID();
        // After the manufacturer is changed to the one set above, the id is read from the secure
        // setting "advertising_id" and passed to the callback.
        assertEquals(List.of("ad-7"), UtilsCallbacks.advertiserIds);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // An active network that is still connecting counts as connected. Having no active network
        // at all counts as offline.
        assertTrue(a.isConnectedToInternet());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(a.isConnectedToInternet());
    }
}
