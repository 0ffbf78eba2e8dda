/*
 * Builds the analytics files manager on a worker thread. It ties an event file store under the
 * provided files directory to a session file writer and a transformer. The store uses one file
 * name for the current file and one for files waiting to send.
 */
package com.lansalor.allatin.analytics;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

import app.admin.can.core.services.common.Transformer;
import app.admin.can.core.services.events.EventFileStore;
import app.admin.can.core.services.persistence.FilesDirProvider;

class FilesManagerProvider {
    final Context context;
    final FilesDirProvider filesDirProvider;

    public FilesManagerProvider(Context context, FilesDirProvider filesDirProvider) {
        this.context = context;
        this.filesDirProvider = filesDirProvider;
    }

    public AnswersFilesManager createFilesManager() throws IOException {
        // Calling this on the main thread throws at once, before any file is touched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("AnswersFilesManagerProvider cannot be called on the main thread");
        }

        final SessionFileWriter sessionFileWriter = new SessionFileWriter();
        final Transformer transformer = new Transformer();
        // The directory comes from the provider on each call, so no file path is stored here.
        final EventFileStore fileStore = new EventFileStore(context, filesDirProvider.getFilesDir(), "session_analytics.tap", "session_analytics_to_send");
        return new AnswersFilesManager(context, sessionFileWriter, transformer, fileStore);
    }
}
