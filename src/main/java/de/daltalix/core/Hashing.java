package de.daltalix.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests: identifiers are sent only as their hex digest, and the event archives are
 * checksummed with it.
 */
final class Hashing {
    private Hashing() {
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked rather than
            // handled.
            throw new IllegalStateException(e);
        }
    }

    static String digestString(String value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(value.getBytes())) {
            // Two lowercase hex digits per byte, so the result is always 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
