/*
 * Stand-in for Google Play services, which can't run here: what is told when a pending call completes.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
