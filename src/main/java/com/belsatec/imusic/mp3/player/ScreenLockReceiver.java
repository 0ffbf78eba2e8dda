/*
 * Reacts to screen-off, screen-on and user-present broadcasts by showing or closing the ActivityL
 * screen and refreshing the music service's notification. onReceive makes the choice from two
 * settings read at construction and from a cached device-security flag. scheduleRelock launches
 * ActivityL. If the device was secure at screen-off, it also reposts itself through the Handler,
 * using delays chosen here or by nextRelockDelay, until the screen is on again or the time and
 * retry limits run out. screenState, userPresent, relockOnPresent and the two setting flags are
 * static and shared by every instance. The retry counter, timestamps and backoff index belong to
 * one instance.
 */
package com.belsatec.imusic.mp3.player;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.belsatec.imusic.mp3.player.storage.Settings2;

public class ScreenLockReceiver extends BroadcastReceiver {

    private Context context;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    /**
     * Both flags are overwritten from Settings2 whenever a receiver is constructed, and because
     * they are static they apply to every instance.
     */
    public static boolean lockScreenEnabled;
    public static boolean keyguardEnabled;

    private static boolean screenOff = false;
    public static boolean relockOnPresent = false;
    private static boolean userPresent = false;
    /**
     * Cached security state: -1 unknown, 0 not secure, 1 secure. It is re-read only when unknown,
     * or on a screen-off that follows user presence, so a security change made while the device
     * was unlocked is picked up at the next screen-off.
     */
    private static int screenState = -1;

    /**
     * Remaining 222 ms retries allowed while the keyguard restricts input; set back to 10 on each
     * screen-off.
     */
    private int retryCount = 0;
    private boolean wasLocked = false;
    /**
     * Wall-clock time of the last screen-off; scheduleRelock measures elapsed time from it to pick
     * each delay.
     */
    private long screenOffTime = 0;

    /**
     * Created without a Looper argument, so runnables run on the looper of the thread that
     * constructs the receiver.
     */
    private Handler handler = new Handler();
    private Runnable relockRunnable = new Runnable() {
        @Override
        public void run() {
            // Passes false, so a repost only relaunches while the screen is still off; once it is
            // on, the chain ends without posting again.
            scheduleRelock(false);
        }
    };


    public ScreenLockReceiver(Context context) {
        this.context = context;
        // extract managers
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        lockScreenEnabled = Settings2.isLockScreenShown(context);
        keyguardEnabled = Settings2.isLockScreenWhilePlaying(context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        boolean screenOffEvent = Intent.ACTION_SCREEN_OFF.equals(action);

        // setup screen state
        if (screenOffEvent && userPresent) {
            // device is locked, check security again to update screen state
            screenState = -1;
        }
        if (screenState < 0) {
            // check is device secure
            screenState = isDeviceSecure(context)? 1 : 0;
        }
        boolean secured = screenState > 0;

        // Screen turned on: refresh the service when the lock screen is off on a secure device
        if (!screenOffEvent) {
            // Screen-on events stop here. Other actions, such as user present, continue to the
            // lock-screen block below.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (!lockScreenEnabled && secured) {
                    // with disabled lock screen
                    ServiceMusic.getInstance().refreshNotification();
                }
                return;
            }
        }

