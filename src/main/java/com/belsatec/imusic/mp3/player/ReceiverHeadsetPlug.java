/*
 * Turns boot, wired-headset and Bluetooth A2DP broadcasts into the user's chosen plug action. Boot
 * only refreshes ServicePlug. A wired plug-in maps to plug 1 and an A2DP connection to plug 2.
 * handlePlugEvent then looks up the configured action: 1 opens the main screen, 2 starts playback,
 * 3 does both.
 */
package com.belsatec.imusic.mp3.player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverHeadsetPlug
    extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        int plug = 0;

        // When the receiver is registered, the last sticky headset state is replayed; this guard
        // keeps that replay from counting as a plug-in. The A2DP check below is outside the guard.
        if (!isInitialStickyBroadcast())
        {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            {
                ServicePlug.refreshService(context);
            }
            else
            {
                // A state of 1 means plugged in; unplug events leave plug at 0.
                if (Intent.ACTION_HEADSET_PLUG.equals(action) && intent.getIntExtra("state", -1) == 1)
                {
                    plug = 1;
                }
            }
        }

        if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothA2dp.STATE_CONNECTED)
        {
            plug = 2;
        }
        if (plug > 0)
        {
            handlePlugEvent(context, plug);
        }
    }

    /**
     * Public so other code can trigger the same action for plug 1 (wired) or 2 (Bluetooth); plug 0
     * does nothing.
     */
    public static void handlePlugEvent(Context c, int plug)
    {
        if (plug == 0)
        {
            return;
        }
        final int action = ServicePlug.getPlugAction(c, plug);
        if (action == 2 || action == 3)
        {
            ServiceMusic.startWithAction(c, "_extra_play");
        }

        if (action == 1 || action == 3)
        {
            Intent intent = new Intent(c, ActivityMain.class);
            // NEW_TASK is needed because the activity is started from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        }
    }
}
