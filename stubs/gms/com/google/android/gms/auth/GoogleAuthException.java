// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (no Play services here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
