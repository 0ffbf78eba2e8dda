/*
 * Runs music playback as an Android service. It owns one player engine, a playback queue over the
 * current playlist, and the lock-screen and media-button controller: a RemoteControlClient below
 * API 21 and a MediaSession from API 21 on. Commands come from start intents, session callbacks,
 * headset taps, notification buttons and bound clients, and they pass through ensurePlaybackReady
 * into playNext, playPrevious, resumePlayback or pause. playSongAt stops the engine, picks a queue
 * index and sets a data source; the engine then calls onPrepared, which either runs a pending
 * action or calls startPlayer once audio focus is granted. Each state change is published by
 * notifyChange as a local broadcast, a widget refresh and the notification.
 */
package com.belsatec.imusic.mp3.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.belsatec.imusic.mp3.player.model.Playlist;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.BitmapDecoder;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.LogUtils;
import com.belsatec.imusic.mp3.player.storage.PlaybackQueue;
import com.belsatec.imusic.mp3.player.storage.ScreenSize;
import com.belsatec.imusic.mp3.player.storage.Scrobbler;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;
import com.belsatec.imusic.mp3.player.ui.player.MediaPlayerBackend;
import com.belsatec.imusic.mp3.player.ui.player.PlayerBase;
import com.belsatec.imusic.mp3.player.widget.WidgetUpdater;

import java.util.List;

/**
 * Implements the engine's completion, error and prepared callbacks and the audio focus listener,
 * so all of them act on the shared fields below from the handler thread the service runs on.
 */
public class ServiceMusic extends Service implements AudioManager.OnAudioFocusChangeListener, PlayerBase.CompletionListener, PlayerBase.ErrorListener, PlayerBase.PreparedListener {
    /**
     * Actions handled in onStartCommand; the notification buttons send these same strings back to
     * this service, and the sleep timer and task removal send the quit action.
     */
    private static final String KEY_EXTRA_PLAY_PAUSE = "_extra_play_pause";
    private static final String KEY_EXTRA_NEXT = "_extra_next_";
    private static final String KEY_EXTRA_PREV = "_extra_prev_";
    private static final String KEY_EXTRA_PLAY = "_extra_play";
    private static final String KEY_EXTRA_PAUSE = "_extra_pause";
    private static final String KEY_EXTRA_QUIT = "_extra_quit_";

    /**
     * Local broadcast sent after initEqualizer so listeners can pick up the new equalizer state.
     */
    private static final String ACTION_EQ_CHANGE = "EQ";
    /**
     * Extra whose presence on a start intent sets forceWidgetRefresh, letting widgets refresh even
     * while lockScreenShown is set.
     */
    private static final String UP_TO_DATE_KEY = "updimdt";
    /**
     * Extra carrying the queue index in every change broadcast.
     */
    private static final String SONG__POS_KEY = "song_pos";
    /**
     * Boolean extra added to the change broadcast sent by quitService.
     */
    private static final String NOTIFY__KILLED = "_killed_";

    /**
     * Value of pendingAction when nothing waits for the next onPrepared.
     */
    private static final int COMMAND_NONE = -1;

    /**
     * Delay in ms before startPlayer is tried again after a refused focus request made while
     * focusRetry is set.
     */
    private static final int FOCUS_EXPIRE_TIME = 999;

    /**
     * Delay in ms before toggleEqualizerMode sets up the newly selected effect mode.
     */
    private static final int TRANSACTION_MARK_DELAY = 99;
    /**
     * Timeout in ms of the timed wake lock taken in stop, completion and error handling, so the
     * CPU stays awake long enough for the next track to load.
     */
    private static final int IDLE_DELAY = 12345;
    /**
     * Window in ms in which engine errors add up in errorCount; a longer gap restarts the count at
     * 1.
     */
    private static final int ERROR_EXPIRE_TIME = 555;

    /**
     * Time in ms after the last headset press before the tap sequence is acted on.
     */
    private static final int TAP_TIMEOUT = 500;

    /**
     * Id shared by startForeground, notify and cancel so all three address the same notification.
     */
    private static final int NOTIFY_ID = 721;
    /**
     * Upper bound in px for session artwork; getScaledArt lowers it to the screen's maximum
     * thumbnail size.
     */
    private static final int ALBUM_ART_SIZE = 600;

    /**
     * Set at the end of onCreate and cleared first in onDestroy; volatile so getInstance callers
     * on other threads see the change.
     */
    private static volatile ServiceMusic sInstance;

    /**
     * True while no client is bound; passed to Settings2.saveSource with each saved position.
     */
    private boolean unbound = true;

    private Playlist playlist = new Playlist();

    /**
     * Grace in ms for the sleep timer: when it fires with less than this left in a playing track,
     * it skips the quit and lets the track finish.
     */
    private static final int EXPIRE_COMMANDS_DELAY = 21000 ;
    /**
     * Position restored by seekToSavedPosition on the next prepare and persisted by savePosition;
     * onCreate loads it from settings, and pause and onDestroy refresh it from the engine.
     */
    private int savedPosition = 0;
    private PlaybackQueue queue;

    /**
     * Settings give this in seconds; onCreate multiplies by 1000. playPrevious and the previous
     * action compare positions in ms against it.
     */
    public static long rewindThresholdMs = 10 * 1000; // 10 sec in ms

    private AudioManager audioManager;
    private MediaSession mediaSession;

    private ComponentName receiverComponent;
    private RemoteControlClient remoteClient;

    private PendingIntent prevIntent;
    private PendingIntent nextIntent;
    private PendingIntent playIntent;
    private PendingIntent closeIntent;

    /**
     * Call-state changes are forwarded as focus changes only while this is set; a granted request,
     * a gain or a transient loss sets it, and a permanent loss clears it.
     */
    private boolean focusLost = false;
    /**
     * When set, a refused focus request schedules a retry instead of showing a toast; set on focus
     * gain and cleared once focus is granted.
     */
    private boolean focusRetry = false;
    /**
     * Whether playback was on at the last loss or duck; on gain it decides whether to resume.
     */
    private boolean resumeOnFocusRegain = false;
    private boolean resumeOnFocusGain = false;
    /**
     * Headset state at a transient loss, compared on gain so a later resume can be skipped.
     */
    private boolean headsetWasConnected = false;
    private PlayerBase player;

    /**
     * Data-source failures in a row in startPlayback; once it reaches the playlist size, skipping
     * stops.
     */
    private int failedTrackCount = 0;
    /**
     * Action run by runPendingAction on the next onPrepared: 0 seeks to savedPosition and
     * publishes without starting, 1 seeks and then starts, COMMAND_NONE just starts.
     */
    private int pendingAction = COMMAND_NONE;
    /**
     * Engine audio session id, handed to a re-created engine so effects stay attached; -1 until
     * the first engine exists.
     */
    private int audioSessionId = -1;
    /**
     * Set in onPrepared and cleared on stop, error and completion; while false, getCurrentPosition
     * and getDuration report 0 without touching the engine.
     */
    private boolean preparing = false;
    private Scrobbler logger;
    /**
     * Chooses the code sent to the scrobbler on start: 0 after a completion, 1 after a
     * saved-position seek or a pause.
     */
    private boolean autoAdvance = true;
    private PowerManager.WakeLock wakeLock;
    private boolean resumeAfterCall = false;
    private boolean ignoreFocusGain = false;
    private PhoneCallListener phoneListener;
    /**
     * Static so isPlaying works without an instance; reset to false in onCreate and onDestroy.
     */
    private static boolean playing = false;
    /**
     * Last focus state handled; onAudioFocusChange drops repeated reports of the same state.
     */
    private int focusState = AudioManager.AUDIOFOCUS_GAIN;
    private BroadcastReceiver screenReceiver;
    private int remoteFlags;
    private long playbackActions;
    private boolean lockScreenShown;

    // / SECTION - Initialisation
private RemoteControlClient.OnGetPlaybackPositionListener positionGetter;

