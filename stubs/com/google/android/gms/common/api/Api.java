// Play services (base) stand-in: the real library only talks to Google's phone app, not here.
package com.google.android.gms.common.api;

/** Names a Play services API, such as LocationServices.API. */
public final class Api {
}
