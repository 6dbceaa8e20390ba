// Plain stand-in for the Firebase Instance ID API (not served here); holds only the members the app calls.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The instance token, generated locally: the same for the whole process until
 * deleteInstanceId(), after which getToken() makes a new one. deleteInstanceId() does not call
 * the app's FirebaseInstanceIdService (there is no Context here to reach it).
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // The library can answer null until the server issues a token; here the first call always
        // makes one locally.
        if (token == null) {
            StringBuilder sb = new StringBuilder(64);
            for (int i = 0; i < 64; i++) {
                sb.append(ALPHABET[random.nextInt(ALPHABET.length)]);
            }
            token = sb.toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