        // process lock screen
        if (lockScreenEnabled && (!relockOnPresent || secured)) {
            boolean musicPlayed = ServiceMusic.isPlaying();
            // While the keyguard option is on and nothing plays, any event that gets here only
            // closes the lock-screen activity and starts no relock chain.
            if (keyguardEnabled && !musicPlayed) {
                closeLockScreen();
                return;
            }
            if (screenOffEvent) {
                userPresent = false;
                // Records whether the device was secure at screen-off; scheduleRelock keeps
                // relaunching only when this is true.
                wasLocked = secured;
                screenOffTime = System.currentTimeMillis();

                retryCount = 10;
                // Cancelling first means a new screen-off starts one fresh chain instead of
                // running beside one still pending.
                handler.removeCallbacks(relockRunnable);
                // true skips the screen-state test, so the first launch after screen-off always
                // happens.
                scheduleRelock(true);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                userPresent = true;
                // Unlocking stops any pending relaunch, and the lock-screen activity is closed
                // only on a secure device.
                handler.removeCallbacks(relockRunnable);
                if (secured) {
                    closeLockScreen();
                }
            }
        }
    }


    /**
     * Finishes the lock-screen activity if an instance is currently known, and does nothing
     * otherwise.
     */
    private void closeLockScreen() {
        ActivityL activity = ActivityL.getInstance();
        if (activity != null) {
            activity.requestFinish();
        }
    }


    // Launches the lock screen while the screen is off; on a secured device keeps relaunching it with delays.
    private void scheduleRelock(boolean fullDelay) {
        // Runs when forced or when the screen is off. Below KitKat Watch isInteractive is
        // unavailable, so isScreenOn is used instead.
        if (fullDelay || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? !powerManager.isScreenOn() : !powerManager.isInteractive())) {
            long delay = -1;
            launchLockScreen(context);
            if (wasLocked) {
                // While the keyguard restricts input, it retries every 111 ms during the first
                // 1111 ms, then up to 10 more times at 222 ms. Without the keyguard, delays come
                // from nextRelockDelay until 660000 ms have passed. A delay left at -1 ends the
                // chain.
                boolean keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
                long time = System.currentTimeMillis() - screenOffTime;
                if (keyguardLocked) {
                    if (time < 1111)
                        delay = 111;
                    else if (retryCount-- > 0)
                        delay = 222;
                } else {
                    if (time < 660000) {
                        delay = nextRelockDelay(time);
                    }
                }
                if (delay > 0) {
                    handler.postDelayed(relockRunnable, delay);
                }
            }
        }
    }

    private int backoffIndex = -1;

    /**
     * Picks the delay from time since screen-off: 111 ms under 1111 ms (which resets the backoff),
     * and 222 ms under 2222 ms. After that it cycles 99, 198, 297 and 396 ms, with a wait in
     * between that lands 111 ms past the next 5 s boundary (first minute) or 60 s boundary.
     * Example: at time 12300 with backoffIndex -1, the index becomes 0, and the zero product is
     * replaced by 5111 - 2300 = 2811 ms.
     */
    private long nextRelockDelay(long time) {
        long delay;
        if (time < 1111) {
            backoffIndex = -1;
            delay = 111;
        } else if (time < 2222) {
            delay = 222;
        } else {
            delay = (++backoffIndex)*99; // 0, 99, 198, 297,...
            if (backoffIndex > 3) {
                backoffIndex = -1; // reset index
            }
            if (delay <= 0) {
                if (time < (60000+333)) {
                    // wait for the rest of the current 5s period plus 111ms
                    delay = 5011+100 - time%5000;
                } else {
                    // Example: time 90000 gives 60111 - 30000 = 30111 ms, landing 111 ms past the
                    // 120 s mark.
                    delay = 60011+100 - time%60000;
                }
            }
        }
        return delay;
    }


    private void launchLockScreen(Context context) {
        Intent i = new Intent(context, ActivityL.class);
        // NEW_TASK lets a non-Activity context start the activity. SINGLE_TOP with CLEAR_TOP
        // reuses a running ActivityL instead of stacking a copy on every relaunch, and
        // NO_USER_ACTION keeps the activity being paused from getting onUserLeaveHint.
        i.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                );
        context.startActivity(i);
    }


    private boolean isDeviceSecure(Context context) {
        boolean result = false;
        // From Jelly Bean the public isKeyguardSecure answers. Earlier versions reach the
        // platform's internal LockPatternUtils by reflection, and any exception there leaves the
        // result false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = keyguardManager.isKeyguardSecure();
        } else {
            try {
                String name = "com.android.internal.widget.LockPatternUtils";
                Class<?> clazz = Class.forName(name);
                Object mLockPatternUtils = clazz.getConstructor(Context.class).newInstance(context);
                Boolean boolWrap = (Boolean)clazz.getMethod("isSecure").invoke(mLockPatternUtils);
                result = boolWrap;
            } catch (Exception e) {
            }
        }
        return result;
    }
}