    private RemoteControlClient.OnPlaybackPositionUpdateListener positionUpdater;
    private Handler fadeHandler = new Handler();
    /**
     * cancelRestart removes this before each pause and resume so a queued restart cannot follow
     * them.
     */
    private Runnable restartRunnable = new Runnable() {
        public void run() {
            resumeAfterCall = false;
            resumePlayback();
        }
    };
    private final Object lock = new Object();
    /**
     * Set when a completion loads the next entry after the queue ended or the sleep timer expired;
     * onPrepared consumes it and leaves that entry stopped.
     */
    private boolean switchingTrack = false;
    private PlayerBase errorEngine = null;
    private int errorCount = 0;
    private long lastErrorTime = 0;


/**
 * Goes through the application context so the call works from any component; a null action starts
 * nothing.
 */
public static void startWithAction(Context context, String action) {
    if (action != null) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, ServiceMusic.class);
        intent.setAction(action);
        app.startService(intent);
    }
}
/**
 * Binding marks a client as present; the flag goes into each saved source record.
 */
@Override
public IBinder onBind(Intent intent) {
    unbound = false;
    return binder;
}

@Override
public void onRebind(Intent intent) {
    unbound = false;
}

/**
 * Quits the service when configured to; otherwise, while playing,
 * starts ActivityNull.
 */
@Override
public void onTaskRemoved(Intent rootIntent) {
    if (quitOnTaskRemove) {
        ServiceMusic.startWithAction(this,
                ServiceMusic.KEY_EXTRA_QUIT);
    } else if (ServiceMusic.isPlaying()) {
        Intent handler = new Intent(this, ActivityNull.class);
        handler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(handler);
    }
}

@Override
public boolean onUnbind(Intent intent) {
    unbound = true;
    return true; // need rebind
}

public void setTrackingEnabled(boolean tracking){
}
/**
 * Builds the media-button plumbing for the running API level, caches settings in static flags,
 * creates the wake lock, engine and equalizer, and registers the screen and call-state listeners.
 * sInstance is published only after all of this.
 */
@Override
public void onCreate() {
    super.onCreate();
    playing = false;

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Below API 21, media buttons reach ReceiverRemoteControl through a PendingIntent wrapped in a
    // RemoteControlClient; requestAudioFocus registers both with the AudioManager.
    if (Build.VERSION.SDK_INT < 21) {
        receiverComponent = new ComponentName(getPackageName(),
                ReceiverRemoteControl.class.getName());
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButton.setComponent(receiverComponent);
        PendingIntent pb = PendingIntent.getBroadcast(
                getApplicationContext(), 0, mediaButton, 0);
        remoteClient = new RemoteControlClient(pb);
        remoteFlags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP;
        // API 18 adds lock-screen position reporting and seeking, so the position flag and both
        // listeners are added only there.
        if (Build.VERSION.SDK_INT >= 18) {
            remoteFlags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
            positionGetter = new RemoteControlClient.OnGetPlaybackPositionListener() {

                @Override
                public long onGetPlaybackPosition() {
                    if (player != null && player.isPaused()) {
                        return getCurrentPosition();
                    }
                    return 0;
                }
            };
            positionUpdater = new RemoteControlClient.OnPlaybackPositionUpdateListener() {

                @Override
                public void onPlaybackPositionUpdate(long pos) {
                    if (player != null && player.isPaused()) {
                        if (isPlayingNow())
                            seekTo((int)pos);
                    }
                }
            };

        }
    } else {
        // From API 21 a MediaSession handles buttons and transport controls, and its callback maps
        // each control onto the same command methods the start intents use.
        mediaSession = new MediaSession(this, getString(R.string.app_name));

        mediaSession.setCallback(new MediaSession.Callback()
        {
            // Headset-hook presses counted within one timeout window; the runnable resets the
            // count when the window closes.
            private int tapCount;
            private final long tapTimeout = TAP_TIMEOUT;
            private Handler tapHandler;
            private Runnable tapRunnable;
            @Override
            public boolean onMediaButtonEvent(Intent mediaButton) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButton.getAction())) {
                    KeyEvent event = mediaButton
                            .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // With multi-tap off, one press toggles play/pause at once and cancels
                            // any queued tap sequence.
                            if (!multiTapEnabled) {
                                // skip click sequence handling - instant response
                                if (tapHandler != null)
                                    tapHandler.removeCallbacks(tapRunnable);

                                if (player == null || !player.isPaused())
                                    onPlaybackEvent(1, COMMAND_NONE);

                                togglePlayPause();
                                return true;
                            }
                            // Handler and runnable are created on the first press and reused for
                            // every later sequence.
                            if (tapHandler == null) {
                                tapHandler = new Handler();
                                tapRunnable = new Runnable()
                                {
                                    public void run() {
                                        if (player == null || !player.isPaused())
                                            onPlaybackEvent(2, tapCount % 3);
                                        // The count is read and reset before acting, so a press
                                        // during the action starts a new sequence; counts wrap
                                        // modulo 3, so four presses act like one and toggle
                                        // play/pause.
                                        int taps = tapCount;
                                        tapCount = 0;
                                        // 1 tap: play/pause, 2 taps: next, 3 taps: previous
                                        switch (taps % 3) {
                                            case 0:
                                                skipPrevious();
                                                break;
                                            case 1:
                                                togglePlayPause();
                                                break;
                                            case 2:
                                                skipNext();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                            }
                            // Each press restarts the timeout, so the sequence runs TAP_TIMEOUT ms
                            // after the last press; two presses 300 ms apart run skipNext 500 ms
                            // after the second.
                            tapCount++;
                            tapHandler.removeCallbacks(tapRunnable); // so stop previous request
                            tapHandler.postDelayed(tapRunnable, tapTimeout);
                            return true;
                        }
                    }
                }
                // Other keys and key-up events go to the framework's default handling, which
                // dispatches them to the transport callbacks below.
                return super.onMediaButtonEvent(mediaButton);
            }

            @Override
            public void onSkipToNext() {
                skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                skipPrevious();
            }

            @Override
            public void onPlay() {
                playFromRemote();
            }

            @Override
            public void onPause() {
                pauseFromRemote();
            }

            // Stop is handled as pause, so the engine, queue position and saved position are kept.
            @Override
            public void onStop() {
                pauseFromRemote();
            }

            // Seeks from the session are ignored while not playing.
            @Override
            public void onSeekTo(long pos) {
                if (isPlayingNow())
                    seekTo((int) pos);
            }
        });
        // Actions advertised to controllers; updateMediaSession sends the same set with each state
        // update.
        playbackActions = PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SEEK_TO
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Starts in STATE_NONE at position -1 until updateMediaSession reports a track.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(playbackActions)
                .setState(PlaybackState.STATE_NONE, -1,
                        MediaPlayerBackend.getPlaybackSpeed()).build());
        mediaSession.setActive(true);
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this,0,
                new Intent(this, ReceiverRemoteControl.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }
    ServicePlug.refreshService(this);
ThemeColors.refreshTheme(this);
    queue = new PlaybackQueue(this);
    // Settings are cached in static fields, which later code reads without calling Settings2
    // again.
    volumeFadeUp = Settings2.isVolumeFadeUp(this);
    rewindThresholdMs = Settings2.getPrevPlaybackTime(this) * 1000L;
    multiTapEnabled = Settings2.isHeadset23Enabled(this);
    savedPosition = Settings2.getSourcePosition(this);
    keepPlayingOnFocusLoss = Settings2.isAudioFocusForce(this);
    ActivityMain.loadSortCodes(this);
    quitOnTaskRemove = Settings2.isQuitOnTaskRemoved(this);

    showCloseButton = Settings2.isNotificationCloseEnabled(this);
    transparentBackground = Settings2.isNotificationTransparent(this);
    lightTheme = Settings2.isNotificationDark(this);
    equalizerDisabled = !Settings2.isEqualizerEnabled(this);

    initWakeLock();

    initPlayerAndEffects();
    IntentFilter screenChanged = new IntentFilter();
    screenChanged.addAction(Intent.ACTION_SCREEN_OFF);
    screenChanged.addAction(Intent.ACTION_USER_PRESENT);
    screenChanged.addAction(Intent.ACTION_SCREEN_ON);
    screenChanged.setPriority(1000);
    screenReceiver = new ScreenLockReceiver(this);
    registerReceiver(screenReceiver, screenChanged);
    logger = new Scrobbler(this);

    sInstance = this;
    phoneListener = new PhoneCallListener();
    // Registration sits in a try block, so a missing telephony service or permission leaves the
    // service running without call handling.
    try {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    } catch (Throwable ex) { /* ignore */
    }
}

