/*
 * At boot, starts BatterySignalNotificaytionService and records the boot time as "start_time",
 * which ShutdownRecevier later adds into total uptime. It then schedules a daily 20:00 alarm that
 * fires DailyDigestReceiver.
 */
package com.alvoto.tracker.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvoto.tracker.services.BatterySignalNotificaytionService;
import com.alvoto.tracker.utils.Utility;

import java.util.Calendar;

public class BootTimeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TestIt", System.currentTimeMillis() + " Boot Time Receiver");
        context.startService(new Intent(context,BatterySignalNotificaytionService.class));

        SharedPreferences preference = Utility.getSharedPreference(context);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("start_time", System.currentTimeMillis());
        // commit writes the value synchronously, so start_time is saved before the alarm is
        // scheduled.
        editor.commit();
        dailyDigest(context);

    }

    private void dailyDigest(Context context){
        Intent intent = new Intent(context,DailyDigestReceiver.class);
        // Request code 0 with no flags yields the same PendingIntent on every boot, so
        // setRepeating replaces the earlier alarm instead of adding a second one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),0, intent, 0);
        AlarmManager myAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // From 20:00 on, today's 20:00 has passed, so the first alarm moves to tomorrow.
        if(calendar.get(Calendar.HOUR_OF_DAY)>=20){
            calendar.add(Calendar.DATE, 1);
        }
        // Seconds and milliseconds keep their current values, so the alarm fires some seconds
        // after 20:00. For example, at boot time 21:15 the date moves forward and the first alarm
        // is at 20:00 tomorrow.
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        // RTC_WAKEUP wakes the device at that wall-clock time, and the alarm repeats once every
        // INTERVAL_DAY.
        myAlarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);

    }
}
