/*
 * Helpers shared by the Robolectric tests. They start and stop SarService with JVM proxy and
 * trust-store settings, poll a condition while idling the main looper, run the notification
 * service until it posts, read the "radiation" preferences and dialog text, and provide a content
 * provider that holds call rows. The proxy properties are JVM-wide, so startService has to run
 * before any activity makes a network call, and stopService afterwards.
 */
package com.alvoto.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.TextView;

import com.alvoto.tracker.services.BatterySignalNotificaytionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sarservice.SarService;

/**
 * What the tests share: the web service replacement reached through the JVM's proxy settings, a
 * wait for the app's background tasks, the "radiation" preferences and a call log.
 */
final class TestSupport {

    static SarService startService() throws Exception {
        // Port 0 lets the system choose a free port; getPort answers the port chosen.
        SarService server = SarService.start(0, new File("stubs/sar_values.csv"));
        for (String scheme : new String[]{"http", "https"}) {
            // Both schemes are sent through the local service, so the app's requests reach it
            // whatever host they name.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
        // Points JSSE at the service's key file and password, so HTTPS connections to the service
        // verify.
        System.setProperty("javax.net.ssl.trustStore", SarService.KEYS.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", SarService.PASSWORD);
        return server;
    }

    static void stopService(SarService server) throws IOException {
        server.stop();
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /**
     * Runs the main looper until the condition holds, while tasks work on their own threads.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds. Between checks, the 20 ms sleep lets background threads run,
        // and idling runs the results they posted to the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs BatterySignalNotificaytionService until its first tick and answers the notification it posted.
     */
    static Notification notificationServiceTick() throws Exception {
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<BatterySignalNotificaytionService> service = Robolectric.buildService(BatterySignalNotificaytionService.class).create();
        try {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The service posts under id 1; polling stops once that notification exists.
                    return shadowOf(notifications).getNotification(1) != null;
                }
            });
            return shadowOf(notifications).getNotification(1);
        } finally {
            // Destroying the service in finally stops its ticks even when the wait times out.
            service.destroy();
        }
    }

    /**
     * Takes every activity started so far, so that the next one is the step under test's.
     */
    static void drain(Activity activity) {
        // Each call removes one entry from the started-activity queue, so the empty loop runs
        // until the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the name matches the preferences file the app uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("radiation", 0);
    }

    static String dialogText() {
        // The latest dialog has to contain a TextView with id text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The phone's call log: calls with their date and duration, queried by date.
     */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Rows of {date, duration} stored as Longs, in the order they were inserted.
         */
        final List<Object[]> calls = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION});
            for (Object[] call : calls) {
                // Only args[0], a date in milliseconds given as a string, is used; projection,
                // selection and order are ignored. For example, with args[0] "1000", a row dated
                // 1000 is returned and one dated 999 is not.
                if ((Long) call[0] >= Long.parseLong(args[0])) {
                    cursor.addRow(call);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the date and duration as Longs and answers the URI it was given.
            calls.add(new Object[]{values.getAsLong(CallLog.Calls.DATE), values.getAsLong(CallLog.Calls.DURATION)});
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