private void onPlaybackEvent(int type, int value) {
}

/**
 * Maps call states onto focus changes: ringing acts as a transient loss, and idle acts as a gain
 * with resumeAfterCall set; off-hook changes nothing. Nothing is forwarded unless focusLost is
 * set.
 */
private class PhoneCallListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (focusLost) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    resumeAfterCall = true;
                    onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                default:
            }
        }
    }
}
/**
 * Returns null before onCreate finishes and after onDestroy starts.
 */
public static ServiceMusic getInstance()
{
    return sInstance;
}

/**
 * Pushes metadata and state to the lock-screen controller. Metadata and artwork are rebuilt only
 * when the song id is non-negative and differs from lastArtId, so repeated calls for one track
 * update just the state and position; stop reports position 0.
 */
private void updateMediaSession(boolean stop) {
    Song song = currentSong;
    int state = PlaybackState.STATE_PLAYING;
    final boolean newTrack = song.id != lastArtId && song.id > -1;

    Bitmap art = null;
    if (newTrack) {
        lastArtId = song.id;
        // Artwork is looked up with song.album and song.lastPlayed, the same pair showNotification
        // passes to loadArtwork.
        art = getScaledArt(this, song.album, song.lastPlayed);
    }
    int position = stop ? 0 : getCurrentPosition();

    if (Build.VERSION.SDK_INT < 21) {

        if (newTrack)
            remoteClient.editMetadata(true)
                    .putString(
                            MediaMetadataRetriever.METADATA_KEY_TITLE,
                            song.title)
                    .putString(
                            MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            song.artist)
                    .putString(
                            MediaMetadataRetriever.METADATA_KEY_ALBUM,
                            song.path)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                            song.duration)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art).apply();

        if (!isPlayingNow())
            state = RemoteControlClient.PLAYSTATE_PAUSED;

        remoteClient.setTransportControlFlags(remoteFlags);
        // Before API 18 the client takes only a state; from 18 it also takes position and speed
        // 1.0, and the listeners are attached again each time.
        if (Build.VERSION.SDK_INT < 18) {
            remoteClient.setPlaybackState(state);
        } else {
            remoteClient.setOnGetPlaybackPositionListener(positionGetter);
            remoteClient.setPlaybackPositionUpdateListener(positionUpdater);
            remoteClient.setPlaybackState(state, position, 1.0F);
        }
        // The RemoteControlClient path ends here; mediaSession is only created on API 21 and
        // later.
        return;
    }

    if (newTrack)
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        song.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        song.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM,
                        song.path)
                .putLong(MediaMetadata.METADATA_KEY_DURATION,
                        song.duration)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build());

    if (!isPlayingNow())
        state = PlaybackState.STATE_PAUSED;

    // Speed comes from the backend, so controllers advance the shown position at the real rate.
    mediaSession.setPlaybackState(new PlaybackState.Builder()
            .setActions(playbackActions).setState(state, position,
                    MediaPlayerBackend.getPlaybackSpeed()).build());
}

/**
 * Loads the saved source playlist; action 2 plays next, 3 plays previous,
 * other actions select the saved song and remember the action.
 */
private void startPlaylist(int action) {
    // Resolves the saved source playlist, falling back to the saved playlist, sorts it by its
    // stored sort code, installs it and then finds the saved song id; index stays -1 when the id
    // is unset or absent.
    Playlist source = MediaDbHelper.getInstance(this).findGroupOrDefault(Settings2.getSourcePlaylist(this),
            Settings2.getPlaylist(this));
    long songId = Settings2.getSourceId(this);
    int index = -1;
    TrackSorter.sortTracks(
            ActivityMain.sortCodeOf(source), source.songs);
    setPlaylist(source);
    if (songId > -1)
        for (int i = 0; i < source.songs.size(); i++) {
            if (source.songs.get(i).id == songId) {
                index = i;
                break;
            }
        }
    // For next and previous the queue is first placed on the saved song, so the step is relative
    // to it.
    if (action == 3 || action == 2) {
        if (index > -1)
            queue.setPosition(index);
        if (action == 3)
            playPrevious();
        else
            playNext();
        return;
    }
    // Saved song found: it is prepared, and the action waits in pendingAction until onPrepared.
    if (index > -1) {
        pendingAction = action;
        playSongAt(index);
        return;
    }
    // Saved song not found: the first song is used and savedPosition becomes 0.
    if (source.songs.size() > 0) {
        index = 0;
        savedPosition = index;
        pendingAction = action;
        playSongAt(index);
    }
    if (action == 1)
        resumePlayback();
}

/**
 * Seeks only when savedPosition lies in [0, duration); autoAdvance is cleared so the scrobbler
 * logs the start with code 1. Seek failures are printed and ignored.
 */
