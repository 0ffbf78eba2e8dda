/*
 * Static helpers for an activity or context: layout direction, showing and hiding the soft
 * keyboard, email and share intents, toasts, network checks, a background server ping, and saving
 * a song as the ringtone. The ringtone flow keeps its progress toast in currentToast and cancels
 * it once copying or scanning finishes. requestServer rotates through the encoded server list
 * through the shared serverIndex. Helpers that may run off the main thread post their UI work to
 * it.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.storage.license.LicenseStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class KeyboardUtils {

    /**
     * Inverts the not_rtl boolean resource, so RTL is reported whenever that resource resolves to
     * false for the current configuration.
     */
    public static boolean isRtl(final Context context) {
        return !context.getResources().getBoolean(R.bool.not_rtl);
    }

    public static boolean isLtr(final Context context) {
        return !isRtl(context);
    }

    public static void showKeyboard(final Activity activity, final View view) {
        // Handler() binds to the calling thread's Looper, so the caller needs one. After 99 ms it
        // switches the window to always-visible input, focuses the view, and only then requests
        // the keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setKeyboardAdjust(activity, true);

                if (view != null) {
                    view.requestFocus();
                }

                final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 99);
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // The focused view's window token is used when there is one; with no focus a null
            // token is passed instead.
            final View view = activity.getCurrentFocus();
            if (view != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                manager.hideSoftInputFromWindow(null, 0);
            }
        }

        // Runs even when no InputMethodManager is found, so the window still ends in always-hidden
        // mode.
        KeyboardUtils.setKeyboardAdjust(activity, false);
    }

    /**
     * Maps showing to SOFT_INPUT_STATE_ALWAYS_VISIBLE and otherwise to ALWAYS_HIDDEN; a null
     * activity is ignored.
     */
    private static void setKeyboardAdjust(final Activity activity, final boolean showing) {
        if (activity != null) {
            int mode;
            if (showing) {
                mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            } else {
                mode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            }

            activity.getWindow().setSoftInputMode(mode);
        }
    }

    public static void sendEmail(final Context context, final String[] addresses,
            final String subject) {

        sendEmail(context, addresses, subject, null);
    }

    public static void sendEmail(final Context context, final String[] addresses,
            final String subject, final String body) {

        // ACTION_SENDTO with a bare mailto: URI limits the choice to email handlers; NEW_TASK lets
        // a non-activity context start it.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        // When no app handles the intent, nothing happens and no error is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////// TOASTS
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Toast showToast(final Context context, final int id, final int gravity) {
        // Shown at the given gravity with zero offsets and returned so the caller can cancel it
        // later.
        Toast toast = Toast.makeText(context, id, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);

        toast.show();
        return toast;
    }

    public static Toast showToast(final Context context, final String text, final int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);

        toast.show();
        return toast;
    }

    /**
     * Holds the progress toast from downloadRingtone. cancelToast swallows any failure, including
     * a null currentToast, and always clears the field.
     */
    private static Toast currentToast;
    private static void cancelToast() {
        try {
            currentToast.cancel();
        } catch (Throwable t) {
            // do nothing
        }
        currentToast = null;
    }
    private static Toast showToastCentered(final Context context, final String text, final int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
        return toast;
    }
    public static Toast showToast(final Context context, final String text) {
        return showToastCentered(context, text, Toast.LENGTH_LONG);
    }
    public static Toast showShortToast(final Context context, final String text) {
        return showToastCentered(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast showToast(final Context context, final int id) {
        return showToast(context, context.getString(id));
    }
    public static Toast showShortToast(final Context context, final int id) {
        return showShortToast(context, context.getString(id));
    }

    // Called from worker threads (library loads, the service), so the toast is posted to the main
    // thread.
    public static void showStorageDenied(final Context context) {
        postToast(context, R.string.access_denied);
    }
    public static void showPermissionMissing(final Context context) {
        postToast(context, R.string.perms_explain_sd);
    }
    /**
     * A Handler on the main Looper lets the toast be requested from any thread.
     */
    private static void postToast(final Context context, final int id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, id);
            }
        });
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////// NETWORK
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network exists, which counts as unavailable.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Shows a short offline message when disconnected and returns the same flag.
     */
    public static boolean checkNetwork(final Context context) {
        final boolean isConnected = isNetworkAvailable(context);
        if (!isConnected) {
            showShortToast(context, R.string.msg_inet_required);
        }

        return isConnected;
    }

    /**
     * Starts at -1 so the first pre-increment in requestServer selects entry 0.
     */
    private static int serverIndex = -1;
    private static int retryCount = 0;

    /**
     * Each entry is passed through LicenseStore.decrypt with key before use; requestServer takes
     * them in turn.
     */
    private static final String[] encodedURLs = {
        "bVuhFcvyCpqloM1Cyoz8w1EhGihdYflheFvvys8F9rk=",
        "TqQebER/jDISNuz92RMoEby48iBdsGo+0lFKEDXQ1FY="
    };

    /**
     * Sixteen-byte array handed to LicenseStore.decrypt along with each entry of encodedURLs.
     */
    private static byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 };

    /**
     * Offline results arrive on the caller's thread; every other result arrives on a background
     * thread, so listeners must post any UI work themselves.
     */
    public interface RemoteConfigListener {
        /**
         * @param code 0 if the server answered, 1 on socket or security errors,
         * -1 otherwise.
         */
        void onResult(int code);
    }

    /**
     * Opens the URL and reads one line; any answer, even an empty one, counts as success.
     * UnknownHostException and SocketException are subclasses of IOException, so they must be
     * caught before it. The finally block closes the reader and ignores close failures.
     */
    private static int pingUrl(final String url) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                        new URL(url).openStream()
                    )
            );

            reader.readLine();
            return 0;

        } catch (UnknownHostException e) {
            return -1;
        } catch (SocketException e) {
            return 1;
        } catch (IOException e) {
            return -1;
        } catch (SecurityException e) {
            return 1;
        } catch (Throwable t) {
            LogUtils.logException(t);
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {
                    // do nothing
                }
            }
        }
    }

    /**
     * With a null listener nothing is done at all.
     */
    public static void requestServer(final Context context, final RemoteConfigListener listener) {
        if (listener != null) {
            final ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // no network available
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                listener.onResult(-1);
                return;
            }

            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // cycle through the servers on each request
                    // (the setting "imusic.config.url" points the ping at a server of one's own)
                    final String url = System.getProperty("imusic.config.url");
                    // serverIndex is pre-incremented and then reduced modulo the list length: -1
                    // becomes 0, then 1, then 2 % 2 = 0 again.
                    final int res = pingUrl(url != null ? url :
                        LicenseStore.decrypt(
                            encodedURLs[serverIndex = ++serverIndex % encodedURLs.length], key)
                        );

                    listener.onResult(res);
                }

            });
            thread.start();
        }
    }

    public static void launchMain(final Context context) {
        // Wraps the main activity launch in a PendingIntent (request code 0, no flags) and sends
        // it; a cancelled intent is ignored.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, ActivityMain.class), 0);

        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // do nothing
        }
    }

    public static void downloadRingtone(final Activity activity, final Song song) {
        // A fixed file name is used, so each call overwrites the previous ringtone copy.
        final String ringtonesDir = Environment.getExternalStorageDirectory().getPath()
                + "/media/audio/ringtones/";
        final String ringtonePath = ringtonesDir + "ringtone.Mezzo.mp3";

        // The "..." toast is kept in currentToast so the error path or the scan callback can
        // cancel it.
        currentToast = showShortToast(activity, "...");
        Thread saver = new Thread(new Runnable() {

            @Override
            public void run() {
                // Copying runs on a new thread; the file at song.album is the copy source, and
                // copyFile is skipped when the directory cannot be created.
                if (StorageUtils.createDirectory(ringtonesDir)
                        && StorageUtils.copyFile(song.album, ringtonePath)) {

                    scanAndSetRingtone(activity, ringtonePath, song.title);
                } else {
                    // Toasts must be shown on the UI thread, so the error toast is posted there.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            KeyboardUtils.cancelToast();
                            KeyboardUtils.showShortToast(activity, "Error: I/O");
                        }
                    });
                }
            }

        });
        saver.start();
    }

    private static void scanAndSetRingtone(final Activity activity,
            final String filePath, final String title) {

        // The scan registers the copied file with MediaStore; the callback runs on a thread other
        // than the UI thread, which is why the result is posted back through runOnUiThread.
        MediaScannerConnection.scanFile(activity, new String[] { filePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.TITLE, title);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        // set new ringtone
                        Uri ringUri = MediaStore.Audio.Media.getContentUriForPath(path);
                        boolean success = false;
                        // The default ringtone is set only if at least one MediaStore row whose
                        // DATA equals the scanned path was updated; any exception from
                        // setActualDefaultRingtoneUri leaves success false.
                        if (activity.getContentResolver()
                                .update(ringUri, values,
                                        MediaStore.MediaColumns.DATA + "=?",
                                        new String[] { path }) > 0) {

                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(activity,
                                        RingtoneManager.TYPE_RINGTONE, uri);

                                success = true;
                            } catch (Exception e) {
                                // do nothing
                            }
                        }

                        final String str = success ? "Done" : "Error";
                        // Copied into a final local because the anonymous Runnable cannot capture
                        // success, which is reassigned.
                        final boolean succ = success;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelToast();
                                showShortToast(activity, str);

                                if (succ) {
                                    ((ActivityMain) activity).refreshFromService();
                                }
                            }
                        });
                    }

                });
    }

    public static void shareSong(Context context, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.setType("audio/*");

        context.startActivity(Intent.createChooser(intent,
                context.getResources().getText(R.string._song_more_share)));
    }

    /**
     * Returns whether any activity resolves the intent and shows a shrug toast when none does.
     */
    public static boolean resolveOrToast(final Context context, final Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return true;
        } else {
            showShortToast(context, "¯\\_(ツ)_/¯");
            return false;
        }
    }

    public static boolean resolveExported(final Context context,
            final Intent intent, final boolean toast) {
        // The intent's own flags serve as resolve flags; a resolved activity that is not exported
        // counts as unavailable, and the toast shows only when toast is true.
        final ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(),
                intent.getFlags());

        if (info != null && info.exported) {
            return true;
        } else {
            if (toast) {
                showShortToast(context, "¯\\_(ツ)_/¯");
            }
            return false;
        }
    }

}
