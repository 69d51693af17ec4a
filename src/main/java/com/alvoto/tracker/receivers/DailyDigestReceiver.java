/*
 * Handles the daily alarm set at boot. It posts a "Daily Digest" notification that opens
 * MainActivity when tapped, then starts DailyDigestActivity straight away.
 */
package com.alvoto.tracker.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.alvoto.tracker.DailyDigestActivity;
import com.alvoto.tracker.MainActivity;
import com.alvoto.tracker.R;

public class DailyDigestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        showNotification("Daily Digest",context);
        showDailyDigestDialog(context);
    }

    private void showDailyDigestDialog(Context context) {
        Intent intent = new Intent(context,DailyDigestActivity.class);
        // A receiver's context has no activity task, so starting an activity from here requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void showNotification(String message,Context context){
        // The cast requires the launcher mipmap to resolve to a BitmapDrawable; any other drawable
        // type throws a ClassCastException here.
        Bitmap picture = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setLargeIcon(picture)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context,MainActivity.class);
        // Sets the boolean extra "extra", which MainActivity can read to tell that it was opened
        // from this notification.
        resultIntent.putExtra("extra", true);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras instead of keeping its old ones.
        PendingIntent pi = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each day's digest replace any earlier one still showing, and
        // setAutoCancel clears it when tapped.
        mNotificationManager.notify(0, mBuilder.build());

    }
}
