/*
 * Shows full-screen interstitial ads of two kinds. The simple kind is built in code from a server
 * text, an install link and a downloaded image; the custom kind is built from a downloaded zip
 * package whose JSON lays out sprites, texts, buttons and nested containers. Refresh takes server
 * JSON and posts one job to each of two background handler threads; each job fills the AD_NEXT
 * slot of its kind and reports to the listener through GetAdSystem().AddCallback. Show and
 * ShowCustom copy AD_NEXT into AD_ON_SCREEN and post the view onto the root view, and only one
 * kind may be on screen at a time. Closing either kind clears its on-screen slot and decides,
 * through the shouldCallbackReload flags and a stored preference, whether the waiting ads of both
 * kinds count as used until the next refresh.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

/**
 * The base Module class drives loading through the Refresh, RefreshFromCache and OnLanguageChanged
 * overrides. The constructor reads the activity from GetAdSystem(), so the ad system must already
 * hold one when this class is created.
 */
@Keep
public class ObvovelInterstitial extends Module
{
  private static final String TAG = "AdSystem: NI";
  /**
   * This lock is static, so it is shared by every instance. UpdateAdPackage and LoadWithLocale
   * take it, which means no two downloads or unzips into the shared cache directory ever overlap.
   */
  private static final Object lock = new Object();

  /**
   * asInt gives the integer code of each button. NONE (-1) marks a close that no button caused, as
   * with Hide and HideCustom.
   */
  @Keep
  public enum EButton
  {
    NONE(-1),
    INSTALL(0),
    CLOSE(1),
    LINK(2);

    @Keep
    public int asInt()
    {
      return value;
    }

    private final int value;

    EButton(int value)
    {
      this.value = value;
    }
  }

  /**
   * Reasons given to the Removed callbacks. USED follows an install close, EXPIRED follows a
   * refresh that no longer names an ad, LOAD_FAILED follows a package that could not be loaded,
   * and LANGUAGE_CHANGED comes from OnLanguageChanged.
   */
  @Keep
  public enum ERemoveReason
  {
    UNKNOWN(0),
    USED(1),
    EXPIRED(2),
    LOAD_FAILED(3),
    LANGUAGE_CHANGED(4);

    @Keep
    public int asInt()
    {
      return value;
    }

    private final int value;

    ERemoveReason(int value)
    {
      this.value = value;
    }
  }

  /**
   * The only error that is raised is NO_INTERNET_CONNECTION. The install and link button handlers
   * report it when Utils.IsInternetAvailable is false, and the ad then stays on screen.
   */
  @Keep
  public enum EInterstitialError
  {
    NONE(-1),
    NO_INTERNET_CONNECTION(0);

    @Keep
    public int asInt()
    {
      return value;
    }

    private final int value;

    EInterstitialError(int value)
    {
      this.value = value;
    }
  }

  /**
   * Methods without "Custom" in their name concern the simple ad; the others concern the package
   * ad. Most calls are queued through GetAdSystem().AddCallback. The ButtonPress calls are the
   * exception: they are made directly inside the click handlers.
   */
  @Keep
  @SuppressWarnings("unused")
  public interface IObvovelInterstitial
  {
    void OnObvovelInterstitialShow();
    void OnObvovelInterstitialRemoved(ERemoveReason reason);
    void OnObvovelInterstitialReloaded();
    void OnObvovelInterstitialButtonPress(EButton type);
    void OnObvovelInterstitialButtonWithError(EButton type, EInterstitialError error);
    void OnObvovelInterstitialClose(EButton type);
    void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height);

