/*
 * Runs the app's two background services under Robolectric and checks what they produce: the
 * ongoing notification from BatterySignalNotificaytionService, and the averages that YourService
 * writes through DBHandler. Inputs are set in the "radiation" preferences and in the static
 * Constants fields before a service starts. The services tick in real time, so the tests sleep
 * instead of advancing the looper.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;

import com.alvoto.tracker.db.DBHandler;
import com.alvoto.tracker.services.YourService;
import com.alvoto.tracker.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theNotificationServiceShowsBatteryAndSignalInAnOngoingNotification() throws Exception {
        prefs().edit().putInt("battery", 80).commit();
        Notification notification = TestSupport.notificationServiceTick();
        assertEquals("Battery: 80 \n Signal: 0", shadowOf(notification).getContentText().toString());
        assertTrue(shadowOf(notification).isOngoing());
    }

    /**
     * Runs YourService for two ticks and answers the rows it wrote: signal, battery, headphone.
     */
    private long[] runYourService(boolean speakerOn) throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speakerOn);
        // The DBHandler is opened here to read what the service writes. The 1500 ms sleep allows
        // at least one tick, and the 100 ms sleep after destroy lets a last write land.
        final DBHandler db = new DBHandler(app);
        ServiceController<YourService> service = Robolectric.buildService(YourService.class).create();
        Thread.sleep(1500);
        service.destroy();
        Thread.sleep(100);
        // Averages are rounded so they can be compared with whole numbers such as 40 and 30.
        return new long[]{Math.round(db.getAvgSignal()), Math.round(db.getAvgBattery()), db.getHeadphoneusage()};
    }

    @Test
    public void yourServiceRecordsSignalAndBatteryEachSecondAndHeadphoneUseOnlyWhenRouted() throws Exception {
        // Signal 40 and battery 30 must come back as the averages. Headphone use must be 0 with
        // the speaker off and positive with the speaker on.
        Constants.signalStrength = 40;
        Constants.level = 30;
        long[] quiet = runYourService(false);
        assertEquals(40, quiet[0]);
        assertEquals(30, quiet[1]);
        assertEquals(0, quiet[2]);

        long[] speaker = runYourService(true);
        assertTrue(speaker[2] > 0);
    }
}
