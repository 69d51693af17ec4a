/*
 * Shows the battery level and GSM signal strength in an ongoing notification while the service
 * runs. onCreate registers a listener that turns each known GSM reading into a percentage kept in
 * a shared field. It also starts a timer that rebuilds the notification from that field and the
 * stored battery value. onDestroy stops both and cancels the notification under the same id 1 used
 * when posting it.
 */
package com.alvoto.tracker.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvoto.tracker.MainActivity;
import com.alvoto.tracker.R;
import com.alvoto.tracker.utils.Constants;
import com.alvoto.tracker.utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class BatterySignalNotificaytionService extends Service {

    MyPhoneStateListener myPhoneStateListener;
    TelephonyManager tel;
    /**
     * Latest signal percentage, written by the listener and read by the timer task; it stays 0
     * until the first known reading arrives.
     */
    float signalStrengthPercent = 0;
    /**
     * Top of the GSM ASU scale, used as the divisor for the percentage.
     */
    int MAX_SIGNAL_ASU_VALUE = 31;
    Timer mTimer;
    /**
     * Value the GSM strength reading carries when strength is unknown; such readings are skipped.
     */
    public final static int UNKNOW_CODE = 99;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        myPhoneStateListener = new MyPhoneStateListener();
        tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // The delay is 0 and the period is 10000 ms, so the notification appears at once and
        // refreshes every ten seconds.
        mTimer.scheduleAtFixedRate(new MyTimerTask(), 0, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    /**
     * Calculate the percentage of the current GSM Signal Strength
     *
     * @param signalStrength
     * @return the percentage
     */
    private float calculateSignalStrengthInPercent(int signalStrength) {
        // Scales ASU to percent: 15 / 31 * 100 ≈ 48.39, which the notification rounds to 48, and a
        // reading of 31 gives 100.
        return ((float) signalStrength / MAX_SIGNAL_ASU_VALUE) * 100;
    }

    /**
     * Phone state listener that implements a onSignalStrengthsChanged method
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (signalStrength != null) {
                // An unknown reading leaves the previous percentage in place, so the notification
                // keeps showing the last known value.
                if (signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {
                    signalStrengthPercent = calculateSignalStrengthInPercent(signalStrength.getGsmSignalStrength());
                    Log.d("errorNotHere", signalStrengthPercent + "");
                }
            }
        }

    }

    private void createNotification() {
        Bitmap bm = ((BitmapDrawable) getResources()
                .getDrawable(R.mipmap.ic_launcher)).getBitmap();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Battery: " + Utility.getSharedPreference(this).getInt("battery", 0) + " \n Signal: " + Math.round(signalStrengthPercent));
        // An ongoing notification can't be swiped away, so it stays until onDestroy cancels id 1.
        mBuilder.setOngoing(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extra", true);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
        // on each rebuild; tapping opens MainActivity with the extra set to true.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());
    }

    class MyTimerTask extends TimerTask {
        public void run() {
            Log.d("errorNotHere", Constants.signalStrength + "111");
            createNotification();
        }
    }

}
