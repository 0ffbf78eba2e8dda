/*
 * A process-wide singleton holding license state: an expiry time, a last-check time and a list of
 * 7-character ids, stored as one encrypted string in shared preferences. load parses the stored
 * string at construction. save serializes, pads, reverses and encrypts under a fresh random key,
 * storing the key chars followed by the shifted cipher text, and writes only when the payload
 * differs from the last one loaded. isAllowed returns true while the expiry lies ahead; otherwise
 * it needs a check within 444,444,444 ms and the id in the list. Entry changes go through
 * synchronized updateEntry, which can also stamp the check time.
 */
package com.belsatec.imusic.mp3.player.storage.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.belsatec.imusic.mp3.player.model.HistoryStack;

public class LicenseStore {
    /**
     * volatile plus the double-checked lock in getInstance publishes a single instance, bound to
     * the application context of the first caller.
     */
    private static volatile LicenseStore instance = null;
    /**
     * The preference file name, data key, default key and cipher name are produced at class load
     * by rotateChars.
     */
    private static final String prefsName = CryptoUtils.rotateChars("ius4gvvru|ot4otzkxtgr4k~vkxosktzgr", 6);
    private static final String dataKey = CryptoUtils.rotateChars("|n||rxw7ljlqn", 9);
    private static byte[] tcrKey = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    public static final String defaultKey = CryptoUtils.rotateChars("fv3kf8x", -11);
    private static final String cipherName = CryptoUtils.rotateChars("dhv", 35);

    private Context appContext;
    List<String> entries;
    private long lastCheckTime = -1;
    private boolean needsRefresh = true;
    private String lastSaved = null;
    /**
     * With -2, isActive is false until load parses a stored expiry.
     */
    private long expiryTime = -2;

