/*
 * Shows a dialog that loads an audio file's tags on a background task, lets the user edit title,
 * artist, album, track, genre, lyrics and artwork, and writes the changes back. open builds the
 * dialog and starts LoadTagsTask, which reads the tag into the *Tag fields, derives the *Value
 * baselines and fills the fields. saveTags compares each field with its baseline, sets only the
 * changed tag fields and commits the file. When a temporary copy was used, it copies that copy
 * back over the original. It then updates the stored album-art path and asks the media scanner to
 * rescan the file. When the scan completes, reloadAfterSave rereads the song and reports the
 * change flags to the listener.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.MediaDbHelper;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ServiceMusic;
import com.belsatec.imusic.mp3.player.storage.search.SearchQueryBuilder;
import com.belsatec.imusic.mp3.player.model.Song;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.reference.GenreTypes;
import org.jaudiotagger.tag.reference.PictureTypes;

/**
 * Listens for clicks on the artwork image, the image-search button, the artwork-delete button and
 * the lyrics-search button, all registered in open.
 */
public class TagEditor implements View.OnClickListener {

    /**
     * Passed with each image-picker launch so the returned result can be told apart from other
     * activity results.
     */
    public static final int PICK_ART_REQUEST_CODE = 29542;

    private Activity activity;
    private View dialogView;
    private View contentLayout;
    /**
     * Shown while the tags load; onPostExecute hides it and shows contentLayout.
     */
    private View progressView;
    private CustomDialogBuilder dialogBuilder;
    private Button saveButton;

    private EditText titleField;
    private EditText artistField;
    private EditText albumField;
    private EditText trackField;
    private EditText otherInfoField;
    private TextView lyricsField;
    private TextInputLayout lyricsWrapper;
    private EditText genreField;
    private EditText pathField;
    private ImageButton lyricsSearchButton;
    private ImageButton artSearchButton;
    private ImageButton artDeleteButton;
    private ImageView artView;
    private int focusField; // when > 0 the lyrics field gets the focus

    /**
     * Last toast shown; showToast cancels it before showing the next, so messages replace each
     * other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Read by LoadTagsTask; saveTags edits tag and writes it through audioFile.commit.
     */
    private AudioFile audioFile;
    private Tag tag;
    /**
     * Set by open and forced to true by LoadTagsTask when the file can't be read.
     */
    private boolean readOnly = false;
    /**
     * Path of the audio file, taken from song.album in open.
     */
    private String filePath;
    private Song song;
    /**
     * A negative id makes open return before anything is shown.
     */
    private long songId;
    /**
     * Size, sample rate, bit rate and duration text built by LoadTagsTask for the info field.
     */
    private String fileInfo = "";

    /**
     * Raw values read from the tag; each stays null when the tag lacks that field.
     */
    private String titleTag = null;
    private String artistTag = null;
    private String albumTag = null;
    private String trackTag = null;
    private String lyricsTag = null;
    private String genreTag = null;
    /**
     * Embedded artwork decoded while loading and shown in onPostExecute.
     */
    private Bitmap artworkBitmap = null;
    /**
     * Art path held for the album id that the rescan assigns after an album rename;
     * reloadAfterSave applies it.
     */
    private String pendingArtPath = null;

    /**
     * hadArtwork means the tag holds embedded art, hasExternalArt that the media store resolves a
     * path for the album art, and artRemoved that the user deleted art that existed in one of the
     * two.
     */
    private boolean hadArtwork = false;
    private boolean hasExternalArt = false;
    private boolean artRemoved = false;

    /**
     * Baselines shown in the fields after loading; saveTags writes a field only when its trimmed
     * text differs from these.
     */
    private String titleValue;
    private String artistValue;
    private String albumValue;
    private String trackValue;
    private String lyricsValue;
    private String genreValue;
    /**
     * Album-art file path resolved while loading; saveArtwork overwrites this file when it lies in
     * the albumthumbs folder.
     */
    private String albumArtPath;

    /**
     * saveTags only ever sets these to true; they are passed to the listener after the rescan.
     */
    private boolean titleChanged = false;
    private boolean artistChanged = false;
    private boolean albumChanged = false;
    private boolean trackChanged = false;
    private boolean lyricsChanged = false;
    private boolean genreChanged = false;
    private boolean artworkChanged = false;

    /**
     * Image picked by the user and set through setArtwork; the delete button clears it.
     */
    private Uri artUri = null;

