/*
 * Background service that keeps a ReceiverHeadsetPlug registered for wired-headset and A2DP
 * broadcasts while either plug action is set. Static helpers start or stop it from the settings. A
 * static flag, set in onCreate and cleared in onDestroy, records whether an instance is alive, so
 * the helpers skip redundant start and stop calls.
 */
package com.belsatec.imusic.mp3.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belsatec.imusic.mp3.player.storage.Settings2;

public class ServicePlug
    extends Service
{
    private final ReceiverHeadsetPlug headsetReceiver = new ReceiverHeadsetPlug();

    /**
     * Shared by all instances and built once in the static block, at the highest system priority.
     */
    private static final IntentFilter receiverFilter = new IntentFilter();

    static
    {
        receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        receiverFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        receiverFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }
    /**
     * Per process, so it is false again after the process restarts.
     */
    private static boolean running = false;

    public ServicePlug()
    {
        super();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        running = true;

        // With no action configured, the service stops itself at once and registers nothing.
        if (hasPlugAction(this))
        {
            try
            {
                // A registration failure is ignored, and the service keeps running without a
                // receiver.
                registerReceiver(headsetReceiver, receiverFilter);
            }
            catch (Throwable ignored)
            {
            }
            return;
        }
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        running = false;
        // unregisterReceiver throws if nothing was registered, as happens when onCreate stopped
        // early; that exception is swallowed.
        try
        {
            unregisterReceiver(headsetReceiver);
        }
        catch (Throwable ignored)
        {
        }
    }

    public static boolean hasPlugAction(Context c)
    {
        return Settings2.getHeadsetPlugAction(c) > 0 ||
                Settings2.getHeadsetBtPlugAction(c) > 0;
    }

    /**
     * -1 means no specific plug, so only the stored settings decide.
     */
    public static void refreshService(Context c)
    {
        updateService(c, -1);
    }

    public static void updateService(Context c, int plug)
    {
        // A positive plug forces a start even when both settings are 0; onCreate then checks the
        // settings again and may stop the service.
        if (plug > 0 || hasPlugAction(c))
        {
            if (!running)
            {
                c.startService(new Intent(c, ServicePlug.class));
            }
        }
        else
        {
            if (running)
            {
                c.stopService(new Intent(c, ServicePlug.class));
            }
        }
    }

    /**
     * Maps plug 1 to the wired setting and plug 2 to the Bluetooth setting; any other value gives
     * 0.
     */
    public static int getPlugAction(Context context, int plug)
    {
        int action = 0;
        if (plug == 1)
        {
            action = Settings2.getHeadsetPlugAction(context);
        }
        else if (plug == 2)
        {
            action = Settings2.getHeadsetBtPlugAction(context);
        }
        return action;
    }

}
