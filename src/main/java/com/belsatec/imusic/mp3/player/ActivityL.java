/*
 * Shows a music-player lock screen over the keyguard with a clock, the date, cover art on a
 * blurred background, and prev/play/next buttons that send actions to ServiceMusic. Playback
 * changes arrive as in-process "___changed" broadcasts, and each one rereads the current song from
 * ServiceMusic. The cover is redrawn at once while the activity is resumed; otherwise
 * artNeedsRefresh puts the redraw off until onResume. A self-rescheduling runnable updates the
 * clock at each minute boundary while the screen is resumed. The screen closes when the cover is
 * dragged past 30% of the screen width, on a _killed_ broadcast, or through requestFinish, which
 * waits for the next resume if paused.
 */
package com.belsatec.imusic.mp3.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsatec.aids.HIV.iFbSDK;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.BitmapDecoder;
import com.belsatec.imusic.mp3.player.storage.BitmapUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.VolumeOverlay;
import com.belsatec.imusic.mp3.player.ui.DCImageView;
import com.belsatec.imusic.mp3.player.ui.DConstraintLayout_new;
import com.belsatec.imusic.mp3.player.widget.WidgetUpdater;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivityL extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * creation completes and after destruction.
     */
    private static ActivityL instance = null;
    private ViewGroup layoutContainer;
    private DConstraintLayout_new rootLayout;
    private TextView timeView;
    private TextView timeAmpmView;
    private TextView amView;
    private TextView pmView;
    private TextView dateView;
    private DCImageView coverView;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playPauseButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView volumeView;
    private PowerManager powerManager;
    private float slideOffset;
    private Calendar calendar;
    private SimpleDateFormat dateFormat;
    /**
     * Day of month last written to dateView. The starting value -1 makes the first updateClock
     * call render the date.
     */
    private int lastDay = -1;
    private BroadcastReceiver receiver = null;
    /**
     * Keeps register and unregister from taking effect twice in a row with LocalBroadcastManager.
     */
    private boolean receiverRegistered = false;
    private Song currentSong = new Song();
    /**
     * Set by each non-kill playback broadcast and cleared once the widgets are refreshed in
     * onPause.
     */
    private boolean pendingSync = false;
    /**
     * Pixel size used to decode cover art. bindViews runs in onCreate before any cover can be
     * drawn, and it replaces the starting 1 with the measured cover size.
     */
    private int artSize = 1;

    /**
     * Hides the navigation bar and lets content extend behind it. Applied from KitKat on in
     * onCreate.
     */
    final int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private int screenState = 0;
    private boolean screenOn = false;
    private boolean finishRequested = false;
    /**
     * True between onResume and onPause. It decides whether a song change redraws the cover right
     * away or waits.
     */
    private boolean resumed = false;
    /**
     * Starts true so that the first onResume with the screen on draws the initial cover.
     */
    private boolean artNeedsRefresh = true;

    /**
     * The activity is built on the main thread, so this handler posts to the main looper. Its only
     * use is the clock tick.
     */
    private Handler handler = new Handler();
    /**
     * Each run calls updateClock, which posts this runnable again for the next minute. The loop
     * runs until onPause removes it.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateClock();
        }
    };

    private void registerReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            // The receiver object is created once and reused whenever the activity registers
            // again.
            if (receiver == null) receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(intent);
                }
            };
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            manager.registerReceiver(receiver, new IntentFilter("___changed"));
        }
    }

    private void unregisterReceiver() {
        if (receiverRegistered) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // The flag is reset even when nothing was registered, so a later registerReceiver call
        // still registers.
        receiverRegistered = false;
    }

    private void handleBroadcast(Intent intent) {
        if ("___changed".equals(intent.getAction())) {
            Bundle b = intent.getExtras();
            // A broadcast with no extras is ignored completely, including the play/pause icon.
            if (b == null) return;
            // The _killed_ extra closes the screen. Any other extras count as a playback change.
            if (b.getBoolean("_killed_", false)) closeActivity();
            else {
                pendingSync = true;
                refreshPlayback();
            }
        }
    }

    private void clearWidgetState() {
        WidgetUpdater.updateAll(this);
        pendingSync = false;
    }

    private void refreshPlayback() {
        // The icon is updated on every change. The cover is redrawn only when the song id differs
        // from the one already shown.
        playPauseButton.setImageResource(ServiceMusic.isPlaying() ? R.drawable.g_pause_64 : R.drawable.g_play_64);
        Song song = ServiceMusic.getCurrentSong();
        if (song.id != currentSong.id) {
            currentSong = song;
            // While paused, the redraw waits for onResume instead of decoding art for a screen
            // that is not visible.
            if (resumed) updateCover();
            else artNeedsRefresh = true;
        }
    }

    private void updateCover() {
        playPauseButton.setImageResource(ServiceMusic.isPlaying() ? R.drawable.g_pause_64 : R.drawable.g_play_64);
        // The art is looked up through currentSong.lastPlayed. A null path leaves both bitmaps
        // null, which clears the cover and the blurred background.
        String path = MediaDbHelper.getAlbumArtPath(this, currentSong.lastPlayed);
        Bitmap cover = null;
        Bitmap small = null;
        if (path != null) {
            cover = BitmapDecoder.decodeScaledFile(path, artSize);
            // The 144-pixel copy supplies the average color and is the source for the background,
            // which is cropped to the screen's aspect ratio and then blurred.
            small = BitmapDecoder.scaleBitmap(cover, 144, Bitmap.Config.ARGB_8888, false);
        }
        coverView.setBitmap(cover);
        int avg = small != null ? BitmapUtils.getAverageColor(small, 121) : 0;
        avg = avg != 0 ? avg : 0;
        if (small != null) {
            Point p = getScreenSize();
            Bitmap crop = BitmapUtils.cropToRatio(small, p.x, p.y);
            Bitmap blurred = BitmapUtils.blurForScreen(this, crop);
            rootLayout.setBitmap(blurred);
        } else rootLayout.setBitmap(null);
        // The text is hidden before the new values are set, then faded in after 111 ms. The artist
        // fades over 678 ms, so it finishes after the title's 444 ms.
        titleView.setAlpha(0.0f);
        artistView.setAlpha(0.0f);
        titleView.setText(currentSong.title);
        artistView.setText(currentSong.artist);
        titleView.animate().setStartDelay(111).setDuration(444).alpha(1.0f);
        artistView.animate().setStartDelay(111).setDuration(678).alpha(1.0f);
    }

    private Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    private void closeActivity() {
        finish();
    }

    public static ActivityL getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window win = getWindow();
        // These window settings come before super.onCreate and setContentView. They let the
        // activity appear over the keyguard and ask to dismiss it.
        win.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        win.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // KitKat alone uses the translucent bar flags, while Lollipop and later make the bars
        // transparent instead. Both paths then apply uiFlags.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                win.addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                win.setStatusBarColor(Color.TRANSPARENT);
                win.setNavigationBarColor(Color.TRANSPARENT);
            }
            View decor = win.getDecorView();
            decor.setSystemUiVisibility(uiFlags);
        }
        // Turns off window enter and exit animations.
        win.setWindowAnimations(0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lockscreen_3);
        // Requested only after setContentView, once the layout exists.
        iFbSDK.showFbNativeAds(
                ActivityL.this,
                "YOUR_FB_NATIVE_PLACEMENT_ID");
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        bindViews();
        // Registration comes after bindViews, so a broadcast handler always finds its views bound.
        registerReceiver();
        if ((getIntent() != null) && (getIntent().hasExtra("kill"))) {
            if (getIntent().getExtras().getInt("kill") == 1) {
            }
        }
        // Starting from the service's current song means a broadcast redraws only on a real
        // change. The first cover comes from onResume through artNeedsRefresh.
        currentSong = ServiceMusic.getCurrentSong();

        instance = this;
    }

    private void bindViews() {
        Point screen = getScreenSize();
        layoutContainer = (ViewGroup) findViewById(R.id.layout);
        rootLayout = (DConstraintLayout_new) findViewById(R.id.layout_root);
        rootLayout.getRenderer().setDuration(555L).setOverlay(0x77000000, 0);
        timeView = (TextView) findViewById(R.id.time);
        timeAmpmView = (TextView) findViewById(R.id.time_ampm);
        amView = (TextView) findViewById(R.id.time_am);
        pmView = (TextView) findViewById(R.id.time_pm);
        dateView = (TextView) findViewById(R.id.date);
        coverView = (DCImageView) findViewById(R.id.cover);
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        playPauseButton = (ImageButton) findViewById(R.id.playpause);
        prevButton = (ImageButton) findViewById(R.id.prev);
        nextButton = (ImageButton) findViewById(R.id.next);
        View volumePanner = findViewById(R.id.volume);
        volumeView = (TextView) findViewById(R.id.volume_txv);
        coverView.getRenderer().setDuration(555L).setCenterCrop(true).setOverlay(0, R.drawable.mezzo_512_21).setKeepNewOpaque(false);
        // Has to run before any cover is loaded or animated, because it sets artSize and
        // slideOffset.
        layoutViews(screen.x, screen.y);

        // The drag threshold is 30% of the screen width, for example 324 px on a screen 1080 px
        // wide. It also caps each translation below.
        final int maxOffset = (int) (screen.x * 0.3f);
        // Dragging the cover far enough in any direction dismisses the lock screen
        coverView.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, maxDelta;
            boolean swiped = false;
            int gestureState = 0;

            @Override
            public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        // Each new touch clears the swipe latch and the peak distance from the
                        // previous gesture.
                        swiped = false;
                        maxDelta = 0;
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (!swiped) {
                            float x = e.getRawX() - downX;
                            float y = e.getRawY() - downY;
                            // Only the larger axis counts, so a drag in any direction, diagonals
                            // included, moves the views the same way.
                            float delta = Math.max(Math.abs(x), Math.abs(y));
                            maxDelta = Math.max(maxDelta, delta);
                            if (delta > 0) {
                                // For example, with maxOffset 324 and delta 162, the cover rises
                                // about 77 px, prev and next move 81 px outward, and play rises
                                // about 32 px.
                                coverView.setTranslationY(-Math.max(0, Math.min(delta * 0.476f, maxOffset)));
                                float translation = Math.max(0, Math.min(delta * 0.5f, maxOffset));
                                prevButton.setTranslationX(-translation);
                                nextButton.setTranslationX(translation);
                                playPauseButton.setTranslationY(-Math.max(0, Math.min(delta * 0.2f, maxOffset)));
                                // Opacity falls in a straight line from 1 to 0 as delta reaches
                                // maxOffset. At delta 162 of 324 it is 0.5.
                                float alpha = Math.max(0, Math.min(1.0f - (delta / maxOffset), maxOffset));
                                coverView.setAlpha(alpha);
                                prevButton.setAlpha(alpha);
                                nextButton.setAlpha(alpha);
                                titleView.setAlpha(alpha);
                                artistView.setAlpha(alpha);
                                if (delta > maxOffset) {
                                    // The latch makes later moves and the release do nothing while
                                    // the activity finishes.
                                    swiped = true;
                                    dismiss();
                                }
                            }
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        if (!swiped) {
                            resetViewPositions();
                            // A release after less than 10 px of peak travel counts as a tap and
                            // plays the cover bounce.
                            if (maxDelta < 10) animateCoverBack();
                        }
                        return true;
                }
                return false;
            }
        });

        layoutContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Returns false so the touch is not consumed. Any touch-down on the background
                    // only bounces the cover.
                    animateCoverBack();
                }
                return false;
            }
        });

        prevButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        new VolumeOverlay(playPauseButton, volumeView, volumePanner);
    }

    private void layoutViews(int screenW, int screenH) {
        // Sizes follow screen height. On a 1920-px-tall screen the cover is 998 px, play is 297
        // px, and prev and next are 240 px each.
        int artDim = (int) (screenH * 0.52f);
        ViewGroup.LayoutParams artParams = coverView.getLayoutParams();
        artParams.height = artDim;
        artParams.width = artDim;
        artSize = artDim;
        ((ViewGroup.MarginLayoutParams) artParams).bottomMargin = (int) Math.min(screenH * 0.025f, (screenW - artDim) * 0.5f);
        coverView.setLayoutParams(artParams);

        ViewGroup.LayoutParams playParams = playPauseButton.getLayoutParams();
        playParams.width = playParams.height = (int) (screenH * 0.155f);
        playPauseButton.setLayoutParams(playParams);
        // Starting height of the cover bounce: 20% of the play button, about 59 px when the button
        // is 297 px.
        slideOffset = playParams.width * 0.2f;

        ViewGroup.LayoutParams prevParams = prevButton.getLayoutParams();
        prevParams.width = prevParams.height = (int) (screenH * 0.125f);
        prevButton.setLayoutParams(prevParams);

        ViewGroup.LayoutParams nextParams = nextButton.getLayoutParams();
        nextParams.width = nextParams.height = (int) (screenH * 0.125f);
        nextButton.setLayoutParams(nextParams);

        int titleSize = (int) (screenH * 0.032f);
        fitTextHeight(titleView, titleSize);
        ViewGroup.LayoutParams titleParams = titleView.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) titleParams).topMargin = (int) (titleSize * 0.5f);
        titleView.setLayoutParams(titleParams);
        fitTextHeight(artistView, (int) (screenH * 0.025f));
        ViewGroup.LayoutParams artistParams = artistView.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) artistParams).topMargin = (int) (titleSize * 0.2f);
        artistView.setLayoutParams(artistParams);


        // About 197 px of line height on a 1920-px-tall screen.
        fitTextHeight(timeView, (int) (screenH * 0.102604167));

        int dateSize = (int) (screenH * 0.028125);
        fitTextHeight(dateView, dateSize);
        View shadow = findViewById(R.id.shadow);
        ViewGroup.LayoutParams shadowParams = shadow.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) shadowParams).topMargin = (int) (dateSize * 0.75f);
        shadow.setLayoutParams(shadowParams);

        int volSize = (int) (screenH * 0.056f);
        fitTextHeight(volumeView, volSize);
        TextView prefix = (TextView) findViewById(R.id.volume_txv_p);
        // The volume text is 107 px on a 1920-px screen, and its prefix is 71 px.
        fitTextHeight(prefix, (int) (volSize * 0.67f));
    }

    private void animateCoverBack() {
        // The cover jumps up by slideOffset, then bounces down to rest at full opacity.
        coverView.setTranslationY(-slideOffset);
        coverView.animate().translationY(0).alpha(1).setDuration(444).setInterpolator(new BounceInterpolator());
    }

    private void resetViewPositions() {
        coverView.animate().translationY(0).alpha(1).setDuration(333).setInterpolator(new BounceInterpolator());
        // Prev and next reset with the default duration and interpolator, while the other views
        // use 333 ms.
        prevButton.animate().translationX(0).alpha(1);
        nextButton.animate().translationX(0).alpha(1);
        playPauseButton.animate().translationY(0).setDuration(333).setInterpolator(new BounceInterpolator());
        titleView.animate().setStartDelay(0).setDuration(333).alpha(1);
        artistView.animate().setStartDelay(0).setDuration(333).alpha(1);
    }

    // Adjusts the text size step by step until the line height is as close as possible to the target
    private void fitTextHeight(TextView tv, int targetHeight) {
        // The size is changed on the Paint directly, and getLineHeight reflects each new size, so
        // every pass of the loop measures the candidate size.
        Paint p = tv.getPaint();
        float size = p.getTextSize();
        if (tv.getLineHeight() > targetHeight) {
            while (tv.getLineHeight() > targetHeight) p.setTextSize(--size);
            // Both branches step back one point from where the loop stopped. This keeps the last
            // size before the line height crossed the target.
            p.setTextSize(size + 1);
        } else {
            while (tv.getLineHeight() < targetHeight) p.setTextSize(++size);
            p.setTextSize(size - 1);
        }
    }

    @Override
    public void onClick(View v) {
        String action = null;
        switch (v.getId()) {
            case R.id.playpause:
                action = "_extra_play_pause";
                break;
            case R.id.prev:
                action = "_extra_prev_";
                break;
            case R.id.next:
                action = "_extra_next_";
                break;
        }
        // Ids outside the three controls leave action null, so nothing is sent to the service.
        if (action != null) ServiceMusic.startWithAction(this, action);
    }

    /**
     * Left empty, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports these five keys as handled. Any other key returns false.
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_POWER ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_HOME;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Does not hand the event on to super.dispatchKeyEvent. It returns true only for
        // KEYCODE_HOME, which passes all three inequality tests.
        return event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP &&
                event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN &&
                event.getKeyCode() != KeyEvent.KEYCODE_POWER &&
                event.getKeyCode() == KeyEvent.KEYCODE_HOME;
    }

    public void dismiss() {
        closeActivity();
    }

    public void requestFinish() {
        // If paused, the flag makes the next onResume finish the activity at once.
        finishRequested = true;
        if (resumed) dismiss();
    }

    @Override
    protected void onResume() {
        if (finishRequested) {
            // super.onResume must still be called before finishing, or the framework throws.
            super.onResume();
            dismiss();
            return;
        }
        // isInteractive takes over from isScreenOn from API 20. When the screen is off, the clock
        // and art work is skipped.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            screenOn = powerManager.isScreenOn();
        else screenOn = powerManager.isInteractive();
        if (screenOn) {
            updateClock();
            if (artNeedsRefresh) {
                artNeedsRefresh = false;
                updateCover();
            }
        }
        // Set to true afterwards, whatever PowerManager reported.
        screenOn = true;
        super.onResume();
        resumed = true;
        // Paired with setLockScreenShown(false) in onPause while the service is running.
        if (ServiceMusic.getInstance() != null) ServiceMusic.getInstance().setLockScreenShown(true);
    }

    @Override
    protected void onPause() {
        // Cleared before anything else, so a broadcast arriving from here on puts the cover redraw
        // off.
        resumed = false;
        if (ServiceMusic.getInstance() != null) ServiceMusic.getInstance().setLockScreenShown(false);
        super.onPause();
        // Stops the minute loop. The next updateClock call in onResume starts it again.
        handler.removeCallbacks(tickRunnable);
        // Widgets are refreshed at most once per pause, however many playback broadcasts came in.
        if (pendingSync) clearWidgetState();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        // Cleared so that getInstance never hands out a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    private void updateClock() {
        // Removing any pending tick first keeps repeated calls from stacking several ticks.
        handler.removeCallbacks(tickRunnable);
        if (calendar == null) calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Next tick at the start of the next minute
        int delayMs = 60 * 1000 - ((calendar.get(Calendar.SECOND) * 1000) + calendar.get(Calendar.MILLISECOND));
        handler.postDelayed(tickRunnable, delayMs);
        boolean Is24Hour = DateFormat.is24HourFormat(this);
        int hour = calendar.get(Is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // The 12-hour field gives 0 at noon and midnight, so it is shown as 12.
        if (!Is24Hour && hour == 0) hour = 12;
        int minute = calendar.get(Calendar.MINUTE);
        // Only the 24-hour clock pads the hour, so 9:05 shows as 09:05 there and as 9:05 on the
        // 12-hour clock. Minutes are always padded to two digits.
        timeView.setText((Is24Hour && hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute));
        // Both markers stay hidden on a 24-hour clock.
        int am = View.GONE, pm = View.GONE;
        if (!Is24Hour) {
            boolean isAm = calendar.get(Calendar.AM_PM) == Calendar.AM;
            // INVISIBLE keeps the hidden marker's space in the layout, so the time does not shift
            // between AM and PM.
            am = isAm ? View.VISIBLE : View.INVISIBLE;
            pm = isAm ? View.INVISIBLE : View.VISIBLE;
        }
        amView.setVisibility(am);
        pmView.setVisibility(pm);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The date is reformatted only when the day of month changes, not on every minute tick.
        if (day != lastDay) {
            lastDay = day;
            if (dateFormat == null) {
                String loc = Settings2.getLocale(this);
                // An empty locale setting falls back to the device default. The formatter is
                // cached, so a later change to the setting only takes effect in a new activity.
                Locale locale = loc.isEmpty() ? Locale.getDefault() : SettingsFragment.parseLocale(loc);
                dateFormat = new SimpleDateFormat("EEEE, d MMM", locale);
            }
            // SimpleDateFormat accepts a Number here and reads it as epoch milliseconds.
            dateView.setText(dateFormat.format(calendar.getTimeInMillis()));
        }
    }
}
