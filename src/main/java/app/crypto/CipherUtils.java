/*
 * Provides static helpers for string encryption and decryption with a caller-chosen key and
 * transformation, one-shot AES encryption, query-string building, great-circle distance and
 * duration parsing. Encryption runs encrypt, encryptBytes, packPayload and concat, giving Base64
 * text of a six-byte header, the cipher's IV and the ciphertext. decrypt reverses this through
 * Base64 decoding, unpackPayload and decryptBytes, so both sides must use the same key and
 * transformation.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.core.util.Pair;

public abstract class CipherUtils {

    public static String buildUrl(String u, Map parameters) {
        if (u == null) {
            return null;
        } else if (parameters == null || parameters.size() == 0) {
            return u;
        }

        StringBuilder sb = new StringBuilder(u + "?");

        for (String key : (Set<String>) parameters.keySet()) {
            sb.append(URLEncoder.encode(key) + "=" +
                    URLEncoder.encode((String) parameters.get(key)) + "&");
        }

        return sb.subSequence(0, sb.length() - 1).toString();
    }

    /**
     * Returns a new array with A's bytes followed by B's.
     */
    public static byte[] concat(byte[] A, byte[] B) {
        byte[] C = new byte[A.length + B.length];
        System.arraycopy(A, 0, C, 0, A.length);
        System.arraycopy(B, 0, C, A.length, B.length);

        return C;
    }

    // Layout: marker byte, version byte, length of data, data.
    private static byte[] packPayload(byte[] data) {
        // Six header bytes precede the data, so a 16-byte IV packs into 22 bytes; the length is
        // big-endian, the ByteBuffer default, which unpackPayload reads back.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 1 + 1 + 4);
        buf.put((byte) 0x79);
        buf.put((byte) 0x01);
        buf.putInt(data.length);
        buf.put(data);
        return buf.array();
    }

    /**
     * Returns null for null input and when unpackPayload rejects the bytes. Checked failures
     * become CryptoException, which callers must catch because it extends Throwable directly.
     */
    public static String decrypt(SecretKey key, String base64EncodedEncrypted, String encoding, String transformation) throws CryptoException {
        if (base64EncodedEncrypted == null) {
            return null;
        }

        try {
            byte[] encrypted = Base64.decode(base64EncodedEncrypted, Base64.DEFAULT);
            byte[] decrypted = decryptBytes(key, encrypted, transformation);

            if (decrypted != null) {
                return new String(decrypted, encoding);
            }
        } catch (InvalidKeyException
                | InvalidAlgorithmParameterException
                | UnsupportedEncodingException
                | BadPaddingException
                | IllegalBlockSizeException
                | NoSuchPaddingException
                | NoSuchAlgorithmException e) {
            throw new CryptoException("Decryption failed.", e);
        } catch (IllegalArgumentException e) {
            // Base64.decode reports malformed input with IllegalArgumentException.
            throw new CryptoException("Encrypted String was not base64 encoded.", e);
        }
        return null;
    }

    private static byte[] decryptBytes(SecretKey key, byte[] packed, String transformation)
            throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        Cipher decryptionCipher = Cipher.getInstance(transformation);
        Pair<byte[], byte[]> unpacked = unpackPayload(packed);

        if (unpacked != null) {
            // A zero IV length leaves first null, so the cipher starts without parameters,
            // matching a transformation that reported no IV when encrypting.
            if (unpacked.first == null) {
                decryptionCipher.init(Cipher.DECRYPT_MODE, key);
            } else {
                decryptionCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(unpacked.first));
            }
            return decryptionCipher.doFinal(unpacked.second);
        }
        return null;
    }

    private static double toRadians(Double deg) { return deg * Math.PI / 180; }

    public static class CryptoException extends Throwable {
        public CryptoException(String s, Throwable e) { super(s, e); }
    }

    /**
     * Unlike decrypt, failures here surface as unchecked IllegalStateException.
     */
    public static String encrypt(SecretKey key, String s, String charsetName, String transformation) {
        if (s == null) {
            return null;
        }

        try {
            byte[] encrypted = encryptBytes(key, s.getBytes(charsetName), transformation);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (InvalidKeyException
                | UnsupportedEncodingException
                | BadPaddingException
                | IllegalBlockSizeException
                | NoSuchPaddingException
                | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Encryption failed.", e);
        }
    }

    private static byte[] encryptBytes(SecretKey key, byte[] input, String transformation)
            throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        Cipher encryptionCipher = Cipher.getInstance(transformation);
        byte[] payload = null;
        byte[] iv = null;

        // Initialising without parameters lets the cipher choose its own IV where needed; getIV
        // then reports it for the header.
        encryptionCipher.init(Cipher.ENCRYPT_MODE, key);
        payload = encryptionCipher.doFinal(input);
        iv = encryptionCipher.getIV();
        // a transformation without an IV (e.g. ECB) packs an empty one
        return concat(packPayload(iv != null ? iv : new byte[0]), payload);
    }

    /**
     * Encrypts the UTF-8 message under a Base64-decoded key and returns bare Base64 ciphertext,
     * without the header decrypt expects. Any failure, such as a bad key length or a null message,
     * returns null.
     */
    public static String encryptAes(String key, String message) {
        String keyValue = key;

        try {
            byte[] keyBytes = Base64.decode(keyValue, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            SecretKeySpec encryptSpec = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, encryptSpec);
            byte[] encrypted = cipher.doFinal(message.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private static double haversine(double radius, double lat1, double lng1, double lat2, double lng2) {
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        lat1 = toRadians(lat1);
        lat2 = toRadians(lat2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLng / 2) * Math.sin(dLng / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return radius * c;
    }

    /**
     * The radius is in metres, so the result is metres; two equator points one degree of longitude
     * apart give about 111195.
     */
    public static double earthDistance(double lat1, double lng1, double lat2, double lng2) {
        return haversine(6371000, lat1, lng1, lat2, lng2);
    }

    /**
     * Converts a number with suffix ms, s, mi, hr, d or w to milliseconds, treating a bare number
     * as seconds: 1.5s gives 1500, 2mi gives 120000. Null or unparsable input returns 0.
     */
    public static int parseDuration(String durationString) {
        try {
            Double milliseconds;

            // ms is tested before s because any string ending in ms also ends in s.
            if(durationString.endsWith("ms")) {
                milliseconds = Double.parseDouble(durationString.replace("ms", ""));
            } else if (durationString.endsWith("s")) {
                milliseconds = Double.parseDouble(durationString.replace("s", "")) * 1000;
            } else if (durationString.endsWith("mi")) {
                milliseconds = Double.parseDouble(durationString.replace("mi", "")) * 60 * 1000;
            } else if (durationString.endsWith("hr")) {
                milliseconds = Double.parseDouble(durationString.replace("hr", "")) * 60 * 60 * 1000;
            } else if (durationString.endsWith("d")) {
                milliseconds = Double.parseDouble(durationString.replace("d", "")) * 24 * 60 * 60 * 1000;
            } else if (durationString.endsWith("w")) {
                milliseconds = Double.parseDouble(durationString.replace("w", "")) * 7 * 24 * 60 * 60 * 1000;
            } else {
                milliseconds = Double.valueOf(durationString) * 1000;
            }
            // A double above Integer.MAX_VALUE clamps on conversion, so 25d (2160000000 ms)
            // returns 2147483647.
            return milliseconds.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checks the two header bytes, reads the IV length, copies that many IV bytes and treats the
     * rest as ciphertext. Input of six bytes or fewer, or a header mismatch, returns null.
     */
    private static Pair<byte[], byte[]> unpackPayload(byte[] packed) {
        if (packed == null) {
            return null;
        }

        ByteBuffer buf = ByteBuffer.wrap(packed);
        byte[] payload = null;
        byte[] iv = null;
        int payloadStartPos = 0;

        if (packed.length <= (1 + 1 + 4)) {
            return null;
        }

        if (buf.get() != 0x79) return null;
        if (buf.get() != 0x01) return null;

        int ivLength = buf.getInt();

        if (ivLength > 0) {
            iv = new byte[ivLength];
            buf.get(iv, 0, ivLength);
        }
        payloadStartPos += ivLength;

        // For example, 54 packed bytes with a 16-byte IV leave 54 - 22 = 32 ciphertext bytes.
        payload = new byte[packed.length - (1 + 1 + 4 + payloadStartPos)];
        buf.get(payload, 0, payload.length);

        return new Pair<>(iv, payload);
    }
}
