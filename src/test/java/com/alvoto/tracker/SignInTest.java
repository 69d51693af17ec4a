/*
 * Exercises LoginActivity and the logout menu item against the local SarService, faking Google
 * sign-in by answering the activity's request intent with a prepared result. The device ID from
 * the shadow TelephonyManager and the account's email are sent to the service, which is expected
 * to allow one device per account until logout. Sign-in work runs in background tasks, so the
 * tests wait until the activity either finishes or shows a toast.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.drain;
import static com.alvoto.tracker.TestSupport.prefs;
import static com.alvoto.tracker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import sarservice.SarService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SarService server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopService(server);
    }

    /**
     * Signs in on the phone with this device ID, Google answering with the account.
     */
    private LoginActivity signIn(String deviceId, String email) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device ID is set before the activity is built, so the activity reads this ID.
        shadowOf(telephony).setDeviceId(deviceId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Discards the activities started during setup, so the next one popped is the sign-in
        // request.
        drain(login);
        login.findViewById(R.id.btnSignIn).performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.getAction());
        Intent account = new Intent();
        // When email is null the result carries no account, which models Google returning nothing.
        if (email != null) {
            account.putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                    .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann Lee")
                    .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "http://pics.example/ann.png");
        }
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, account);
        return login;
    }

    /**
     * The task that the activity ran is done: it finished the activity, or told why not.
     */
    private static Callable<Boolean> done(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait: finishing marks success, and a toast carries the
                // reason for a refusal.
                return activity.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        };
    }

    @Test
    public void signInRegistersTheUserAndOpensTheDashboard() throws Exception {
        LoginActivity login = signIn("350000000000001", "ann@mail.example");
        waitUntil(done(login));

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("is_login", false));
        assertEquals("ann@mail.example", prefs().getString("email", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInRefusedElsewhereOrWithoutAnAccountStaysOnLogin() throws Exception {
        // Only the encrypted way reaches the service.
        System.setProperty("http.proxyPort", "1");
        // The first sign-in registers the account for device ...001 on the service. Clearing the
        // preferences afterwards makes the next sign-in look like a different phone.
        waitUntil(done(signIn("350000000000001", "ann@mail.example")));
        prefs().edit().clear().apply();

        // A second device signing in to the same account must be refused with a toast, and no
        // dashboard is opened.
        LoginActivity second = signIn("350000000000002", "ann@mail.example");
        waitUntil(done(second));
        assertEquals("please logout from other device.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getNextStartedActivity());
        assertFalse(prefs().getBoolean("is_login", false));

        ShadowToast.reset();
        // With no account the failure is reported at once, so no wait is needed before reading the
        // toast.
        LoginActivity noAccount = signIn("350000000000002", null);
        assertEquals("Sign in failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noAccount).getNextStartedActivity());
    }

    @Test
    public void logoutFromTheMenuEndsTheSignInAndGoesBackToLogin() throws Exception {
        waitUntil(done(signIn("350000000000001", "ann@mail.example")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain(main);
        // Logout must end the session on the service, clear is_login and return to LoginActivity.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        waitUntil(done(main));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_login", true));
        assertTrue(main.isFinishing());

        // After logout, another device can sign in to the same account.
        LoginActivity other = signIn("350000000000002", "ann@mail.example");
        waitUntil(done(other));
        assertEquals(MainActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }
}
