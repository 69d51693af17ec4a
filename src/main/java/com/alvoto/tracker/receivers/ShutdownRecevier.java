/*
 * At shutdown, closes the session opened by BootTimeReceiver: time since "start_time" is added to
 * "total_time" and the mark is removed. It also adds any open screen-on session to
 * "screen_on_duration", as ScreenOnOffReceiver does. Removing both marks means a repeated shutdown
 * broadcast adds nothing.
 */
package com.alvoto.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alvoto.tracker.utils.Utility;

public class ShutdownRecevier extends BroadcastReceiver {

    public ShutdownRecevier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(Utility.getSharedPreference(context).contains("start_time")){
            long startTime = Utility.getSharedPreference(context).getLong("start_time",0);
            // For example, a boot at 2,000,000 ms and shutdown at 9,000,000 ms adds 7,000,000 ms
            // to the stored total.
            long lastSessionTime = System.currentTimeMillis()-startTime;
            long totalTime = Utility.getSharedPreference(context).getLong("total_time",0);
            Utility.getSharedPreference(context).edit().putLong("total_time",totalTime+lastSessionTime).commit();
            // Without this removal, a later shutdown with no boot in between would count the same
            // start time again.
            Utility.getSharedPreference(context).edit().remove("start_time").apply();
        }
        SharedPreferences preference = Utility.getSharedPreference(context);
        // only count the current screen session if one was recorded
        if (preference.contains("screen_on")) {
            long lastScreenDuration = System.currentTimeMillis() - preference.getLong("screen_on", 0);
            long totalScreenDuration = lastScreenDuration + preference.getLong("screen_on_duration", 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.putLong("screen_on_duration", totalScreenDuration);
            editor.apply();
            editor.remove("screen_on").apply();
        }
    }
}
