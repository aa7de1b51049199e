/*
 * Stand-in for Google Play services' ConnectionResult (play-services is not served here): only
 * the member that the plug-in reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
