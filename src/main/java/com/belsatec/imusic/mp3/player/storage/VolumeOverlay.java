/*
 * Turns vertical drags on a button into volume steps for the music stream. The constructor
 * attaches a touch listener that sorts each gesture: sideways drift past the slop abandons it, and
 * vertical drift past the slop starts adjusting. While adjusting, each further threshold of
 * vertical travel calls adjustVolume, which changes the stream and refreshes the percentage text,
 * the overlay and the icon. On release or cancel the saved drawable is restored, the overlay fades
 * out, and a synthetic move clears the pressed state. fadeAnimator is shared between the release
 * path and adjustVolume, which cancels a pending fade so the overlay stays up.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.R;

/**
 * Turns vertical swipes on a button into media-volume adjustments and shows
 * the current volume level in an overlay while swiping.
 */
public class VolumeOverlay {
    private ImageButton button;
    private View overlayView;
    private TextView volumeText;
    private AudioManager audioManager;
    private float density;
    private int touchSlop;
    private ViewPropertyAnimator fadeAnimator;

    public VolumeOverlay(ImageButton owner, TextView volumeText, View overlayView) {
        button = owner;
        this.volumeText = volumeText;
        // When no separate overlay is given, the text view itself is shown and faded, so
        // overlayView is null only when volumeText is null too.
        this.overlayView = overlayView != null ? overlayView : this.volumeText;
        audioManager = (AudioManager) button.getContext().getSystemService(Context.AUDIO_SERVICE);
        density = button.getResources().getDisplayMetrics().density;
        // Slop is 7 dp in pixels, e.g. density 2.0 gives 14 px.
        touchSlop = (int) (7.0f * density);
        installTouchListener();
    }

    // Sends a move event far outside the view so it drops its pressed state.
    private static void cancelTouch(View v) {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -10000.0f, -10000.0f, 0);
        v.dispatchTouchEvent(cancel);
    }

    private void installTouchListener() {
        // A one-element array lets the anonymous listener write the vertical offset into a local
        // of the enclosing method.
        final int[] dy = new int[1];
        button.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            private int threshold;
            private boolean adjusting;
            private boolean ignoring;
            private Drawable savedDrawable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        adjusting = false;
                        ignoring = false;
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // One step needs 30 dp of travel, e.g. 90 px at density 3.0.
                        threshold = (int) (density * 30.0f);
                        // Returning false on down lets the button's own press and click handling
                        // see the gesture; the listener only consumes moves while adjusting and
                        // the up that ends an adjustment.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Once a gesture has gone sideways it stays ignored until the next down.
                        if (ignoring) return false;
                        dy[0] = (int) (event.getRawY() - startY);
                        if (!adjusting) {
                            int dx = (int) (event.getRawX() - startX);
                            // Sideways is tested first, so a diagonal drift past the slop on both
                            // axes (dx 20, dy 20, slop 14) is ignored rather than adjusted.
                            if (Math.abs(dx) > touchSlop) {
                                ignoring = true;
                                return false;
                            }
                            if (Math.abs(dy[0]) > touchSlop) {
                                adjusting = true;
                                savedDrawable = button.getDrawable();
                                // Delta 0 only reads the current level, so the overlay appears at
                                // that level before any step is taken.
                                adjustVolume(0, true);
                            }
                        }
                        if (adjusting) {
                            int absDy = dy[0] < 0 ? -dy[0] : dy[0];
                            if (absDy >= threshold) {
                                // Resetting the start point makes each step relative to where the
                                // last one fired, so travel beyond the threshold is not carried
                                // over.
                                startX = event.getRawX();
                                startY = event.getRawY();
                                // Screen y grows downward, so a negative offset is an upward drag
                                // and raises the volume.
                                adjustVolume(dy[0] < 0 ? 1 : -1, false);
                            }
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Gestures that never started adjusting return false so a normal click
                        // still completes.
                        if (!adjusting) return false;
                        if (savedDrawable != null) {
                            button.setImageDrawable(savedDrawable);
                            if (overlayView != null) {
                                // The 555 ms delay keeps the level readable for a moment, and the
                                // overlay is set to GONE only once the fade ends.
                                fadeAnimator = overlayView.animate().alpha(0.0f).setStartDelay(555L)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator a) {
                                                overlayView.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        }
                        adjusting = false;
                        // With the start point far away, any move arriving before the next down
                        // sees a huge dx and is ignored.
                        startX = -10000.0f;
                        startY = -10000.0f;
                        cancelTouch(v);
                        // Consuming the up keeps a swipe from also counting as a click on the
                        // button.
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Delta +1 raises, -1 lowers and 0 only reads the level; forceIcon is passed only by the first
     * call of a gesture.
     */
    private void adjustVolume(int delta, boolean forceIcon) {
        int max;
        int volume;
        try {
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (delta != 0) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        delta > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            }
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignored) {
            return;
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (volumeText != null) {
            // Integer percentage of the maximum, e.g. volume 7 of max 15 gives 700 / 15 = 46.
            volumeText.setText(String.valueOf(volume * 100 / max));
        }
        if (overlayView != null) {
            overlayView.setAlpha(1.0f);
            overlayView.setVisibility(View.VISIBLE);
        }
        // Level 0 shows the mute icon and any higher level the volume-up icon; forceIcon matters
        // only for a negative level.
        if (volume > -1) {
            button.setImageResource(iconForVolume(volume));
        } else if (forceIcon) {
            button.setImageResource(R.drawable.g_volume_up);
        }
    }

    private int iconForVolume(int volume) {
        return volume < 1 ? R.drawable.g_volume_mute : R.drawable.g_volume_up;
    }
}
