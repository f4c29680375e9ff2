/*
 * Robolectric tests that drive the main screen's popup menu items against a fresh app. They cover
 * storing and syncing feedback, the torch, settings, the new tag number, the update notice and
 * settings after a rotation. Each test opens the main screen through TestSupport with a user id
 * and level, then calls pick to open the popup and fire the chosen item. The sync test starts a
 * StubServer and checks its stored rows, and tearDown stops the server only when a test started
 * one. Work done off the main thread is awaited by idling and polling for the latest dialog.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** The main screen's menu jobs, picked from the popup menu as the user picks them. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Only the sync test sets this; it stays null otherwise, which is what tearDown checks before
     * stopping it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private ActivityController<ScanInputActivity> openMain(int userId, int level) {
        return TestSupport.openMain(app, userId, level);
    }

    /** Opens the menu with its button and picks the item of the inflated menu_options. */
    static void pick(ScanInputActivity main, int itemId) {
        // The popup is read as the most recently shown one, so it must be fetched right after the
        // click; findItem returns null for an id not in the inflated menu.
        main.findViewById(R.id.btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void feedbackIsStoredAndSentWithTheNextSyncOnce() throws Exception {
        server = TestSupport.startServer(app);
        ScanInputActivity main = openMain(41, 1).get();

        pick(main, R.id.bFeedback);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Add a torch button");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Add a torch button", prefs.getString("Feedback", ""));

        // Syncing twice checks that stored feedback goes out once: the server ends with one
        // feedback row but two session rows.
        pick(main, R.id.bSyncNow);
        TestSupport.idle();
        pick(main, R.id.bSyncNow);
        TestSupport.idle();

        assertEquals(1, server.store().rows("feedback").size());
        assertEquals("Add a torch button", server.store().rows("feedback").get(0).get("Feedback"));
        assertEquals(2, server.store().rows("sessions").size());
    }

    @Test
    public void flashlightTurnsTheTorchOnAndOff() {
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // Only camera 0 reports a flash, so it is the one whose torch is expected on.
        cameras.addCamera("0", camera(true));   // back camera
        cameras.addCamera("1", camera(false));  // front camera
        ScanInputActivity main = openMain(41, 1).get();

        pick(main, R.id.bFlashLight);
        assertTrue(cameras.getTorchMode("0"));

        // The positive button of the dialog left open while the torch is on must switch it off
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(cameras.getTorchMode("0"));
    }

    /**
     * Builds characteristics with only the flash flag set, which is all these tests vary between
     * cameras.
     */
    private static CameraCharacteristics camera(boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return c;
    }

    @Test
    public void settingsStoreShortcutsAndIntervalPercentThatTheMainScreenUses() throws Exception {
        // an item checked every day, last inspected 10 hours ago: within 50 % of its interval, not within 15 %
        DBModel.updateOrInsert(app, new Model(3, null, null, "Jet", 1, 1, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0));
        DBVehicle.createVehicle(app, new Vehicle(11, "4821937", "Hall", "", "", 3, 0, 5, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", null, 0, 0, 0, "", 1, 0, "", "[]", 0.0, 0.0));
        // 36000000 ms is 10 × 3600 × 1000, and the timestamp uses the same pattern as the stored
        // vehicle's dates.
        String tenHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 36000000L));
        DBVehicleInspection.createVehicleInspection(app, new VehicleInspection(1, null, "4821937", "", "", 2, 1,
                3, 11, 0, "", tenHoursAgo, tenHoursAgo, 0, "[]", 0.0, 0.0));

        ActivityController<ScanInputActivity> controller = openMain(41, 1);
        ScanInputActivity main = controller.get();
        // Marking this tag as the last scanned one makes the shortcut bar visible before settings
        // change.
        prefs.edit().putString("last_barcode", "4821937").putLong("last_Equipment_FK", 11).commit();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llShortcuts).getVisibility());

        pick(main, R.id.bSettings);
        // Robolectric does not launch started activities, so Settings is built from the intent the
        // menu started.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The toggle click is expected to set Show_Shortcuts to 0, and spinner position 0 to store
        // 15 percent, as checked after Back.
        settings.findViewById(R.id.tbShow_Shortcuts).performClick();
        ((Spinner) settings.findViewById(R.id.sIntervalPercent)).setSelection(0);
        TestSupport.idle();
        settings.findViewById(R.id.bBack).performClick();
        assertEquals(0, prefs.getInt("Show_Shortcuts", -1));
        assertEquals(15, prefs.getInt("Inspection_Interval_Percent", -1));

        // Pause and resume must make the main screen apply the new setting and hide the shortcut
        // bar.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.llShortcuts).getVisibility());

        // 10 of 24 hours is about 42 percent of the daily interval, beyond the 15 percent window,
        // so the one stored item is expected as remaining.
        pick(main, R.id.bLocationAssistant3);
        assertTrue(remainingList().startsWith("1 " + app.getString(R.string.remaining_locations1)));
    }

    /** The list that the menu builds off the main thread. */
    private static String remainingList() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about 5 seconds, skipping the progress dialog and
        // returning the text of the first dialog whose view is a TextView.
        for (int i = 0; i < 500; i++) {
            TestSupport.idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (!(shown instanceof ProgressDialog) && shadowOf(shown).getView() instanceof TextView)
                return ((TextView) shadowOf(shown).getView()).getText().toString();
            Thread.sleep(10);
        }
        throw new AssertionError("no remaining list shown");
    }

    @Test
    public void addInspectionPointOpensTheRegisterScreenWithANewTagNumber() {
        // Scanner_FK 5 is what the generated number is expected to end with.
        ScanInputActivity main = openMain(42, 2).get();
        prefs.edit().putInt("Scanner_FK", 5).commit();

        pick(main, R.id.bAddInspectionPoint);

        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), register.getComponent().getClassName());
        String number = register.getStringExtra("barcode");
        // The expected number is ten digits followed by 000000005, the scanner number 5 padded to
        // nine digits.
        assertTrue(number, number.matches("\\d{10}000000005"));
        assertEquals(1, register.getIntExtra("not_scanned", 0));
        // The same number is expected both in the intent and as last_barcode.
        assertEquals(number, prefs.getString("last_barcode", ""));
    }

    @Test
    public void updateVersionShowsThePlayStoreNotice() {
        ScanInputActivity main = openMain(41, 1).get();
        pick(main, R.id.bUpdateVersion);
        String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(notice, notice.startsWith("This phone is connected to Google PlayStore."));
    }

    @Test
    public void flashlightOnAPhoneWithOneCameraUsesThatCamera() {
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // With a single camera that has a flash, that camera's torch must be the one switched on.
        cameras.addCamera("0", camera(true));
        pick(openMain(41, 1).get(), R.id.bFlashLight);
        assertTrue(cameras.getTorchMode("0"));
    }

    @Test
    public void settingsChangedAfterARotationAreStored() {
        TestSupport.logIn(app, 41, 1);
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        // recreate mimics a rotation; the controls of the recreated activity must still write to
        // preferences.
        settings.recreate();
        settings.get().findViewById(R.id.tbShow_Shortcuts).performClick();
        ((Spinner) settings.get().findViewById(R.id.sIntervalPercent)).setSelection(2);
        TestSupport.idle();
        assertEquals(1, prefs.getInt("Show_Shortcuts", -1));
        assertEquals(50, prefs.getInt("Inspection_Interval_Percent", -1));
    }
}
