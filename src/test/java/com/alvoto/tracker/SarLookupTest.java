/*
 * Checks how MainActivity and GetSARValue look up a phone's SAR from the SarService started for
 * each test, and how the result appears in the cvSAR circle and its dialogs. The JVM proxy
 * settings from TestSupport route the app's HTTP and HTTPS traffic to that service, which is
 * started with stubs/sar_values.csv. Lookups finish off the main thread, so the tests poll the
 * "sar" preference with waitUntil before they read the view. A model the service lacks leaves
 * "NaN" stored and is expected to bring up a dialog asking for brand and model.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.dialogText;
import static com.alvoto.tracker.TestSupport.prefs;
import static com.alvoto.tracker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.alvoto.tracker.asynctask.GetSARValue;

import at.grabner.circleprogress.CircleProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import sarservice.SarService;

@RunWith(RobolectricTestRunner.class)
public class SarLookupTest {

    private SarService server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startService();
        // Grants READ_CALL_LOG before any activity is built in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the service also clears the proxy properties, so later tests do not route
        // traffic to a closed port.
        TestSupport.stopService(server);
    }

    /**
     * Condition for waitUntil that holds once the preference equals value exactly. A missing key
     * reads as null, which never equals value.
     */
    private static Callable<Boolean> stored(final String key, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(prefs().getString(key, null));
            }
        };
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }

    @Test
    public void aSarFoundByTheServiceColoursTheCircle() throws Exception {
        // Manufacturer and model are set before setup, because setup starts the lookup; the
        // service is expected to answer 0.48 for this pair.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G930F");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(stored("sar", "0.48"));

        // Resuming reads the stored SAR again. 0.48 lies in the band from above 0.40 to 1.00, so
        // the circle shows "Fair".
        controller.pause().resume();
        assertEquals("Fair", controller.get().cvSAR.getOutputValue());
        controller.get().cvSAR.performClick();
        assertTrue(TestSupport.dialogText().startsWith("Your phone’s SAR score is between >0.40 to 1.00"));
    }

    /**
     * SARs stored with two decimals, as the service sends them: each edge value gets the band that
     * the dialog texts name, on resume, on a tap and through updateSar.
     */
    @Test
    public void twoDecimalSarsAtTheBandEdgesFallInTheBandsTheTextsName() {
        // Each row holds the stored SAR, the band shown on resume, the start of the dialog text on
        // a tap, and the band from updateSar. For 1.60 the resume band is High while updateSar
        // gives More.
        String[][] edges = {
                {"0.40", "Less", "Your phone’s SAR score is between < 0.40", "Less"},
                {"0.41", "Fair", "Your phone’s SAR score is between >0.40 to 1.00", "Fair"},
                {"1.01", "More", "Your phone’s SAR score is between >1.00 to 1.60", "More"},
                {"1.60", "High", "Your phone’s SAR score is ≥ 1.60", "More"}};
        prefs().edit().putString("sar", "NaN").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CircleProgressView circle = controller.get().cvSAR;
        for (String[] edge : edges) {
            prefs().edit().putString("sar", edge[0]).commit();
            // The text is cleared before each read, so a band left from the previous row cannot
            // satisfy the assertion.
            circle.setText(null);
            controller.pause().resume();
            assertEquals(edge[0], edge[1], circle.getOutputValue());
            circle.performClick();
            assertTrue(edge[0], dialogText().startsWith(edge[2]));
            circle.setText(null);
            controller.get().updateSar();
            assertEquals(edge[0], edge[3], circle.getOutputValue());
        }
    }

    @Test
    public void anUnknownModelAsksForBrandAndModelRefusingEmptyFieldsAndKeepsTheModelTried() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(stored("sar", "NaN"));
        Dialog ask = ShadowDialog.getLatestDialog();
        EditText brand = (EditText) ask.findViewById(R.id.edtBrand);
        EditText model = (EditText) ask.findViewById(R.id.edtModelNumber);

        // btn_p is the dialog's positive button. An empty brand, and then an empty model, each set
        // an error and keep the dialog open; the error text is matched as the app spells it.
        click(ask, me.drakeet.materialdialog.R.id.btn_p);
        assertEquals("Please enter brnad", brand.getError().toString());
        brand.setText("Foo");
        click(ask, me.drakeet.materialdialog.R.id.btn_p);
        assertEquals("Please enter model number", model.getError().toString());
        assertTrue(ask.isShowing());

        model.setText("Bar");
        click(ask, me.drakeet.materialdialog.R.id.btn_p);
        assertFalse(ask.isShowing());
        // With both fields filled, the dialog closes and the model tried is stored as "brand
        // model". The SAR stays NaN, and no new dialog is opened.
        waitUntil(stored("model_number", "Foo Bar"));
        assertEquals("NaN", prefs().getString("sar", null));
        assertEquals(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterLeavesNaNAndTappingTheNaNCircleLooksTheSarUpSilently() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(stored("sar", "NaN"));
        Dialog ask = ShadowDialog.getLatestDialog();
        // The SAR is removed before pressing btn_n, so the NaN read afterwards must have been
        // written by Later.
        prefs().edit().remove("sar").commit();
        click(ask, me.drakeet.materialdialog.R.id.btn_n);
        assertEquals("NaN", prefs().getString("sar", null));

        controller.pause().resume();
        assertEquals("NaN", controller.get().cvSAR.getOutputValue());
        // With a known device set, tapping a NaN circle must find 1.18 without opening another
        // dialog.
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowBuild.setModel("P10");
        controller.get().cvSAR.performClick();
        waitUntil(stored("sar", "1.18"));
        assertEquals(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTablePageGivesTheSarOrItsFallbackOrAsksAgain() throws Exception {
        // The stored 0.3 differs from every expected result, so each waitUntil sees a fresh write.
        prefs().edit().putString("sar", "0.3").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each model name is looked up by the service; the expected values come from its table.
        new GetSARValue(main, "huawei p10").execute();
        waitUntil(stored("sar", "1.18"));
        assertEquals("More", main.cvSAR.getOutputValue());
        new GetSARValue(main, "Redmi Note 4").execute();
        waitUntil(stored("sar", "1.06"));
        new GetSARValue(main, "moto g (5)").execute();
        waitUntil(stored("sar", "1.61"));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // An unknown model stores NaN and opens the ask dialog, identified by its model field.
        new GetSARValue(main, "Nokia 3310").execute();
        waitUntil(stored("sar", "NaN"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.edtModelNumber) != null);

        // Points the HTTP proxy at port 1, where the service does not listen, while HTTPS still
        // reaches it. With the extra true argument, the test expects the message that the model is
        // not in the database.
        System.setProperty("http.proxyPort", "1");
        new GetSARValue(main, "Nokia 3310", true).execute();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(me.drakeet.materialdialog.R.id.message);
                return message != null && "Sorry this model is not in our database.".equals(message.getText().toString());
            }
        });
    }
}
