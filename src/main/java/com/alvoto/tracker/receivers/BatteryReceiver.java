/*
 * Turns each battery broadcast into a whole-number charge percentage and stores it in
 * Constants.level and in the "battery" preference. IncommingCallReceiver reads that preference
 * when a call arrives.
 */
package com.alvoto.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.alvoto.tracker.utils.Constants;
import com.alvoto.tracker.utils.Utility;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        // Integer division truncates the result: a raw level of 3 on a scale of 4 gives 300 / 4 =
        // 75, and a raw level of 37 on a scale of 100 gives 37.
        Constants.level= rawlevel * 100 / scale;
        Utility.getSharedPreference(context).edit().putInt("battery",Constants.level).apply();
        Log.d("errorNotHereBat", Constants.level+" bat");

    }


}
