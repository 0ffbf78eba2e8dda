/*
 * Binds the now-playing panel's views to a ServiceMusic instance and keeps them in step with
 * playback. The constructor inflates one of two layouts into the activity, and initViews wires
 * every button, slider and seek bar. setService must be called before most methods do anything,
 * because they return early while the service is null. Playback state flows in through
 * updateSongState and setSong. Position is polled by a 16 ms Handler ticker that feeds the time
 * labels, wave slider, line progress and album view. User actions go out to the service and are
 * reported back through ControllerListener.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ServiceMusic;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.BitmapScaler;
import com.belsatec.imusic.mp3.player.storage.BitmapUtils;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.ScreenSize;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.storage.TimeFormatter;
import com.belsatec.imusic.mp3.player.storage.VolumeOverlay;

import java.io.File;
import java.util.ArrayList;

public class PlayerController implements View.OnClickListener {

    /**
     * Callbacks the activity receives after the controller has already acted on the service, so an
     * implementation only needs to refresh its own UI.
     */
    public interface ControllerListener {
        public abstract void onNext();

        public abstract void onPrevious();

        public abstract void onModeChanged();

        public abstract void onPlayChanged(boolean playing);
    }

    private ActivityMain activity;
    private ControllerListener listener;
    private ServiceMusic service = null;

    private DCImageView coverView;
    private View coverShadow;

    private DCImageView backgroundView;
    /**
     * Main-thread handler that runs progressRunnable; every start and stop of the ticker goes
     * through it.
     */
    private Handler uiHandler = new Handler();

    private ImageButton playButton, prevButton, nextButton,
            playButtonSmall, shuffleButton, repeatButton, moreButton;

    private DSlider waveSlider;
    private ViewGroup timeLabels;
    private TextView timeNowView, timeAllView;
    private TextView songNameView, songArtistView;
    private TextView lyricsView, noLyricsView;

    private DAImageView albumView = null;

    /**
     * True only while a lyrics text long enough to display is on screen; it is reset whenever
     * lyrics are hidden or judged missing.
     */
    boolean lyricsShown;
    private ScrollView lyricsScroll;

    /**
     * Set true between onDragStart and onDragEnd of the wave slider.
     */
    private boolean dragging;

    private final RequestManager requestManager;
    /**
     * The cover setting is resolved before the layout is chosen, because coverEnabled decides
     * which layout is inflated. Inflation into R.id.forcontroller must happen before initViews,
     * which looks every view up through the activity.
     */
    public PlayerController(ActivityMain activity, boolean disableCovers) {
        super();
        this.activity = activity;
        this.listener = activity;
        requestManager = Glide.with(activity);

        updateCoverSetting(activity, !disableCovers);

        // With covers on, the layout that holds the cover, shadow and blurred background views is
        // used; initCover relies on this when it looks those views up.
        int lid = coverEnabled ?
                R.layout.lay_ctrl_c_new_2 :
                R.layout.lay_controller_c;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup p = activity.findViewById(R.id.forcontroller);
        inflater.inflate(lid, p);

        initViews();
    }

    private DSeekBar volumeSeekBar;

    private boolean coverEnabled = true;

    public boolean isCoverEnabled() {
        return coverEnabled;
    }

    /**
     * Covers end up enabled only when the now-playing tab setting is non-zero and state is true.
     * For example, a setting of 2 with state false still disables them.
     */
    public void updateCoverSetting(Context c, boolean state) {
        coverEnabled = (Settings2.getNowPlayingTab(c) != 0);
        if (!state) coverEnabled = false;
    }

    /**
     * Until this is called, seeking, toggling, progress and song updates all silently do nothing.
     */
    public void setService(ServiceMusic player) {
        this.service = player;
    }

    private float density;

    /**
     * Looks up and wires every view. It also reads the lyrics setting and screen density, then
     * builds the cover, hold-to-seek and volume flash parts, in that order.
     */
    private void initViews() {

        playButton = activity.findViewById(R.id.button_play);
        prevButton = activity.findViewById(R.id.b_prev);
        nextButton = activity.findViewById(R.id.b_next);

        timeNowView = activity.findViewById(R.id.time_now);
        timeAllView = activity.findViewById(R.id.time_all);

        songNameView = activity.findViewById(R.id.song_name_0);
        songArtistView = activity.findViewById(R.id.song_artist_0);
        playButtonSmall = activity.findViewById(R.id.button_play_0);
        shuffleButton = activity.findViewById(R.id.button_shuffle);
        repeatButton = activity.findViewById(R.id.button_repeat);
        moreButton = activity.findViewById(R.id.button_more);

        waveSlider = activity.findViewById(R.id.waveslider);
        timeLabels = activity.findViewById(R.id.lay_time_labels);
        timeNowView.setTextColor(ThemeColors.themeColor);

        lyricsView = activity.findViewById(R.id.l);
        // Assumes the lyrics text view sits directly inside a ScrollView; the cast fails
        // otherwise.
        lyricsScroll = (ScrollView) lyricsView.getParent();
        noLyricsView = activity.findViewById(R.id.ln);

        // A long press on the no-lyrics label opens the song editor with focus field 1. Returning
        // false lets the view's normal long-click handling continue.
        noLyricsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (currentSong != null)
                    editSong(currentSong, 1);
                return false;
            }
        });

        volumeSeekBar = activity.findViewById(R.id.seekbar_volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the system volume. syncVolume and refresh set progress
                // from code, and because fromUser is false then, they do not write the volume
                // back. Progress maps one to one onto stream volume steps, because refresh sets
                // the maximum to the stream maximum.
                if (fromUser) {
                    // Any failure while setting the volume is swallowed, so the bar can briefly
                    // disagree with the real volume until the next syncVolume.
                    try {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } catch (Throwable t) {
                    }
                }
            }
        });

        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        playButtonSmall.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        timeLabels.setOnClickListener(this);

        // While dragging, only the labels, line progress and album art preview the new position.
        // The actual seek happens once, on release.
        waveSlider.setOnDraggingListener(new DSlider.DraggingListener() {
            boolean touched;

            @Override
            public void onDragging(DSlider slider, float progress) {
                // Records that the drag really moved. A press and release without movement
                // therefore does not seek.
                touched = true;
                int sduration = getDuration();
                int spos = (int) (sduration * progress);

                updateTimeLabels(spos, sduration, false);
                if (lineProgress != null) lineProgress.setProgress(progress);
                setArtProgress(spos, sduration, progress);
            }

            @Override
            public void onDragStart(DSlider slider) {
                dragging = true;
                touched = false;
                // Stops the ticker so polling the service cannot overwrite the position being
                // previewed under the finger.
                uiHandler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onDragEnd(DSlider slider, float progress) {
                dragging = false;
                if (touched) {

                    // The fraction is turned into milliseconds against the current duration. For
                    // example, 0.25 of 200000 ms seeks to 50000.
                    int pos = (int) (getDuration() * progress);
                    seekTo(pos);
                    if (lineProgress != null) lineProgress.setProgress(progress);
                }
                // Restarts polling only if the service is still playing; a paused track keeps the
                // dragged labels.
                if (isPlaying()) startProgressTicker();
            }
        });


        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Lyrics visibility is stored under the lock-mode setting; toggleLyrics writes the same
        // key.
        lyricsEnabled = Settings2.isLockMode(activity);

        density = activity.getResources().getDisplayMetrics().density;

        // initCover must run after coverEnabled is final, because it only looks up the cover views
        // when covers are on.
        initCover();
        bindSeekTouch();
        initVolumeFlash();
    }

    // Sends a move event far outside the view so the pending click is not delivered.
    void cancelTouch(View v) {
        long time = SystemClock.uptimeMillis();
        int x = -10000;
        v.dispatchTouchEvent(
                MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, x, 0));
    }


    private Handler repeatHandler = new Handler();
    /**
     * Seek step in milliseconds for the held button: +5000 for next and -5000 for previous.
     */
    private int seekDirection = -1;

    // Holding prev/next seeks repeatedly instead of switching tracks.
    private void bindSeekTouch() {
        View.OnTouchListener holdToSeek = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A press schedules the first repeat seek after 777 ms. A release before that lets
                // the normal click switch tracks. A release after at least one seek consumes the
                // event and cancels the pending click, so a long hold never also skips the song.
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        seekDirection = v.getId() == R.id.b_next ? 5000 : -5000;

                        // These reset per press so each hold starts slow again. seekingHeld false
                        // arms repeatRunnable, and repeatFired records whether any seek happened.
                        repeatDelay = 555;
                        seekingHeld = false;
                        repeatFired = false;
                        repeatHandler.postDelayed(repeatRunnable, 777);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Setting the flag also stops a repeat that was already dequeued, because
                        // repeatRunnable checks it before seeking.
                        seekingHeld = true;
                        repeatHandler.removeCallbacks(repeatRunnable);
                        if (repeatFired) {
                            cancelTouch(v);
                            return true;
                        }
                        break;

                }
                return false;
            }
        };
        prevButton.setOnTouchListener(holdToSeek);
        nextButton.setOnTouchListener(holdToSeek);
    }

    /**
     * seekingHeld is the stop flag for repeatRunnable, repeatFired marks that the current press
     * has seeked, and repeatDelay is the next interval in ms.
     */
    private boolean seekingHeld;
    private boolean repeatFired;
    private long repeatDelay;
    // Seeks by one step and reschedules itself with a shrinking delay.
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {

            // Each run seeks, shortens the interval by 33 ms and posts itself again. Starting from
            // 555, the gaps are 522, 489 and so on, down to 159 after twelve steps, then a floor
            // of 155.
            if (!seekingHeld) {
                repeatFired = true;
                if (service != null) service.seekBy(seekDirection);

                repeatDelay = Math.max(155, repeatDelay - 33);
                repeatHandler.postDelayed(this, repeatDelay);
            }
        }
    };
    private AudioManager audioManager;
    private TextView volumeText;

    /**
     * VolumeOverlay receives the play button together with the flash view and its text view.
     */
    private void initVolumeFlash() {
        View flashView = activity.findViewById(R.id.volume_flash);
        volumeText = activity.findViewById(R.id.volume_txv);
        new VolumeOverlay(playButton, volumeText, flashView);
    }


    /**
     * The blur size is computed in every case. The cover, shadow and background views are only
     * looked up when covers are enabled, so they stay null otherwise. Every later use of them is
     * guarded by coverEnabled.
     */
    private void initCover() {

        albumView = activity.findViewById(R.id.mainmainmain);

        int baseUnitSmall = ScreenSize.baseUnitSmall;
        Point screenSize = BitmapUtils.getScreenSize(activity);
        computeCoverSize(screenSize, baseUnitSmall);

        if (coverEnabled) {

            coverView = (DCImageView) activity.findViewById(R.id.cover);
            // The cover crossfades over 555 ms with center crop and a fixed overlay drawable; the
            // background uses the same fade time.
            coverView.getRenderer().setDuration(555L).
                    setCenterCrop(true).
                    setOverlay(0, R.drawable.mezzo_512_21).
                    setKeepNewOpaque(false);

            coverShadow = (View) activity.findViewById(R.id.cover_shadow);

            backgroundView = (DCImageView) activity.findViewById(R.id.smbck);
            backgroundView.getRenderer().setDuration(555L);
        }


    }

    /**
     * Pulls the duration mode from settings and, when a service exists, shuffle and repeat from
     * it, then redraws the mode buttons. It also rebinds line progress and resets the volume bar.
     */
    public void refresh() {


        showRemainingTime = Settings2.getDurationMode(activity);

        if (service != null) {

            shuffleOn = service.isShuffle();
            repeatMode = service.getRepeatMode();
        }

        noLyricsView.requestLayout();
        lyricsScroll.requestLayout();

        updateModeButtons();
        initLineProgress();

        // The maximum is set before the progress, so the current volume is not clamped against a
        // stale maximum.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

    }

    private int progressState = 0;
    private DProgress lineProgress;

    /**
     * Ends with lineProgress bound to R.id.line_progress. That can be null if the inflated layout
     * has no such view, which is why every caller checks it.
     */
    public void initLineProgress() {
        if (lineProgress != null) {
        }

        progressState = 0;
        lineProgress = null;

        progressState = 1;
        if (progressState == 1) {
            lineProgress = activity.findViewById(R.id.line_progress);
        }


    }

    @Override
    public void onClick(View v) {
        // All registered buttons and the time label area arrive here, distinguished by view id.
        switch (v.getId()) {
            case R.id.button_shuffle: {
                toggleShuffle();
                listener.onModeChanged();
                break;
            }
            case R.id.button_repeat: {
                toggleRepeat();
                listener.onModeChanged();
                break;
            }
            case R.id.button_play:
            case R.id.button_play_0: {
                // togglePlay returns the state after the toggle, which is what the listener
                // receives.
                boolean play = togglePlay();

                listener.onPlayChanged(play);
                break;
            }
            case R.id.b_prev: {
                // The ticker is stopped before the track changes, so the old song's position is
                // not painted. updateSongState starts it again for the new song.
                stopProgressTicker();
                if (service != null) service.playPrevious();

                listener.onPrevious();
                break;
            }
            case R.id.b_next: {
                stopProgressTicker();

                if (service != null) service.playNext();

                listener.onNext();

                break;
            }
            case R.id.lay_time_labels: {

                showRemainingTime = !showRemainingTime;
                // Clearing both cached seconds forces updateTimeLabels to rewrite both labels in
                // the new format, even within the same second.
                lastSecond = lastRemainingSecond = -1;
                updateProgress(true);

                Settings2.setDurationMode(activity, showRemainingTime);
                listener.onModeChanged();

                break;
            }
            case R.id.button_more: {

                showMoreMenu();
                break;
            }
        }

    }


    /**
     * Polls about every 16 ms while playing. Removing its own callbacks first means that even if
     * it was posted twice, only one copy stays queued. When playback has stopped it does not
     * reschedule, so the loop ends by itself.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            uiHandler.removeCallbacks(this);
            if (!isPlaying()) {
                seekingHeld = true;
                return;
            }

            // The wave slider and time labels are redrawn only while the progress area is visible;
            // line progress and album art update on every tick.
            updateProgress(progressVisible);
            uiHandler.postDelayed(this, 16);
        }
    };

    private boolean shuffleOn = false;
    // 0 = off, 1 = playlist, 2 = one song
    private int repeatMode = 1;

    /**
     * Last whole seconds written to the two time labels; -1 forces the next update to write.
     */
    private long lastSecond = -1;
    private long lastRemainingSecond = -1;

    private boolean progressVisible = false;
    private boolean lyricsEnabled = false;
    /**
     * The service owns the shuffle state and returns the new value. The UI, a toast and the stored
     * setting then follow it. Without a service nothing changes.
     */
    private void toggleShuffle() {
        if (service != null) {
            shuffleOn = service.toggleShuffle();
            updateModeButtons();

            showToastRes(shuffleOn ? R.string.ts_shuffle_on : R.string.ts_shuffle_off);

            Settings2.setShuffle(activity, shuffleOn);
        }
    }

    /**
     * cycleRepeatMode returns the next mode, and the toast text and repeat icon are chosen from
     * it. For example, 2 shows the one-song icon and message.
     */
    private void toggleRepeat() {
        if (service != null) {
            repeatMode = service.cycleRepeatMode();
            updateModeButtons();

            int messageRes = repeatMode == 2 ? R.string.ts_repeat_song :
                    (repeatMode == 1 ? R.string.ts_repeat_playlist : R.string.ts_repeat_off);
            showToastRes(messageRes);

            Settings2.setRepeatMode(activity, repeatMode);
        }
    }

    /**
     * An off mode is shown at 0.2 alpha rather than hidden.
     */
    private void updateModeButtons() {
        shuffleButton.setAlpha(shuffleOn ? 1 : 0.2f);

        repeatButton.setImageResource(repeatMode == 2 ? R.drawable.g_repeat_one : R.drawable.g_repeat);
        repeatButton.setAlpha(repeatMode == 0 ? 0.2f : 1);
    }

    /**
     * The small button uses a theme-tinted bitmap only for the pause icon. The ticker is removed
     * before being posted, so switching to playing leaves exactly one pending run and switching to
     * paused leaves none.
     */
    private void updatePlayIcon(boolean playing) {

        playButton.setImageResource(playing ?
                R.drawable.g_pause_64 : R.drawable.g_play_64);

        if (playing) {
            playButtonSmall.setImageBitmap(ThemeColors.getTintedBitmap(activity, R.drawable.g_pause));
        } else {
            playButtonSmall.setImageResource(R.drawable.g_play);
        }

        uiHandler.removeCallbacks(progressRunnable);

        if (playing) startProgressTicker();
    }

    private Toast toast;

    private void showToast(String message) {
        if (toast == null) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // toasts.
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        toast.setText(message);
        toast.show();
    }

    private void showToastRes(int resId) {
        showToast(activity.getString(resId));
    }

    public void stopProgressTicker() {
        uiHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Does not remove earlier posts; progressRunnable removes duplicates itself when it runs.
     */
    private void startProgressTicker() {
        uiHandler.postDelayed(progressRunnable, 16);
    }

    private Song currentSong = new Song();

    /**
     * Target size of the blurred background bitmap; the 1 by 1 start is replaced by
     * computeCoverSize during initViews.
     */
    private int coverWidth = 1, coverHeight = 1;


    /**
     * The song is applied first, so labels and cover match before progress is drawn. A null song
     * only refreshes volume, icon and progress. When paused, the caches are cleared and a forced
     * update shows the exact stopped position.
     */
    public void updateSongState(boolean playing, Song song) {
        if (service == null) return;

        setSong(song);
        syncVolume();

        updatePlayIcon(playing);
        if (playing) {

            updateProgress(progressVisible);
            startProgressTicker();
        } else {

            lastSecond = lastRemainingSecond = -1;
            updateProgress(true);
        }
    }

    public void setSong(Song song) {
        if (service == null) return;
        if (song == null) return;

        // Songs are compared by reference, so passing the same instance again skips the waveform,
        // lyrics and cover reload.
        boolean changed = song != currentSong;
        currentSong = song;
        if (!changed) return;

        // The waveform of the new song comes back as WaveformAnalyzer.ACTION_ANALYZED.
        waveSlider.setSongId(song.id);
        waveSlider.clearSamples();
        new WaveformAnalyzer(activity, song);

        songNameView.setText(song.title);

        // The second line reads "artist - path", or just the artist when the path is empty.
        String label = song.artist;
        if (!song.path.isEmpty()) {
            label = label + " - " + song.path;
        }
        songArtistView.setText(label);

        if (lyricsEnabled) showLyrics();

        loadCover();
    }

    /**
     * A single listener is created once and reused. Any earlier Glide target is cleared before the
     * new request, so a late result from the previous song cannot replace the new cover. Both
     * callbacks return true, which keeps Glide from setting the image itself and leaves applyCover
     * to handle it.
     */
    public void loadCover() {

        if (albumView != null) {
            albumView.setDrawable(null);

            if (imageListener == null)
                imageListener = new RequestListener<Uri, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                        applyCover(null);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model,
                                                   Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                        applyCover(resource);
                        return true;
                    }
                };


            if (imageRequest != null) Glide.clear(imageRequest);
            imageRequest =  MediaDbHelper.loadAlbumArtTarget(
                    requestManager,currentSong.lastPlayed, imageListener);
        }
    }


    private RequestListener imageListener = null;


    /**
     * Keeps the screen's aspect ratio with the longer side equal to base. For example, 1080 by
     * 1920 with base 100 gives 56 by 100.
     */
    private void computeCoverSize(Point p, int base) {
        int h = p.y;
        int w = p.x;
        if (w < h) {
            coverHeight = base;
            coverWidth = (int) ((float) w / h * coverHeight);
        } else {
            coverWidth = base;
            coverHeight = (int) ((float) h / w * coverWidth);

        }
    }


    private Target<GlideDrawable> imageRequest = null;

    /**
     * Without covers, the drawable goes straight to the album view. With covers on, it becomes the
     * sharp cover, and a copy scaled to coverWidth by coverHeight is filled with a fixed color and
     * stack-blurred at radius 12 for the background. A null drawable clears both views.
     */
    private void applyCover(GlideDrawable drawable) {

        if (!coverEnabled) {
            albumView.setDrawable(drawable);
            return;
        }
        Bitmap resource = drawable == null ? null :
                BitmapUtils.drawableToBitmap(drawable, true);

        if (resource == null) {
            coverView.setBitmap(null);
            backgroundView.setBitmap(null);
        } else {

            coverView.setBitmap(resource);

            Bitmap src = BitmapScaler.scaleToFill(resource,
                    coverWidth,
                    coverHeight, Bitmap.Config.ARGB_8888, false);

            Bitmap blurredRoot = BitmapUtils.stackBlur(
                    BitmapUtils.fillWithColor(src, 855638016),
                    12);

            backgroundView.setBitmap(blurredRoot);

        }

    }

    /**
     * Progress is position divided by duration. For example, 30000 of 120000 gives 0.25. The line
     * progress gets 0 when duration is not positive. Forced calls also move the wave slider and
     * labels.
     */
    private void updateProgress(boolean force) {
        if (service == null) return;

        int duration = service.getDuration();
        int position = service.getCurrentPosition();

        float progress = (float) position / duration;
        if (force) {
            waveSlider.updatePosition(position, duration);

            updateTimeLabels(position, duration, true);
        }

        if (lineProgress != null) lineProgress.setProgress(duration > 0 ? progress : 0);

        setArtProgress(position, duration, progress);
    }

    private void setArtProgress(int pos, int dur, float progress) {
        if (albumView != null) albumView.setProgress(progress);


    }

    /**
     * Labels change only when the whole second changes. In remaining mode, 61500 ms of 200000 ms
     * gives a current second of 61 and a remaining label of "- " plus the formatted 139. In total
     * mode, writeTotal false leaves the total label as it is, as when dragging.
     */
    private void updateTimeLabels(long pos, long dur, boolean writeTotal) {
        String str;
        long secs = pos / 1000;

        if (secs != lastSecond) {
            timeNowView.setText(TimeFormatter.formatSeconds(lastSecond = secs));

            if (showRemainingTime) {
                secs = dur / 1000 - secs;
                if (secs == lastRemainingSecond) return;

                str = "- " + TimeFormatter.formatSeconds(lastRemainingSecond = secs);
            } else {
                if (!writeTotal) return;

                secs = dur / 1000;
                str = TimeFormatter.formatSeconds(secs);
            }

            timeAllView.setText(str);
        }
    }

    private boolean showRemainingTime = false;

    /**
     * Stops polling, pauses the album view and closes any open more menu.
     */
    public void onStop() {

        uiHandler.removeCallbacks(progressRunnable);

        if (albumView != null) albumView.onStop();
        if (moreMenu!=null)moreMenu.dismiss();

        if (!isPlaying()) {
        }
    }

    /**
     * Passing null keeps the current song and only refreshes the icon, volume and progress,
     * restarting the ticker if playing.
     */
    public void onResume() {

        if (service != null) {

            updateSongState(isPlaying(), null);
        }

        if (albumView != null) albumView.onStart();

    }

    /**
     * Returns 0 without a service, so a drag then maps every fraction to position 0.
     */
    public int getDuration() {

        return
                service != null ? service.getDuration() : 0;
    }

    public void seekTo(int pos) {
        if (service != null)
            service.seekTo(pos);
    }

    public boolean isPlaying() {
        return service != null && service.isPlayingNow();
    }

    public void pausePlayback() {
        if (service != null) service.pause();
    }

    public void startPlayback() {
        if (service != null) service.resumePlayback();
    }

    // Returns the new state: true when playback was started.
    private boolean togglePlay() {
        boolean play = !isPlaying();

        if (play) startPlayback();
        else pausePlayback();
        return play;
    }

    /**
     * Setting progress from code here is not treated as a user change, so the volume is not
     * written back.
     */
    public void syncVolume() {
        if (service != null) {
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Only stores the flag; the ticker reads it on its next run to decide whether labels and the
     * slider are redrawn.
     */
    public void setProgressVisible(boolean visible) {

        if (progressVisible != visible) {

            progressVisible = visible;
        }
    }

    /**
     * Flips lyrics on or off, updates the view at once and persists the choice.
     */
    private void toggleLyrics() {
        lyricsEnabled = !lyricsEnabled;

        if (lyricsEnabled) showLyrics();
        else hideLyrics();

        Settings2.setLockMode(activity, lyricsEnabled);
    }

    private Toast lyricsToast;

    /**
     * Lyrics of 55 characters or fewer count as missing. A toast then suggests editing, the scroll
     * view hides, and the cover returns to full alpha. Longer text is shown with the cover dimmed
     * behind it.
     */
    private void showLyrics() {
        noLyricsView.setVisibility(View.GONE);

        if (currentSong == null || currentSong.id < 0) {
            lyricsScroll.setVisibility(View.GONE);
            return;
        }

        String lyrics = MediaDbHelper.getLyrics(currentSong);

        if (lyrics == null || lyrics.length() <= 55) {

            lyricsShown = false;
            // Cancels the previous toast, so switching songs quickly shows only the newest one.
            if (lyricsToast != null) lyricsToast.cancel();
            lyricsToast = KeyboardUtils.showToast(activity, R.string.no_lyrics_tap_edit);
            lyricsScroll.setVisibility(View.GONE);
            if (coverEnabled) coverView.setCoverAlpha(255);

        } else {
            displayLyric(lyrics);
        }
    }

    /**
     * Resets the scroll to the top and fades the text in from alpha 0 over 333 ms.
     */
    private void displayLyric(String bestLyrics) {
        lyricsView.setText(bestLyrics);
        lyricsScroll.setScrollY(0);
        lyricsScroll.setAlpha(0f);
        lyricsScroll.setVisibility(View.VISIBLE);

        lyricsScroll.animate().setDuration(333).alpha(1f);
        lyricsShown = true;
        if (coverEnabled) coverView.setCoverAlpha(99);
    }

    private void hideLyrics() {
        lyricsScroll.setVisibility(View.GONE);
        noLyricsView.setVisibility(View.GONE);
        lyricsShown = false;
        if (coverEnabled) coverView.setCoverAlpha(255);
    }

    /**
     * True only when lyrics are both enabled and actually displayed.
     */
    public boolean isLyricsShown() {

        return lyricsEnabled && lyricsShown;
    }

    private void editSong(Song s, int focusField) {
        activity.editSong(s, -1, focusField);
    }

    private CustomDialogBuilder moreMenu = null;

    /**
     * Checks that a song is loaded and that the file named by song.album exists. It then builds
     * three parallel lists of action code, label and icon.
     */
    private void showMoreMenu() {
        if (currentSong == null || currentSong.id < 0) {
            KeyboardUtils.showToast(activity, R.string.toast_pick_song);
            return;
        }

        // Captured so the menu acts on the song that was current when it opened, even if playback
        // moves on.
        final Song song = currentSong;

        File file = new File(song.album);
        if (!file.exists()) {
            KeyboardUtils.showToast(activity, R.string.te_fail_file_path);
            return;
        }

        // Action codes are kept separately from positions because the remove item is optional.
        // Without an editable playlist, position 5 maps to code 6, delete.
        ArrayList<Integer> actions = new ArrayList<>();
        ArrayList<CharSequence> l = new ArrayList<>();
        ArrayList<Integer> il = new ArrayList<>();

        actions.add(0);
        l.add(activity.getString(lyricsEnabled ?
                R.string._song_more_hide_l :
                R.string._song_more_show_l));
        il.add(0);

        actions.add(1);
        l.add(activity.getString(R.string._song_more_add_to));
        il.add(R.drawable.g_add_24);

        actions.add(2);
        l.add(activity.getString(R.string._song_more_edit_tags));
        il.add(R.drawable.g_mode_edit);

        actions.add(3);
        l.add(activity.getString(R.string._song_more_share));
        il.add(R.drawable.g_share);


        actions.add(4);
        l.add(activity.getString(R.string._song_more_ringtone));
        il.add(R.drawable.g_ringtone);


        if (activity.isEditablePlaylist()) {
            actions.add(5);
            l.add(activity.getString(R.string._song_more_remove_from));
            il.add(R.drawable.g_remove);
        }
        actions.add(6);
        l.add(activity.getString(R.string._song_more_delete_full));
        il.add(R.drawable.g_clear);

        // Index of the final item, which is passed to the dialog builder.
        int last = l.size() - 1;

        moreMenu = new CustomDialogBuilder(activity).setIconChoiceItems(l, il,
                new AdapterView.OnItemClickListener() {
                    @Override

                    public void onItemClick(AdapterView<?> parent, View vi, int position, long id) {
                        int method = actions.get(position);

                        switch (method) {
                            case 0: {
                                // Toggling lyrics and sharing run only when showPendingDialog
                                // returns false.
                                if (!activity.showPendingDialog()) {
                                    toggleLyrics();
                                    listener.onModeChanged();
                                }
                                break;
                            }
                            case 1: {
                                activity.addSongToPlaylist(song.id);
                                break;
                            }
                            case 2: {
                                editSong(song, 0);
                                break;
                            }
                            case 3: {
                                if (!activity.showPendingDialog()) {

                                    KeyboardUtils.shareSong(activity, song.album);
                                }
                                break;
                            }
                            case 4: {
                                activity.showRingtoneDialog(song);
                                break;
                            }
                            case 5: {
                                activity.removePlayingSongFromPlaylist();
                                break;
                            }
                            case 6: {
                                activity.deleteSongPermanently(song);
                                break;
                            }

                        }
                    }


                }, last)
                .setOnDismissListener(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the reference on dismiss keeps onStop from dismissing a
                                // dialog that is already closed.
                                moreMenu = null;
                            }
                        }
                        , false).show();
    }

}
