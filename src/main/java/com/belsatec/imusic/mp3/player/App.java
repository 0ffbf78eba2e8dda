/*
 * Sets up the process when the application starts. It initializes the Bootstrap library, keeps the
 * application context in a static for getAppContext, loads the audio-focus setting with one retry,
 * and loads ServiceMusic's default artwork.
 */
package com.belsatec.imusic.mp3.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.admin.can.core.Bootstrap;

import com.belsatec.imusic.mp3.player.storage.LogUtils;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.lansalor.allatin.ClientConfig;
import com.lansalor.allatin.analytics.EventHandler;

public class App
    extends Application
{
    /**
     * Null until onCreate runs, and assigned only after initLibrary returns.
     */
    private static Context appContext;

    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initLibrary();
        appContext = getApplicationContext();
        try
        {
            Log.d("_iLog:", "App_Id");
        }
        catch (Throwable e)
        {
        	LogUtils.logException(e);
        }
        initReserved();

        // A failed load is logged and tried once more; a second failure is only logged, and
        // startup continues.
        try
        {
            Settings2.loadAudioFocus(this);
        }
        catch (Throwable e)
        {
            LogUtils.logMessage(Log.ERROR, "PF", "pps.");
            LogUtils.logException(e);
            try
            {
                Settings2.loadAudioFocus(this);
            }
            catch (Throwable ee)
            {
                LogUtils.logMessage(Log.ERROR, "PF--2", "pps.--2");
                LogUtils.logException(ee);
            }
        }
        ServiceMusic.loadDefaultArt(this);
    }

    private void initLibrary()
    {
        Bootstrap.init(this, new ClientConfig(), new EventHandler());

    }

    @SuppressWarnings("EmptyMethod")
    private void initReserved()
    {
    }

}
