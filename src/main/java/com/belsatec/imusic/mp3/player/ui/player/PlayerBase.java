/*
 * Abstract contract for an audio player: loading, playback control, volume and fades, seeking,
 * audio session id and timing queries. Backends report back through three listener interfaces,
 * which setListeners fills from a single object.
 */
package com.belsatec.imusic.mp3.player.ui.player;

public abstract class PlayerBase {
    public static boolean debug = false;

    protected PreparedListener preparedListener;
    protected CompletionListener completionListener;
    protected ErrorListener errorListener;

    public interface PreparedListener {
        void onPrepared(PlayerBase pb);
    }

    public interface CompletionListener {
        void onCompletion(PlayerBase pb);
    }

    public interface ErrorListener {
        boolean onError(PlayerBase pb, int what, int extra);
    }

    /**
     * The same object is cast to all three interfaces, so it must implement each one or a
     * ClassCastException is thrown; null leaves all three null.
     */
    public void setListeners(Object listeners) {
        preparedListener = (PreparedListener) listeners;
        completionListener = (CompletionListener) listeners;
        errorListener = (ErrorListener) listeners;
    }

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract void setDataSource(String path);

    public abstract void start();

    public abstract void fadeTo(float target);

    public abstract void setVolume(float vol);

    public abstract void seekTo(int progressMs);

    public abstract void pause();

    public abstract void stop();

    public abstract void complete();

    public abstract void reset();

    public abstract void release();

    public abstract void setAudioSessionId(int sessionId);

    public abstract int getAudioSessionId();

    public abstract int getDuration();

    public abstract int getCurrentPosition();
}
