/*
 * Stand-in for Google Play services, which can't run here: a call that has already completed, so its callback is told at once.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
