package com.dorrorix.from4shared.aku;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The service's own helpers: the login's password digest.
 */
public class FourUtils {

    private final Context context;

    public FourUtils(Context context) {
        this.context = context;
    }

    /** The SHA-1 of the password, as lower-case hex: sent as sauth_password and kept for the next login. */
    public String getPwd(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
