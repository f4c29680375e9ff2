/*
 * Follows inspection work from the main screen: a tag scan opening the inspection form, the list
 * screen for reporting without a scan, Add New registration, and submitting a status, then checks
 * stored inspections, started intents and toasts. storeOneFloor gives each test a fresh database
 * holding territory 1, building 2 and floor 3 in a chain, make 4 Pumps with model 5 Jet, and two
 * items of model 5 on floor 3. The helpers build on each other: main logs user 7 in at a level and
 * opens the main screen, scannedForm delivers a tag to it, and next builds whatever screen was
 * just started, asserting its class. No server is started here.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.*;
import com.wellera.vehiclescanner.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

    private Application app;

    @Before
    public void storeOneFloor() throws Exception {
        app = TestSupport.freshApp();
        DBTerritory.createTerritory(app, new Territory(1, null, null, "North"));
        DBBuilding.createBuildings(app, new Building(2, null, null, "Main", 1));
        // Floor 3 belongs to building 2 in territory 1, the chain each item stored by store points
        // into through its floor id 3.
        DBFloor.createFloors(app, new Floor(3, null, null, "Ground", 2, 1));
        DBMake.updateOrInsert(app, new Make(4, null, null, "Pumps", 1));
        // Model 5 belongs to make 4, so the toasts name its items' make, Pumps.
        DBModel.updateOrInsert(app, new Model(5, null, null, "Jet", 4, 1, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0));
        store(11, "4821937", "Pump room");
        store(12, "4821938", "Boiler room");
    }

    private void store(long id, String tag, String description) {
        DBVehicle.createVehicle(app, new Vehicle(id, tag, description, "", "", 5, 0, 3, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", "2024-01-02", 0, 0, 0, "", 1, 0, "", "[]", 0.0, 0.0));
    }

    /** The main screen as LoginService opens it after a login at the given level. */
    private ActivityController<ScanInputActivity> main(int level) {
        // User 7 is the id each submitted inspection must carry.
        ActivityController<ScanInputActivity> main = TestSupport.openMain(app, 7, level);
        TestSupport.idle();
        return main;
    }

    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If the screen started nothing, intent is null and the test fails here; otherwise the new
        // screen is built from that same intent, extras included.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        TestSupport.idle();
        return opened;
    }

    /** The inspection screen as a tap of the tag on the main screen opens it. */
    private VehicleInspectionActivity scanned(String tag) {
        return scannedForm(tag).get();
    }

    private ActivityController<VehicleInspectionActivity> scannedForm(String tag) {
        // NFC is reported present and enabled before the main screen is built, so it is created on
        // a device that can read tags.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ActivityController<ScanInputActivity> main = main(1);
        // Delivers the tag as foreground dispatch would, as a new intent to the running screen.
        main.newIntent(TestSupport.tagIntent(tag));
        return next(main.get(), VehicleInspectionActivity.class);
    }

    /** The list screen as the main screen's button opens it, after an earlier inspection of the first tag. */
    private ActivityController<VehicleWithoutForm> withoutScanning(int level) {
        // Marks the first tag as the last one scanned, which the list screen uses to preselect
        // location and make.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_barcode", "4821937").commit();
        ScanInputActivity main = main(level).get();
        main.findViewById(R.id.bWWOTap).performClick();
        return next(main, VehicleWithoutForm.class);
    }

    @Test
    public void reportWithoutScanningFiltersAndOpensTheInspection() {
        VehicleWithoutForm form = withoutScanning(1).get();
        Spinner list = form.findViewById(R.id.sVehicle);
        // Two stored items give a count of 3, and items are read from position 1 on, so position 0
        // holds an entry that is not an item; after filtering, one item leaves a count of 2.
        assertEquals(3, list.getCount());

        ((EditText) form.findViewById(R.id.etSearch)).setText("Boiler");
        TestSupport.idle();
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(1).toString().endsWith("Jet - Boiler room"));
        // Choosing the entry starts the inspection at once, with the item's barcode, its model 5
        // as Equipment_Type_FK and not_scanned 1.
        list.setSelection(1);
        TestSupport.idle();

        Intent inspect = shadowOf(form).getNextStartedActivity();
        assertEquals(VehicleInspectionActivity.class.getName(), inspect.getComponent().getClassName());
        assertEquals("4821938", inspect.getStringExtra("barcode"));
        assertEquals(5, inspect.getIntExtra("Equipment_Type_FK", 0));
        assertEquals(1, inspect.getIntExtra("not_scanned", 0));
    }

    @Test
    public void addNewOpensRegisterWithANewTagNumber() {
        VehicleWithoutForm form = withoutScanning(2).get();
        assertTrue(form.findViewById(R.id.bAddNew).isEnabled());
        form.findViewById(R.id.bAddNew).performClick();

        Intent register = shadowOf(form).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), register.getComponent().getClassName());
        String tag = register.getStringExtra("barcode");
        // A new tag number is 19 digits, matches no stored item, is saved as last_barcode and goes
        // to the register screen with not_scanned 1.
        assertTrue(tag, tag.matches("\\d{19}"));
        assertEquals(0, DBVehicle1.BarCode_exists(app, tag));
        assertEquals(tag, PreferenceManager.getDefaultSharedPreferences(app).getString("last_barcode", ""));
        assertEquals(1, register.getIntExtra("not_scanned", 0));
    }

    @Test
    public void aTapAfterAReturnOpensTheItemTheListShows() {
        ActivityController<VehicleWithoutForm> list = withoutScanning(2);
        list.pause();
        // Item 13 is stored while the list is paused, so resume must rebuild the entries for it to
        // appear.
        store(13, "4821939", "Attic hatch"); // saved on the screen that Add New opened
        list.resume();
        TestSupport.idle();

        Spinner items = list.get().findViewById(R.id.sVehicle);
        assertTrue(items.getItemAtPosition(1).toString().endsWith("Attic hatch"));
        items.setSelection(1);
        TestSupport.idle();
        // The tap must open the item shown at position 1, not one from the list as it was before
        // the pause.
        assertEquals("4821939", shadowOf(list.get()).getNextStartedActivity().getStringExtra("barcode"));
    }

    @Test
    public void firstInspectionOfAnUnsyncedItemWithoutIntervalIsCounted() {
        DBMake.updateOrInsert(app, new Make(6, null, null, "Exit signs", 1));
        DBModel.updateOrInsert(app, new Model(8, null, null, "Lamp", 6, 1, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0));
        // registered on this device (ID 0, not synced), with no interval
        DBVehicle.createVehicle(app, new Vehicle(0, "1765432100000000005", "Stair exit", "", "", 8, 0, 3, "2030-01-01",
                "2030-01-01", "", 0, "", "2024-01-01 10:00:00", "", 0, 0, 0, "", 0, 0, "", "[]", 0.0, 0.0));
        // The item has ID 0 and model 8 of make 6; submitting status 2 must still store one
        // pushable inspection and count one Exit signs item in the toast.
        VehicleInspectionActivity form = scanned("1765432100000000005");

        // Giving a status button focus is how these tests choose that status.
        form.findViewById(R.id.radio2).requestFocus();
        form.findViewById(R.id.bSubmit).performClick();

        assertEquals(1, DBVehicleInspection.getPushableVehicleInspections(app).size());
        // The toast reads done count, remaining_toast1, total, make and remaining_toast2, as the
        // exact check in the next test shows; only its end is compared here.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 1 Exit signs " + app.getString(R.string.remaining_toast2)));
        assertTrue(form.isFinishing());
    }

    @Test
    public void submittedInspectionIsStoredAndTheCountShown() {
        VehicleInspectionActivity form = scanned("4821937");

        form.findViewById(R.id.radio2).requestFocus();
        ((EditText) form.findViewById(R.id.etNotes)).setText("Hinges oiled");
        form.findViewById(R.id.bSubmit).performClick();

        List<VehicleInspection> rows = DBVehicleInspection.getPushableVehicleInspections(app);
        assertEquals(1, rows.size());
        VehicleInspection row = rows.get(0);
        assertEquals("4821937", row.getVehicle_barcode());
        assertEquals(11, row.getEquipment_FK());
        assertEquals(2, row.getStatus());
        assertEquals("Hinges oiled", row.getNotes());
        assertEquals(7, row.getUser_Id());
        // one of the two Pumps on this floor is now inspected
        assertEquals("1 " + app.getString(R.string.remaining_toast1) + " 2 Pumps " + app.getString(R.string.remaining_toast2),
                ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void aNewTagScannedOnTheListAfterASkippedResetIsRegistered() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Item 14 sits on floor 999, which storeOneFloor never creates; scanning it on the list
        // screen brings up a dialog, and its negative button skips the reset.
        DBVehicle.createVehicle(app, new Vehicle(14, "4821940", "New wing", "", "", 5, 0, 999, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", "2024-01-02", 0, 0, 0, "", 1, 0, "", "[]", 0.0, 0.0));
        ActivityController<VehicleWithoutForm> list = withoutScanning(2);
        list.newIntent(TestSupport.tagIntent("4821940"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // 4821941 is stored nowhere, so even after the skipped dialog the list screen must send it
        // to registration with that barcode.
        list.newIntent(TestSupport.tagIntent("4821941"));
        Intent register = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), register.getComponent().getClassName());
        assertEquals("4821941", register.getStringExtra("barcode"));
    }

    @Test
    public void aRotatedInspectionIsSubmittedWithTheChosenStatus() {
        ActivityController<VehicleInspectionActivity> form = scannedForm("4821937");
        form.get().findViewById(R.id.radio1).requestFocus();
        // Focus moves to the notes field before recreate, so the status submitted after the
        // rebuild cannot come from which view held focus at that moment.
        form.get().findViewById(R.id.etNotes).requestFocus();
        // recreate destroys and rebuilds the screen as a rotation does.
        form.recreate();
        TestSupport.idle();

        form.get().findViewById(R.id.bSubmit).performClick();
        List<VehicleInspection> rows = DBVehicleInspection.getPushableVehicleInspections(app);
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getStatus());
    }

    @Test
    public void equipmentWhoseQuestionsAreNullIsSubmitted() {
        // Unlike store, this passes null rather than an empty string for the questions argument;
        // the submit must still store one inspection.
        DBVehicle.createVehicle(app, new Vehicle(13, "4821939", "Attic", "", "", 5, 0, 3, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", "2024-01-02", 0, 0, 0, "", 1, 0, null, "[]", 0.0, 0.0));
        VehicleInspectionActivity form = scanned("4821939");

        form.findViewById(R.id.radio2).requestFocus();
        form.findViewById(R.id.bSubmit).performClick();
        assertEquals(1, DBVehicleInspection.getPushableVehicleInspections(app).size());
    }
}
