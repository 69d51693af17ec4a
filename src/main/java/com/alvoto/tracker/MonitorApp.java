package com.alvoto.tracker;

import android.app.Application;

import com.splunk.mint.Mint;

/**
 * The application. Screens report their views through it to the Mint session they started.
 */
public class MonitorApp extends Application {

    private static MonitorApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MonitorApp getInstance() {
        return instance;
    }

    public void trackScreenView(String screenName) {
        Mint.logEvent(screenName);
    }
}