private void seekToSavedPosition() {
    int position = savedPosition;
    if (position > -1 && position < player.getDuration())
        try {
            autoAdvance = false;
            player.seekTo(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
}

public void clearPendingAction() {
    pendingAction = COMMAND_NONE;
}

/**
 * Consumes pendingAction once. Returns true for 0, which seeks and publishes but leaves the engine
 * stopped; 1 seeks and falls through to return false, so onPrepared still starts playback; any
 * other value returns false at once.
 */
private boolean runPendingAction() {
    int action = pendingAction;
    pendingAction = COMMAND_NONE;
    switch (action) {
        case 0:
            seekToSavedPosition();
            notifyChange(true);
            break;
        case 1:
            seekToSavedPosition();
        default:
            return false;
    }
    return true;
}

// ///////////////////////////////
private void savePosition(int position) {
    // Persists the position together with the playlist and the current song id.
    savedPosition = position;
    Settings2.saveSource(this, playlist, currentSong.id, savedPosition, unbound);
}
// ///////////////// Main Action Steps

private boolean ensurePlaybackReady(int action) {
    // Gate for user commands. Empty playlist: loads the saved source with this action and returns
    // false, since startPlaylist carries the action out. No storage permission: shows a notice and
    // returns false. An engine reporting duration 1 at position 0 also reloads the source, but the
    // result is still true.
    if (playlist.songs.size() < 1) {
        startPlaylist(action);
        return false;
    } else if (!PermissionChecker.hasReadStoragePermission(this)) {
        KeyboardUtils.showPermissionMissing(this);
        return false;
    } else if (player != null && player.getDuration() == 1
            && player.getCurrentPosition() == 0) {
        startPlaylist(action);
    }
    return true;
}
/**
 * A start without an action while not playing loads the saved source with action 0, so it is
 * prepared and shown but not started. START_NOT_STICKY asks the system not to restart the service
 * after killing it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent == null || intent.getAction() == null) && !playing) {
        startPlaylist(0);
    }
    if (intent != null) {
        String action = intent.getAction();
        if (action != null) {
            if (intent.hasExtra(UP_TO_DATE_KEY)) {
                forceWidgetRefresh = true;
            }
            if (KEY_EXTRA_PLAY_PAUSE.equals(action)) {
                togglePlayPause();
            } else if (KEY_EXTRA_NEXT.equals(action)) {
                skipNext();
            } else if (KEY_EXTRA_PREV.equals(action)) {
                // savedPosition holds a playback position in milliseconds here, so this compares
                // the saved position with the rewind threshold. Before a track is prepared, or
                // within the first rewindThresholdMs, "previous" changes track; later it restarts
                // the current one from 0.
                if (preparing || savedPosition <= rewindThresholdMs) {
                    skipPrevious();
                } else {
                    // start play of current track
                    savedPosition = 0;
                    playFromRemote();
                }
            } else if (KEY_EXTRA_PLAY.equals(action)) {
                playFromRemote();
            } else if (KEY_EXTRA_PAUSE.equals(action)) {
                pauseFromRemote();
            } else if (KEY_EXTRA_QUIT.equals(action)) {
                quitService();
            }
        }
    }
    return START_NOT_STICKY;
}


private void togglePlayPause() {
    if (isPlayingNow()) {
        pause();
    } else if (ensurePlaybackReady(1))
        resumePlayback();
}
private void skipNext() {
    if (ensurePlaybackReady(2)) {
        playNext();
    }
}

private void skipPrevious() {
    if (ensurePlaybackReady(3)) {
        playPrevious();
    }
}

/**
 * Does nothing while playing, so repeated play presses do not restart the track.
 */
private void playFromRemote() {

    if (!isPlayingNow()) {
        if (ensurePlaybackReady(1))
            resumePlayback();
    }
}
private void pauseFromRemote() {
    if (isPlayingNow())
        pause();
}

/**
 * Listeners get the killed flag, the notification is removed, and stopSelf leads to onDestroy,
 * which does the cleanup.
 */
private void quitService() {
    Intent intent = new Intent("___changed");
    intent.putExtra(NOTIFY__KILLED, true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(NOTIFY_ID);
    stopSelf();
}
/**
 * Publishes shutdown first by clearing sInstance and playing, saves the position and reports a
 * stop if playback was on, then detaches listeners, releases the session, engine and equalizer,
 * and leaves the foreground.
 */
@Override
public void onDestroy() {
    sInstance = null;
    boolean wasPlaying = playing;
    playing = false;

    unregisterReceiver(screenReceiver);
    if (wasPlaying) {
        // Reading the position can throw for an engine that cannot report it; savedPosition then
        // keeps its previous value.
        try {
            savedPosition = player.getCurrentPosition();
        } catch (Throwable ex) {
        }
        logger.notifyPlaybackChanged(currentSong, 2, savedPosition);
        savePosition(savedPosition);
    }

    try {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    } catch (Throwable ex) { // ignore
    }

    delayedStartHandler.removeCallbacks(delayedStartRunnable);
    releaseSession(true);
    stopPlayback(true);
    stopForeground(true);

}

/**
 * With isFinishing the MediaSession is released for good; otherwise it is only deactivated, and
 * requestAudioFocus reactivates it. Focus is abandoned in both cases.
 */
private void releaseSession(boolean isFinishing) {
    if (Build.VERSION.SDK_INT < 21) {
        audioManager.unregisterMediaButtonEventReceiver(receiverComponent);
        audioManager.unregisterRemoteControlClient(remoteClient);
    } else {
        if (isFinishing)
            mediaSession.release();
        else
            mediaSession.setActive(false);
    }
    audioManager.abandonAudioFocus(this);
}

private void initWakeLock() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            getString(R.string.app_name));
    // Not reference-counted, so a single release drops the lock however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
}

private void acquireWakeLockTimed() {
    if (wakeLock != null) {
        // Timed acquire: the lock ends after IDLE_DELAY ms even if nothing releases it.
        wakeLock.acquire(IDLE_DELAY);
    }
}

private void releaseWakeLock() {
    if (wakeLock != null)
        wakeLock.release();
}

/**
 * Creates the engine lazily and registers this service for its callbacks. A known session id is
 * handed to the new engine; if the engine reports a different id, the equalizer tied to the old
 * one is released, and the next initEqualizer builds a new one.
 */
private void ensurePlayer() {
    if (player == null) {
        player = new MediaPlayerBackend(this);
        player.setListeners(this);
        int existing = audioSessionId;
        if (audioSessionId > -1) { // use existing
            player.setAudioSessionId(audioSessionId);
        }
        int newId = player.getAudioSessionId();
        // audio session changed. must reset equalizer
        if (existing > -1 && existing != newId) {
            releaseEqualizer(true);
        }
        audioSessionId = newId;
    }
}

/**
 * Stops the engine under a timed wake lock. fully=true also releases the engine and the equalizer,
 * so the next ensurePlayer builds both anew; fully=false keeps the engine for playSongAt to reuse.
 */
private void stopPlayback(boolean fully) {
    preparing = false;
    if (player != null) {
        acquireWakeLockTimed();
        player.stop();

        releaseEqualizerIfNeeded(fully);
        if (fully) {
            player.release();
            player = null;
        }
    }
}

// / Player engine
private void initPlayerAndEffects() {
    ensurePlayer();
    initEqualizer();
}

// /// SECTION - System Service Events
public void refreshNotification() {
    if (isPlaying())
        showNotification(true);
}
public void updateNotification() {
    if (isPlaying())
        showNotification(true);
}
public void showNotificationNow() {
    showNotification(true);
}

/**
 * Builds a small and an expanded custom view for the current song and posts them under NOTIFY_ID.
 * foreground=true makes the service foreground with an ongoing notification; false posts through
 * NotificationManager, replacing the one with the same id. Failures are caught and logged.
 */
private void showNotification(boolean foreground) {
    Context context = getApplicationContext();
    String ns = getPackageName();


    loadArtwork(this, currentSong.album, currentSong.lastPlayed);
    String info = currentSong.artist + " - " + currentSong.path;

    RemoteViews small = new RemoteViews(ns, R.layout.l_noti_new_2);
    small.setTextViewText(R.id.n_title, currentSong.title);
    small.setTextViewText(R.id.n_artist, info);
    // The small view shows the close button only if settings enable it; the expanded view always
    // shows it and uses the large artwork.
    styleNotificationViews(context, small, showCloseButton, false);

    RemoteViews large = new RemoteViews(ns, R.layout.l_noti_new_2_big);
    large.setTextViewText(R.id.n_title, currentSong.title);
    large.setTextViewText(R.id.n_artist, info);
    styleNotificationViews(context, large, true, true);

    Intent intent = new Intent(context, ActivityMain.class);
    PendingIntent content = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification;
    try {
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat
                .Builder(context);
        builder.setSmallIcon(R.drawable.ic_1_3_3_n).setContent(small)
                .setContentIntent(content).setOngoing(foreground)
                .setWhen(System.currentTimeMillis()).setPriority(2)
                .setShowWhen(false).setVisibility(1)
                .setCustomBigContentView(large);
        notification = builder.build();
        if (foreground) {
            startForeground(NOTIFY_ID, notification);
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                    NOTIFY_ID, notification);
        }
    } catch (Throwable ex) {
        LogUtils.logMessage(Log.ERROR, "Notification", "notify failed: // fg: " + foreground);
        LogUtils.logException(ex);
    }}

/**
 * Applies colours, the play or pause icon, artwork and click intents to one view. forceWhiteClose
 * picks the large artwork; lightTheme gives black icon filters and dark text, otherwise icons are
 * left unfiltered and the text is translucent white.
 */
private void styleNotificationViews(Context context, RemoteViews customView, boolean isVisibleCloseButton, boolean forceWhiteClose) {
    customView.setViewVisibility(R.id.n_close, isVisibleCloseButton ? View.VISIBLE : View.GONE);

    customView.setInt(R.id.noti_background, "setBackgroundColor",
            transparentBackground ? Color.TRANSPARENT : 0xff333333);
    // While playing, the button shows a theme-tinted pause bitmap; otherwise the plain play
    // resource.
    if (playing)
        customView.setImageViewBitmap(R.id.n_play,
                ThemeColors.getTintedBitmap(this,
                        R.drawable.g_pause_42));
    else
        customView.setImageViewResource(R.id.n_play,
                R.drawable.g_play_42);

    customView.setInt(R.id.n_play, "setColorFilter", !playing ? (lightTheme ? Color.BLACK : Color.TRANSPARENT) : Color.TRANSPARENT);
    customView.setInt(R.id.n_prev, "setColorFilter", lightTheme ? Color.BLACK : Color.TRANSPARENT);
    customView.setInt(R.id.n_next, "setColorFilter", lightTheme ? Color.BLACK : Color.TRANSPARENT);
    customView.setInt(R.id.n_close, "setColorFilter", lightTheme ? Color.BLACK : Color.TRANSPARENT);
    if (lightTheme) {
        customView.setTextColor(R.id.n_title, 0xdd000000);
        customView.setTextColor(R.id.n_artist, 0xaa000000);
    } else {
        customView.setTextColor(R.id.n_title, 0xccffffff);
        customView.setTextColor(R.id.n_artist, 0x77ffffff);
    }
    customView.setImageViewBitmap(R.id.n_art,
            forceWhiteClose ? bigArtBitmap : smallArtBitmap);

    ensurePendingIntents(context);
    customView.setOnClickPendingIntent(R.id.n_prev, prevIntent);
    customView.setOnClickPendingIntent(R.id.n_play, playIntent);
    customView.setOnClickPendingIntent(R.id.n_next, nextIntent);
    customView.setOnClickPendingIntent(R.id.n_close, closeIntent);
}