    /**
     * Cached pixel size of the artwork preview; -1 until getThumbSize computes it.
     */
    private int thumbSize = -1;
    public static long currentAlbumId = -1L;
    /**
     * Path of the working copy used when the original could not be made writable; null otherwise.
     */
    private String tempCopyPath = null;

    private OnTagsSavedListener listener;

    /**
     * Receives the reloaded song and four of the change flags; title, track and lyrics changes are
     * not reported separately.
     */
    public static interface OnTagsSavedListener {
        void onTagsSaved(
            Song song,
            boolean artistChanged,
            boolean albumChanged,
            boolean genreChanged,
            boolean artworkChanged
        );
    }

    public TagEditor(Activity activity, int focusField) {
        this.activity = activity;
        this.focusField = focusField;
    }

    /**
     * Returns this so the call can be chained with open.
     */
    public TagEditor setListener(OnTagsSavedListener listener) {
        this.listener = listener;
        return this;
    }

    private void showToast(String message, boolean longDuration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showToastRes(int stringRes, boolean longDuration) {
        showToast(activity.getString(stringRes), longDuration);
    }

    public void open(Song song, boolean readOnly) {
        this.song = song;

        this.songId = song.id;
        // A negative id returns before any dialog, orientation lock or loading is set up.
        if (songId < 0L) {
            return;
        }

        this.readOnly = readOnly;
        // currentAlbumId is static, so it holds the value from the most recently opened editor. It
        // is set from song.lastPlayed, the same id used for the album-art URI in LoadTagsTask.
        currentAlbumId = song.lastPlayed;

        LayoutInflater inflater = (LayoutInflater) this.activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = inflater.inflate(R.layout.lay_edit_tag, null);

        this.contentLayout = this.dialogView.findViewById(R.id.layout);
        this.progressView = this.dialogView.findViewById(R.id.progress);
        this.titleField = (EditText) this.dialogView.findViewById(R.id.tag_title);
        this.artistField = (EditText) this.dialogView.findViewById(R.id.tag_artist);
        this.albumField = (EditText) this.dialogView.findViewById(R.id.tag_album);
        this.trackField = (EditText) this.dialogView.findViewById(R.id.tag_album_track);
        this.pathField = (EditText) this.dialogView.findViewById(R.id.file_path);
        this.genreField = (EditText) this.dialogView.findViewById(R.id.tag_genre);
        this.otherInfoField = (EditText) this.dialogView.findViewById(R.id.other_info);
        this.lyricsWrapper = (TextInputLayout) this.dialogView.findViewById(R.id.tag_lyrics_wrapper);
        this.lyricsField = this.lyricsWrapper.getEditText();
        this.lyricsSearchButton = (ImageButton) this.dialogView.findViewById(R.id.ib_search_lyrics);
        this.artSearchButton = (ImageButton) this.dialogView.findViewById(R.id.ib_art);
        this.artView = (ImageView) this.dialogView.findViewById(R.id.iv_art);
        this.artDeleteButton = (ImageButton) this.dialogView.findViewById(R.id.ib_art_del);

        this.lyricsSearchButton.setOnClickListener(this);
        this.artSearchButton.setOnClickListener(this);
        this.artView.setOnClickListener(this);
        this.artDeleteButton.setOnClickListener(this);

        // Save starts disabled; onPostExecute enables it once the tags are loaded, since saveTags
        // needs tag and the baseline values.
        this.dialogBuilder = new CustomDialogBuilder(this.activity);
        this.saveButton = this.dialogBuilder.getPositiveButton();
        this.saveButton.setEnabled(false);
        ((ActivityMain) this.activity).applyOrientationLock(true);
        this.dialogBuilder.
                setTitle(R.string.te_title).
                setCustomView(this.dialogView).
                setPositiveButtonWithFilter(R.string.dlg_write, new CustomDialogBuilder.ClickFilter() {
                    // Returning false keeps the dialog open, which happens only when free space is
                    // short. When showPendingDialog returns true, the dialog closes without
                    // saving.
                    @Override
                    public boolean shouldDismiss(View clickedView) {
                        if (!checkFreeSpace()) {
                            return false;
                        }
                        if (((ActivityMain) activity).showPendingDialog()) {
                            return true;
                        }
                        saveTags();
                        return true;
                    }
                }).
                setNegativeButton(R.string.dlg_cancel, null).
                setOnDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, false).show();
        // song.album holds the file path here. A null path is logged along with the song's fields,
        // and the dialog is closed before any loading starts.
        this.filePath = song.album;
        if (this.filePath == null) {
            LogUtils.logMessage(Log.ERROR, "TE", "te:\nid: " + song.id + "\np: " + song.album + "\nd: " + song.addedTime + "\ndm: " + song.modifiedTime + "\ndu: " + song.duration + "\ndn: " + System.currentTimeMillis());
            LogUtils.logException(new NullPointerException());
            KeyboardUtils.showToast(this.activity, this.activity.getString(R.string.blg_later));
            this.dialogBuilder.dismiss();
            return;
        }
        // Loading runs off the UI thread; onPostExecute fills the dialog.
        new LoadTagsTask().execute();
    }

