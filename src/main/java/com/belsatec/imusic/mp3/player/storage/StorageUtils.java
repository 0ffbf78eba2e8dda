/*
 * Maps media URIs and file paths to filesystem locations and, for files on removable storage, to
 * DocumentFile handles reached through persisted tree permissions. getPathFromUri turns document,
 * content and file URIs into paths, using queryDataPath to read the _data column. getDocumentFile
 * canonicalizes a path, findStorageRoot guesses which volume root holds it, and
 * resolveDocumentFile walks the persisted write grants to find the matching document. If that
 * finds nothing, getDocumentFile can open a dialog that asks the user to pick a tree. Smaller
 * helpers create, test, copy and delete plain files.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.model.HistoryStack;
import com.belsatec.imusic.mp3.player.ui.CustomDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
	
	/**
	 * Shared across calls: findStorageRoot replaces it each time it starts its volume search and
	 * sets it to null once the text has been logged.
	 */
	private static StringBuilder debugLog;
	
	/**
	 * Returns null for a null URI or when no branch can derive a path. From KitKat on, document
	 * URIs are handled by authority; other URIs are handled by scheme, with content URIs queried
	 * for _data and file URIs taken as their path.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		String filePath = null;
		if (uri == null) return null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			if ("com.android.providers.downloads.documents".equals(authority)) {
				Uri dloadUri = null;
				try {
					// Download IDs must be numeric; otherwise Long.valueOf throws, dloadUri stays
					// null and the result is null.
					final String id = DocumentsContract.getDocumentId(uri);
					dloadUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				} catch (Throwable th) {
					int state;
					// The result of getDefault(1) is unboxed: 1 gives state 2 when the position is
					// positive, 2 gives state 3 when it is negative, and any other case gives 0.
					switch ((Integer) HistoryStack.getDefault(1)) {
						case 1:
							state = HistoryStack.getPosition() > 0 ? 2 : 0;
							break;
						case 2:
							state = HistoryStack.getPosition() < 0 ? 3 : 0;
							break;
						default:
							state = 0;
							break;
					}
					HistoryStack.setPosition(state);
				}
				filePath = dloadUri != null ? getDataPath(context, dloadUri) : null;
			}
			else
			if ("com.android.externalstorage.documents".equals(authority)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// Document IDs have the form volume:relative path, and only the primary volume is
				// mapped. For example, primary:Music/a.mp3 becomes the external storage directory
				// plus /Music/a.mp3; other volumes leave the result null.
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("primary".equalsIgnoreCase(type)) {
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else
			if ("com.android.providers.media.documents".equals(authority)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri contentUri = null;
				// Only audio IDs get a content URI. For other types the null URI goes to
				// queryDataPath, which catches any failure and returns null.
				if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				// The number after the colon selects one row, so audio:42 queries _id=42.
				final String selection = "_id=?";
				final String[] selectionArgs = new String[] {
						split[1]
				};

				filePath = queryDataPath(context, contentUri, selection, selectionArgs);
			}
		}
		else {
			final String scheme = uri.getScheme();
			if ("content".equalsIgnoreCase(scheme)) {
				filePath = getDataPath(context, uri);
			}
			else
			if ("file".equalsIgnoreCase(scheme)) {
				filePath = uri.getPath();
			}
		}
		return filePath;
	}
	
	
	private static String getDataPath(Context context, Uri uri) {
		return queryDataPath(context, uri, null, null);
	}

	
	/**
	 * Returns the first row's _data value, or null when there is no cursor, no row or no such
	 * column, or when anything throws. The query is retried while it returns null, and finally
	 * closes the cursor even when the value is returned from inside the try.
	 */
	private static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = new String[] { column };
		try {
			int qc = 3;
			// qc is post-decremented, so the query runs at most three times, for qc values 3, 2
			// and 1.
			while (qc-- > 0 && cursor == null) {
				cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			}


            if (cursor != null && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the column is absent.
                if (index > -1)
				    return cursor.getString(index);
			}
		}
		catch (Throwable th) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			// Runs after every outcome: a returned value, a caught error or no row.
			int state;
			switch ((Integer) HistoryStack.getDefault(1)) {
				case 1:
					state = HistoryStack.getPosition() > 0 ? 2 : 0;
					break;
				case 2:
					state = HistoryStack.getPosition() < 0 ? 3 : 0;
					break;
				default:
					state = 0;
					break;
			}
			HistoryStack.setPosition(state);
		}

		return null;
	}

	
	/**
	 * True if the path already exists, as a file or a directory, or if one of two mkdirs attempts
	 * succeeds.
	 */
	public static boolean createDirectory(String filePath) {
		File f = new File(filePath);
		return f.exists() || f.mkdirs() || f.mkdirs();
	}

	
	/**
	 * A file that already passes isWritable returns true at once. Otherwise setWritable is tried
	 * and the file is checked again; a false return from setWritable ends with false.
	 */
	public static boolean makeWritable(String filePath) {
		File f = new File(filePath);
		if (!isWritable(f)) {
			try {
				if (!f.setWritable(true)) {
					return false;
				}
			}
			catch (Throwable th) {
			}
			return isWritable(f);
		}
		return true;
	}

	
	/**
	 * Tests by opening the file read-write and taking, then releasing, an exclusive lock. Opening
	 * in rw mode creates a missing file, and any failure, such as a missing parent directory,
	 * gives false.
	 */
	public static boolean isWritable(File f) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			FileChannel fc = raf.getChannel();
			FileLock fl = fc.lock();

			fl.release();
			fc.close();
			raf.close();

			return true;
		}
		catch (Throwable th) {
			// closing the file closes its channel too
			try { if (raf != null) raf.close(); } catch (Throwable th2) {}
		}
		return false;
	}


	/**
	 * Opening dstFile creates or truncates it before srcFile is read, so a missing source still
	 * leaves an empty destination.
	 */
	public static boolean copyFile(String srcFile, String dstFile)  {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(dstFile);
		}
		catch (Throwable th) {
			return false;
		}

		return writeFileTo(srcFile, os);
	}


	/**
	 * Closes os, so callers must not reuse it. Returns false when os is null or any read or write
	 * fails.
	 */
	public static boolean writeFileTo(String srcFile, OutputStream os)  {
		if (os != null) {
			InputStream is = null;
			try {
				is = new FileInputStream(srcFile);
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				int nb;
				while ((nb = is.read(buf)) > 0) {
					os.write(buf, 0, nb);
				}
				is.close();
				os.close();
			}
			catch (Throwable th) {
				try { if (is != null) is.close(); os.close(); } catch (Throwable th2) {}
				return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * False for a missing file, a non-empty directory, a null path or any thrown error.
	 */
	public static boolean deleteFile(String filePath)  {
		try {
			return new File(filePath).delete();
		}
		catch (Throwable th) {
			return false;
		}
	}


	/**
	 * Returns the app folder on primary external storage, ending in a slash, or null if it cannot
	 * be created.
	 */
	public static String getAppStorageDir() {
    	String dataDir = Environment.getExternalStorageDirectory() + "/iMusic Player/";
    	if (createDirectory(dataDir)) return dataDir;
    	return null;
    }


    /**
     * Returns null when canonicalPath is null. Candidates are tried in order: the primary external
     * storage directory, then entries of SECONDARY_STORAGE or EXTERNAL_SDCARD_STORAGE, then roots
     * derived from the app's secondary external dirs, then a walk up the path by total space, and
     * last MediaStore's top-level rows.
     */
    public static String findStorageRoot(Context context, File path, String canonicalPath) {

		if (canonicalPath != null) {
			File eRoot = Environment.getExternalStorageDirectory();
			String sd;
			if (eRoot != null) {
				sd = eRoot.getPath();
				if (canonicalPath.startsWith(sd)) {
					LogUtils.logMessage(Log.ERROR, "F", "sffp: fpc: " + canonicalPath);
					LogUtils.logException(new NullPointerException("ext=rem"));

					return sd;
				}
			}

			String secStg = System.getenv("SECONDARY_STORAGE");
			if (secStg == null || secStg.isEmpty()) secStg = System.getenv("EXTERNAL_SDCARD_STORAGE");

			if (secStg != null && !secStg.isEmpty()) {
				String pc;
				// These variables hold mount points joined by pathSeparator, and the first prefix
				// match wins. For example, /storage/sdcard1 matches /storage/sdcard1/Music/a.mp3.
				for (String spc : secStg.split(File.pathSeparator)) {
					if (canonicalPath.startsWith((pc = spc))) {
						return pc;
					}
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				File primaryExternalStorage = context.getExternalFilesDir("external");
				for (File spc : context.getExternalFilesDirs("external")) {
					if (spc != null && !spc.equals(primaryExternalStorage)) {
						// Cutting the app-specific dir at /Android/data gives its volume root. It
						// is canonicalized so it compares with canonicalPath, and index > 0 skips
						// a path that starts with /Android/data.
						int index = spc.getAbsolutePath().lastIndexOf("/Android/data");
						if (index > 0) {
							String extRootPath = spc.getAbsolutePath().substring(0, index);
							try {
								extRootPath = new File(extRootPath).getCanonicalPath();
							}
							catch (Throwable th) {
							}

							if (canonicalPath.startsWith(extRootPath)) {
								return extRootPath;
							}
						}
					}
				}
			}

			debugLog = new StringBuilder();
			debugLog.append("sffp: p: ").append(path.getPath()).append(", cp: ").append(canonicalPath);

			boolean exception = false;

			// cs is the total size of the file's volume. If reading it fails, cs stays 0 and the
			// walk stops at its first step.
			long cs = 0;
			try {
				File cf = new File(canonicalPath);
				cs = cf.getTotalSpace();
				debugLog.append(", its:").append(cs);
			}
			catch (Throwable th) {
				exception = true;
				debugLog.append(", its exp");
			}

			int state;
			switch ((Integer) HistoryStack.getDefault(1)) {
				case 1:
					state = HistoryStack.getPosition() > 0 ? 2 : 0;
					break;
				case 2:
					state = HistoryStack.getPosition() < 0 ? 3 : 0;
					break;
				default:
					state = 0;
					break;
			}
			HistoryStack.setPosition(state);

			// walk up the path while the total space stays that of the file's volume
			int xIndex = canonicalPath.length();
			String fixedPath = null;
			// Each pass cuts at the previous slash. For /storage/X/Music/a.mp3 it checks
			// /storage/X/Music, then /storage/X, and so on, keeping the last prefix whose total
			// space is non-zero and equal to cs.
			while ((xIndex = canonicalPath.lastIndexOf('/', xIndex)) > -1) {
				String path2 = canonicalPath.substring(0, xIndex);
				File xPath = new File(path2);
				boolean bre = false;

				debugLog.append(",,").append(path2);
				try {
					long s2 = xPath.getTotalSpace();
					debugLog.append("||").append(s2);
					if (s2 == 0 || s2 != cs) bre = true;
				}
				catch (Throwable th) {
					exception = true;
					debugLog.append(", ts exp");
					bre = true;
				}

				if (bre) break;
				// Stepping below the slash just found keeps lastIndexOf from matching it again.
				xIndex -= 1;

				fixedPath = path2;
			}

			// A blank prefix counts as no result and sends the search to the MediaStore fallback.
			if (fixedPath != null && fixedPath.trim().isEmpty()) fixedPath = null;
			
			if (fixedPath != null) {
				debugLog.append(", :: ").append(fixedPath);
			}
			else {
				debugLog.append(", st-nl");

				String fixedPaths[] = null;
				final Uri uri = MediaStore.Files.getContentUri("external");
				final String column = "_data";
				final String[] projection = new String[] { column };
				// The selection closes the WHERE clause early to add GROUP BY storage_id, so each
				// storage gives one top-level row. Cutting that row's _data at its last slash
				// gives the storage root.
				Cursor cursor = context.getContentResolver().query(uri, projection, "parent=0) GROUP BY (storage_id", null, null);
				if (cursor != null && cursor.moveToFirst()) {
					List<String> pathsList = new ArrayList<String>(cursor.getCount());
					do {
						String path2 = cursor.getString(0);
						if (path2 != null) {
							xIndex = path2.lastIndexOf('/');
							if (xIndex > 0) {
								path2 = path2.substring(0, xIndex);
								pathsList.add(path2);
								debugLog.append(",,").append(path2);
							}
						}
					}
					while (cursor.moveToNext());

					if (pathsList.size() > 0) {
						fixedPaths = pathsList.toArray(new String[0]);
					}
				}
				if (cursor != null) cursor.close();

				if (fixedPaths == null) {
					// The same query runs once more when the first gave no usable roots.
					cursor = context.getContentResolver().query(uri, projection, "parent=0) GROUP BY (storage_id", null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							List<String> pathsList = new ArrayList<String>(cursor.getCount());
							do {
								String path2 = cursor.getString(0);
								if (path2 != null) {
									xIndex = path2.lastIndexOf('/');
									if (xIndex > 0) {
										path2 = path2.substring(0, xIndex);
										pathsList.add(path2);
										debugLog.append(",,").append(path2);
									}
								}
							}
							while (cursor.moveToNext());

							if (pathsList.size() > 0) {
								fixedPaths = pathsList.toArray(new String[0]);
							}
						}
						cursor.close();
					}
				}

				if (fixedPaths != null) {
					// Every root is tested, so the last match in cursor order wins, not the
					// longest.
					for (String fixedPath0 : fixedPaths) {
						if (canonicalPath.startsWith(fixedPath0)) {
							fixedPath = fixedPath0;
							debugLog.append(", fx:: ").append(fixedPath);
						}
					}
				}

				// Reaching this fallback always sends the debug log, even when a root was found.
				exception = true;
			}

			if (exception) {
				LogUtils.logMessage(Log.ERROR, "F", debugLog.toString());
				LogUtils.logException(new NullPointerException());
				debugLog = null;
			}

			return fixedPath;
		}
		return null;
	}


	/**
	 * Returns null without a dialog when srcPath cannot be canonicalized. If the lookup fails and
	 * sdCardRequestCode is zero or more, the SD card dialog is shown, and the chosen tree is
	 * delivered to the activity's result callback under that request code.
	 */
	public static DocumentFile getDocumentFile(Activity activity, String srcPath, int sdCardRequestCode) {

		DocumentFile df = null;
		File sf = new File(srcPath);
		// resolve symlinks so the path can be matched against storage roots
		String canonicalPath = null;
		try {
			canonicalPath = sf.getCanonicalPath();
		}
		catch (Throwable th) {
			return df;
		}

		df = resolveDocumentFile(activity, sf, canonicalPath);
		if (df == null && sdCardRequestCode > -1) {
			showSdCardDialog(activity, sdCardRequestCode);
			df = null;
		}

		return df;
	}


	/**
	 * True only on Lollipop or later, and only when KeyboardUtils.resolveExported, called with
	 * false, accepts the tree-picker intent.
	 */
	public static boolean canOpenDocumentTree(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

		// file picker
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return KeyboardUtils.resolveExported(context, intent, false);
	}

	// asks the user to pick the SD card root in the document tree picker
	public static void showSdCardDialog(final Activity activity, final int sdCardRequestCode) {
		View sdDialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_sd, null);
		ImageView sdw = (ImageView) sdDialogLayout.findViewById(R.id.image);
		sdw.setImageResource(R.drawable.sdw);

		new CustomDialogBuilder(activity)
		.setCustomView(sdDialogLayout)
		.setPositiveButton(R.string.dlg_continue, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = null;
				// ACTION_OPEN_DOCUMENT_TREE exists from Lollipop on; on older releases the button
				// starts nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					activity.startActivityForResult(intent, sdCardRequestCode);
				}
			}

		})
		.setNegativeButton(R.string.dlg_cancel, null)
		.show();

		int state;
		switch ((Integer) HistoryStack.getDefault(1)) {
			case 1:
				state = HistoryStack.getPosition() > 0 ? 2 : 0;
				break;
			case 2:
				state = HistoryStack.getPosition() < 0 ? 3 : 0;
				break;
			default:
				state = 0;
				break;
		}
		HistoryStack.setPosition(state);

		// resize image to fit dialog
		BitmapFactory.Options bo = new BitmapFactory.Options();
		// Decodes only the bounds, which fills outWidth and outHeight without loading pixels.
		bo.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), R.drawable.sdw, bo);

		// 16 dp on each side in pixels, plus one; at density 2 this is 65 px.
		float margin = (16 * 2) * activity.getResources().getDisplayMetrics().density;
		margin++; // 1 is for border

		// The target width is 80% of getMinScreenSize minus the margin. Wider images are scaled
		// down keeping their aspect ratio, so a 1000x500 image with reqWidth 700 gets height 350;
		// narrower images keep their own size.
		int reqWidth = (int) (CustomDialogBuilder.getMinScreenSize(activity) * 0.8f - margin);
		int reqHeight;
		if (bo.outWidth > reqWidth) {
			float scale = reqWidth / (float) bo.outWidth;
			reqHeight = (int) (scale * bo.outHeight);
		}
		else {
			reqWidth = bo.outWidth;
			reqHeight = bo.outHeight;
		}

		ViewGroup.LayoutParams lp = sdw.getLayoutParams();
		lp.width = reqWidth;
		lp.height = reqHeight;
		sdw.setLayoutParams(lp);
	}


	private static void showAccessDenied(Context context) {
		KeyboardUtils.showToast(context, context.getString(R.string.access_denied) + "\n" + context.getString(R.string.blg_later));
	}


	/**
	 * Locates the file's storage root, rejects roots that match primary storage, then searches the
	 * persisted write grants for a tree that contains the file. Each rejection shows the
	 * access-denied toast and returns null.
	 */
	private static DocumentFile resolveDocumentFile(final Context context, final File sf, final String sfPath) {
		DocumentFile df = null;

		// check if path is inside a root
		String sd = findStorageRoot(context, sf, sfPath);

		if (sd == null) {
			showAccessDenied(context);
			return df;
		}
		else {
			File eRoot = Environment.getExternalStorageDirectory();
			File sdRoot = new File(sd);

			String extState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(extState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
				// While external storage is mounted, a root with the same total size as primary
				// storage is rejected as primary, whether or not the paths are equal.
				if (eRoot.getTotalSpace() == sdRoot.getTotalSpace()) {
					if (sd.equals(eRoot.getAbsolutePath())) {
						showAccessDenied(context);

						LogUtils.logMessage(Log.ERROR, "F", "fdf: 1 fpc: " + sfPath);
						LogUtils.logException(new NullPointerException("ext=rem"));

						return df; // internal storage
					}
					else {
						showAccessDenied(context);

						LogUtils.logMessage(Log.ERROR, "F", "fdf: 3 fpc: " + sfPath);
						LogUtils.logException(new NullPointerException("ext=rem"));

						return df;
					}
				}
			}

			// These checks repeat outside the mount-state test, so they also apply when storage is
			// not mounted. An error thrown here is only logged, and the search goes on.
			try {
				if (sd.equals(eRoot.getAbsolutePath())) {
					showAccessDenied(context);

					LogUtils.logMessage(Log.ERROR, "F", "fdf: 2 fpc: " + sfPath);
					LogUtils.logException(new NullPointerException("ext=rem"));

					return df;
				}

				if (eRoot.getTotalSpace() == sdRoot.getTotalSpace()) {
					showAccessDenied(context);

					LogUtils.logMessage(Log.ERROR, "F", "fdf: 3 fpc: " + sfPath);
					LogUtils.logException(new NullPointerException("ext=rem"));

					return df;
				}
			}
			catch (Throwable th) {
				LogUtils.logMessage(Log.ERROR, "F", "fdf: 4 fpc: " + sfPath);
				LogUtils.logException(th);
			}

			// Path below the root without its leading slash: root /storage/X with
			// /storage/X/Music/a.mp3 gives Music/a.mp3.
			String extPath = sfPath.substring(sd.length() + 1);

			int state;
			switch ((Integer) HistoryStack.getDefault(1)) {
				case 1:
					state = HistoryStack.getPosition() > 0 ? 2 : 0;
					break;
				case 2:
					state = HistoryStack.getPosition() < 0 ? 3 : 0;
					break;
				default:
					state = 0;
					break;
			}
			HistoryStack.setPosition(state);

			// Size and modification time confirm later that the document found is this same file.
			long fileSpace = sf.length();
			long lm = sf.lastModified();

			// Grants are tried in the order the resolver returns them, and only write grants
			// count.
			for (final UriPermission uriPerm : context.getContentResolver().getPersistedUriPermissions()) {
				if (uriPerm.isWritePermission()) {
					final Uri rootUri = uriPerm.getUri();
					if (rootUri != null) {
						String sUriPath = rootUri.getPath();
						// Tree URI paths end in volume:directory. The granted directory after the
						// colon is stripped from extPath when extPath starts with it: a grant for
						// Music with Music/a.mp3 leaves /a.mp3.
						int ci = sUriPath.indexOf(':');
						if (ci >= 0) {
							sUriPath = sUriPath.substring(ci + 1);

							String tp = extPath.startsWith(sUriPath) ? extPath.substring(sUriPath.length()) : extPath;

							df = DocumentFile.fromTreeUri(context, rootUri);
							// Each segment is looked up by name under the previous one. Empty
							// segments from leading or doubled slashes are skipped, and a missing
							// segment ends the walk with null.
							for (String token : tp.split("/")) {
								if (token.isEmpty()) continue;
								df = df.findFile(token);
								if (df == null) break;
							}

							// Only a match stops the search early. Otherwise null is returned.
							if (df != null) {
								// verify length and modification time
								if (fileSpace == df.length() && lm == df.lastModified()) {
									break;
								}
								df = null;
							}
						}
					}
				}
			}
			return df;
		}
	}

}
