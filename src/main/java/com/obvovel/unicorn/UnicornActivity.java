package com.obvovel.unicorn;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seldera.gear.GearActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

//Lets make the gear activity to be this activity parent class
public class UnicornActivity extends GearActivity {
    /**
     * Set in the constructor and never cleared. GetInstance returns the most recently constructed
     * activity, even before onCreate or after onDestroy.
     */
    private static UnicornActivity instance = null; //Global activity instance

    private String lastClipboardContent = ""; //Last clipboard content from GetClipboardContent()
    private ImageView splashScreen = null; // Splash screen

    /**
     * 0 means no listener. Every native callback is skipped until SetNativeListener supplies one.
     */
    private long nativeListener = 0; //Pointer to the native listener interacting with this activity

    //Activity constructor
    public UnicornActivity() {
        instance = this;
    }

    //Create activity (shows the window on the screen)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Force orientation and lock it
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Fixes the orientation the activity started in, before the parent's onCreate runs.
        SetPortrait(portrait);

        //Continue
        super.onCreate(savedInstanceState);

        //Show splash screen
        ShowSplashScreen();
    }

    //Destroy activity and notify the native listener
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(nativeListener != 0)
            OnTerminate(nativeListener);
    }

    //Activity starts
    @Override
    protected void onStart() {
        super.onStart();
    }

    //Activity restarts
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    //Activity receives the focus
    @Override
    protected void onResume() {
        super.onResume();
        if(nativeListener != 0)
            OnFocusReceived(nativeListener);
    }

    //Activity lost the focus
    @Override
    protected void onPause() {
        super.onPause();
        if(nativeListener != 0)
            OnFocusLost(nativeListener);
    }

    //Activity stops
    @Override
    protected void onStop() {
        super.onStop();
    }

    // Handle activity results
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Get total RAM in bytes
    public long GetTotalRAM()
    {
        //Get memory data
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    // Show toast message with the given length
    public void ShowToast(final String data,final int duration) {
        final UnicornActivity activity = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //Create and show toast (one long message is still possible by updating the toast during the given length)
                final Toast t = Toast.makeText(activity, data, Toast.LENGTH_SHORT);
                t.show();
                // Toast length is short only, so the same toast is re-shown every second to
                // stretch it to roughly duration ms. For example, 5000 gives a 4000 ms timer. With
                // duration of 1000 or less, only the single short toast is seen.
                new CountDownTimer(duration - 1000, 1000) {
                    public void onTick(long millisUntilFinished) {t.show();}
                    public void onFinish() {t.show();}
                }.start();
            }
        };
        // Toast and CountDownTimer need a looper, so calls from other threads, such as native
        // ones, are moved to the UI thread.
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
            runOnUiThread(runnable);
        else runnable.run();
    }

    // Set the string to the clipboard
    public void SetClipboardContent(final String data) {
        final UnicornActivity activity = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)(activity.getSystemService(Context.CLIPBOARD_SERVICE));
                ClipData clip = ClipData.newPlainText("app",data);
                clipboard.setPrimaryClip(clip);
            }
        };
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
            runOnUiThread(runnable);
        else runnable.run();
    }

    // Try to retrieve the string from clipboard
    public String GetClipboardContent() {
        final UnicornActivity activity = this;
        final AtomicBoolean completed = new AtomicBoolean(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)(activity.getSystemService(Context.CLIPBOARD_SERVICE));
                ClipData clip = clipboard.getPrimaryClip();
                if(clip != null && clip.getItemCount() > 0)
                    lastClipboardContent = clip.getItemAt(0).coerceToText(activity).toString();
                completed.set(true);
                // Inside the runnable, "this" is the runnable, which is the same monitor the
                // calling thread waits on below.
                synchronized (this) {
                    this.notify();
                }
            }
        };
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // The caller holds the lock while posting, so the UI thread cannot notify before
            // wait() releases it. The completed flag also covers spurious wakeups.
            synchronized (runnable) {
                runOnUiThread(runnable);
                try {
                    while (!completed.get())
                        runnable.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        else runnable.run();
        // With an empty clipboard, or after an interrupt, this returns the previous result, or ""
        // if there has been none.
        return lastClipboardContent;
    }

    // Try to download data from given url
    public byte[] DownloadData(String link) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = new URL(link).openStream();

            int nRead;
            byte[] data = new byte[512];

            // read returns -1 at end of stream, which ends the loop. Any IOException makes the
            // method return null.
            while ((nRead = is.read(data)) > 0)
                baos.write(data, 0, nRead);
            is.close();

            return baos.toByteArray();
        }
        catch(IOException e) {
            return null;
        }
    }

    // Get application data path
    public String GetApplicationDataPath() {
        return getApplicationInfo().dataDir;
    }

    //Try to start showing the splash screen before the engine is loaded
    private void ShowSplashScreen() {
        //Get splash screen image resource
        int splashScreenImageResource = GetSplashScreenImageResource();

        //Get splash screen image resources if using multi-image resources
        int[] splashScreenImageResources = GetSplashScreenImageResources();

        //Get display info
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float displayAspectRatioMin = GetSplashScreenMinAspectRatio();
        float displayAspectRatioMax = GetSplashScreenMaxAspectRatio();

        //Calculate aspect ratio margins to stay inside limits
        float aspectRatio = (float)Math.max(metrics.widthPixels,metrics.heightPixels) / (float)Math.min(metrics.widthPixels,metrics.heightPixels);
        int marginX = (int)(0.5f * Math.max(1.0f - displayAspectRatioMax / aspectRatio,0.0f) * (float)metrics.widthPixels);
        int marginY = (int)(0.5f * Math.max(1.0f - aspectRatio / displayAspectRatioMin,0.0f) * (float)metrics.heightPixels);

        //Try to find matching image resource among multi-image resources
        if(splashScreenImageResources != null) {
            //Get device resolution
            Point size = new Point();
            display.getRealSize(size);
            //Check which resource is lower but most close to the device resolution
            for(int i = splashScreenImageResources.length - 1;i >= 0;i--) {
                final int resource = splashScreenImageResources[i];
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(),resource,options);
                if(options.outWidth <= size.x) {
                    splashScreen = new ImageView(this);
                    splashScreen.setImageResource(resource);
                    break;
                }
            }
        }

        //Check if needing to add the splash screen as single resource
        else if(splashScreenImageResource != 0) {
            //Create image
            splashScreen = new ImageView(this);
            splashScreen.setImageResource(splashScreenImageResource);
        }

        //If there is no splash screen, hide the root layout
        if(splashScreen == null) {
            // With no splash, the root stays hidden until RemoveSplashScreen makes it visible.
            getRoot().post(new Runnable() {
                @Override
                public void run() {
                    getRoot().setVisibility(View.INVISIBLE);
                }
            });
        }
        //Otherwise add the splash screen to the root layout
        else {
            //Add the splash screen
            RelativeLayout root = getRoot();
            splashScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(marginX,marginY,marginX,marginY);
            root.addView(splashScreen,params);
        }
    }
    /**
     * May be called from any thread, because all view work is posted to the UI thread. Once the
     * splash has been removed, splashScreen is null, so a later call only makes the root visible.
     */
    public void RemoveSplashScreen() {
        //If needing to show the root layout
        if(splashScreen == null) {
            getRoot().post(new Runnable() {
                @Override
                public void run() {
                    getRoot().setVisibility(View.VISIBLE);
                }
            });
        }
        //Otherwise animate out the splash screen
        else {
            getRoot().post(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setDuration(1000L);
                    AnimationSet animation = new AnimationSet(false);
                    animation.addAnimation(fadeOutAnimation);
                    // The splash stays fully visible for 2000 ms, then fades over 1000 ms, and the
                    // view is removed about 3 s after this call.
                    animation.setStartOffset(2000L);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            getRoot().removeView(splashScreen);
                            splashScreen = null;
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    splashScreen.startAnimation(animation);
                }
            });
        }
    }

    //Set native listener (reference to the native side listener interacting with this activity)
    public void SetNativeListener(long nativeListener) {
        this.nativeListener = nativeListener;
    }

    //Get asset manager (used to access assets)
    public AssetManager GetAssetManager() {
        return getAssets();
    }

    //Get instance
    public static UnicornActivity GetInstance() {
        return instance;
    }

    //Native methods
    private native void OnFocusReceived(long nativeListener);
    private native void OnFocusLost(long nativeListener);
    private native void OnTerminate(long nativeListener);

    //Splash screen methods
    protected int GetSplashScreenImageResource() {return 0;}
    protected int[] GetSplashScreenImageResources() {return null;}
    protected float GetSplashScreenMinAspectRatio() {return 3.0f/4.0f;}
    protected float GetSplashScreenMaxAspectRatio() {return 16.0f/9.0f;}

}
