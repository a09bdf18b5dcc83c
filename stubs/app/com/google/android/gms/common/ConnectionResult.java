// Stand-in for Google Play services' ConnectionResult (not served here; Play services live on the phone).
// Only the constant that SmartAppActivity reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
