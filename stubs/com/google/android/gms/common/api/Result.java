// Play services (base) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.common.api;

/** Outcome of an API call. */
public interface Result {
    Status getStatus();
}
