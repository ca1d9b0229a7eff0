// Stand-in for Google Play services: the status codes of saved-state requests.
package com.google.android.gms.appstate;

public final class AppStateStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
    public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
}
