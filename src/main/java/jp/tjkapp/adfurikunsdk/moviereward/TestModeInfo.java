package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Build;

import java.security.MessageDigest;

/**
 * Test-device hashes that ad networks ask for when test ads are to be served to this device.
 */
final class TestModeInfo {
    private TestModeInfo() {}

    /**
     * The MD5 of the build fingerprint in lower-case hex, or "" if MD5 is unavailable.
     */
    static String getFanHash() {
        try {
            StringBuilder hash = new StringBuilder();
            // UTF-8 keeps the hash independent of the platform charset; any failure, checked or
            // not, yields "".
            for (byte b : MessageDigest.getInstance("MD5").digest(Build.FINGERPRINT.getBytes("UTF-8"))) {
                // %02x keeps leading zeros, so 16 digest bytes always give 32 hex characters.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
