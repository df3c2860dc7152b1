// Play services (base) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
