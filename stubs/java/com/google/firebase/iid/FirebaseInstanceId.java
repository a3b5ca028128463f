// Stand-in for the Firebase instance-id push service: a real token needs Google's servers, so this
// issues a random token once per install and keeps it in memory.
package com.google.firebase.iid;

import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;
    private Object install;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's token, made on first use. */
    public synchronized String getToken() {
        if (token == null) token = newToken();
        return token;
    }

    /** Issues a token for this install (the application object) unless it has one; true if issued. */
    synchronized boolean issueFor(Object application) {
        if (token != null && install == application) return false;
        install = application;
        token = newToken();
        return true;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
