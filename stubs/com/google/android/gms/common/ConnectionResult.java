// Play services (base) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.common;

/** Why a connection to Play services failed. */
public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
