/*
 * Stand-in for Google Play services, which can't run here: activity recognition, which sends no updates.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognition {

    public static final Api API = new Api();

    public static final ActivityRecognition ActivityRecognitionApi = new ActivityRecognition();

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
    }
}