    public static LicenseStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LicenseStore.class) {
                if (instance == null) {
                    instance = new LicenseStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private LicenseStore(Context context) {
        appContext = context.getApplicationContext();
        entries = new ArrayList();
        load();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(prefsName, 0);
    }

    private void load() {
        lastSaved = null;
        SharedPreferences prefs = prefs();
        String encrypted = prefs.getString(dataKey, null);

        // Fewer than 16 chars cannot hold the key prefix, so the defaults stay.
        if (encrypted == null || encrypted.isEmpty() || encrypted.length() < 16) {
            return;
        }

        // The first 16 characters carry the key, the rest the shifted cipher text.
        byte[] keyBytes = CryptoUtils.stringToBytes(encrypted.substring(0, 16));
        // Decoding the shift undoes the +66 applied in save.
        String body = CryptoUtils.shiftChars(encrypted.substring(16), true);
        String decrypted = decrypt(body, keyBytes);

        // decrypt returns null on any failure, so unreadable data also leaves the defaults.
        if (decrypted == null) {
            return;
        }

        int histPos = 0;
        // Position becomes 2 when the default is 1 and the position is positive, 3 when the
        // default is 2 and the position is negative, and 0 otherwise; save runs the same step.
        switch ((Integer) HistoryStack.getDefault(1)) {
            case 1:
                if (HistoryStack.getPosition() > 0) histPos = 2;
                break;
            case 2:
                if (HistoryStack.getPosition() < 0) histPos = 3;
                break;
        }
        HistoryStack.setPosition(histPos);

        // save reverses before encrypting, so reversing here restores the field order.
        String data = new StringBuilder(decrypted).reverse().toString();
        lastSaved = data;
        lastCheckTime = -1;

        // Layout: expiry time, last check time, then 7-character entries.
        String[] parts = data.split(",");
        boolean needTimestamp = true;
        boolean needCheckTime = true;

        for (String part : parts) {
            if (needTimestamp || needCheckTime) {
                // Each of the first two fields must be 13 chars, the length of the millisecond
                // values save writes; any other length stops parsing, leaving the later fields
                // unread.
                if (part.length() != 13) {
                    return;
                }
                if (needTimestamp) {
                    try {
                        expiryTime = Long.parseLong(part);
                    } catch (Exception ex) {
                        return;
                    }
                    needTimestamp = false;
                } else {
                    try {
                        lastCheckTime = Long.parseLong(part);
                    } catch (Exception ex) {
                        return;
                    }
                    // A check older than 444,444,444 ms marks the store as needing a refresh.
                    if (lastCheckTime > 0) {
                        needsRefresh = System.currentTimeMillis() - lastCheckTime
                                > 444444444L;
                    }
                    needCheckTime = false;
                }
            } else if (part.length() == 7) {
                updateEntry(part, true, false);
            }
        }

        if (entries.isEmpty()) {
            return;
        }
    }

    public void save(boolean updateCheckTime) {
        long now = System.currentTimeMillis();
        if (updateCheckTime) {
            lastCheckTime = now;
        }

        StringBuilder sb = new StringBuilder();

        // An expiry already passed is written as the fixed constant instead of its own value.
        if (expiryTime < now) {
            sb.append(1052934369076L);
        } else {
            sb.append(expiryTime);
        }

        // The check time and entries are written only when the list is non-empty, so a store saved
        // empty reloads with lastCheckTime -1.
        if (!entries.isEmpty()) {
            sb.append(",").append(lastCheckTime);
            for (String entry : entries) {
                sb.append(",").append(entry);
            }
        }

        // Pad the payload with random characters up to 1024.
        int padding = 1024 - sb.length();
        // E.g. 40 chars of fields gives a comma and 984 random chars, 1025 in all; at 1023 or more
        // chars no padding is added.
        if (padding > 1) {
            sb.append(',').append(new CryptoUtils.RandomString(padding).next());
        }

        // Reversed, so the stored text begins with the padding.
        String data = sb.reverse().toString();

        int histPos = 0;
        switch ((Integer) HistoryStack.getDefault(1)) {
            case 1:
                if (HistoryStack.getPosition() > 0) histPos = 2;
                break;
            case 2:
                if (HistoryStack.getPosition() < 0) histPos = 3;
                break;
        }
        HistoryStack.setPosition(histPos);

        // The write is skipped when the new payload equals the one last loaded.
        if (!data.equals(lastSaved) && (!data.isEmpty() || lastSaved != null)) {
            byte[] aesKey = CryptoUtils.randomKey();
            String encrypted = null;

            if (data.length() > 0) {
                encrypted = encrypt(data, aesKey);
            }

            // If encryption fails with nothing loaded, nothing is written; with a loaded payload,
            // null is stored, which SharedPreferences treats as removing the key.
            if (encrypted == null) {
                if (lastSaved == null) return;
            } else {
                // The 16 key chars form the prefix that load splits off again.
                encrypted = CryptoUtils.bytesToString(aesKey) + CryptoUtils.shiftChars(encrypted, false);
            }

            SharedPreferences.Editor editor = prefs().edit();
            editor.putString(dataKey, encrypted);
            // apply writes to disk asynchronously.
            editor.apply();
        }
    }

    public boolean isLicensed() {
        return isRecent();
    }

    private boolean isRecent() {
        // Recent means checked less than 444,444,444 ms ago, e.g. a check 100,000 ms ago
        // qualifies.
        return lastCheckTime > 0 && System.currentTimeMillis() - lastCheckTime < 444444444L;
    }

    private synchronized boolean isBlocked() {
        return false;
    }

    private synchronized boolean containsId(String id) {
        if (id == null || id.length() != 7) {
            return false;
        }
        return entries.contains(id);
    }

    public boolean isAllowed(String id) {
        // An unexpired expiry allows every id, whether listed or not.
        if (isTrialActive()) return true;
        if (!isRecent()) return false;
        return isBlocked() || containsId(id);
    }

    public boolean hasId(String id) {
        return containsId(id);
    }

    private synchronized void updateEntry(String id, boolean add, boolean updateTime) {
        // Ids that are not exactly 7 chars are ignored, the same rule containsId and load apply.
        if (id == null || id.length() != 7) {
            return;
        }
        int index = entries.indexOf(id);
        // Adding an id already present does nothing, so the list holds no duplicates.
        if (add) {
            if (index < 0) {
                entries.add(id);
            }
        } else {
            if (index > -1) {
                entries.remove(index);
            }
        }
        // setEntry passes true and load passes false, so loading never moves the check time.
        if (updateTime) {
            lastCheckTime = System.currentTimeMillis();
        }
    }

    public synchronized void clear() {
        if (entries.size() > 0) {
            entries.clear();
        }
        // Saves with a fresh check time even when the list was already empty.
        save(true);
    }

    public void setEntry(String id, boolean active) {
        updateEntry(id, active, true);
    }

    public boolean isActive() {
        return System.currentTimeMillis() < expiryTime;
    }

    public boolean isTrialActive() {
        return isActive();
    }

    /**
     * cipherName serves as both the transformation and the key algorithm; the text is encoded with
     * the default charset, the result is Base64 without line wraps, and any exception yields null.
     */
    public static String encrypt(String value, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(cipherName);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, cipherName));
            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String decrypt(String value, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(cipherName);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, cipherName));
            // Mirrors encrypt: decodes the Base64 without wraps and returns null on any exception.
            byte[] decoded = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(decoded);
        } catch (Exception ignored) {
            return null;
        }
    }
}