/**
 * Request code 0 is shared, but the actions differ, so each button gets its own PendingIntent.
 */
private PendingIntent buildServiceIntent(Context context, String intentAction) {
    Intent intent = new Intent(context, ServiceMusic.class);
    intent.setAction(intentAction);
    return PendingIntent.getService(context, 0, intent, 0);
}

/**
 * The four intents are built together, so a null prevIntent means none exist yet.
 */
private void ensurePendingIntents(Context context) {
    if (prevIntent == null) {
        prevIntent = buildServiceIntent(context, KEY_EXTRA_PREV);
        nextIntent = buildServiceIntent(context, KEY_EXTRA_NEXT);
        playIntent = buildServiceIntent(context, KEY_EXTRA_PLAY_PAUSE);
        closeIntent = buildServiceIntent(context, KEY_EXTRA_QUIT);
    }
}

/**
 * Process-wide notification artwork cache keyed by album id; loadArtwork changes it under artLock.
 */
private static Bitmap defaultArt = null;
private static long cachedArtId = -1;
private static Bitmap smallArtBitmap = null;
private static Bitmap bigArtBitmap = null;
private static final Object artLock = new Object();
private static Bitmap cachedLargeArt = null;
private static boolean artPending = false;

/**
 * Decodes the fallback artwork once; until this runs, defaultArt is null, and so are the fallbacks
 * loadArtwork substitutes.
 */
public static void loadDefaultArt(Context context) {
    if (defaultArt == null) {
        Resources res = context.getResources();

        defaultArt = BitmapFactory.decodeResource(res,
                R.drawable.mezzo_192_21);
    }
}

/**
 * Decodes small and large covers only when the album id changes. artPending stays true until a
 * small cover decodes, and while it is true, or a bitmap is missing, defaultArt is used. Calls
 * with the same id skip decoding but apply the fallback again.
 */
public static void loadArtwork(Context context, String albumKey, long albumId) {
    synchronized (artLock) {
        if (albumId != cachedArtId) {
            artPending = true;
            cachedArtId = albumId;
            smallArtBitmap = null;
            bigArtBitmap = null;
            if (albumId > -1) {
                String coverPath = MediaDbHelper.getAlbumArtPath(context, albumKey,
                        albumId);
                if (coverPath != null) {
                    ScreenSize.initSizes(context);
                    smallArtBitmap = BitmapDecoder.decodeScaledFile(
                            coverPath, ScreenSize.baseUnitSmall);
                    if (smallArtBitmap != null)
                        bigArtBitmap = BitmapDecoder.decodeScaledFile(
                                coverPath, ScreenSize.baseUnitLarge);
                    if (smallArtBitmap != null)
                        artPending = false;
                }
            }
        }
        if (smallArtBitmap == null || artPending) {
            smallArtBitmap = defaultArt;
        }
        if (bigArtBitmap == null) {
            bigArtBitmap = defaultArt;
        }
    }
}

public static Bitmap getArtBitmap(Context context, String albumKey, long albumId) {
    loadArtwork(context, albumKey, albumId);
    return smallArtBitmap;
}

/**
 * Two-pass decode: reads only the bounds, picks an even sample size no larger than the size ratio,
 * decodes with it, then fits the result to targetSize. Example: 1600x1200 at target 300 gives
 * min(5,4)=4, decodes 400x300, and scaleBitmap reduces that to 300x225.
 */
public static Bitmap decodeScaledBitmap(String fdSrc, int targetSize) {
    Bitmap scaledBitmap = null;
    if (fdSrc != null) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fdSrc, boundsOptions);
        int reqSize = Math.min(boundsOptions.outWidth / targetSize,
                boundsOptions.outHeight / targetSize);
        // even sample sizes only

        if (reqSize % 2 != 0)
            reqSize--;
        // A ratio of 0 or 1 ends up as 1, so the file decodes at full size without options.
        if (reqSize < 1)
            reqSize = 1;
        BitmapFactory.Options sampleOptions = null;
        if (reqSize > 1) {
            sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = reqSize;
        }
        scaledBitmap = scaleBitmap(BitmapFactory.decodeFile(fdSrc, sampleOptions),
                targetSize);
    }
    return scaledBitmap;
}

/**
 * Fits the bitmap inside a maxSize square, keeping its aspect ratio; bitmaps already inside are
 * returned as they are. When a scaled copy is made, the source is recycled, so callers must use
 * only the returned bitmap. Example: 800x400 at 300 gives 300x150.
 */
public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
    if (bitmap != null) {
        int intrinsicWidth = bitmap.getWidth();
        int intrinsicHeight = bitmap.getHeight();

        if (intrinsicWidth > maxSize || intrinsicHeight > maxSize) {
            int sWidth, sHeight;
            if (intrinsicWidth > intrinsicHeight) {
                sWidth = maxSize;
                sHeight = Math.round(
                        intrinsicHeight / (float) intrinsicWidth * maxSize);
            } else if (intrinsicHeight > intrinsicWidth) {
                sWidth = Math.round(
                        intrinsicWidth / (float) intrinsicHeight * maxSize);
                sHeight = maxSize;
            } else {
                sWidth = maxSize;
                sHeight = maxSize;
            }
            if (sWidth != intrinsicWidth || sHeight != intrinsicHeight) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                        sWidth, sHeight, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
        }
    }
    return bitmap;
}

/**
 * Single-entry cache of session artwork keyed by album id; refreshCurrentSong clears the key to
 * force a new decode.
 */
private static long scaledArtId = -1;
private static Bitmap scaledArt = null;
public static int artSize = -1;

/**
 * artSize is fixed on first use as min(ALBUM_ART_SIZE, screen thumb maximum); later calls decode
 * only when the album id changes and return the cached bitmap otherwise.
 */
public static Bitmap getScaledArt(Context ctx, String albumKey, long albumId) {
    if (scaledArtId != albumId) {
        scaledArtId = albumId;
        if (artSize < 0) {
            artSize = ALBUM_ART_SIZE;
            int maxArtSize = ScreenSize.getMaxThumbSize(ctx);
            artSize = Math.min(artSize, maxArtSize);
        }
        scaledArt = BitmapDecoder.decodeScaledFile(
                MediaDbHelper.getAlbumArtPath(ctx, albumKey, albumId), artSize);
    }
    return scaledArt;
}

// /////////////////////////////////////////////// Notification Update methods
private long lastArtId = -1;

private void refreshDisplay() {
    updateMetadata(false);
}

private void updateMetadata(boolean justClear) {
    updateMediaSession(justClear);
}

// /////// END SECTION - Notification Update methods