    private void dismiss() {
        discardTempFile();
        ((ActivityMain) this.activity).applyOrientationLock(false);
    }

    /**
     * Keeps the text selectable for copying but removes the cursor and key listener, so the text
     * can't be edited.
     */
    private void setReadOnly(TextView... views) {
        for (TextView v : views) {
            v.setCursorVisible(false);
            v.setTextIsSelectable(true);
            v.setKeyListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_art:
                // Read-only files can't take new artwork.
                if (this.readOnly) {
                    showToastRes(R.string.te_readonly, false);
                    break;
                }
                // Picking requires a filled album field; otherwise checkFieldFilled focuses it and
                // shows a toast.
                if (checkFieldFilled(this.albumField, R.string.hint_album)) {
                    // Tries PICK on the gallery first, then GET_CONTENT, then a chooser holding
                    // both. useChooser records that neither direct intent started, and pickFailed
                    // that the first attempt did not.
                    Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickIntent.setType("image/*");
                    boolean useChooser;
                    boolean pickFailed;
                    if (KeyboardUtils.resolveExported(this.activity, pickIntent, false)) {
                        try {
                            this.activity.startActivityForResult(pickIntent, PICK_ART_REQUEST_CODE);
                            useChooser = false;
                            pickFailed = false;
                        } catch (Throwable th) {
                            LogUtils.logText("te: nf safr: 1");
                            try {
                                Intent getContentIntent = new Intent("android.intent.action.GET_CONTENT");
                                getContentIntent.setType("image/*");
                                boolean canHandle = KeyboardUtils.resolveExported(this.activity, getContentIntent, false);
                                LogUtils.logText("te: isii-2.1: " + canHandle);
                                if (canHandle) {
                                    this.activity.startActivityForResult(getContentIntent, PICK_ART_REQUEST_CODE);
                                    useChooser = false;
                                } else {
                                    useChooser = true;
                                }
                            } catch (Throwable th2) {
                                LogUtils.logText("te: nf safr: 1.2");
                                useChooser = true;
                            }
                            pickFailed = true;
                        }
                    } else {
                        LogUtils.logText("te: isii-1");
                        Intent getContentIntent = new Intent("android.intent.action.GET_CONTENT");
                        getContentIntent.setType("image/*");
                        if (KeyboardUtils.resolveExported(this.activity, getContentIntent, false)) {
                            try {
                                this.activity.startActivityForResult(getContentIntent, PICK_ART_REQUEST_CODE);
                                useChooser = false;
                                pickFailed = false;
                            } catch (Throwable th) {
                                LogUtils.logText("te: nf safr: 2");
                                useChooser = true;
                                pickFailed = true;
                            }
                        } else {
                            LogUtils.logText("te: isii-1.2");
                            useChooser = true;
                            pickFailed = true;
                        }
                    }
                    // the failure is reported also when the chooser itself could not be started
                    boolean reportFailure = true;
                    // reportFailure takes pickFailed's value only when building or starting the
                    // chooser does not throw; an unresolved chooser is only logged. Example: PICK
                    // resolves but throws, then GET_CONTENT resolves and starts. useChooser is
                    // false and pickFailed true, so the failure is logged even though a picker
                    // opened.
                    if (useChooser) {
                        Intent getContentIntent = new Intent("android.intent.action.GET_CONTENT");
                        getContentIntent.setType("image/*");
                        Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("image/*");
                        Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Image");
                        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{galleryIntent});
                        try {
                            if (KeyboardUtils.resolveExported(this.activity, chooserIntent, true)) {
                                this.activity.startActivityForResult(chooserIntent, PICK_ART_REQUEST_CODE);
                            } else {
                                LogUtils.logText("te: isii-1.3");
                            }
                            reportFailure = pickFailed;
                        } catch (Throwable th) {
                            LogUtils.logText("te: safr: 3");
                        }
                    } else {
                        reportFailure = pickFailed;
                    }
                    if (reportFailure) {
                        LogUtils.logMessage(Log.ERROR, "F", "te: safr: X");
                        LogUtils.logException(new ActivityNotFoundException("pick action*"));
                    }
                }
                break;
            case R.id.ib_art:
                // Image search needs both artist and album. The query gets " artwork" appended,
                // and openUrl URL-encodes it.
                if (this.checkFieldFilled(this.artistField, R.string.hint_artist) &&
                    this.checkFieldFilled(this.albumField, R.string.hint_album))
                    this.openUrl("https://www.google.com/search?tbm=isch&q=%s", SearchQueryBuilder.buildQuery(this.artistField.getText()
                            .toString().trim(), this.albumField.getText().toString().trim()) + " artwork");
                break;
            case R.id.ib_art_del:
                // artRemoved is set only when art existed in the tag or media store, so deleting a
                // just-picked image only drops artUri.
                if (this.hadArtwork || this.hasExternalArt) {
                    this.artRemoved = true;
                }
                this.artUri = null;
                this.artView.setImageResource(R.drawable.cover_empty);
                this.artDeleteButton.setVisibility(View.GONE);
                break;
            case R.id.ib_search_lyrics:
                // Lyrics search needs only the artist; an empty title still gives a query.
                if (checkFieldFilled(this.artistField, R.string.hint_artist))
                    openUrl("https://www.google.com/#q=%s", SearchQueryBuilder.buildQuery(this.artistField.getText()
                            .toString().trim(), this.titleField.getText().toString().trim()) + " lyrics");
                break;
        }

    }

    private void saveTags() {
        // Field texts are trimmed before being compared with the baselines, so a change only in
        // surrounding whitespace is not written.
        String title = this.titleField.getText().toString().trim();
        String artist = this.artistField.getText().toString().trim();
        String album = this.albumField.getText().toString().trim();
        String lyrics = this.lyricsField.getText().toString().trim();
        String genre = this.genreField.getText().toString().trim();
        String track = this.trackField.getText().toString().trim();
        String newArtPath = null;
        try {
            // Example: titleValue fell back to song.title because the tag title was empty. Leaving
            // the field as shown writes nothing, so the tag stays without a title.
            if (!title.equals(this.titleValue)) {
                this.tag.setField(FieldKey.TITLE, title);
                this.titleChanged = true;
            }
            if (!artist.equals(this.artistValue)) {
                this.tag.setField(FieldKey.ARTIST, artist);
                this.artistChanged = true;
            }
            if (!album.equals(this.albumValue)) {
                this.tag.setField(FieldKey.ALBUM, album);
                this.albumChanged = true;
            }
            if (!lyrics.equals(this.lyricsValue)) {
                this.tag.setField(FieldKey.LYRICS, lyrics);
                this.lyricsChanged = true;
            }
            if (!track.equals(this.trackValue)) {
                this.tag.setField(FieldKey.TRACK, track);
                this.trackChanged = true;
            }
            if (!genre.equals(this.genreValue)) {
                this.tag.setField(FieldKey.GENRE, genre);
                this.genreChanged = true;
            }
            // Only embedded art is deleted from the tag. When only media-store art existed,
            // artworkChanged still sets the stored path to null further down.
            if (this.artRemoved) {
                if (this.hadArtwork) {
                    this.tag.deleteArtworkField();
                }
                this.artworkChanged = true;
            }
            // The picked image is decoded through decodeScaledBitmap with 600 and encoded as PNG.
            // The same bytes go both to an albumthumbs file and into the tag, replacing any
            // embedded art.
            if (this.artUri != null) {
                String artworkPath = StorageUtils.getPathFromUri(this.activity, this.artUri);
                File f = new File(artworkPath);
                if (f.exists()) {
                    Bitmap b = ServiceMusic.decodeScaledBitmap(artworkPath, 600);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    b.recycle();
                    byte[] data = baos.toByteArray();
                    // Returns a path only when a new file was written; it returns null when
                    // albumArtPath was overwritten in place or the write failed.
                    newArtPath = saveArtwork(data, this.albumArtPath);
                    AndroidArtwork art = new AndroidArtwork();
                    art.setBinaryData(data);
                    art.setMimeType("image/png");
                    art.setPictureType(PictureTypes.DEFAULT_ID);
                    if (art != null) {
                        this.tag.deleteArtworkField();
                        this.tag.setField(art);
                        this.artworkChanged = true;
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops the save: nothing is committed, not even fields set before it.
            this.showToast("Error.......", true);
            return;
        }
        // Nothing is written when no change flag is set.
        if (this.titleChanged || this.artistChanged || this.albumChanged ||
                this.trackChanged || this.lyricsChanged || this.artworkChanged || this.genreChanged) {
            try {
                // commit writes to the file that was read, which is the temporary copy when one
                // exists. writeTempToUri then streams that copy back to the original path.
                this.audioFile.commit();
                this.showToastRes(com.belsatec.imusic.mp3.player.R.string.te_toast_saving, true);
                if (this.tempCopyPath != null && !this.writeTempToUri(this.filePath)) {
                    throw new CannotWriteException();
                }
                // The stored artwork path is updated here only when the album name is unchanged.
                // evictAlbumArt runs for every artwork change.
                if (this.artworkChanged) {
                    // When the album name changed, the art path is held for the id that the rescan
                    // assigns.
                    if (this.albumChanged) {
                        // The renamed album gets a new id from the rescan; reloadAfterSave gives
                        // it the new art.
                        this.pendingArtPath = newArtPath;
                        if (this.artRemoved) {
                        }
                    } else if (newArtPath != null) {
                        // newArtPath is null when the existing thumb file was overwritten in
                        // place, so the stored path needs no change then.
                        MediaDbHelper.updateAlbumArtPath(this.activity, currentAlbumId, newArtPath);
                    } else if (this.artRemoved && currentAlbumId > -1L) {
                        MediaDbHelper.updateAlbumArtPath(this.activity, currentAlbumId, null);
                    }
                    // Drops cached art for the album id of the opened song after any artwork
                    // change.
                    MediaDbHelper.evictAlbumArt(currentAlbumId);
                }
                if (this.genreChanged) {
                    MediaDbHelper.deleteGenreMembership(this.activity, this.song);
                }
                // The callback runs on a scanner thread, so reloadAfterSave is posted to the UI
                // thread.
                MediaScannerConnection.scanFile(this.activity,
                        new String[]{
                            this.filePath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadAfterSave();
                                    }
                                });
                            }
                        });
            } catch (CannotWriteException ex) {
                this.showToastRes(com.belsatec.imusic.mp3.player.R.string.te_fail_saving, true);
                ex.printStackTrace();
            } catch (Throwable error) {
                if (this.checkFreeSpace()) {
                    this.showToastRes(R.string.te_fail_saving, true);
                }
            }
        }
    }

    // free space must exceed the file size plus a 7 MB margin
    private boolean hasFreeSpace() {
        // An exception leaves space at 0, which counts as not enough. Example: a 5242880-byte file
        // with 10485760 bytes free gives 10485760 - (5242880 + 7340032) = -2097152, so the result
        // is false.
        File f = this.audioFile.getFile();
        long space = 0L;
        try {
            long estimated = f.length() + 7340032L;
            space = f.getFreeSpace() - estimated;
        } catch (Throwable th) {
        }
        return space > 0L;
    }

    /**
     * Shows the failure toast with a free-space hint when the check fails; called before saving
     * and after an unexpected save failure.
     */
    private boolean checkFreeSpace() {
        boolean free = hasFreeSpace();
        if (!free) {
            showToast(new StringBuilder()
                .append(activity.getString(R.string.blg_fail))
                .append(" Try to Free up space on your device").toString(), true);
        }
        return free;
    }

    /**
     * Runs on the UI thread after the rescan. querySongsByPath gets the song id as text, and the
     * rest runs only when exactly one song comes back. Art held for a renamed album is stored
     * under the reloaded album id only if that id differs from currentAlbumId; then the listener
     * receives the reloaded song.
     */
    private void reloadAfterSave() {
        List<Song> result = MediaDbHelper.getInstance(this.activity).querySongsByPath("" + this.songId);
        if (result.size() == 1) {
            Song reloaded = result.get(0);
            if (this.pendingArtPath != null && currentAlbumId != reloaded.lastPlayed) {
                MediaDbHelper.updateAlbumArtPath(this.activity, reloaded.lastPlayed, this.pendingArtPath);
                MediaDbHelper.evictAlbumArt(currentAlbumId);
            }
            showToastRes(com.belsatec.imusic.mp3.player.R.string.te_toast_saved, false);
            listener.onTagsSaved(
                    reloaded,
                    this.artistChanged,
                    this.albumChanged,
                    this.genreChanged,
                    this.artworkChanged);
        }
    }

    /**
     * The template's %s receives the URL-encoded query; for example, "a b lyrics" becomes
     * a%20b%20lyrics. The activity starts only when resolveExported approves the intent.
     */
    private void openUrl(String template, String query) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(String.format(template, Uri.encode(query))));
        if (KeyboardUtils.resolveExported(this.activity, intent, false)) {
            this.activity.startActivity(intent);
        }
    }

    /**
     * Blank text focuses the field and shows a toast naming it through nameRes; returns whether
     * the field has text.
     */
    private boolean checkFieldFilled(EditText field, int nameRes) {
        if (field.getText().toString().trim().isEmpty()) {
            field.requestFocus();
            this.showToast(this.activity.getString(R.string.te_fill_field, new Object[]{this.activity.getString(nameRes)}), false);
            return false;
        }
        return true;
    }

    /**
     * Stores the picked image for saveTags. The preview and delete button update only when the
     * dialog views exist; a null uri clears artUri without changing the preview.
     */
    public void setArtwork(Uri artworkUri) {
        this.artUri = artworkUri;
        if (this.artUri != null && this.artView != null) {
            this.showArtworkFromUri(artworkUri);
            this.artDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts 111 dp to pixels once and caches the result; for example, density 1.5 gives
     * round(166.5) = 167.
     */
    private int getThumbSize() {
        if (this.thumbSize < 0) {
            float density = this.activity.getResources().getDisplayMetrics().density;
            this.thumbSize = Math.round(111.0f * density);
        }
        return this.thumbSize;
    }

    private void showArtworkFromUri(Uri uri) {
        String path = StorageUtils.getPathFromUri(this.activity, uri);
        Bitmap b = ServiceMusic.decodeScaledBitmap(path, this.getThumbSize());
        this.showArtwork(b);
    }

    /**
     * Scales the embedded art to the thumb size; returns false when scaling yields no bitmap, in
     * which case the empty cover is shown.
     */
    private boolean setArtworkBitmap(Bitmap bitmap) {
        Bitmap b = ServiceMusic.scaleBitmap(bitmap, this.getThumbSize());
        this.showArtwork(b);
        return b != null;
    }

    private void showArtwork(Bitmap b) {
        if (b != null) {
            this.artView.setImageBitmap(b);
        } else {
            this.artView.setImageResource(R.drawable.cover_empty);
        }
    }

    // returns the path of a newly created file, or null when the existing file was overwritten or
    // the write failed
    private String saveArtwork(byte[] data, String existingPath) {
        // Only a path inside the media provider's albumthumbs folder is overwritten; a null path
        // or any other path gets a new file there.
        boolean newFile = false;
        String sysCoverDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Android/data/com.android.providers.media/albumthumbs/";
        if (existingPath == null) {
            newFile = true;
        } else if (existingPath.indexOf("Android/data/com.android.providers.media/albumthumbs") < 0) {
            newFile = true;
        }
        if (newFile) {
            StorageUtils.createDirectory(sysCoverDir);
            // New files are named after the current time in milliseconds.
            existingPath = sysCoverDir + System.currentTimeMillis();
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(existingPath));
            bos.write(data);
            bos.flush();
        } catch (Exception e) {
            // A failed write makes the method return null, even for a new file, just as an
            // overwrite does.
            newFile = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e2) {
                }
            }
        }
        if (newFile) {
            return existingPath;
        }
        return null;
   }

    // copies the audio file into the app storage so the tags can be edited there
    private boolean createTempCopy(Song s) {
        // Creates a .nomedia file in the app storage directory, trying twice, so the media scanner
        // skips files placed there.
        String tempDir = StorageUtils.getAppStorageDir();
        if (tempDir != null) {
            File nomediaFile = new File(tempDir + ".nomedia");
            try {
                nomediaFile.createNewFile();
            } catch (Throwable th) {
                try {
                    nomediaFile.createNewFile();
                } catch (Throwable th2) {
                }
            }
            // The copy's name is .tageditor followed by the source path from its last occurrence
            // of character 46. Without that character or without a path, no copy is made and false
            // is returned.
            int p = -1;
            if (!(s == null || s.album == null)) {
                p = s.album.lastIndexOf(46);
            }
            if (p >= 0) {
                String tempFile = tempDir + ".tageditor" + s.album.substring(p);
                // tempCopyPath is set only after a successful copy, so LoadTagsTask otherwise
                // reads the original path.
                if (StorageUtils.copyFile(s.album, tempFile)) {
                    this.tempCopyPath = tempFile;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * treeUri receives the plain file path, which StorageUtils.getDocumentFile maps to a
     * DocumentFile. An existing temporary copy is deleted whether or not the write succeeds; false
     * is returned when there is no copy or no document.
     */
    private boolean writeTempToUri(String treeUri) {
        boolean ret = false;
        if (this.tempCopyPath != null) {
            android.support.v4.provider.DocumentFile file = StorageUtils.getDocumentFile(this.activity, treeUri, -1);
            if (file != null) {
                OutputStream os = null;
                try {
                    os = this.activity.getContentResolver().openOutputStream(file.getUri());
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                ret = StorageUtils.writeFileTo(this.tempCopyPath, os);
            }
            this.discardTempFile();
        }
        return ret;
    }

    /**
     * Returns true when there is nothing to delete; the path is cleared even when deletion fails.
     */
    private boolean discardTempFile() {
        boolean deleted = true;
        if (this.tempCopyPath != null) {
            deleted = StorageUtils.deleteFile(this.tempCopyPath);
        }
        this.tempCopyPath = null;
        return deleted;
    }

    /**
     * loadTags runs on a background thread and writes the enclosing editor's fields; onPostExecute
     * reads them on the UI thread after the task ends.
     */
    private class LoadTagsTask extends AsyncTask<Void, Void, Integer> {

        protected Integer loadTags(Void[] params) {
            // When the original can't be made writable, tags are edited on a copy in app storage
            // and written back after commit.
            if (!readOnly && !StorageUtils.makeWritable(filePath)) {
                createTempCopy(song);
            }
            MediaDbHelper.getInstance(activity).fillGenre(song);
            // Tags are read from the copy when it exists, but size and audio info always come from
            // the original path.
            String tagPath = tempCopyPath == null ? filePath : tempCopyPath;
            File file = new File(tagPath);

            File f = new File(filePath);
            Uri original = Uri.fromFile(f);

            int rate = -1;
            int sampleRate = -1;
            // MediaExtractor needs API 16; the first track's format gives the bit and sample rate.
            // Any failure leaves both at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                MediaExtractor mx = new MediaExtractor();
                try {
                    mx.setDataSource(filePath);
                    MediaFormat format = mx.getTrackFormat(0);
                    rate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } catch (Throwable ex) {} finally { mx.release(); }
            }
            // Fallback for the bit rate only; a null or non-numeric value throws and leaves rate
            // at -1.
            if (rate < 0) {
                try {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(activity, original);
                        rate = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                    } finally {
                        mmr.release();
                    }
                } catch (Throwable ex) {}
            }

            // Example: 3500000 bytes is 3417.97 KB, which is at least 1024, so the text is 3.34
            // Mb. String.format uses the default locale, so the decimal separator may be a comma.
            double sz = f.length() / 1024.0D;
            String ss = "Kb";
            if (sz >= 1024.0D) {
                sz /= 1024.0D;
                ss = "Mb";
            }

            fileInfo = String.format("%.2f %s", sz, ss);
            if (sampleRate > 0) {
                fileInfo += ", " + sampleRate + " Hz";
            }
            // Bits per second are shown in whole kilobits; for example, 320000 gives 320 kb/s.
            if (rate > 0) {
                fileInfo += ", " + (rate / 1000) + " kb/s";
            }
            fileInfo += ", " + TimeFormatter.formatMillis(song.duration);

            // An unreadable file turns the editor read-only and returns 2; onPostExecute then
            // shows the song's stored values instead of tags.
            try {
                audioFile = AudioFileIO.read(file);
            } catch (Throwable th) {
                th.printStackTrace();
                readOnly = true;
                return Integer.valueOf(2);
            }
            // Gives a tag to edit even when the file has none.
            tag = audioFile.getTagAndConvertOrCreateAndSetDefault();
            if (tag.hasField(FieldKey.TITLE)) {
                titleTag = tag.getFirst(FieldKey.TITLE);
            }
            if (tag.hasField(FieldKey.ARTIST)) {
                artistTag = tag.getFirst(FieldKey.ARTIST);
            }
            if (tag.hasField(FieldKey.ALBUM)) {
                albumTag = tag.getFirst(FieldKey.ALBUM);
            }
            if (tag.hasField(FieldKey.GENRE)) {
                genreTag = tag.getFirst(FieldKey.GENRE);
            }
            if (tag.hasField(FieldKey.TRACK)) {
                trackTag = tag.getFirst(FieldKey.TRACK);
            }
            if (tag.hasField(FieldKey.LYRICS)) {
                lyricsTag = MediaDbHelper.normalizeNewlines(tag.getFirst(FieldKey.LYRICS));
            }
            // a numeric genre is an index into the standard genre list
            int genreId = -1;
            // When genreTag is null or not a number, parseInt throws and genreId stays -1. A value
            // such as "17" is replaced by the list's name for id 17 when the list has one.
            try {
                genreId = Integer.parseInt(genreTag, 10);
            } catch (Throwable ex) {}
            if (genreId > -1) {
                String genre = GenreTypes.getInstanceOf().getValueForId(genreId);
                if (genre != null) {
                    genreTag = genre;
                }
            }
            // Missing artwork throws here and leaves imageData null.
            byte[] imageData = null;
            try {
                imageData = tag.getFirstArtwork().getBinaryData();
            } catch (Throwable ex) {}
            if (imageData != null && imageData.length > 0) {
                hadArtwork = true;
                artworkBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
            // song.lastPlayed serves as the album id in the media-store art URI; a resolved path
            // means art exists outside the tag.
            Uri coverUri = ContentUris.withAppendedId(MediaDbHelper.albumArtUri, song.lastPlayed);
            albumArtPath = StorageUtils.getPathFromUri(activity, coverUri);
            if (albumArtPath != null) {
                hasExternalArt = true;
            }
            // Baselines fall back to song data when the tag is empty. Example: with no track tag,
            // song.playCount 5 gives "5", and playCount 0 gives an empty field.
            titleValue = (titleTag == null || titleTag.isEmpty()) ? song.title : titleTag;
            artistValue = (artistTag != null) ? artistTag : "";
            albumValue = (albumTag != null) ? albumTag : "";
            genreValue = (genreTag != null) ? genreTag : "";
            trackValue = (trackTag == null || trackTag.isEmpty()) ? ((song.playCount > 0) ? "" + song.playCount : "") + "" : trackTag;
            lyricsValue = (lyricsTag == null || lyricsTag.isEmpty()) ? "" : lyricsTag;

            return Integer.valueOf(0);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void[] params) {
            return loadTags(params);
        }

        @Override
        protected void onProgressUpdate(Void[] v) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            if (artworkBitmap != null) {
                setArtworkBitmap(artworkBitmap);
            }
            // Read-only mode hides the write, search and delete buttons and turns the negative
            // button into Close.
            if (readOnly) {
                showToastRes(com.belsatec.imusic.mp3.player.R.string.te_readonly, false);
                setReadOnly(titleField, artistField, albumField, trackField, genreField, lyricsField);
                dialogBuilder.setTitle(activity.getString(R.string.te_title) + " / " + activity.getString(com.belsatec.imusic.mp3.player.R.string.te_readonly));
                dialogBuilder.hidePositiveButton();
                dialogBuilder.setNegativeButtonText(R.string.dlg_close);
                lyricsSearchButton.setVisibility(View.GONE);
                artSearchButton.setVisibility(View.GONE);
                artDeleteButton.setVisibility(View.GONE);
                // Result 2 means no tag was read, so the fields show the song's stored values:
                // song.path in the album field and song.coverPath in the genre field. The method
                // returns before the normal filling.
                if (result.intValue() == 2) {
                    titleField.setText(song.title);
                    artistField.setText(song.artist);
                    albumField.setText(song.path);
                    trackField.setText("" + song.playCount);
                    genreField.setText(song.coverPath);
                    lyricsField.setText(lyricsValue);
                    pathField.setText(song.album);
                    otherInfoField.setText(fileInfo);
                    progressView.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // A positive focusField from the constructor puts the cursor in the lyrics field.
            if (focusField > 0) {
                lyricsField.requestFocus();
            }
            // The delete button stays visible only when art exists in the tag or the media store.
            if (albumArtPath == null && !hadArtwork) {
                artDeleteButton.setVisibility(View.GONE);
            }
            progressView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            titleField.setText(titleValue);
            // Puts the cursor at the end of the title text.
            titleField.setSelection(titleField.getText().length());
            artistField.setText(artistValue);
            albumField.setText(albumValue);
            trackField.setText(trackValue);
            genreField.setText(genreValue);
            lyricsField.setText(lyricsValue);
            pathField.setText(filePath);
            otherInfoField.setText(fileInfo);
            // Enabled only here, so saveTags can't run before tag and the baselines exist.
            saveButton.setEnabled(true);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
