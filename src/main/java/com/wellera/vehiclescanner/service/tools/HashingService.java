package com.wellera.vehiclescanner.service.tools;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class HashingService {

    private static final int ITERATIONS = 100000;

    // Hex MD5 sum of the given text (32 characters), as the users table stored passwords before they were salted
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Salted PBKDF2 of the given text as "salt:hash" in hex, with a new random salt each time
    public static String saltedHash(String text) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return String.format("%032x", new BigInteger(1, salt)) + ":" + pbkdf2(text, salt);
    }

    // Whether the text gives the stored value: "salt:hash" from saltedHash, or the MD5 sum an earlier version stored
    public static boolean matches(String text, String stored) {
        if (stored == null) {
            return false;
        }
        int colon = stored.indexOf(':');
        if (colon < 0) {
            return MessageDigest.isEqual(md5(text).getBytes(), stored.getBytes());
        }
        byte[] salt = new byte[colon / 2];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) Integer.parseInt(stored.substring(2 * i, 2 * i + 2), 16);
        }
        return MessageDigest.isEqual(pbkdf2(text, salt).getBytes(), stored.substring(colon + 1).getBytes());
    }

    private static String pbkdf2(String text, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, ITERATIONS, 160);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return String.format("%040x", new BigInteger(1, hash));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