@Override
public void onAudioFocusChange(int focusChange) {
    // Duck lowers the volume to 0.1, a loss pauses and records whether to resume, and a gain
    // restores the volume or resumes; with keepPlayingOnFocusLoss set, ducking and pausing are
    // skipped. Repeats of the current state are dropped, and so are gains while ignoreFocusGain is
    // set.
    if (ignoreFocusGain && focusChange == AudioManager.AUDIOFOCUS_GAIN)
        return;
    if (focusState == focusChange)
        return;
    focusState = focusChange;
    switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            focusLost = true;
            resumeOnFocusRegain = isPlaying();
            if (!keepPlayingOnFocusLoss)
                if (isPlaying())
                    player.setVolume(0.1F);
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS:
            // Only a transient loss leaves focusLost set; a permanent loss clears it, which also
            // stops call-state handling.
            resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
            focusLost = resumeOnFocusGain;
            resumeOnFocusRegain = isPlaying();
            if (!keepPlayingOnFocusLoss)
                if (isPlaying()) {
                    // Headset state is recorded so that after unplugging, the gain does not resume
                    // playback.
                    if (resumeOnFocusGain)
                        headsetWasConnected = isHeadsetConnected();
                    pause();
                }
            break;
        // Resuming after a pause needs playback to have been on at the loss, plus a headset now or
        // none at the time of the loss.
        case AudioManager.AUDIOFOCUS_GAIN:
            focusLost = true;
            focusRetry = true;
            if (keepPlayingOnFocusLoss) {
                if (isPlaying())
                    resumePlayback();
            } else if (isPlaying())
                setVolumeDuck(false);
            else if (resumeOnFocusRegain
                    && (isHeadsetConnected() || !headsetWasConnected))
                resumePlayback();
            break;

    }
}

private boolean isHeadsetConnected() {
    return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
}

/**
 * On grant it also registers the pre-21 receiver and remote client, or reactivates the
 * MediaSession. On refusal it retries startPlayer after FOCUS_EXPIRE_TIME if focusRetry is set,
 * and shows a toast otherwise.
 */
private boolean requestAudioFocus() {
    boolean focused = audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (!focused) {
        if (focusRetry)
            delayedStartHandler.postDelayed(delayedStartRunnable, FOCUS_EXPIRE_TIME);
        else
            KeyboardUtils.showToast(this,
                    R.string.info_cant_audio_focus);

    } else {
        focusRetry = false;
        focusLost = true;
        focusState = AudioManager.AUDIOFOCUS_GAIN;
        if (Build.VERSION.SDK_INT < 21) {
            audioManager.registerMediaButtonEventReceiver(receiverComponent);
            audioManager.registerRemoteControlClient(remoteClient);
        } else
            mediaSession.setActive(true);
    }
    return focused;
}

private void cancelRestart() {
    fadeHandler.removeCallbacks(restartRunnable);
}

/**
 * With fading enabled, true fades toward 0.0 and false passes -1.0 to fadeTo; without fading the
 * volume goes straight to full either way.
 */
private void setVolumeDuck(boolean down) {
    if (volumeFadeUp)
        player.fadeTo(down ? 0.0F : -1.0F);
    else
        player.setVolume(1.0F);
}
/**
 * Static, so setVolumeFadeUp affects the running service as well.
 */
private static boolean volumeFadeUp = true;

public static void setVolumeFadeUp(boolean volumeFadeUp)
{
    ServiceMusic.volumeFadeUp = volumeFadeUp;
}
/**
 * Marks playback stopped, reports completion to the scrobbler, then picks what follows: an empty
 * list resets; a sleep expiry or queue end loads the next entry stopped through switchingTrack;
 * too many errors reset; otherwise the next entry loads and starts when prepared.
 */
@Override
public void onCompletion(PlayerBase mediaPlayer) {
    boolean wasPlaying = isPlaying();
    setPlaying(false);

    preparing = false;
    autoAdvance = true;
    acquireWakeLockTimed();
    // errorEngine is set only by onError, so this recognises a completion that follows an error
    // on the same engine. Such completions keep errorCount, and any normal completion resets it to
    // 0.
    boolean skipQuit = errorEngine == mediaPlayer;
    errorEngine = null;
    if (!skipQuit)
        errorCount = 0;
    // The completed track is reported to the controller at position 0.
    updateMetadata(true);
    if (wasPlaying)
        logger.notifyPlaybackChanged(currentSong,
                3, mediaPlayer.getDuration());

    if (playlist.songs.size() == 0) {

        stopAndReset();
    } else if (checkSleepExpired()) {
        // Saves -1 as the position and posts a non-foreground notification before the next entry
        // is prepared.
        stopAtQueueEnd();
        switchingTrack = true;
        playSongAt(-1);
    } else if (!queue.canAdvance()) {
        stopAtQueueEnd();
        switchingTrack = true;
        playSongAt(-1);
    } else {
        if (tooManyErrors()) {
            stopAndReset();
        } else
            playSongAt(-1);
    }
}

    /**
     * Setting preparing enables position and duration reads. Song info is stored for widgets, then
     * any pending action runs; if none took over, playback starts unless this prepare follows a
     * stop at queue end.
     */
    @Override
public void onPrepared(PlayerBase player) {
    preparing = true;
    storeSongInfo(currentSong);
    if (!runPendingAction()) {
        if (this.switchingTrack)
            this.switchingTrack = false;
        else
            startPlayer();
    }
}

/**
 * Records the failing engine and the error time for onCompletion's check, under a timed wake lock.
 */
@Override
public boolean onError(PlayerBase mediaPlayer, int what, int extra) {
    preparing = false;
    Log.e("MediaPlayerPlay", "onError(): what: " + what + ", extra: " + extra);
    acquireWakeLockTimed();
    errorEngine = mediaPlayer;
    recordErrorTime();
    return false;
}

/**
 * Example: errors at 0, 200 and 400 ms give counts 1, 2 and 3; one at 1000 ms restarts at 1. Five
 * close errors make tooManyErrors return true.
 */
private void recordErrorTime()
{
    long now = System.currentTimeMillis();
    if (now - lastErrorTime > ERROR_EXPIRE_TIME)
        errorCount = 1;
    else
        errorCount++;
    lastErrorTime = now;
}

private boolean tooManyErrors() {
    if (errorCount < 5)
        return false;
    KeyboardUtils.showToast(this,
            "Playback stopped.\nToo many read errors…");
    return true;
}

public Playlist getPlaylist() {
    return playlist;
}

public void setPlaylist(Playlist playlist) {
    applyPlaylist(playlist, false);
}

/**
 * Replaces the playlist; unless forced, only when its songs differ
 * from the current ones.
 *
 * @param playlist new playlist
 */
public void applyPlaylist(Playlist playlist, boolean forceApply) {
    // A forced replacement keeps the queue on the current song id. Otherwise the lists count as
    // identical only if isSameAs holds and the ids match position by position; any difference
    // installs the new list without a song id.
    if (forceApply) {
        this.playlist = playlist;
        queue.setPlaylist(playlist, currentSong.id);

        return;
    }
    boolean identical = this.playlist.isSameAs(playlist);
    if (identical) {
        List<Song> left = playlist.songs;
        List<Song> right = this.playlist.songs;
        if (left.size() != right.size()) {
            identical = false;
        } else {
            for (int i = left.size(); i-- > 0; ) {
                if (left.get(i).id != right
                        .get(i).id) {
                    identical = false;
                    break;
                }
            }
        }
    }
    if (!identical) {
        this.playlist = playlist;
        queue.setPlaylist(playlist);
    }
}

public void replacePlaylist(Playlist playlist) {
    applyPlaylist(playlist, true);
}

public static Song getCurrentSong() {
    return currentSong;
}
// //// Public Commands

public Song playSongById(long songId)
{
    // Searches from the end for the id; an unknown id leaves -1, which plays the queue's current
    // entry instead.
    if (songId > -1) {
        List<Song> source = playlist.songs;
        int position = -1;
        for (int i = source.size(); i-- > 0; ) {
            if (source
                    .get(i).id == songId) {
                position = i;
                break;
            }
        }
        return playSongAt(position);
    } else
        return playSongAt(-1);
}

/**
 * Stops without releasing the engine, moves the queue only for a non-negative position, and starts
 * loading the queue's current entry. Returns currentSong, unchanged when the queue has no entry.
 */
