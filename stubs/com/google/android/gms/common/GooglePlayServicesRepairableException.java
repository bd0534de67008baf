// Stand-in for the device's Google Play services (not served whole): Play services need repair.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
