/*
 * Sorts and filters lists of songs. sortTracks maps a numeric sort mode to one of several static
 * comparators and sorts the list in place, falling back to a title sort if the chosen sort throws.
 * The comparators share private helpers that chain tie-breaks. Two public static flags, shared by
 * every caller, change which tie-break the artist and album orders use. getSortField and
 * isTextSortType expose the modes that order by a single text field, and filterTracks keeps the
 * songs whose text fields contain a query.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.util.Log;
import android.view.Gravity;

import com.belsatec.imusic.mp3.player.App;
import com.belsatec.imusic.mp3.player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrackSorter {
    /**
     * Each comparator is raw and casts both arguments to Song, so the list must hold only Songs.
     * Titles compare ignoring case, with no further tie-break.
     */
    private final static Comparator byTitle = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            return lhs.title.compareToIgnoreCase(rhs.title);
        }
    };

    private final static Comparator byArtist = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            return compareByArtist(lhs, rhs);
        }
    };

    private final static Comparator byAlbum = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            return compareByAlbum(lhs, rhs);
        }
    };

    private final static Comparator byGenre = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            // Orders by coverPath ignoring case, then falls back to the artist chain on ties.
            int res = lhs.coverPath.compareToIgnoreCase(rhs.coverPath);
            if (res == 0)
                return compareByArtist(lhs, rhs);
            else
                return res;
        }
    };

    private final static Comparator byYear = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            return compareByYear(lhs, rhs);
        }
    };

    private final static Comparator byTrackNumber = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            // Orders by ascending playCount through plain subtraction, with no tie-break.
            return lhs.playCount - rhs.playCount;
        }
    };

    private final static Comparator byDuration = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            // Orders by ascending duration; equal durations fall back to title.
            if (lhs.duration == rhs.duration)
                return lhs.title.compareToIgnoreCase(rhs.title);
            else if (lhs.duration > rhs.duration)
                return 1;
            else
                return -1;
        }
    };

    private final static Comparator byDateAdded = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            // A larger addedTime comes first, so the order is descending. Equal values fall back
            // to title.
            if (lhs.addedTime == rhs.addedTime)
                return lhs.title.compareToIgnoreCase(rhs.title);
            else if (lhs.addedTime < rhs.addedTime)
                return 1;
            else
                return -1;
        }
    };

    private final static Comparator byDateModified = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSongs((Song) lhs, (Song) rhs);
        }

        final public int compareSongs(Song lhs, Song rhs) {
            // Uses the same descending pattern on modifiedTime, with title for ties.
            if (lhs.modifiedTime == rhs.modifiedTime)
                return lhs.title.compareToIgnoreCase(rhs.title);
            else if (lhs.modifiedTime < rhs.modifiedTime)
                return 1;
            else
                return -1;
        }
    };

    /**
     * These flags are shared by all sorts. preferTrackNumber picks the tie-break inside
     * compareByAlbum, and preferYear picks the one inside compareByArtist.
     */
    public static boolean preferTrackNumber = true;
    public static boolean preferYear = false;

    private static int compareByTrackNumber(Song lhs, Song rhs) {
        // Values below 1 count as absent, and two absent or equal values fall back to title. Two
        // positive values sort ascending. When only one value is positive, it comes first: lhs 3
        // against rhs 0 returns -1.
        if (lhs.playCount == rhs.playCount || (lhs.playCount < 1 && rhs.playCount < 1))
            return lhs.title.compareToIgnoreCase(rhs.title);
        else if (lhs.playCount > 0 && rhs.playCount > 0)
            return lhs.playCount - rhs.playCount;
        else if (lhs.playCount >= rhs.playCount)
            return -1;
        else
            return 1;
    }

    private static int compareByYear(Song lhs, Song rhs) {
        // Sorts descending by trackNumber: lhs 3 against rhs 7 returns 4, which places the 7
        // first. Equal values continue with the album chain.
        if (lhs.trackNumber == rhs.trackNumber)
            return compareByAlbum(lhs, rhs);
        else
            return rhs.trackNumber - lhs.trackNumber;
    }

    private static int compareByAlbum(Song lhs, Song rhs) {
        // The primary key is path, ignoring case. Each artist, genre and year chain ends here,
        // before the title or compareByTrackNumber tie-break.
        int res = lhs.path.compareToIgnoreCase(rhs.path);
        if (res == 0)
            if (preferTrackNumber)
                res = compareByTrackNumber(lhs, rhs);
            else
                res = lhs.title.compareToIgnoreCase(rhs.title);
        return res;
    }

    /**
     * Compares artist first. Ties go through compareByYear or compareByAlbum, depending on
     * preferYear.
     */
    private static int compareByArtist(Song lhs, Song rhs) {
        int res = lhs.artist.compareToIgnoreCase(rhs.artist);
        if (res == 0)
            if (preferYear)
                res = compareByYear(lhs, rhs);
            else
                res = compareByAlbum(lhs, rhs);
        return res;
    }

    public static void sortTracks(int sortMode, List<Song> tracks) {
        Comparator comp;
        // Modes 0 to 7 and 20 select a comparator; any other mode returns without touching the
        // list. Mode 20 uses the plain playCount order, not compareByTrackNumber.
        switch (sortMode) {
            case 0:
                comp = byTitle;
                break;
            case 1:
                comp = byArtist;
                break;
            case 2:
                comp = byAlbum;
                break;
            case 3:
                comp = byYear;
                break;
            case 4:
                comp = byGenre;
                break;
            case 5:
                comp = byDuration;
                break;
            case 6:
                comp = byDateAdded;
                break;
            case 7:
                comp = byDateModified;
                break;
            case 20:
                comp = byTrackNumber;
                break;
            default:
                return;
        }
        try {
            // Sorts in place, so the list must be modifiable. A null text field, or a comparator
            // that breaks the sort contract, lands in the catch.
            Collections.sort(tracks, comp);
        } catch(Throwable t) {
            KeyboardUtils.showToast(App.getAppContext(), "iMusic Player: Sorting failed: " + sortMode, Gravity.TOP);
            LogUtils.logMessage(Log.ERROR, "T", "Sorting failed: type: " + sortMode + ", size: " + tracks.size());
            LogUtils.logException(t);
            // fall back to sorting by title
            try {
                // A failure of this fallback is swallowed too, so no sorting error leaves this
                // method.
                Collections.sort(tracks, byTitle);
            } catch (Throwable t2) {
                // ignore
            }
        }
    }

    public static String getSortField(Song t, int sortType) {
        if (t == null)
            return null;
        // Returns the field that a text mode sorts by, for the same modes 0, 1, 2 and 4 that
        // isTextSortType accepts. Other modes and a null song give null.
        switch (sortType) {
            case 0:
                return t.title;
            case 1:
                return t.artist;
            case 2:
                return t.path;
            case 4:
                return t.coverPath;
        }
        return null;
    }

    public static boolean isTextSortType(int sortType) {
        switch (sortType) {
            case 0:
            case 1:
            case 2:
            case 4:
                return true;
        }
        return false;
    }

    public static List<Song> filterTracks(List<Song> tracks, String query) {
        // A null or empty query returns the same list instance, not a copy; any other query builds
        // a new list.
        if (query == null || query.isEmpty())
            return tracks;
        // Matching is a case-insensitive substring test on title, artist, path and coverPath,
        // lowercased with the default locale.
        final String lowerQuery = query.toLowerCase();
        List<Song> filtered = new ArrayList<>();
        for (Song t : tracks)
            if (t.title.toLowerCase().contains(lowerQuery)
                    || t.artist.toLowerCase().contains(lowerQuery)
                    || t.path.toLowerCase().contains(lowerQuery)
                    || t.coverPath.toLowerCase().contains(lowerQuery))
                filtered.add(t);
        return filtered;
    }

}