public Song playSongAt(int requestedPosition)
{
    stopPlayback(false);
    if (requestedPosition > -1)
        queue.setPosition(requestedPosition);
    int position = queue.currentIndex();
    if (position < 0) {
        showEmptyPlaylist();
    } else {
        currentSong = playlist.songs.get(position);
        startPlayback();
    }
    return currentSong;
}

/**
 * Static so getCurrentSong works without an instance; starts as a new Song, and stopAndReset sets
 * it back to one.
 */
private static Song currentSong = new Song();

/**
 * Sets the current song's album field as data source; the engine then reports through onPrepared
 * or onError. A failure skips to the next track until failedTrackCount reaches the playlist size,
 * so unreadable entries are not skipped endlessly.
 */
private void startPlayback()
{
    initPlayerAndEffects();
    try
    {
        player.setDataSource(currentSong.album);
        failedTrackCount = 0;
    } catch (Throwable ex)
    {
        failedTrackCount++;
        if (failedTrackCount < playlist.songs.size()) {
            playNext();
        }
    }
}

public Song playSong(Song song)
{
    stopPlayback(false);
    currentSong = song;
    startPlayback();
    return currentSong;
}

public static boolean isPlaying() {
    return playing;
}

private void setPlaying(boolean playing) {
    ServiceMusic.playing = playing;
}
/**
 * Returns 0 without asking the engine when no track is set or the engine is not prepared.
 */
public int getCurrentPosition()
{
    return currentSong.id < 0 || !preparing ? 0 : player
            .getCurrentPosition();
}

public int getDuration()
{
    return currentSong.id < 0 || !preparing ? 0 : player.getDuration();
}


public boolean isPlayingNow()
{
    return playing;
}
/**
 * Pauses, then reads the position, which can throw for an engine that never started and then keeps
 * the old value. Queued restarts and delayed starts are cancelled, the wake lock dropped, and the
 * stop reported and persisted.
 */
private void stopAndSave()
{
    setPlaying(false);
    player.pause();
    try
    {
        savedPosition = player.getCurrentPosition();
    } catch (Throwable ex) {
        // engine not started
    }
    cancelRestart();
    delayedStartHandler.removeCallbacks(delayedStartRunnable); // kill delayed start
    releaseWakeLock();
    autoAdvance = false;
    logger.notifyPlaybackChanged(currentSong, 2,
            savedPosition);
    savePosition(savedPosition);
}


/**
 * A seek at or past the duration is turned into a completion, so the queue advances as it would at
 * the natural end.
 */
public void seekTo(int msec)
{
    if (msec >= player.getDuration()) {
        // seeking past the end completes the track
        setPlaying(false);
        player.seekTo(player.getDuration());
        player.complete();
        onCompletion(player);
    } else {
        player.seekTo(msec);
        refreshDisplay();
    }
}
private Handler seekHandler = new Handler();
private Runnable widgetUpdater = new Runnable()
{
    @Override
    public void run()
    {
        WidgetUpdater.updateAll(ServiceMusic.this);
    }
};

/**
 * Relative seek: at 30000 ms, seekBy(-10000) seeks to 20000, and a result at or past the end
 * completes the track.
 */
public void seekBy(int msec)
{
    seekTo(getCurrentPosition() + msec);
}

/**
 * Queued restarts are cancelled first; an empty playlist stops at the empty-list notice.
 */
public void resumePlayback()
{
    cancelRestart();
    if (!isPlaylistEmpty()) {
        final boolean pressPlay = player == null || !preparing
                || !player.isPlaying();
        if (queue.currentIndex() != -1 && !pressPlay) {
            startPlayer();
        } else {
            playNext();
        }
    }
}

public void pause()
{
    stopAndSave();

    notifyChange(true);
}

/**
 * Runs only with audio focus; without it requestAudioFocus may schedule a retry. It then retries
 * equalizer effects, sets the volume, starts the engine, reports the start as code 0 after a
 * completion or 1 otherwise, and publishes.
 */
private void startPlayer() {
    if (requestAudioFocus()) {
        retryMissingEffects();
        setVolumeDuck(true);
        player.start();
        setPlaying(true);
        logger.notifyPlaybackChanged(currentSong, autoAdvance ? 0 : 1, player.getCurrentPosition());
        notifyChange(true);
    }
}

private void stopAtQueueEnd() {
    savePosition(-1);
    notifyChange(false);
}

/**
 * Replaces currentSong with the playlist's copy of the same id and clears both art cache keys so
 * new artwork is decoded before publishing.
 */
public void refreshCurrentSong() {
    List<Song> source = playlist.songs;
    for (int i = source.size(); i-- > 0; ) {
        Song song = source.get(i);
        if (song.id == currentSong.id) {
            currentSong = song;
            cachedArtId = -1L;
            scaledArtId = -1L;
            notifyChange(true);
            storeSongInfo(song);
            return;
        }
    }
}

public Song getPlayingSong() {
    return currentSong;
}

// //////////////////////////////// Getter/Setter

public boolean toggleShuffle()
{
    return queue.toggleShuffle();
}

public int cycleRepeatMode()
{
    return queue.cycleRepeatMode();
}

public boolean isShuffle()
{
    return queue.isShuffle();
}

public int getRepeatMode()
{
    return queue.getRepeatMode();
}

public void playPrevious()
{
    if (isPlaylistEmpty()) {
    } else {
        // Steps back only with no engine, or a prepared track within rewindThresholdMs of its
        // start; otherwise it reloads the current entry. With 10 s: at 4 s it goes back one track,
        // at 25 s it restarts.
        if (player == null || preparing && player.getCurrentPosition() < rewindThresholdMs)
            queue.moveToPrevious();
        playSongAt(-1);
    }
}

public void playNext()
{
    if (isPlaylistEmpty()) {
    } else {
        queue.moveToNext();
        playSongAt(-1);
    }
}

/**
 * Has a side effect: an empty playlist also shows the notice, resets playback and releases the
 * wake lock.
 */
private boolean isPlaylistEmpty() {
    boolean empty;
    if (playlist.songs.size() > 0)
        empty = false;
    else {
        showEmptyPlaylist();
        empty = true;
    }
    return empty;
}
private void showEmptyPlaylist() {
    KeyboardUtils.showToast(this, R.string.toast_pl_empty);
    stopAndReset();
    releaseWakeLock();
}

public void onSongRemoved(long id) {
    if (currentSong.id == id)
        playNext();
}
/**
 * Returns at once when no track is set (id below 0). Otherwise it reports completion if playing,
 * stops the engine, and replaces currentSong with a new Song before publishing.
 */
private void stopAndReset()
{
    if (currentSong == null || currentSong.id < 0)
        return;
    boolean wasPlaying = isPlaying();
    setPlaying(false);

    preparing = false;
    autoAdvance = true;
    acquireWakeLockTimed();
    updateMetadata(true);
    if (wasPlaying)
        logger.notifyPlaybackChanged(currentSong,
                3, player.getDuration());

        stopPlayback(false);
        currentSong = new Song();
        notifyChange(false);
        storeSongInfo(currentSong);

}
private void broadcastAction(String action)
{
    refreshDisplay();
    Intent intent = new Intent(action);
    intent.putExtra(SONG__POS_KEY, queue.currentIndex());
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    updateWidget();
}
/**
 * Every state change passes through here: controller refresh, local broadcast with the queue
 * index, widget update, and then the notification, made foreground when the argument is true.
 */
private void notifyChange(boolean showNotification)
{
    broadcastAction("___changed");
    showNotification(showNotification);
}

/**
 * Set by a start intent carrying UP_TO_DATE_KEY and consumed by the next updateWidget.
 */
private boolean forceWidgetRefresh;

private void updateWidget() {
    // While lockScreenShown is set, widgets refresh only when a start intent carried the up-to-date
    // extra.
    if (!lockScreenShown || forceWidgetRefresh) {
        forceWidgetRefresh = false;
        WidgetUpdater.updateAll(this);
    }
}
public void setLockScreenShown(boolean shown) {
    lockScreenShown = shown;
}

private long sleepAtMillis = -1L;
private int sleepAfterTracksCount = -1;

