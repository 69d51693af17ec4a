/*
 * Stand-in for Google Play services, which can't run here: the status a call completes with.
 */
package com.google.android.gms.common.api;

public final class Status {
}
