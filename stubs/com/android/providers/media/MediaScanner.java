package com.android.providers.media;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device's media scanner, which is not rebuilt here: a Robolectric shadow of
 * MediaScannerConnection.scanFile that reads each file again into the registered media provider
 * stand-in and then reports the scan as done, as the device does after a file changed. It is
 * named in src/test/resources/robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("media");
        MediaProvider provider = client == null ? null : (MediaProvider) client.getLocalContentProvider();
        for (String path : paths) {
            Uri uri = provider == null ? null : provider.scanFile(new File(path));
            if (callback != null) { callback.onScanCompleted(path, uri); }
        }
        if (client != null) { client.close(); }
    }
}