/**
 * Any earlier timer is cancelled first. A positive end time wins over a track count, and an end
 * time in the past is scheduled with delay 0.
 */
public void setSleepTimer(long end, int numTracks) {
    cancelSleepTimer();
    if (end > 0) {
        sleepAtMillis = end;
        scheduleSleepTimer(Math.max(0, end - System.currentTimeMillis()));
    } else if (numTracks > 0) {
        sleepAfterTracksCount = numTracks;
    }
}
/**
 * Called once per completion. With an end time, it compares against the clock and clears the time
 * once expired; with a track count, it counts down.
 */
private boolean checkSleepExpired() {
    boolean sleepNow = true;
    if (sleepAtMillis > -1) {
        sleepNow = System.currentTimeMillis() >= sleepAtMillis;
        if (sleepNow)
            sleepAtMillis = -1L;
    } else if (sleepAfterTracksCount > -1) {
        // Decremented once per completed track. With numTracks 3, the first two completions leave
        // 2 and 1, and the third reaches 0, stops and clears the count.
        sleepAfterTracksCount--;
        sleepNow = sleepAfterTracksCount <= 0;
        if (sleepNow)
            sleepAfterTracksCount = -1;
    } else
        sleepNow = false;
    return sleepNow;
}
public long getSleepAtMillis() {
    return sleepAtMillis;
}
public int getSleepAfterTracks() {
    return sleepAfterTracksCount;
}
private Handler sleepHandler = null;
private Runnable sleepRunnable = null;
private void ensureSleepHandler() {
    if (sleepHandler != null)
        sleepHandler.removeCallbacks(sleepRunnable);
    else {
        sleepHandler = new Handler();
        sleepRunnable = new Runnable() {
            // If this returns early, sleepAtMillis stays set, so the next completion's
            // checkSleepExpired sees the expired time and stops there; with 15 s left, the track
            // finishes and playback then stops.
            public void run() {
                if (isPlaying()) {
                    int pos = getCurrentPosition();
                    int dur = getDuration();
                    if (pos > -1 && dur > -1 && dur - pos < EXPIRE_COMMANDS_DELAY)
                        return; // auto stop at track end
                }
                ServiceMusic.startWithAction(
                        ServiceMusic.this,
                        ServiceMusic.KEY_EXTRA_QUIT);

            }
        };
    }
}
private void cancelSleepTimer() {
    sleepAtMillis = -1;
    sleepAfterTracksCount = -1;
    if (sleepHandler != null) {
        sleepHandler.removeCallbacks(sleepRunnable);
    }
}
/**
 * ensureSleepHandler also removes any queued run, so only the newest schedule fires.
 */
private void scheduleSleepTimer(long msAfter) {
    ensureSleepHandler();
    sleepHandler.postDelayed(sleepRunnable, msAfter);
}

private EqualizerController equalizer;
private Handler effectHandler;
private Runnable effectRunnable;
private boolean effectSessionOpen = false;

// / SECTION - Player effects
public EqualizerController getEqualizer() {
    return equalizer;
}

/**
 * With the equalizer disabled, a system effect control session is opened for the engine's session
 * id; otherwise the controller is created once. Listeners are told in both cases.
 */
private void initEqualizer() {
    if (equalizerDisabled) {
        openEffectSession();
    } else
        if (equalizer == null)
            equalizer = new EqualizerController(this, audioSessionId);
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
            ACTION_EQ_CHANGE));
}

/**
 * Equalizer settings are saved on every call; only isFinishing releases the controller or closes
 * the system session.
 */
private void releaseEqualizer(boolean isFinishing) {
    if (equalizerDisabled) {
        if (isFinishing) {
            closeEffectSession();
        }
    } else if (equalizer != null) {
        equalizer.saveSettings();
        if (isFinishing) {
            equalizer.release();
            equalizer = null;
        }
    }
}

private void releaseEqualizerIfNeeded(boolean fully) {
    if (fully) {
        releaseEqualizer(fully);
    }
}

/**
 * Asks the controller to retry effects, for a player that has just started.
 */
private void retryMissingEffects() {
    if (equalizer != null)
        equalizer.scheduleRetry();
}

public int getAudioSessionId() {
    return audioSessionId;
}

// system audio effect control session for the player's audio session
private void openEffectSession() {
    // effectSessionOpen keeps the open and close broadcasts paired, so each open is followed by at
    // most one close.
    if (!effectSessionOpen) {
        broadcastEffectIntent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        effectSessionOpen = true;

    }
}

private void closeEffectSession() {
    if (effectSessionOpen) {
        broadcastEffectIntent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        effectSessionOpen = false;
    }
}

private void broadcastEffectIntent(String intentAction) {
    Intent intent = new Intent(intentAction);
    intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId);
    intent.putExtra("android.media.extra.CONTENT_TYPE", 0x0);
    intent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());

    sendBroadcast(intent);
}

public static boolean equalizerDisabled;

/**
 * Tears down the current mode first, then flips and persists the flag; after
 * TRANSACTION_MARK_DELAY ms the new mode is set up, and effects are retried if playing.
 */
public void toggleEqualizerMode() {
    releaseEqualizer(true);
    equalizerDisabled = !equalizerDisabled;
    Settings2.setEqualizerEnabled(this, !equalizerDisabled);
    if (effectHandler == null) {
        effectHandler = new Handler();
        effectRunnable = new Runnable() {
            @Override
            public void run() {
                if (equalizer == null) {
                    initEqualizer();
                    if (isPlaying())
                        retryMissingEffects();
                }
            }
        };
    }
    effectHandler.postDelayed(effectRunnable, TRANSACTION_MARK_DELAY);
}

/**
 * Static copies of one song's fields for readers without a service instance; storeSongInfo fills
 * them.
 */
public static String currentTitle = "", currentArtist = "", currentAlbum = "",
        currentDataPath = "";
public static long currentAlbumId = -1L;

/**
 * Restores the fields from settings once; a single space marks a search that found nothing, so
 * later calls skip it.
 */
public static void loadLastSongInfo(Context context) {
    if (currentTitle.isEmpty()) {
        restoreLastSong(context);
        if (currentTitle.isEmpty())
            currentTitle = " ";

    }
}
private static void restoreLastSong(Context context) {
    long sourceId = Settings2.getSourceId(context);

    if (sourceId >= 0) {
        Playlist source = Settings2.getSourcePlaylist(context);
        Playlist prev = Settings2.getPlaylist(context);
        source = MediaDbHelper.getInstance(context)
                .findGroupOrDefault(source, prev);
        for (Song item : source.songs) {
            if (item.id == sourceId) {
                storeSongInfo(item);
                break;
            }
        }
    }

}
/**
 * Copies title and artist, song.path into currentAlbum, song.album (the engine's data source) into
 * currentDataPath, and song.lastPlayed (the id passed for artwork) into currentAlbumId.
 */
private static void storeSongInfo(Song item) {
    currentTitle = item.title;
    currentArtist = item.artist;
    currentAlbum = item.path;
    currentAlbumId = item.lastPlayed;
    currentDataPath = item.album;
}

/**
 * In-process binder: a bound client casts the IBinder from onBind and calls getService for direct
 * access to this instance.
 */
public class LocalBinder extends Binder {
    ServiceMusic getService() {
        return ServiceMusic.this;
    }
}

private final IBinder binder = new LocalBinder();
private Handler mainHandler = new Handler();
/**
 * Carries the focus-retry start; stopAndSave and onDestroy remove it so no start follows a pause
 * or shutdown.
 */
private Handler delayedStartHandler = new Handler();

private Runnable delayedStartRunnable = new Runnable() {
    public void run() {
        startPlayer();
    }
};
/**
 * Loaded from settings in onCreate; being static, changes made while the service runs take effect
 * immediately.
 */
public static boolean keepPlayingOnFocusLoss = false;
public static boolean multiTapEnabled = true;
public static boolean quitOnTaskRemove = false;
public static boolean showCloseButton, transparentBackground, lightTheme;
}
