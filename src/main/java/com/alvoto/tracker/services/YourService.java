/*
 * Samples device state once a second while the service runs and writes it to the database through
 * DBHandler. Each timer run inserts the current signal strength and battery level from Constants.
 * It also records a headphone entry whenever audio goes to the speakerphone, a wired headset or
 * Bluetooth A2DP.
 */
package com.alvoto.tracker.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alvoto.tracker.db.DBHandler;
import com.alvoto.tracker.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class YourService extends Service {

    Timer mTimer;
    AudioManager audioManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        // The delay is 0 and the period is 1000 ms, so the first sample is taken at once and then
        // one per second until onDestroy cancels the timer.
        mTimer.scheduleAtFixedRate(new MyTimerTask(), 0, 1000);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    class MyTimerTask extends TimerTask {
        public void run() {
            // Runs every second: stores signal strength, battery level and headphone usage
            Log.d("errorNotHere",Constants.signalStrength +"111");
            ContentValues values = new ContentValues();
            values.put("signal_strength",Constants.signalStrength);
            new DBHandler(getApplicationContext()).createSignalValue(values);
            // The same ContentValues is reused, so clearing it keeps signal_strength out of the
            // battery row.
            values.clear();
            values.put("battery_level",Constants.level);
            new DBHandler(getApplicationContext()).createBatteryValue(values);
            if (audioManager.isSpeakerphoneOn() || audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()){
                new DBHandler(getApplicationContext()).recordHeadPhone();
                Log.d("errorNotHere","creating");
            }

        }
    }
}
