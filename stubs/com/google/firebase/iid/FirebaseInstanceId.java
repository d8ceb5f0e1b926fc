package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's instance ID (the real one needs Google's push servers and Play services
 * on a device). The token is this install's own: made once, at random, the first time it is asked
 * for, and kept until the push host deletes the instance ID, when the next call makes a new one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
        }
        return token;
    }

    /**
     * What the push host does when it drops this install's token; it then hands the new one to the
     * app's FirebaseMessagingService.onNewToken.
     */
    public synchronized void deleteInstanceId() {
        token = null;
    }
}
