/*
 * Static text and byte helpers: a random 16-byte key, a byte-to-char mapping by a fixed offset,
 * char shifts, a repeating-key XOR and a random alphanumeric generator. LicenseStore uses
 * randomKey, bytesToString, stringToBytes and shiftChars to wrap its stored payload, and
 * rotateChars to produce its names. Each pair undoes the other: stringToBytes reverses
 * bytesToString, shiftChars with decode reverses the encoding shift, and XOR with the same key
 * reverses itself.
 */
package com.belsatec.imusic.mp3.player.storage.license;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

public class CryptoUtils {

    public static byte[] randomKey() {
        byte[] key = new byte[16];
        Random rnd = new SecureRandom();
        for (int i = 0; i < key.length; i++) {
            // nextInt(255) yields 0 to 254, so each byte falls in -128 to 126.
            key[i] = (byte) (rnd.nextInt(255) - 128);
        }
        return key;
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Adding 333 maps every byte to one char in 205 to 460, e.g. byte -1 becomes char 332.
            sb.append((char) (b + 333));
        }
        return sb.toString();
    }

    public static byte[] stringToBytes(String str) {
        int len = str.length();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // Subtracting 333 and narrowing to byte recovers the bytes of a string made by
            // bytesToString.
            result[i] = (byte) (str.charAt(i) - 333);
        }
        return result;
    }

    public static String shiftChars(String input, boolean decode) {
        int len = input.length();
        int shift = decode ? -66 : 66;
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // Char arithmetic wraps modulo 65536, so the shift is always reversible.
            sb.append((char) (input.charAt(i) + shift));
        }
        return sb.toString();
    }

    public static String rotateChars(String input, int offset) {
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // A positive offset shifts chars down and a negative one shifts them up.
            sb.append((char) (input.charAt(i) - offset));
        }
        return sb.toString();
    }

    public static String getEmbeddedText() {
        String data = "BBY+IycEIBE7CB4uHAQ2LFcYRx04PjAZIDMqHCM0VC47LC1jCjg8Ii8/JB4QFxAOOl0IM1c6NCctXBQGDyIQKVVQICc/IjJAJxMeIxdBCyYgNQ9mTQILJlo/GTwJPSE+SkM0LVQvPyNdFE9COhQmOR0oAh0rH0VwPiBnPBpeIDoqIThnBl0xJgRRXCQBNSZsGCceKC8KO2gvBz8YPhcILF0jB20YIkEZUkATDitUKRgmPAgOGjQiLiUcVgwBJCwWFQ0UGC04Mx4UBiN0MDsnGAkORwMULhFtJzlAMl8ACjkcGxoGAF0PLDojHWohACIuAgdVJiMMNjo5KwVsJSUkBhc0USwDIA07QxcYEw8nGxBABjZoWTgXawMuJ11OPQ9LMDYaKjY2Kgs+VyImJCEFDCkoNDcDBz8JV1k2ZjdRXlwVUy1SG25EFyUWUi1MOkAJMggFEgYYMTRIVz4aNxsIaiQwWT0THRVKeW08Vho/Sg1IIhgoIyJsGgweFhAKPkExGwUsGyM0LS0=";
        String pass = "I_wanna_you_to_know_you_are_beloved!";
        // The text is Base64-decoded and then XORed with pass.
        return decodeWithKey(data, pass);
    }

    private static String decodeWithKey(String encoded, String key) {
        // Bytes become chars through the platform default charset before the XOR.
        String decoded = new String(Base64.decode(encoded, Base64.NO_WRAP));
        return xorWithKey(decoded, key);
    }

    private static String xorWithKey(String input, String key) {
        char[] inputChars = input.toCharArray();
        char[] keyChars = key.toCharArray();
        int inputLen = inputChars.length;
        int keyLen = keyChars.length;
        char[] result = new char[inputLen];

        for (int i = 0; i < inputLen; i++) {
            // The key repeats cyclically, so with a 12-char key the 13th char uses key char 0.
            result[i] = (char) (inputChars[i] ^ keyChars[i % keyLen]);
        }

        return new String(result);
    }

    public static String generateToken() {
        String raw = xorWithKey(new RandomString(17).next(), "He_loves_you");
        return raw.substring(raw.length());
    }

    public static String unmask(String input) {
        String result = xorWithKey(input, "He_loves_you");
        return result.substring(result.length());
    }

    public static class RandomString {
        private static final char[] ALPHANUMERIC;

        static {
            // The table holds 62 chars: A-Z, then a-z, then 0-9.
            StringBuilder sb = new StringBuilder();
            for (char c = 'A'; c <= 'Z'; c = (char) (c + 1)) {
                sb.append(c);
            }
            for (char c = 'a'; c <= 'z'; c = (char) (c + 1)) {
                sb.append(c);
            }
            for (char c = '0'; c <= '9'; c = (char) (c + 1)) {
                sb.append(c);
            }
            ALPHANUMERIC = sb.toString().toCharArray();
        }

        private final char[] buffer;
        private final Random random = new Random();

        public RandomString(int length) {
            buffer = new char[length];
        }

        /**
         * The buffer is overwritten on each call, but each result is a new String, so earlier
         * results are unaffected.
         */
        public String next() {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)];
            }
            return new String(buffer);
        }
    }
}
