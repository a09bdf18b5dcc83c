// Stand-in for Google Play services' exception of the same name, which the app's callers catch.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
