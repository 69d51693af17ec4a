/*
 * Keeps a running total of screen-on time in preferences. Screen-on stores a timestamp under
 * "screen_on", and screen-off adds the time since then to "screen_on_duration" and removes the
 * mark. ShutdownRecevier closes a still-open session the same way.
 */
package com.alvoto.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvoto.tracker.utils.Utility;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    SharedPreferences preference;
    SharedPreferences.Editor editor;




    @Override
    public void onReceive(Context context, Intent intent) {
        preference = Utility.getSharedPreference(context);
        editor = preference.edit();


        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // A screen-off with no stored on-mark, such as the first one after install, adds
            // nothing.
            if (preference.contains("screen_on")) {
                // For example, on at 10,000 ms and off at 70,000 ms with a stored total of 5,000
                // gives a new total of 65,000.
                long lastScreenDuration = System.currentTimeMillis() - preference.getLong("screen_on", 0);
                long totalScreenDuration = lastScreenDuration + preference.getLong("screen_on_duration", 0);
                editor.putLong("screen_on_duration", totalScreenDuration);
                Log.d("Check",totalScreenDuration+" "+lastScreenDuration);
                editor.apply();
                // Removing the mark keeps a second screen-off from counting the same session
                // again.
                editor.remove("screen_on").apply();
                Log.d("Check",totalScreenDuration+" ");

            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Log.i("Check", "Screen went ON");
            editor.putLong("screen_on", System.currentTimeMillis());
            editor.apply();
        }
    }
}