    void OnObvovelInterstitialCustomShow();
    void OnObvovelInterstitialCustomRemoved(ERemoveReason reason);
    void OnObvovelInterstitialCustomReloaded();
    void OnObvovelInterstitialCustomButtonPress(EButton type);
    void OnObvovelInterstitialCustomButtonWithError(EButton type, EInterstitialError error);
    void OnObvovelInterstitialCustomClose(EButton type);
  }

  /**
   * The listener may be null. Every call site checks for null first.
   */
  final IObvovelInterstitial listener;

  /**
   * AD_ON_SCREEN indexes the ad being shown and AD_NEXT the ad loaded and waiting. Show copies the
   * AD_NEXT reference into AD_ON_SCREEN, so both slots usually hold the same object while an ad is
   * visible.
   */
  private static final int AD_ON_SCREEN = 0;
  private static final int AD_NEXT = 1;
  @SuppressWarnings("SpellCheckingInspection")
  private static final int AD_COUNT = 2;

  /**
   * BuildLayout reads these texts at Show time. SetButtonTexts falls back to these same defaults
   * when it is given null.
   */
  private String buttonInstallText = "Install";
  private String buttonNoThanksText = "No Thanks";

  /**
   * The simple-ad slots. Code that reads and writes both slots together does so inside
   * synchronized (oldAds).
   */
  private final AdContentDefault[] oldAds = new AdContentDefault[AD_COUNT];
  /**
   * Chosen once from the SDK level. GetSprite and GetButton use it to set view alpha.
   */
  private final AlphaSetter alphaSetter = AlphaSetter.Create();

  /**
   * OnLanguageChanged sets this flag and the next simple-ad refresh clears it. While it is set,
   * Show refuses, and the refresh rebuilds the ad even when the FeatureID has not changed.
   */
  private boolean languageChanged = false;
  /**
   * The language passed to LoadWithLocale. OnLanguageChanged replaces it, and it starts as "en".
   */
  private String language = "en";

  /**
   * Each LoadWithLocale call casts parameters.get(67328) to String, so that entry must stay a
   * String.
   */
  private final Map<Integer, Object> parameters;

  /**
   * The package-ad slots, guarded by synchronized (newAds) in the same way as oldAds.
   */
  private final AdContentCustom[] newAds = new AdContentCustom[AD_COUNT];

  /**
   * Refresh writes these on the caller's thread, and the getters may read them from any thread.
   * Until the first refresh they read 0 and -1.
   */
  private volatile int installRewardCount = 0;
  private volatile int installRewardType = -1;

  /**
   * Each kind has its own thread, so an image download for the simple ad and a package download
   * for the custom ad never wait on each other. Each thread runs its posted jobs one at a time, in
   * order.
   */
  private HandlerThread oldInterstitialsThread = new HandlerThread("oldInterstitialsThread",
      android.os.Process.THREAD_PRIORITY_BACKGROUND);
  private HandlerThread newInterstitialsThread = new HandlerThread("newInterstitialsThread",
      android.os.Process.THREAD_PRIORITY_BACKGROUND);

  private Handler oldInterstitialsHandler;
  private Handler newInterstitialsHandler;

  /**
   * An AssertionError is thrown if the languages entry is missing, before any thread starts.
   * baseRect becomes the square of the shorter screen side: on 1080x1920 it is 0,0–1080,1080.
   * Every custom-ad coordinate is a fraction of this square.
   */
  @Keep
  public ObvovelInterstitial(final Communicator communicator,
      final IObvovelInterstitial listener, final Map<Integer, Object> parameters)
  {
    super(communicator, "ObvovelInterstitial");

    // 67328: game languages parameter
    Assert.assertNotNull("Obvovel Interstitials languages wasn't set!",
        parameters.get(67328));

    // getLooper returns null for a thread that has not started, so the threads must be started
    // before the handlers are created.
    oldInterstitialsThread.start();
    newInterstitialsThread.start();

    oldInterstitialsHandler = new Handler(oldInterstitialsThread.getLooper());
    newInterstitialsHandler = new Handler(newInterstitialsThread.getLooper());

    this.parameters = parameters;
    this.listener = listener;

    for (int i = 0; i < AD_COUNT; i++)
    {
      oldAds[i] = null;
      newAds[i] = null;
    }

    //noinspection UnnecessaryLocalVariable
    DisplayMetrics metrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();

    // The shorter of the two screen sides. It fixes the size of the custom-ad square.
    int min = metrics.widthPixels;
    if (min > metrics.heightPixels) {
      min = metrics.heightPixels;
    }
    baseRect = new Rect(0, 0, min, min);

    // Runs last, once the handlers, listener and baseRect are all set.
    PostInit();
  }

  @Keep @Override
  public void Release()
  {
    // Quitting the looper threads drops any refresh jobs still queued on them.
    super.Release();

    oldInterstitialsThread.quit();
    newInterstitialsThread.quit();
  }

  /**
   * Returns false when there is no root view, a custom ad is showing, a language change is
   * pending, a simple ad is already showing, nothing is loaded, or the waiting ad was already
   * used. Otherwise it builds the layout from AD_NEXT, shows it and queues
   * OnObvovelInterstitialShow. AD_NEXT keeps its reference, so the same ad can be shown again
   * after a close.
   */
  @Keep
  public boolean Show()
  {
    final RelativeLayout rootView = GetAdSystem().GetRootView();
    if (rootView == null) {
      return false;
    }

    // Each monitor is taken and released on its own, never nested. The check on the other kind
    // finishes before oldAds is locked.
    synchronized (newAds) {
      if (newAds[AD_ON_SCREEN] != null) {
        return false;
      }
    }

    //noinspection ConstantConditions
    do
    {
      // The do/while(false) lets every failed check break out to the shared "return false" at the
      // end.
      synchronized (oldAds)
      {
        if (languageChanged) break;
        if (oldAds[AD_ON_SCREEN] != null) break;
        if (oldAds[AD_NEXT] == null) break;
        // RemoveOldStyleAdView sets this flag when the ad was used up by an install. The ad stays
        // blocked until Refresh clears the flag.
        if (oldAds[AD_NEXT].shouldCallbackReload) break;

        try {
          // If this throws, both slots stay unchanged and Show fails. A null layout afterwards
          // means no root view was found, and it also makes Show fail.
          oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
        } catch (Exception e) {
          if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "Unable to build interstitial: " + e.getMessage());
          }

          return false;
        }

        if (oldAds[AD_NEXT].layout == null) {
          return false;
        }

        // The slot is filled before the post runs. A Hide that arrives first therefore finds the
        // ad and clears it, and the posted runnable then adds nothing.
        oldAds[AD_ON_SCREEN] = oldAds[AD_NEXT];

        // View changes are posted to the root view so they run on its UI thread, whatever thread
        // called Show.
        rootView.post(new Runnable()
        {
          @Override
          public void run()
          {
            // A Hide made before this runs has already emptied the slot.
            final RelativeLayout view = oldAds[AD_ON_SCREEN] != null ? oldAds[AD_ON_SCREEN].layout : null;
            if (view == null) {
              return;
            }

            view.setVisibility(View.VISIBLE);
            rootView.addView(view);
            rootView.bringChildToFront(view);
          }
        });

        // Show returns true as soon as the view is posted, so the listener may be told before the
        // view is actually attached.
        GetAdSystem().AddCallback(new Runnable()
        {
          @Override
          public void run()
          {
            if (listener != null) {
              listener.OnObvovelInterstitialShow();
            }
          }
        });

        return true;
      }
    } while (false);

    return false;
  }

  @Keep
  public void Hide()
  {
    // Does nothing when no simple ad is on screen. It never counts the ad as used, because the
    // preference stays as it was.
    RemoveOldStyleAdView(EButton.NONE);
  }

  /**
   * Works like Show for the package ad. It also needs the locale data, builds its frame from the
   * package JSON, and animates the frame in over 250 ms, fading from 0 to 1 and scaling from half
   * size.
   */
  @Keep
  public boolean ShowCustom()
  {
    final RelativeLayout rootView = GetAdSystem().GetRootView();
    if (rootView == null) {
      return false;
    }

    synchronized (oldAds) {
      if (oldAds[AD_ON_SCREEN] != null) {
        return false;
      }
    }

    //noinspection ConstantConditions
    do
    {
      synchronized (newAds)
      {
        if (newAds[AD_ON_SCREEN] != null) break;
        if (newAds[AD_NEXT] == null) break;
        // localeData is null while LoadWithLocale is running, because it clears the field first.
        // It also stays null after any failed load.
        if (newAds[AD_NEXT].localeData == null) break;
        if (newAds[AD_NEXT].shouldCallbackReload) break;

        try {
          newAds[AD_NEXT].BuildCustomInterstitialView();
        } catch (Exception e) {
          if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.e(TAG, "Unable to build cutom interstitial: " + e.getMessage());
          }

          return false;
        }

        // The frame is still null when the Elements array was empty or the build never ran.
        if (newAds[AD_NEXT].frame == null) {
          return false;
        }

        newAds[AD_ON_SCREEN] = newAds[AD_NEXT];

        rootView.post(new Runnable()
        {
          @Override
          public void run()
          {
            Animation a1 = new AlphaAnimation(0, 1);
            a1.setInterpolator(new AccelerateInterpolator());
            a1.setDuration(250);

            // The pivot is given in pixels relative to the view, at half of baseRect, which is the
            // frame's own size. A 1080 square scales around 540,540.
            Animation a2 = new ScaleAnimation(0.5f, 1f,
                0.5f, 1f,
                baseRect.width() / 2, baseRect.height() / 2);
            a2.setInterpolator(new AccelerateInterpolator());
            a2.setDuration(250);

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(a1);
            set.addAnimation(a2);

            set.setAnimationListener(new Animation.AnimationListener()
            {
              @Override
              public void onAnimationStart(Animation animation) {

              }

              @Override
              public void onAnimationEnd(Animation animation) {

              }

              @Override
              public void onAnimationRepeat(Animation animation) {

              }
            });

            final RelativeLayout view = newAds[AD_ON_SCREEN].frame;
            if (view == null) {
              return;
            }

            // The animation is attached before the view is added, so it starts on the view's first
            // draw.
            view.startAnimation(set);
            view.setVisibility(View.VISIBLE);
            rootView.addView(view);
            rootView.bringChildToFront(view);
          }
        });

        GetAdSystem().AddCallback(new Runnable()
        {
          @Override
          public void run()
          {
            if (listener != null) {
              listener.OnObvovelInterstitialCustomShow();
            }
          }
        });

        return true;
      }
    } while (false);

    return false;
  }

  @Keep
  public void HideCustom()
  {
    // Does nothing when no package ad is on screen. The fade-out and
    // OnObvovelInterstitialCustomClose run as they do for a close button.
    RemoveNewStyleAdView(EButton.NONE);
  }

  @Keep
  public int GetInstallRewardCount()
  {
    return installRewardCount;
  }

  @Keep
  public int GetInstallRewardType()
  {
    return installRewardType;
  }

  @Keep
  public String GetImageLink()
  {
    if (oldAds[AD_NEXT] == null) {
      return null;
    } else {
      return oldAds[AD_NEXT].interstitialImageLink;
    }
  }

  @Keep
  public String GetInstallLink()
  {
    if (oldAds[AD_NEXT] == null) {
      return null;
    } else {
      return oldAds[AD_NEXT].interstitialInstallLink.toString();
    }
  }

  @Keep
  public String GetText()
  {
    if (oldAds[AD_NEXT] == null) {
      return null;
    } else {
      return oldAds[AD_NEXT].interstitialText;
    }
  }

  /**
   * The result only ever comes back through OnObvovelInterstitialImageBitmapReady. With no waiting
   * ad the call gets null with size 0 by 0.
   */
  @Keep
  public void RequestImageBitmap()
  {
    if ((oldAds[AD_NEXT] == null)) {
      GetAdSystem().AddCallback(new Runnable()
      {
        @Override
        public void run()
        {
          if (listener != null) {
            listener.OnObvovelInterstitialImageBitmapReady(null, 0, 0);
          }
        }
      });

      return;
    }

    //noinspection UnnecessaryLocalVariable
    Bitmap b = oldAds[AD_NEXT].bitmap;

    // The scale of 1 and -1 flips the image top to bottom, so row 0 of the result is the last row
    // of the downloaded image. Width and height do not change.
    Matrix flip = new Matrix();
    flip.preScale(1, -1);

    final Bitmap turnedBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), flip, false);

    GetAdSystem().AddCallback(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener != null) {
          listener.OnObvovelInterstitialImageBitmapReady(
              turnedBmp, turnedBmp.getWidth(), turnedBmp.getHeight());
        }
      }
    });
  }

  @Keep
  public void SetButtonTexts(String install, String noThanks)
  {
    // A null argument restores the default text. Layouts already on screen keep their old text,
    // because only BuildLayout reads these fields.
    buttonInstallText = install == null ? "Install" : install;
    buttonNoThanksText = noThanks == null ? "No Thanks" : noThanks;
  }

  /**
   * Clears the simple on-screen slot and decides whether the waiting ads are spent. Take an
   * install press: the preference is set false first, and the waiting ad has the same id as the
   * one shown. shouldRemoveOld is then true, the waiting ad is flagged, and Show refuses until a
   * refresh. A plain close leaves the preference true, so nothing is spent.
   */
  private void RemoveOldStyleAdView(final EButton type)
  {
    final boolean shouldRemoveNew;
    final boolean shouldRemoveOld;

    synchronized (oldAds)
    {
      if (oldAds[AD_ON_SCREEN] == null) {
        return;
      }

      shouldRemoveOld = !ShouldRefreshFromCache()
          && (oldAds[AD_NEXT] == null
          || oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId);

      // The flag is written either way, so a close that does not spend the ad also clears an
      // earlier flag.
      if (oldAds[AD_NEXT] != null) {
        oldAds[AD_NEXT].shouldCallbackReload = shouldRemoveOld;
      }

      // The ad is captured before its slot is cleared, so the posted removal detaches this ad's
      // layout even if Show puts another ad on screen meanwhile.
      final AdContentDefault ad = oldAds[AD_ON_SCREEN];
      oldAds[AD_ON_SCREEN] = null;

      final RelativeLayout rootView = GetAdSystem().GetRootView();
      if (rootView != null) {
        rootView.post(new Runnable()
        {
          @Override
          public void run()
          {
            rootView.removeView(ad.layout);
            ad.layout = null;
          }
        });
      }
    }

    // When the simple ad was spent, any waiting package ad is marked spent too. The package ad
    // then stays blocked until a refresh sends the reload callback.
    synchronized (newAds)
    {
      shouldRemoveNew = shouldRemoveOld && newAds[AD_NEXT] != null;

      if (shouldRemoveNew) {
        newAds[AD_NEXT].shouldCallbackReload = true;
      }
    }

    // The listener hears Close first, then Removed, then CustomRemoved.
    GetAdSystem().AddCallback(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener == null) {
          return;
        }

        listener.OnObvovelInterstitialClose(type);

        if (shouldRemoveOld) {
          listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
        }

        if (shouldRemoveNew) {
          listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
        }
      }
    });
  }

  /**
   * Decides spending in the same way as the simple-ad version, comparing package hashes instead of
   * ids. AD_ON_SCREEN stays set until the 250 ms fade-out ends, so both Show methods refuse during
   * the fade. The Removed callbacks are queued at once; CustomClose comes only after the
   * animation.
   */
  private void RemoveNewStyleAdView(final EButton type)
  {
    final RelativeLayout layout;
    final boolean shouldRemoveNew;
    final boolean shouldRemoveOld;

    synchronized (newAds)
    {
      if (newAds[AD_ON_SCREEN] == null) {
        return;
      }

      layout = newAds[AD_ON_SCREEN].frame;

      // compareTo(...) == 0 means the hash strings are exactly equal, so the waiting ad is the
      // same package as the one shown.
      shouldRemoveNew = !ShouldRefreshFromCache()
          && (newAds[AD_NEXT] == null
          || newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0);

      if (newAds[AD_NEXT] != null) {
        newAds[AD_NEXT].shouldCallbackReload = shouldRemoveNew;
      }
    }

    synchronized (oldAds)
    {
      shouldRemoveOld = shouldRemoveNew && oldAds[AD_NEXT] != null;

      if (shouldRemoveOld) {
        oldAds[AD_NEXT].shouldCallbackReload = true;
      }
    }

    GetAdSystem().AddCallback(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener == null) {
          return;
        }

        if (shouldRemoveNew) {
          listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
        }

        if (shouldRemoveOld) {
          listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
        }
      }
    });

    if (layout == null) {
      return;
    }

    // When the frame still holds an animation, the method returns without starting a fade-out.
    // This covers a close that is already under way.
    if (layout.getAnimation() != null) {
      return;
    }

    final RelativeLayout rootView = GetAdSystem().GetRootView();
    if (rootView == null) {
      return;
    }

    Animation a1 = new AlphaAnimation(1, 0);
    a1.setInterpolator(new DecelerateInterpolator());
    a1.setDuration(250);

    // The fade-out reverses the fade-in: it fades to 0 and scales to half size around the same
    // pixel pivot.
    Animation a2 = new ScaleAnimation(1f, 0.5f,
        1f, 0.5f,
        baseRect.width() / 2, baseRect.height() / 2);
    a2.setInterpolator(new DecelerateInterpolator());
    a2.setDuration(250);

    final AnimationSet set = new AnimationSet(true);
    set.addAnimation(a1);
    set.addAnimation(a2);

    set.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {

      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // The view is detached on the UI thread. The slot is then cleared so either kind can be
        // shown, and CustomClose is queued last.
        rootView.post(new Runnable()
        {
          @Override
          public void run()
          {
            rootView.removeView(layout);
          }
        });

        synchronized (newAds)
        {
          newAds[AD_ON_SCREEN] = null;
        }

        GetAdSystem().AddCallback(new Runnable()
        {
          @Override
          public void run()
          {
            if (listener != null) {
              listener.OnObvovelInterstitialCustomClose(type);
            }
          }
        });
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {

      }
    });

    // Starting the animation is posted, because this method can be reached from a Hide call on any
    // thread.
    rootView.post(new Runnable()
    {
      @Override
      public void run()
      {
        layout.startAnimation(set);
      }
    });
  }

  /**
   * The file "<dir><dirName><hash>.hash" is a marker that the package is current. With dir
   * ".../promo/", dirName "base/" and hash "abc" it is ".../promo/base/abc.hash", and if it exists
   * nothing is downloaded. Otherwise the folder is emptied, which removes old markers, the zip is
   * unpacked, and an empty marker is written. Both path pieces must end in "/".
   */
  private boolean UpdateAdPackage(URL interstitialUrl, String interstitialsDir,
      String dirName, String hash)
  {
    synchronized (ObvovelInterstitial.lock)
    {
      String hashFile = hash + ".hash";

      if (new File(interstitialsDir + dirName + hashFile).exists()) {
        return true;
      }

      try {
        InputStream in = interstitialUrl.openConnection().getInputStream();
        if (in == null) {
          return false;
        }

        File baseDir = new File(interstitialsDir + dirName);
        baseDir.mkdirs();

        // If the folder could not be created, listFiles returns null. The resulting exception
        // lands in the catch below, and the method returns false.
        for (File f : baseDir.listFiles()) {
          //noinspection ResultOfMethodCallIgnored
          f.delete();
        }

        // A failed unzip leaves the folder without a marker, so the next call downloads the
        // package again.
        if (!unpackZip(interstitialsDir + dirName, in)) {
          return false;
        }

        // The marker is written only after a full unzip. It holds no bytes, because only its
        // existence is checked.
        OutputStream outputStream =
            new BufferedOutputStream(new FileOutputStream(interstitialsDir + dirName + hashFile));

        outputStream.flush();
        outputStream.close();
      } catch (Exception e) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
          Log.w(TAG, "Unable to download custom add: " + e.getMessage());
        }

        return false;
      }
    }

    return true;
  }

  /**
   * The locale folder is tried first, then "base". For file "bg.png" with locale "de" under name
   * "promo", cache/promo/de/bg.png wins over cache/promo/base/bg.png. The method returns null when
   * neither file exists.
   */
  private File GetFile(String interstitialName, String fileName, String locale)
  {
    File file = new File(getCacheDir(), interstitialName + "/" + locale + "/" + fileName);
    if (file.exists()) {
      return file;
    } else {
      file = new File(getCacheDir(), interstitialName + "/base/" + fileName);

      if (file.exists()) {
        return file;
      }
    }

    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
      Log.w(TAG, "Could not locate file(" + fileName + ")");
    }

    return null;
  }

  /**
   * Matches ignore case. Entries that are not strings are compared through optString, and missing
   * entries become "".
   */
  private static boolean HasJSONArrayValue(JSONArray array, String value)
  {
    for (int i = 0; i < array.length(); i++) {
      if (array.optString(i, "").compareToIgnoreCase(value) == 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads the whole file with a single read sized by available() and parses it as UTF-8. Any read
   * or parse error gives null, which callers treat as a missing ad.json.
   */
  private static JSONObject parseJSONData(String interstitialsCache, String path)
  {
    FileInputStream stream;

    try {
      stream = new FileInputStream(interstitialsCache + path);
      int size = stream.available();
      byte[] buffer = new byte[size];

      //noinspection ResultOfMethodCallIgnored
      stream.read(buffer);
      stream.close();

      return new JSONObject(new String(buffer, "UTF-8"));
    } catch (IOException | JSONException e) {
      return null;
    }
  }

  /**
   * The external cache is used when it exists, otherwise the internal one. Every package lives
   * under the "ObvovelInterstitials" folder inside it.
   */
  File getCacheDir()
  {
    File dir = GetAdSystem().GetActivity().getExternalCacheDir();
    if (dir == null) {
      dir = GetAdSystem().GetActivity().getCacheDir();
    }

    return new File(dir, "ObvovelInterstitials");
  }

  /**
   * Unpacks flat: only the last path segment of each entry is kept. "img/a.png" becomes path +
   * "a.png", so same-named files from different zip folders overwrite each other. Folder entries
   * are skipped, and path must end in "/".
   */
  private boolean unpackZip(String path, InputStream in)
  {
    try {
      String filename;
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));

      ZipEntry ze;
      byte[] buffer = new byte[1024];

      while ((ze = zis.getNextEntry()) != null) {
        if (ze.isDirectory()) {
          continue;
        }

        filename = ze.getName();
        filename = filename.substring(filename.lastIndexOf("/") + 1);

        FileOutputStream fos = new FileOutputStream(path + filename);

        int count;
        while ((count = zis.read(buffer)) != -1) {
          fos.write(buffer, 0, count);
        }

        fos.close();
        zis.closeEntry();
      }

      zis.close();
    } catch (IOException e) {
      if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
        Log.w(TAG, "Unable to unzip file: " + e.getMessage());
      }

      return false;
    }

    return true;
  }

  /**
   * A scale of -1 mirrors an axis, and createBitmap with filter true returns a new bitmap. When
   * neither flag is set, the copy is unflipped.
   */
  private static Bitmap FlipImage(Bitmap source, boolean flip_x, boolean flip_y)
  {
    Matrix matrix = new Matrix();
    matrix.preScale(flip_x ? -1 : 1, flip_y ? -1 : 1);

    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
  }

  /**
   * A missing channel reads as 0. A color object without "A", such as {"R":255}, is therefore
   * fully transparent: argb(0,255,0,0).
   */
  @SuppressWarnings("ConstantConditions")
  private static int GetColor(JSONObject colorJson)
  {
    int r = colorJson.optInt("R", 0);
    int g = colorJson.optInt("G", 0);
    int b = colorJson.optInt("B", 0);
    int a = colorJson.optInt("A", 0);

    return android.graphics.Color.argb(a, r, g, b);
  }

  /**
   * The flag is stored in the activity's private preferences, so it survives restarts. apply
   * writes to disk later, but the in-memory value changes at once, so the very next
   * ShouldRefreshFromCache call already sees it.
   */
  private void SetRefreshFromCache(boolean yes)
  {
    synchronized (this)
    {
      SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);

      // write
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("ObvovelInterstitialsShouldLoad", yes);
      editor.apply();
    }
  }

  /**
   * The default is false. Before the first Refresh, RefreshFromCache therefore does nothing, and
   * OnLanguageChanged only records the new language.
   */
  private boolean ShouldRefreshFromCache()
  {
    SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
    return preferences.getBoolean("ObvovelInterstitialsShouldLoad", false);
  }

  /**
   * Task id 0, which RefreshFromCache uses, runs even without focus; a positive id is skipped when
   * the app has no focus. The preference is set true so later cache replays rebuild the ads. The
   * two jobs then run on their own threads.
   */
  @Override
  protected void Refresh(int taskId, final JSONObject json)
  {
    if (!Communicator().HasFocus() && taskId > 0) {
      return;
    }

    SetRefreshFromCache(true);

    this.installRewardCount = json.optInt("FeatureReward", 0);
    this.installRewardType = json.optInt("FeatureRewardType", -1);

    oldInterstitialsHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The simple ad always loads into AD_NEXT. A missing FeatureID reads as 0, which means no
        // ad.
        final int activeIndex = AD_NEXT;
        final int featureId = json.optInt("FeatureID", 0);

        boolean sameInterstitial = false;
        boolean hadNextAd = false;
        boolean shouldCallbackReload = false;

        synchronized (oldAds)
        {
          if (oldAds[activeIndex] != null) {
            sameInterstitial = oldAds[activeIndex].interstitialId == featureId;
            shouldCallbackReload = oldAds[activeIndex].shouldCallbackReload;
            hadNextAd = true;

            oldAds[activeIndex].shouldCallbackReload = false;
          }
        }

        // Same id and no language change means nothing is rebuilt. If the ad had been spent, it is
        // unblocked above and Reloaded is sent. For example, ad 7 spent by an install followed by
        // a refresh with FeatureID 7 makes ad 7 showable again.
        if (!languageChanged && sameInterstitial) {
          if (shouldCallbackReload) {
            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialReloaded();
                }
              }
            });
          }

          return;
        }

        // The flag is cleared before rebuilding, so Show works again once the new ad is in place.
        languageChanged = false;

        // Removal is reported only when an ad had been loaded, so a series of empty refreshes
        // stays silent.
        if (featureId == 0) {
          // there is no interstitial
          if (hadNextAd) {
            synchronized (oldAds)
            {
              oldAds[activeIndex] = null;
            }

            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
                }
              }
            });
          }
        } else {
          // Image() downloads and decodes the picture right here on the background thread. Build
          // returns null when any part is missing or the image failed. The earlier waiting ad then
          // stays, and no callback is sent.
          AdContentDefault ad = new AdContentDefault.Factory()
              .ObvovelInterstitial(ObvovelInterstitial.this)
              .Id(featureId)
              .Text(json.optString("FeatureText"))
              .InstallLink(Uri.parse(json.optString("FeatureLink", "")))
              .Image(json.optString("FeatureImage"))
              .Build();

          if (ad == null) {
            return;
          }

          synchronized (oldAds)
          {
            // Only the waiting slot is replaced. An ad already on screen is a separate reference
            // and stays visible.
            oldAds[activeIndex] = ad;

            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialReloaded();
                }
              }
            });
          }
        }
      }
    });

    newInterstitialsHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // A missing AdPkg gives null, and a null AdPkg means the server names no package ad.
        String refreshFeatureLink = json.optString("AdPkg", null);
        
        final int activeIndex = AD_NEXT;

        boolean hasLocaleData = false;
        boolean sameInterstitial = false;
        boolean shouldCallbackReload = false;

        synchronized (newAds)
        {
          if (newAds[activeIndex] != null) {
            hasLocaleData = newAds[activeIndex].localeData != null;
            // The link match ignores case. It counts only when the earlier load succeeded, so a
            // failed package is tried again even for the same URL.
            sameInterstitial = refreshFeatureLink != null
                && refreshFeatureLink.equalsIgnoreCase(newAds[activeIndex].interstitialLink.toString());
            shouldCallbackReload = newAds[activeIndex].shouldCallbackReload;

            newAds[activeIndex].shouldCallbackReload = false;
          }
        }

        if (hasLocaleData && sameInterstitial) {
          if (shouldCallbackReload) {
            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialCustomReloaded();
                }
              }
            });
          }

          return;
        }

        // 1. Custom banner refresh
        if (refreshFeatureLink != null) {
          URL interstitialLink;
          try {
            interstitialLink = new URL(refreshFeatureLink);
          } catch (MalformedURLException ignored) {
            return;
          }

          // A missing AdPkgMD5 becomes "NO_HASH". The marker is then "NO_HASH.hash", and such a
          // package downloads once and is reused after that.
          AdContentCustom newAd = new AdContentCustom.Factory()
              .ObvovelInterstitial(ObvovelInterstitial.this)
              .Link(interstitialLink)
              .InstallLink(Uri.parse(json.optString("FeatureLink")))
              .Hash(json.optString("AdPkgMD5", "NO_HASH"))
              .Build();

          if (newAd == null) {
            return;
          }

          // LoadWithLocale may download the base package and a locale patch on this thread before
          // the slot changes.
          boolean canCallback = newAd.LoadWithLocale(language,
              (String) parameters.get(67328));

          synchronized (newAds)
          {
            // The new ad takes the slot even when loading failed. Its null localeData then keeps
            // ShowCustom refusing, and the listener gets LOAD_FAILED.
            newAds[activeIndex] = newAd;
          }

          if (canCallback) {
            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialCustomReloaded();
                }
              }
            });
          } else {
            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialCustomRemoved(
                      ERemoveReason.LOAD_FAILED);
                }
              }
            });
          }
        } else if (hasLocaleData) {
          // 2. Custom banner remove
          synchronized (newAds)
          {
            newAds[activeIndex] = null;
          }

          GetAdSystem().AddCallback(new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null) {
                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
              }
            }
          });
        }
      }
    });
  }

  @Override
  protected void RefreshFromCache(JSONObject json, long refreshedTime, long refreshedAtUpTime)
  {
    // After an install press sets the preference false, cached JSON is not replayed, so the spent
    // ad is not rebuilt until a live server refresh.
    if (ShouldRefreshFromCache()) {
      Refresh(0, json);
    }
  }

  @Override
  protected void OnLanguageChanged(final String language)
  {
    // A repeat of the current language changes nothing.
    if (language.compareTo(this.language) == 0) {
      return;
    }

    this.language = language;

    // With no refresh pending, only the stored language changes, and the next LoadWithLocale uses
    // it.
    if (!ShouldRefreshFromCache()) {
      return;
    }

    // This blocks Show and makes the next simple-ad refresh rebuild the ad. Removed with
    // LANGUAGE_CHANGED is sent whether or not a simple ad was loaded.
    languageChanged = true;

    GetAdSystem().AddCallback(new Runnable()
    {
      @Override
      public void run()
      {
        if (listener != null) {
          listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
        }
      }
    });

    // Posting to the package thread orders the reload after any package refresh already queued
    // there.
    newInterstitialsHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The newAds monitor is held across LoadWithLocale, downloads included, so ShowCustom and
        // closes on other threads wait for it to finish.
        synchronized (newAds)
        {
          if (newAds[AD_NEXT] == null) {
            return;
          }

          GetAdSystem().AddCallback(new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null) {
                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
              }
            }
          });

          // The new language comes from the method's final parameter. LoadWithLocale clears
          // localeData first, so a failed reload leaves the ad unshowable with no further
          // callback.
          boolean canCallback = newAds[AD_NEXT].LoadWithLocale(language,
              (String) parameters.get(67328));

          if (canCallback) {
            // A successful reload also lifts any earlier spent mark, so the ad can be shown again.
            newAds[AD_NEXT].shouldCallbackReload = false;

            GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (listener != null) {
                  listener.OnObvovelInterstitialCustomReloaded();
                }
              }
            });
          }
        }
      }
    });
  }

  /**
   * Set once in the constructor and never updated on rotation. Its origin is always 0,0.
   */
  protected final Rect baseRect;

  /**
   * Holds one simple ad. The fields from the server are final. layout is built by Show and cleared
   * on the UI thread after removal, and shouldCallbackReload marks the ad as spent.
   */
  private static class AdContentDefault
  {
    private RelativeLayout layout = null;

    private final ObvovelInterstitial module;

    private final int interstitialId;
    private final String interstitialText;
    private final Uri interstitialInstallLink;
    private final String interstitialImageLink;
    private final Bitmap bitmap;

    private boolean shouldCallbackReload = false;

    private AdContentDefault(int id, String text, Uri link, String imageLink, Bitmap bitmap,
        ObvovelInterstitial module)
    {
      this.interstitialId = id;
      this.interstitialText = text;
      this.interstitialInstallLink = link;
      this.interstitialImageLink = imageLink;
      this.bitmap = bitmap;

      this.module = module;
    }

    /**
     * Builds a black layout the size of the root view's measured size. Portrait stacks image, text
     * and buttons; landscape puts the image beside a column of text and buttons. Each button is a
     * third of the shorter side: 1080x1920 portrait gives 360 px. Returns false only when there is
     * no root view.
     */
    @SuppressWarnings("unused")
    public boolean BuildLayout(String installText, String noThanksText)
    {
      final Activity activity = module.GetAdSystem().GetActivity();
      final RelativeLayout mainLayout = module.GetAdSystem().GetRootView();

      if (mainLayout == null) {
        return false;
      }

      boolean isPortraitOrientation = mainLayout.getMeasuredWidth() < mainLayout.getMeasuredHeight();

      layout = new RelativeLayout(activity);
      layout.setLayoutParams(new RelativeLayout.LayoutParams(mainLayout.getMeasuredWidth(), mainLayout.getMeasuredHeight()));
      layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

      TextView gravityView = new TextView(activity);

      gravityView.setText(" ");
      gravityView.setGravity(Gravity.CENTER);
      layout.addView(gravityView, -1, -1);

      LinearLayout list = new LinearLayout(activity);
      list.setGravity(Gravity.CENTER);
      list.setOrientation(isPortraitOrientation ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
      list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

      Button closeButton = new Button(activity);
      closeButton.setText(noThanksText);
      closeButton.setWidth((isPortraitOrientation ? mainLayout.getWidth() : mainLayout.getHeight()) / 3);
      // Close reports the press and then removes the view. It leaves the preference alone, so the
      // ad is not counted as spent.
      closeButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (module.listener != null) {
            module.listener.OnObvovelInterstitialButtonPress(EButton.CLOSE);
          }

          module.RemoveOldStyleAdView(EButton.CLOSE);
        }
      });

      Button installButton = new Button(activity);
      installButton.setText(installText);
      installButton.setWidth((isPortraitOrientation ? mainLayout.getWidth() : mainLayout.getHeight()) / 3);
      installButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          if (module.listener != null) {
            module.listener.OnObvovelInterstitialButtonPress(EButton.INSTALL);
          }

          // With no connection, only the error callback runs, and the ad stays on screen.
          if (!Utils.IsInternetAvailable(activity)) {
            module.GetAdSystem().AddCallback(new Runnable()
            {
              @Override
              public void run()
              {
                if (module.listener != null) {
                  module.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL,
                      EInterstitialError.NO_INTERNET_CONNECTION);
                }
              }
            });
          } else {
            // The preference is cleared before removal, so RemoveOldStyleAdView counts this ad as
            // spent, and cache replays stop rebuilding it.
            module.SetRefreshFromCache(false);
            module.RemoveOldStyleAdView(EButton.INSTALL);

            Intent i = new Intent(Intent.ACTION_VIEW, interstitialInstallLink);
            activity.startActivity(i);
          }
        }
      });

      // Buttons
      LinearLayout buttons = new LinearLayout(activity);
      buttons.addView(installButton);
      buttons.addView(closeButton);

      buttons.setGravity(Gravity.CENTER);
      // The gap above the buttons is 1/13 of the root height, for example 1920 / 13 = 147 px.
      buttons.setPadding(0, mainLayout.getHeight() / 13, 0, 0);

      // Description
      TextView description = new TextView(activity);
      description.setText(interstitialText);
      description.setGravity(Gravity.CENTER);
      description.setPadding(mainLayout.getWidth() / 10, mainLayout.getHeight() / 13, mainLayout.getWidth() / 10, 0);
      // 1/13 of the longer side, 147 px on 1080x1920. It pads the image toward the text, and four
      // times it, 588, is given as both size arguments of the rounded bitmap.
      int imagePadding = (isPortraitOrientation ? mainLayout.getHeight() : mainLayout.getWidth()) / 13;

      // Icon
      ImageView image = new ImageView(activity);
      image.setPadding(isPortraitOrientation ? 0 : imagePadding, isPortraitOrientation ? imagePadding : 0, 0, 0);
      image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      image.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, imagePadding * 4, imagePadding * 4));

      if (isPortraitOrientation) {
        list.addView(image);
        list.addView(description);
        list.addView(buttons);
      } else {
        // Separation
        LinearLayout l = new LinearLayout(activity);
        l.setGravity(Gravity.CENTER);
        l.setOrientation(LinearLayout.VERTICAL);

        l.addView(description);
        l.addView(buttons);

        // Back
        list.addView(image);
        list.addView(l);
      }

      layout.addView(list);

      return true;
    }

    /**
     * A builder for AdContentDefault. Image() makes a blocking network request when it is called,
     * so it must run off the main thread; Refresh calls it on oldInterstitialsThread.
     */
    static class Factory
    {
      private ObvovelInterstitial module = null;
      private Integer id = 0;
      private String text = null;
      private Uri installLink = null;
      private String imageLink = null;
      private Bitmap bitmap = null;

      Factory ObvovelInterstitial(ObvovelInterstitial module)
      {
        this.module = module;
        return this;
      }

      Factory Id(int id)
      {
        this.id = id;
        return this;
      }

      Factory Text(String text)
      {
        this.text = text;
        return this;
      }

      Factory InstallLink(Uri link)
      {
        this.installLink = link;
        return this;
      }

      Factory Image(String imageLink)
      {
        this.imageLink = imageLink;
        if (this.imageLink == null) {
          return this;
        }

        try {
          URL imageUrl = new URL(imageLink);
          URLConnection con = imageUrl.openConnection();

          // Cached responses are allowed, but max-stale=0 refuses any stale cached copy.
          con.setUseCaches(true);
          con.addRequestProperty("Cache-Control", "max-stale=" + 0);

          InputStream is = con.getInputStream();
          bitmap = BitmapFactory.decodeStream(is);

        } catch (Exception e) {
          // A failed download leaves bitmap null, and Build then returns null.
          Log.w(TAG, "Unable to load image: " + e.getMessage());
        }

        return this;
      }

      /**
       * Returns null when any part is missing. That includes an image that failed to download or
       * that BitmapFactory could not decode.
       */
      AdContentDefault Build()
      {
        if (id == null) {
          return null;
        }

        if (text == null) {
          return null;
        }

        if (installLink == null) {
          return null;
        }

        if (imageLink == null) {
          return null;
        }

        if (bitmap == null) {
          return null;
        }

        if (module == null) {
          return null;
        }

        return new AdContentDefault(id, text, installLink, imageLink, bitmap, module);
      }
    }
  }

  /**
   * On API 11 and above, alpha is set with View.setAlpha. Older devices use a zero-length
   * AlphaAnimation kept after it ends, which takes the place of any other animation on the view.
   */
  private static abstract class AlphaSetter
  {
    public static AlphaSetter Create()
    {
      if (Build.VERSION.SDK_INT >= 11) {
        return new HoneycombAlphaSetter();
      } else {
        return new BaseAlphaSetter();
      }
    }
    public abstract void SetAlpha(View view, float alpha);

    private static class BaseAlphaSetter extends AlphaSetter
    {
      @Override
      public void SetAlpha(View view, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setStartTime(0);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
      }
    }

    @TargetApi(11)
    private static class HoneycombAlphaSetter extends AlphaSetter
    {
      @Override
      public void SetAlpha(View view, float alpha) {
        view.setAlpha(alpha);
      }
    }
  }

  /**
   * Holds one package ad. interstitialName comes from the URL file name and names its cache
   * folder. localeData is null until LoadWithLocale succeeds.
   */
  private static class AdContentCustom
  {
    private RelativeLayout frame = null;

    private final ObvovelInterstitial module;

    private final URL interstitialLink;
    private final Uri interstitialInstallUri;
    private final String interstitialHash;
    private final String interstitialName;

    private boolean shouldCallbackReload = false;

    private LocaleData localeData;

    /**
     * Holds the locale used for Dictionary lookups, the locale folder searched first for files,
     * and the parsed ad.json: the patch's when a patch was loaded, otherwise the base one.
     */
    static class LocaleData
    {
      private final JSONObject adJson;

      private final String interstitialLocale;
      private final String interstitialLocaleFile;

      private LocaleData(String locale, String localeFile, JSONObject json)
      {
        interstitialLocale = locale;
        interstitialLocaleFile = localeFile;
        adJson = json;
      }
    }

    private AdContentCustom(ObvovelInterstitial module, URL link, Uri uri, String hash)
    {
      this.module = module;
      this.interstitialLink = link;
      this.interstitialInstallUri = uri;
      this.interstitialHash = hash;

      // The name runs from after the last "/" to the first "." after it. For "/ads/promo.v2.zip"
      // that is "promo"; a segment with no dot is taken whole.
      int from = link.getFile().lastIndexOf("/") + 1;
      int to = link.getFile().indexOf(".", from);

      if (to == -1) {
        to = link.getFile().length();
      }

      this.interstitialName = link.getFile().substring(from, to);
    }

    /**
     * Clears localeData first, so any failure leaves it null. Downloads the base package into
     * <cache>/<name>/base/ and reads base/ad.json. Picks a locale that the Localizations list
     * offers, falling back to "en". A patch package is loaded if one is listed. Returns true only
     * when localeData is set.
     */
    public boolean LoadWithLocale(String locale, String gameLanguages)
    {
      synchronized (ObvovelInterstitial.lock)
      {
        localeData = null;

        String interstitialsCache = new File(module.getCacheDir(), interstitialName) + "/";

        if (!module.UpdateAdPackage(interstitialLink, interstitialsCache, "base/", interstitialHash)) {
          return false;
        }

        // Get Base JSON
        JSONObject bJson = parseJSONData(interstitialsCache, "base/ad.json");
        if (bJson == null) {
          if (module.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.w(TAG, "Unable to get custom ad json file from base");
          }

          return false;
        }

        // Available localizations and locale patches
        JSONArray localizations = bJson.optJSONArray("Localizations");
        JSONArray localizationFiles = bJson.optJSONArray("LocalizationFiles");

        // Determine current interstitial localization from system language, and game languages
        String systemLocale = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
        boolean systemLocaleIsGameLanguage = false;
        if (!gameLanguages.isEmpty() && !gameLanguages.contains(systemLocale)) {
          systemLocaleIsGameLanguage = true;
        }

        String interstitialLocale;
        String fallbackLocale = "en";

        if (systemLocaleIsGameLanguage) {
          if (localizations == null || !HasJSONArrayValue(localizations, Device.LOCALE_LANG)) {
            interstitialLocale = locale;
          } else {
            interstitialLocale = systemLocale;
          }
        } else {
          if (localizations == null || !HasJSONArrayValue(localizations, locale)) {
            interstitialLocale = systemLocale;
          } else {
            interstitialLocale = locale;
          }
        }

        // Whatever was chosen above, a locale not listed in Localizations falls back to "en".
        if (localizations == null || !HasJSONArrayValue(localizations, interstitialLocale)) {
          interstitialLocale = fallbackLocale;
        }

        // Determine which locale patch to use
        String interstitialLocaleFile = interstitialLocale;

        // A locale with no listed patch falls back to "en". If "en" is not listed either, no patch
        // is loaded and the base JSON is used, while file lookups still try the "en" folder before
        // "base".
        if (localizationFiles == null || !HasJSONArrayValue(localizationFiles, interstitialLocaleFile)) {
          interstitialLocaleFile = "en";
        }

        if (localizationFiles != null && HasJSONArrayValue(localizationFiles, interstitialLocaleFile)) {
          String interstitialsCacheFile = interstitialLink.toString();
          int i = interstitialsCacheFile.lastIndexOf(".");

          try {
            // The patch URL inserts "_<locale>" before the last dot, so ".../promo.zip" with "de"
            // becomes ".../promo_de.zip". It unpacks into <cache>/<name>/de/ and reuses the base
            // hash for its marker.
            if (!module.UpdateAdPackage(new URL(interstitialsCacheFile.substring(0, i) + "_" + interstitialLocaleFile + interstitialsCacheFile.substring(i)),
                interstitialsCache, interstitialLocaleFile + "/", interstitialHash)) {
              return false;
            }
          } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
          }

          // Parse custom ad json file
          bJson = parseJSONData(interstitialsCache, interstitialLocaleFile + "/ad.json");
          if (bJson == null) {
            if (module.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
              Log.w(TAG, "Unable to get custom ad json file from locale patch");
            }

            return false;
          }
        }

        // The patch JSON, when loaded, replaces the base JSON entirely, and its Dictionary and
        // Elements are what get used.
        localeData = new LocaleData(interstitialLocale, interstitialLocaleFile, bJson);
      }

      return true;
    }

    /**
     * The frame is baseRect-sized, transparent and centred in the root view. Returns false only
     * when there is no locale data or no Elements array. An empty array returns true but leaves
     * frame null, which ShowCustom catches.
     */
    public boolean BuildCustomInterstitialView()
    {
      if (localeData == null) {
        return false;
      }

      final Activity activity = module.GetAdSystem().GetActivity();

      // Main Frame
      RelativeLayout frame = new RelativeLayout(activity);

      RelativeLayout.LayoutParams rlpF = new RelativeLayout.LayoutParams(module.baseRect.width(), module.baseRect.height());
      rlpF.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

      frame.setLayoutParams(rlpF);
      frame.setBackgroundColor(Color.TRANSPARENT);

      // Elements
      JSONArray elements = localeData.adJson.optJSONArray("Elements");
      if (elements == null) {
        return false;
      }

      this.frame = ArrayParser(frame, elements, module.baseRect) ? frame : null;
      return true;
    }

    /**
     * The container is the size of parentRect and centred, and the same rect is passed on to its
     * children, so their coordinates still count from the ad's square. It is added to the parent
     * only when Children is non-empty; otherwise nothing is added and null is returned.
     */
    private View GetContainer(RelativeLayout parent, JSONObject data, Rect parentRect)
    {
      final Activity activity = module.GetAdSystem().GetActivity();

      RelativeLayout container = new RelativeLayout(activity);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(parentRect.width(), parentRect.height());
      lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

      container.setLayoutParams(lp);
      container.setBackgroundColor(android.graphics.Color.TRANSPARENT);

      // Elements
      JSONArray elements = data.optJSONArray("Children");
      if (elements == null) {
        return null;
      }

      if (ArrayParser(container, elements, parentRect)) {
        parent.addView(container);
        return container;
      }

      return null;
    }

    /**
     * Entries that are not objects are skipped, and each child adds its own view. The result is
     * true for any non-empty array, even when every child failed.
     */
    private boolean ArrayParser(RelativeLayout container, JSONArray array, Rect parentRect)
    {
      for (int i = 0; i < array.length(); i++) {
        JSONObject childJSON = array.optJSONObject(i);
        if (childJSON == null) {
          continue;
        }

        // Get element
        GetElement(container, childJSON, parentRect);
      }

      return array.length() != 0;
    }

    /**
     * The Type value is matched without regard to case. An unknown or missing type gives null and
     * adds nothing.
     */
    private View GetElement(RelativeLayout parent, JSONObject json, Rect parentRect)
    {
      View view = null;
      // A missing element, such as a button's absent Click state, gives no view.
      if (json == null) {
        return null;
      }
      String type = json.optString("Type");

      if (type.compareToIgnoreCase("Container") == 0) {
        view = GetContainer(parent, json, parentRect);
      }

      if (type.compareToIgnoreCase("Sprite") == 0) {
        view = GetSprite(parent, json, parentRect);
      }

      if (type.compareToIgnoreCase("Button") == 0) {
        view = GetButton(parent, json, parentRect);
      }

      if (type.compareToIgnoreCase("Text") == 0) {
        view = GetText(parent, json, parentRect);
      }

      return view;
    }

    /**
     * X, Y, Width and Height are fractions of baseRect. With a 1080 square, X 0.25 and Width 0.5
     * give left 270 and right 810, and parentRect's origin, 0,0, is then subtracted. The view is
     * placed by margins. A missing image file adds nothing. A Color alone makes a solid block, and
     * neither gives an empty view.
     */
    private View GetSprite(RelativeLayout parent, JSONObject data, Rect parentRect)
    {
      if (localeData == null) {
        return null;
      }

      final Activity activity = module.GetAdSystem().GetActivity();

      double x = data.optDouble("X", 0);
      double y = data.optDouble("Y", 0);
      double w = data.optDouble("Width", 0);
      double h = data.optDouble("Height", 0);

      Rect frame = new Rect((int) (x * module.baseRect.width()), (int) (y * module.baseRect.height()),
          (int) ((x + w) * module.baseRect.width()),
          (int) ((y + h) * module.baseRect.height()));

      Rect rect = new Rect(frame.left - parentRect.left, frame.top - parentRect.top,
          frame.right - parentRect.left, frame.bottom - parentRect.top);

      ImageView imageView = new ImageView(activity);

      if (data.has("Image")) {
        // Sprite
        imageView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        File file = module.GetFile(interstitialName, data.optString("Image"), localeData.interstitialLocaleFile);
        if (file == null) {
          return null;
        }

        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        boolean isWebpImage = extension.equals("webp");

        // Fall back to the optional WebP decoder
        if (isWebpImage && bmp == null) {
          try {
            Class<?> aClass = Class.forName("com.obvovel.webp.WebPBitmapFactory");
            Method m = aClass.getMethod("decodeFile", String.class);

            bmp = (Bitmap) m.invoke(null, file.getAbsolutePath());

          } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Skip
          }
        }

        bmp = FlipImage(bmp, data.optBoolean("FlipX"), data.optBoolean("FlipY"));

        // For an image, only the alpha channel of Color is used: A 128 gives 128 / 255 ≈ 0.50
        // opacity.
        float alpha = data.has("Color") ? android.graphics.Color.alpha(GetColor(data.optJSONObject("Color"))) / 255.0f : 1.0f;
        module.alphaSetter.SetAlpha(imageView, alpha);

        imageView.setImageBitmap(bmp);

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      } else if (data.has("Color")) {
        // Rect
        imageView.setBackgroundColor(GetColor(data.optJSONObject("Color")));
      }

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());

      lp.leftMargin = rect.left;
      lp.topMargin = rect.top;

      parent.addView(imageView, lp);

      return imageView;
    }

    /**
     * Positions come from HitBox, in fractions of baseRect. The Idle and Click views are built
     * into the parent first, with Click hidden. A fully transparent Button placed over them takes
     * the touches, and Command picks its click action; an unknown command gives a button that does
     * nothing.
     */
    private View GetButton(RelativeLayout parent, final JSONObject data, Rect parentRect)
    {
      final Activity activity = module.GetAdSystem().GetActivity();

      JSONObject hitBox = data.optJSONObject("HitBox");

      double x = hitBox.optDouble("X", 0);
      double y = hitBox.optDouble("Y", 0);
      double w = hitBox.optDouble("Width", 0);
      double h = hitBox.optDouble("Height", 0);

      Rect frame = new Rect((int) (x * module.baseRect.width()), (int) (y * module.baseRect.height()),
          (int) ((x + w) * module.baseRect.width()),
          (int) ((y + h) * module.baseRect.height()));

      Rect rectButton = new Rect(frame.left - parentRect.left, frame.top - parentRect.top,
          frame.right - parentRect.left, frame.bottom - parentRect.top);

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rectButton.width(), rectButton.height());
      lp.leftMargin = rectButton.left;
      lp.topMargin = rectButton.top;

      final View idle = GetElement(parent, data.optJSONObject("Idle"), parentRect);
      final View click = GetElement(parent, data.optJSONObject("Click"), parentRect);

      if (click != null) {
        click.setVisibility(View.GONE);
      }

      Button button = new Button(activity);

      button.setWidth(rectButton.width());
      button.setHeight(rectButton.height());
      button.setClickable(true);

      @SuppressWarnings("ConstantConditions")
      String command = data.optString("Command");

      module.alphaSetter.SetAlpha(button, 0);

      button.setOnTouchListener(new View.OnTouchListener()
      {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Idle is hidden only when there is a Click view to replace it, so a button without a
            // Click state keeps its Idle look while pressed.
            if (idle != null && click != null) {
              idle.setVisibility(View.GONE);
            }

            if (click != null) {
              click.setVisibility(View.VISIBLE);
            }
          } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (idle != null) {
              idle.setVisibility(View.VISIBLE);
            }

            if (click != null) {
              click.setVisibility(View.GONE);
            }
          }

          // Returning false lets the Button go on handling the touch, so its click listener still
          // fires on release.
          return false;
        }
      });

      // Command is matched without regard to case. Close reports the press and fades the ad out
      // without counting it as spent.
      if (command.compareToIgnoreCase("Close") == 0) {
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (module.listener != null) {
              module.listener.OnObvovelInterstitialCustomButtonPress(EButton.CLOSE);
            }

            module.RemoveNewStyleAdView(EButton.CLOSE);
          }
        });
      } else if (command.compareToIgnoreCase("Install") == 0) {
        button.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (module.listener != null) {
              module.listener.OnObvovelInterstitialCustomButtonPress(EButton.INSTALL);
            }

            if (!Utils.IsInternetAvailable(activity)) {
              module.GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                  if (module.listener != null) {
                    module.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL,
                        EInterstitialError.NO_INTERNET_CONNECTION);
                  }
                }
              });
            } else {
              // As with the simple install button, the preference is cleared first, so the close
              // counts this package as spent. The ad is removed before the store is opened, and a
              // missing handler for the link is only logged.
              module.SetRefreshFromCache(false);
              module.RemoveNewStyleAdView(EButton.INSTALL);

              try {
                Intent i = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
                activity.startActivity(i);
              } catch (ActivityNotFoundException ex) {
                if (module.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                  Log.w(TAG, "Unable to open instal link: " + ex.getMessage());
                }
              }
            }
          }
        });
      } else if (command.compareToIgnoreCase("Link") == 0) {
        button.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            if (module.listener != null) {
              module.listener.OnObvovelInterstitialCustomButtonPress(EButton.LINK);
            }

            if (!Utils.IsInternetAvailable(activity)) {
              module.GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                  if (module.listener != null) {
                    module.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK,
                        EInterstitialError.NO_INTERNET_CONNECTION);
                  }
                }
              });
            } else {
              // Link opens the element's own Url. It leaves the preference alone, so the ad is not
              // counted as spent.
              module.RemoveNewStyleAdView(EButton.LINK);

              try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("Url")));
                activity.startActivity(i);
              } catch (ActivityNotFoundException ex) {
                if (module.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                  Log.w(TAG, "Unable to open custom link: " + ex.getMessage());
                }
              }
            }
          }
        });
      }

      // Added after its Idle and Click views, so the button lies on top of them and gets the
      // touches.
      parent.addView(button, lp);

      return button;
    }

    /**
     * The displayed text is Dictionary[locale][Value] from the chosen JSON. A missing Font, Color,
     * Dictionary or locale entry throws a NullPointerException that is caught, so the element is
     * skipped and null returned. A font file that cannot be found leaves the default typeface.
     */
    private View GetText(RelativeLayout parent, JSONObject data, Rect parentRect)
    {
      if (localeData == null) {
        return null;
      }

      try {
        final Activity activity = module.GetAdSystem().GetActivity();

        double x = data.optDouble("X", 0.0);
        double y = data.optDouble("Y", 0.0);
        double w = data.optDouble("Width", 0.0);
        double h = data.optDouble("Height", 0.0);
        double s = data.optDouble("Size", 0.0);
        double ls = data.optDouble("LineSpacingExtra", 0.0);

        @SuppressWarnings("ConstantConditions")
        int c = GetColor(data.optJSONObject("Color"));
        File f = module.GetFile(interstitialName, data.optJSONObject("Font").optString("File"), localeData.interstitialLocaleFile);
        String v = data.optString("Value");

        String ax = data.optString("AlignX");
        String ay = data.optString("AlignY");

        @SuppressWarnings("ConstantConditions")
        String text = localeData.adJson.optJSONObject("Dictionary").optJSONObject(localeData.interstitialLocale).optString(v);

        Rect frame = new Rect((int) (x * module.baseRect.width()), (int) (y * module.baseRect.height()),
            (int) ((x + w) * module.baseRect.width()),
            (int) ((y + h) * module.baseRect.height()));

        Rect rect = new Rect(frame.left - parentRect.left, frame.top - parentRect.top,
            frame.right - parentRect.left, frame.bottom - parentRect.top);

        Typeface t = null;
        if (f != null) {
          t = Typeface.createFromFile(f);
        }

        TextView textView = new TextView(activity);

        textView.setWidth(rect.width());
        textView.setHeight(rect.height());

        textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        textView.setText(text);
        textView.setTextColor(c);
        // Spacing is a multiplier of (Size + LineSpacingExtra) / Size: Size 0.05 with extra 0.01
        // gives 1.2.
        float lineSpaceCorrector = (float)((s + ls) / s);
        textView.setLineSpacing(0, lineSpaceCorrector);

        // Set horizontal align
        int gravityHorizontal = 0;

        // An alignment that matches none of the names adds no gravity bits for that axis.
        if (ax.compareToIgnoreCase("Left") == 0) {
          gravityHorizontal = Gravity.LEFT;
        } else if (ax.compareToIgnoreCase("Center") == 0) {
          gravityHorizontal = Gravity.CENTER_HORIZONTAL;
        } else if (ax.compareToIgnoreCase("Right") == 0) {
          gravityHorizontal = Gravity.RIGHT;
        }

        // Set vertical align
        int gravityVertical = 0;

        if (ay.compareToIgnoreCase("Top") == 0) {
          gravityVertical = Gravity.TOP;
        } else if (ay.compareToIgnoreCase("Center") == 0) {
          gravityVertical = Gravity.CENTER_VERTICAL;
        } else if (ay.compareToIgnoreCase("Bottom") == 0) {
          gravityVertical = Gravity.BOTTOM;
        }

        // Set alignment
        textView.setGravity(gravityHorizontal | gravityVertical);

        DisplayMetrics metrics = module.GetAdSystem().GetActivity().getResources().getDisplayMetrics();

        // Size is a fraction of baseRect height: 0.05 × 1080 = 54 px, which at density 3 passes 18
        // to setTextSize.
        textView.setTextSize((float) (s * module.baseRect.height() / metrics.density));

        // The line height is measured before and after the custom font is applied. If the font
        // changes it, the difference is added as extra spacing: 60 px before and 70 px after adds
        // -10, keeping the default font's line pitch.
        int heightWithoutFont = textView.getLineHeight();

        if (t != null) {
          textView.setTypeface(t);
        }

        int heightWithFont = textView.getLineHeight();
        if (heightWithFont != heightWithoutFont) {
          textView.setLineSpacing(heightWithoutFont - heightWithFont, lineSpaceCorrector);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        lp.leftMargin = rect.left;
        lp.topMargin = rect.top;

        parent.addView(textView, lp);

        return textView;
      } catch(NullPointerException ex) {
        // Null pointer exception due this element is unavailable
        return null;
      }
    }
    
    /**
     * A builder for AdContentCustom. Build returns null when any part is missing. Refresh always
     * supplies a hash, using "NO_HASH" as the default.
     */
    static class Factory
    {
      private ObvovelInterstitial module = null;
      private URL link = null;
      private Uri installLink = null;
      private String hash = null;

      Factory ObvovelInterstitial(ObvovelInterstitial module)
      {
        this.module = module;
        return this;
      }

      Factory Link(URL link)
      {
        this.link = link;
        return this;
      }

      Factory InstallLink(Uri link)
      {
        this.installLink = link;
        return this;
      }

      Factory Hash(String hash)
      {
        this.hash = hash;
        return this;
      }

      AdContentCustom Build()
      {
        if (module == null) {
          return null;
        }

        if (link == null) {
          return null;
        }

        if (installLink == null) {
          return null;
        }

        if (hash == null) {
          return null;
        }

        return new AdContentCustom(module, link, installLink, hash);
      }
    }
  }
}
