/*
 * Drives the main scan screen with simulated tag intents and checks what each scan leads to: a
 * toast, a chooser or reset dialog, or a started screen. setUp gives every test a fresh app with
 * NFC present and switched on, a stub server that is already stopped, and seeded makes, models and
 * one floor. location adds tagged rows that refer to them. scan builds the screen once per test
 * and logs in first, so later scans reuse that screen and its state until a test sets main back to
 * null.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DatabaseConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** How the main screen takes a tag: which tags it refuses, and when it asks before opening a screen. */
@RunWith(RobolectricTestRunner.class)
public class TagIntakeRulesTest {

    private Application app;
    private SQLiteDatabase db;
    private StubServer server;
    /**
     * Built lazily by scan. Null means the next scan logs in again and builds a new screen.
     */
    private ActivityController<ScanInputActivity> main;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // no internet: the sync the main screen starts with fails at once
        server = TestSupport.startServer(app);
        server.stop();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        db = DatabaseConnection.getInstance(app).getWritableDatabase();
        // These make and model IDs are what the chooser labels and the Equipment_Type_FK extra are
        // checked against: model 10 shows as Extinguisher - CO2 and model 20 as Light - Exit sign.
        db.execSQL("INSERT INTO Makes (ID, Name) VALUES (1, 'Extinguisher'), (2, 'Light')");
        db.execSQL("INSERT INTO Models (ID, Make_FK, Name) VALUES (10, 1, 'CO2'), (20, 2, 'Exit sign')");
        // Floor 111 is the only floor the device knows, so a location on any other floor takes the
        // reset path.
        db.execSQL("INSERT INTO Floors (ID, Building_FK, Name) VALUES (111, 11, 'Ground')");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores a location under a tag number with a fixed project, service type and service dates.
     * Only the model, floor and description vary.
     */
    private void location(long id, String barcode, int model, int floor, String description) {
        db.execSQL("INSERT INTO vehicle (ID, barcode, Model_FK, Floor_FK, Project_FK, Next_Service_Type_FK, Next_Service_Date,"
                + " Next_Service_Date2, description) VALUES (?, ?, ?, ?, 0, 0, '2030-01-01', '2030-01-01', ?)",
                new Object[] {id, barcode, model, floor, description});
    }

    private void scan(int level, int highestLevel, String text) {
        // The login level and highest_permission_level are set only when the screen is built here,
        // so changing them later needs main set to null first.
        if (main == null) {
            TestSupport.logIn(app, 41, level);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("highest_permission_level", highestLevel).commit();
            main = Robolectric.buildActivity(ScanInputActivity.class).setup();
        }
        // Cleared so that each check sees the toast from this scan and not one left over from an
        // earlier scan.
        ShadowToast.reset();
        main.newIntent(TestSupport.tagIntent(text));
        // Runs the work the new intent queued, such as dialogs, toasts and screen starts, before
        // the test inspects it.
        TestSupport.idle();
    }

    @Test
    public void tagsWithALeadingZeroTooFewOrTooManyDigitsAreNotRecognized() {
        location(1, "0123456", 10, 111, "Leading zero");
        // the digits are kept, the rest dropped: letters alone leave nothing
        for (String text : new String[] {"0123456", "HF-TAG-ABCDEFG", "12345", "123456789012345678901"}) {
            scan(2, 2, text);
            assertEquals(text, app.getString(R.string.smart_tag_not_recognized), ShadowToast.getTextOfLatestToast());
        }
        // Checked once after the loop: none of the four scans started any screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aTagSharedBySeveralLocationsOffersTheChoiceAndOpensTheOneChosen() {
        location(1, "4820001", 20, 111, "Exit door");
        location(2, "4820001", 10, 111, "Beside the exit");
        scan(1, 1, "4820001");

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.select_option), shadowOf(chooser).getTitle().toString());
        ListAdapter items = chooser.getListView().getAdapter();
        assertEquals(2, items.getCount());
        // The list is not in insertion order: item 0 is location 2 (model 10), which was inserted
        // second.
        assertEquals("Extinguisher - CO2", items.getItem(0));
        assertEquals("Light - Exit sign", items.getItem(1));

        // Item 1 is the Exit sign location, so the inspection screen receives its model, 20, as
        // Equipment_Type_FK.
        shadowOf(chooser).clickOnItem(1);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VehicleInspectionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4820001", opened.getStringExtra("barcode"));
        assertEquals(20, opened.getIntExtra("Equipment_Type_FK", 0));
    }

    @Test
    public void aTagWhoseLocationTheDeviceDoesNotKnowFullyOffersAReset() {
        // its floor is not among the device's floors
        location(1, "4820002", 10, 999, "New wing");
        scan(2, 2, "4820002");

        assertEquals(app.getString(R.string.this_tag_updated),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void anUnknownTagIsRegisteredOnlyByAnAccountThatCanBeMaintenanceTech() {
        // At level 1 with a highest level of 1, the unknown tag is refused with a toast and no
        // register screen starts.
        scan(1, 1, "4820003");
        assertEquals(app.getString(R.string.cant_add_new_locations), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // a maintenance tech logged in at level 1
        main = null;
        scan(1, 2, "4820003");
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), opened.getComponent().getClassName());
        assertEquals("4820003", opened.getStringExtra("barcode"));
    }

    @Test
    public void aNewTagAfterASkippedResetIsRegistered() {
        location(1, "4820002", 10, 999, "New wing");
        scan(2, 2, "4820002");
        // Declining the reset must still leave the main screen able to register the next unknown
        // tag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        scan(2, 2, "4820003");
        assertEquals(VehicleActivityRegular.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTagThatStartsTheMainScreenIsTakenAtTheLoggedInLevel() {
        TestSupport.logIn(app, 41, 2);
        // The tag arrives as the launching intent, not through newIntent, and this test stores no
        // highest_permission_level.
        main = Robolectric.buildActivity(ScanInputActivity.class, TestSupport.tagIntent("4820003")).setup();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), opened.getComponent().getClassName());
        assertEquals("4820003", opened.getStringExtra("barcode"));
    }
}
