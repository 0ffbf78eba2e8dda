/*
 * Converts audio-becoming-noisy and media-button broadcasts into command strings for ServiceMusic.
 * Most keys map straight to a command on key-down. With multi-tap enabled, headset-hook presses
 * are counted in static state that lives across receiver instances, and are resolved by a timer
 * 500 ms after the last press.
 */
package com.belsatec.imusic.mp3.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Broadcast receiver to handle media key events
 */
public class ReceiverRemoteControl
    extends BroadcastReceiver
{
    /**
     * Static so the press count survives between broadcasts. The handler and runnable are created
     * once, on the first multi-tap press, and the runnable keeps the context from that first call.
     */
    private static Runnable delayedKeyAction;
    private static int pressCount;
    private static Handler handler;

    public ReceiverRemoteControl()
    {
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String action = intent.getAction();
        final String command;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Audio is becoming noisy (e.g. headphones pulled out), so playback is paused.
            command = "_extra_pause";
            ServiceMusic.startWithAction(context, command);
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null)
            {
                // Only key-down events are handled, so one physical press is counted once.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // With multi-tap off, the hook key is a plain play/pause toggle.
                            if (!ServiceMusic.multiTapEnabled)
                            {
                                command = "_extra_play_pause";
                                break;
                            }
                            // Count presses within 500 ms: one toggles play, two skip forward, three go back
                            if (handler == null)
                            {
                                handler = new Handler();
                                delayedKeyAction = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        String command = null;
                                        // Modulo 3 wraps the count: 1 is play/pause, 2 is next, 3
                                        // gives 0, which is previous, and 4 wraps to play/pause
                                        // again.
                                        switch (pressCount % 3)
                                        {
                                            case 2:
                                                command = "_extra_next_";
                                                break;
                                            case 1:
                                                command = "_extra_play_pause";
                                                break;
                                            case 0:
                                                command = "_extra_prev_";
                                                break;
                                        }
                                        pressCount = 0;
                                        ServiceMusic.startWithAction(context, command);
                                    }
                                };
                            }
                            // Each press cancels the pending run and restarts the 500 ms wait;
                            // presses at 0, 300 and 600 ms fire once at 1100 ms with a count of 3,
                            // giving previous.
                            pressCount++;
                            handler.removeCallbacks(delayedKeyAction);
                            handler.postDelayed(delayedKeyAction, 500);
                        // The hook case has no break, so it falls into default: command becomes
                        // null, and the timed runnable sends the real command later.
                        default:
                            command = null;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            command = "_extra_play_pause";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            command = "_extra_prev_";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            command = "_extra_next_";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            command = "_extra_pause";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            command = "_extra_play";
                            break;
                    }
                    // Reached for every key-down, including unmapped keys and scheduled hook
                    // presses, where command is null.
                    ServiceMusic.startWithAction(context, command);
                }
            }
        }
    }
}
