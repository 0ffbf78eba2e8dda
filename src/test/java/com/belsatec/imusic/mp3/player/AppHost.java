package com.belsatec.imusic.mp3.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.belsatec.imusic.mp3.player.storage.Settings2;
import com.belsatec.imusic.mp3.player.storage.TrackSorter;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start, as a device would do it: the media provider stand-in on a folder of
 * audio files, the storage permission granted, the player given those files, ServiceMusic started
 * and bound, then the activity the manifest marks as launcher (the first, or the one named).
 */
public class AppHost {

    public static ServiceMusic service;
    private static ServiceController<ServiceMusic> serviceController;
    private static ActivityController<? extends Activity> started;

    public static ActivityController<? extends Activity> start(File folder, String launcher) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier start in this test ends first, as with the process that ran it (an earlier
        // test's app is gone with its environment).
        if (service != null && service.getApplication() == app) {
            started.close();
            serviceController.destroy();
        }
        // A new process: no helper or cached preferences left over from an earlier start.
        Field instance = MediaDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field prefs = Settings2.class.getDeclaredField("cachedPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // nor equalizer settings
        for (String field : new String[]{"settingsLoaded", "bandsInitialized", "enabled"})
            ReflectionHelpers.setStaticField(EqualizerController.class, field, false);
        ReflectionHelpers.setStaticField(EqualizerController.class, "bandLevels", null);
        Settings2.themeMode = -1;
        TrackSorter.preferYear = false;
        // As a device starts an app that targets Android 7 or later: a file:// Uri that leaves it throws.
        if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
            ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        MediaProvider.register(folder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        addMediaInfo(folder);

        Intent serviceIntent = new Intent(app, ServiceMusic.class);
        serviceController = Robolectric.buildService(ServiceMusic.class, serviceIntent).create().startCommand(0, 1);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMusic.class), service.onBind(serviceIntent));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The app's own launcher unless another one is named.
        String name = null;
        for (ResolveInfo info : launchers)
            if (launcher == null ? info.activityInfo.name.startsWith(app.getPackageName() + ".")
                    : info.activityInfo.name.equals(launcher)) name = info.activityInfo.name;
        started = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), main.setClassName(app, name)).setup();
        settle();
        return started;
    }

    private static void addMediaInfo(File file) throws Exception {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) addMediaInfo(f);
        } else if (!file.getName().endsWith(".m3u")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(AudioFileIO.read(file).getAudioHeader().getTrackLength() * 1000, 0));
        }
    }

    /** Lets the background loads finish and their results reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown on the screen, in view order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static void savePng(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
