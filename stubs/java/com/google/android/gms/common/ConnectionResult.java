/*
 * Stand-in for Google Play services, which can't run here: the result of a failed connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
