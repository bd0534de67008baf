// Stand-in for the device's Google Play services (not served whole): Play services are missing.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
