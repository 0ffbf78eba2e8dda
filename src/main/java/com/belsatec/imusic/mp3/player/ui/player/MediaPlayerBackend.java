/*
 * Wraps Android's MediaPlayer behind PlayerBase and keeps its own state flag, so each call reaches
 * the player only in the states where it applies. setDataSource resets and prepares
 * asynchronously; onPrepared moves to PAUSED and records the duration, and start then seeks to the
 * tracked position and plays. While playing, the position is worked out from the wall clock since
 * playStartTime plus savedPosition, not asked of the player. Volume fades step on a Handler every
 * fadeDuration milliseconds. Failures go through handleError to the error listener, and on to
 * completion if that listener returns false.
 */
package com.belsatec.imusic.mp3.player.ui.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

public class MediaPlayerBackend extends PlayerBase implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private android.media.MediaPlayer player;
    /**
     * Holds exactly one of the flags below; isPlaying and isPaused test it against masks of
     * several flags.
     */
    private int state = MEDIAPLAYER_IDLE;
    // state values
    static final int MEDIAPLAYER_NONE = 0x000;
    private static final int MEDIAPLAYER_IDLE = 0x001;
    private static final int MEDIAPLAYER_PREPARING = 0x004;
    private static final int MEDIAPLAYER_PLAYING = 0x010;
    static final int MEDIAPLAYER_PAUSED = 0x020;
    private static final int MEDIAPLAYER_STOPPED = 0x040;
    static final int MEDIAPLAYER_COMPLETED = 0x080;
    private static final int MEDIAPLAYER_RELEASED = 0x100;

    /**
     * Position in milliseconds at the last prepare, pause, seek, stop or completion;
     * getCurrentPosition starts from it.
     */
    private int savedPosition = 0;
    private long playStartTime = 0;

    private int durationMs = 0;
    private boolean fadingIn;
    private float fadeProgress;
    private boolean seekPending = false;

    private float volume = 1f;

    private float fadeStep = 0.05f;
    /**
     * With a step of 0.05 a fade has 20 ticks, and 1543 / 20 = 77.15 is cut to 77 ms per tick,
     * about 1540 ms for a full fade.
     */
    private long fadeDuration = (long) (1543 / (1f / fadeStep));

    private Handler handler = new Handler();
    private Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            onFadeTick();
        }
    };

    public MediaPlayerBackend(Context context) {
        player = new android.media.MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public boolean isPlaying() {
        // True once a track is loaded and playing, paused or completed, and false while idle,
        // preparing, stopped, released or after an error.
        return (((MEDIAPLAYER_PLAYING | MEDIAPLAYER_PAUSED | MEDIAPLAYER_COMPLETED) & state) != 0);
    }

    @Override
    public boolean isPaused() {
        return (((MEDIAPLAYER_PLAYING | MEDIAPLAYER_PAUSED) & state) != 0);
    }

    @Override
    public void setDataSource(String path) {
        // A released player is left alone; any other state is reset and starts a fresh
        // asynchronous prepare from position 0.
        switch (state) {
            case MEDIAPLAYER_RELEASED:
                break;
            default:
                state = MEDIAPLAYER_PREPARING;
                savedPosition = 0;
                try {
                    player.reset();
                    player.setDataSource(path);
                    player.prepareAsync();
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }
    }

    @Override
    public void start() {
        // STOPPED prepares again and then falls through, with no break, into the seek-and-start
        // path it shares with PAUSED and COMPLETED; in any other state, such as PREPARING, start
        // does nothing.
        switch (state) {
            case MEDIAPLAYER_STOPPED:
                try {
                    // A stopped player is prepared again before it can start.
                    player.prepare();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            case MEDIAPLAYER_PAUSED:
            case MEDIAPLAYER_COMPLETED:
                try {
                    player.seekTo(getCurrentPosition());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    player.start();
                    state = MEDIAPLAYER_PLAYING;
                    playStartTime = System.currentTimeMillis();
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }
    }

    @Override
    public void pause() {
        switch (state) {
            case MEDIAPLAYER_PLAYING:
                try {
                    // The position is read before the state changes, because getCurrentPosition
                    // only counts elapsed time while PLAYING.
                    int position = getCurrentPosition();
                    state = MEDIAPLAYER_PAUSED;
                    savedPosition = position;
                    player.pause();
                    state = MEDIAPLAYER_PAUSED;
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }
    }

    @Override
    public void seekTo(int seekToMs) {
        switch (state) {
            case MEDIAPLAYER_PAUSED:
            case MEDIAPLAYER_PLAYING:
            case MEDIAPLAYER_COMPLETED:
                try {
                    player.seekTo(seekToMs);
                    // Restarting the clock together with savedPosition makes counting go on from
                    // the new point: a seek to 30000 reads as 32000 two seconds later.
                    playStartTime = System.currentTimeMillis();
                    savedPosition = seekToMs;
                    seekPending = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }
    }

    @Override
    public void setVolume(float vol) {
        // Cancelling the pending tick makes a direct volume change end any running fade.
        handler.removeCallbacks(fadeRunnable);
        this.volume = vol;
        applyVolume();
    }

    private void applyVolume() {
        if (state != MEDIAPLAYER_RELEASED)
            player.setVolume(volume, volume);
    }

    @Override
    public void fadeTo(float target) {
        // A target below -0.1 means start from the current volume; both paths call startFade with
        // isFadeIn true, so the fade always rises to maxVolume.
        this.startFade(true, target < -0.1f ? this.volume : target);
    }

    // --- fade in/out routines ---

    private void startFade(boolean isFadeIn, float startVolume) {
        this.fadingIn = isFadeIn;
        this.setVolume(startVolume);
        // The arc function maps the start volume back to the progress the matching ease curve
        // gives it: a volume of 0.5 yields progress 0.5, leaving ten ticks to reach 1.
        this.fadeProgress = isFadeIn ? arcFadeIn(this.volume) : arcFadeOut(this.volume);
        handler.postDelayed(fadeRunnable, fadeDuration);
    }

    private void onFadeTick() {
        // Removing callbacks first ensures at most one tick is ever pending.
        handler.removeCallbacks(fadeRunnable);
        if (this.state == MEDIAPLAYER_RELEASED)
            return;

        // fade progress -> 1
        this.fadeProgress += fadeStep;

        // schedule next tick, or finish fade if done
        if (this.fadeProgress < 1) {
            handler.postDelayed(fadeRunnable, fadeDuration);
            this.volume = this.fadingIn ? easeInCosine(this.fadeProgress) : easeOutCosine(this.fadeProgress);
        } else {
            this.volume = this.fadingIn ? maxVolume() : 0;
        }
        applyVolume();
    }

    private static float easeInCosine(float x) {
        return (float) (Math.cos((1f - x) * Math.PI) * 0.5 + 0.5);
    }

    private static float easeOutCosine(float x) {
        return (float) (Math.cos(x * Math.PI) * 0.5 + 0.5);
    }

    private static float arcFadeIn(float x) {
        return (float) (1.0 - Math.acos((x - 0.5) * 2.0) * 0.3183098861837907);
    }

    private static float arcFadeOut(float x) {
        return (float) (Math.acos((x - 0.5) * 2.0) * 0.3183098861837907);
    }

    public static float maxVolume() {
        return 1f;
    }

    public static float getPlaybackSpeed() {
        return 1f;
    }

    @Override
    public int getDuration() {
        return durationMs;
    }

    @Override
    public int getCurrentPosition() {
        if (state == MEDIAPLAYER_PLAYING) {
            // With savedPosition 10000 and playback started 2500 ms ago this returns 12500, capped
            // at durationMs.
            int trackMs = (int) (System.currentTimeMillis() - playStartTime);
            trackMs += savedPosition;
            if (trackMs >= durationMs)
                trackMs = durationMs;
            return trackMs;
        } else
            return savedPosition;
    }

    @Override
    public void stop() {
        switch (state) {
            case MEDIAPLAYER_PLAYING:
            case MEDIAPLAYER_PAUSED:
            case MEDIAPLAYER_COMPLETED:
                try {
                    player.stop();
                    // After stop the state is STOPPED with position 0; start prepares it again.
                    state = MEDIAPLAYER_STOPPED;
                    savedPosition = 0;
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }
    }

    /**
     * Marks the track as played to its end, without calling the completion listener.
     */
    @Override
    public void complete() {
        state = MEDIAPLAYER_COMPLETED;
        savedPosition = durationMs;
    }

    @Override
    public void reset() {
        // From IDLE, PREPARING or RELEASED reset does nothing.
        switch (state) {
            case MEDIAPLAYER_NONE:
            case MEDIAPLAYER_PAUSED:
            case MEDIAPLAYER_STOPPED:
            case MEDIAPLAYER_PLAYING:
            case MEDIAPLAYER_COMPLETED:
                try {
                    state = MEDIAPLAYER_IDLE;
                    savedPosition = 0;
                    player.reset();
                } catch (Throwable t) {
                    t.printStackTrace();
                    handleError();
                }
        }

    }

    @Override
    public void release() {
        if (state != MEDIAPLAYER_RELEASED) {
            try {
                state = MEDIAPLAYER_IDLE;
                savedPosition = 0;
                // The state becomes RELEASED before the player is released, so applyVolume and
                // fade ticks stop touching it even if release throws.
                state = MEDIAPLAYER_RELEASED;
                player.release();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void setAudioSessionId(int id) {
        // The session id is only applied while IDLE, that is after reset and before setDataSource.
        if (state == MEDIAPLAYER_IDLE) {
            try {
                player.setAudioSessionId(id);
            } catch (Throwable t) {
                t.printStackTrace();
                handleError();
            }
        }
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared track waits paused at position 0 until start is called.
        state = MEDIAPLAYER_PAUSED;
        savedPosition = 0;
        durationMs = mp.getDuration();
        preparedListener.onPrepared(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After an error the state is NONE and stays NONE here.
        if (state != MEDIAPLAYER_NONE)
            state = MEDIAPLAYER_COMPLETED;
        savedPosition = durationMs;
        completionListener.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Duration and position are cleared, and the error listener's result is returned to
        // MediaPlayer.
        state = MEDIAPLAYER_NONE;
        durationMs = savedPosition = 0;
        return errorListener.onError(this, what, extra);
    }

    private void handleError() {
        // The listener gets 777 for both codes; if it returns false, onCompletion runs, but since
        // onError already set NONE, the state stays NONE and the position becomes the cleared
        // duration 0.
        if (!onError(player, 777, 777))
            onCompletion(player);
    }
}
