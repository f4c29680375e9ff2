/*
 * Robolectric tests of what a tag scan opens: an NFC tap, a barcode detection, the
 * remaining-location lists and the replace-tag form's search. Before each test, a fresh app gets
 * NFC switched on. It also gets a chain of territory, building, floor, make, project and model
 * rows plus one stored vehicle, so scans of its tag resolve to known data. NFC taps go through the
 * main screen's newIntent, and barcodes go through the detector processor pulled out by
 * reflection. Each check reads the next started activity's intent, and list dialogs built off the
 * main thread are awaited by polling.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private Application app;

    @Before
    public void storeOneFloor() throws Exception {
        app = TestSupport.freshApp();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        DBTerritory.createTerritory(app, new Territory(1, null, null, "North"));
        DBBuilding.createBuildings(app, new Building(2, null, null, "Main", 1));
        DBFloor.createFloors(app, new Floor(3, null, null, "Ground", 2, 1));
        DBMake.updateOrInsert(app, new Make(4, null, null, "Pumps", 1));
        DBProject.updateOrInsert(app, new Project(8, null, null, "Refit", 1));
        DBModel.updateOrInsert(app, new Model(5, null, null, "Jet", 4, 1, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0));
        store(11, "4821937", "Pump room");
    }

    /**
     * Stores a vehicle with the given id, tag and description; all other fields are fixed, so
     * every stored vehicle shares them.
     */
    private void store(long id, String tag, String description) {
        DBVehicle.createVehicle(app, new Vehicle(id, tag, description, "", "", 5, 0, 3, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", "2024-01-02", 0, 0, 8, "", 1, 0, "", "[]", 0.0, 0.0));
    }

    /** The main screen as LoginService opens it after a login at the given level. */
    private ActivityController<ScanInputActivity> main(int level) {
        return TestSupport.openMain(app, 7, level);
    }

    /**
     * Opens the main screen at a level, delivers a tap of the stored tag, checks the extras common
     * to both levels and returns the class of the started activity.
     */
    private String tap(int level) {
        ActivityController<ScanInputActivity> main = main(level);
        // The main screen must be the activity the shadow adapter has enabled for NFC, or a real
        // tap would not reach it.
        assertSame(main.get(), shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        main.newIntent(TestSupport.tagIntent("4821937"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("4821937", next.getStringExtra("barcode"));
        assertEquals(5, next.getIntExtra("Equipment_Type_FK", 0));
        assertTrue(next.getBooleanExtra("writable", false));
        // A tap must not carry not_scanned, unlike the barcode path below, which sets it to 1.
        assertFalse(next.hasExtra("not_scanned"));
        return next.getComponent().getClassName();
    }

    @Test
    public void knownTagOpensInspectionAtLevel1AndEditAtLevel2() {
        assertEquals(VehicleInspectionActivity.class.getName(), tap(1));
        assertEquals(VehicleActivityRegular.class.getName(), tap(2));
    }

    @Test
    public void barcodeOfKnownTagOpensInspection() throws Exception {
        ScanInputActivity main = main(1).get();
        main.findViewById(R.id.bWBarCode).performClick();
        BarCodeScan scan = Robolectric.buildActivity(BarCodeScan.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Barcode code = new Barcode();
        code.rawValue = "4821937";
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, code);
        // Feeds one detection straight to the processor the activity registered, as the camera
        // pipeline would, without any camera.
        processorOf(scan.barcodeDetector).receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));

        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(VehicleInspectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4821937", next.getStringExtra("barcode"));
        assertEquals(1, next.getIntExtra("not_scanned", 0));
    }

    @SuppressWarnings("unchecked")
    private static Detector.Processor<Barcode> processorOf(Detector<Barcode> detector) throws Exception {
        Field field = Arrays.stream(Detector.class.getDeclaredFields())
                .filter(f -> f.getType() == Detector.Processor.class).findFirst().get();
        field.setAccessible(true);
        return (Detector.Processor<Barcode>) field.get(detector);
    }

    @Test
    public void remainingLocationListsShowOnlyTheUninspected() throws Exception {
        store(12, "4821938", "Boiler room");
        store(13, "4821939", "Roof tank");
        // Vehicles 11 and 13 get an inspection timed now, leaving only 12, the Boiler room,
        // uninspected.
        inspectedNow(11, "4821937");
        inspectedNow(13, "4821939");
        // as the inspection screen leaves them for the last scanned tag
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_barcode", "4821937").putLong("last_Equipment_FK", 11).commit();
        ScanInputActivity main = main(1).get();

        // All six list variants must agree on which vehicles remain.
        for (int item : new int[] {R.id.bLocationAssistant1, R.id.bLocationAssistant2, R.id.bLocationAssistant3,
                R.id.bLocationAssistant4, R.id.bLocationAssistant5, R.id.bLocationAssistant6}) {
            // The previous dialog is kept so awaitList can tell a newly shown list from the one
            // before.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            main.onMenuItemClick(new RoboMenuItem(item));
            String list = ((TextView) shadowOf(awaitList(before)).getView()).getText().toString();
            assertTrue(list, list.contains("Boiler room"));
            assertFalse(list, list.contains("Pump room") || list.contains("Roof tank"));
        }
    }

    private void inspectedNow(long id, String tag) {
        // Stores a temp inspection row for the given vehicle id and tag, timed now in the app's
        // date pattern.
        DBVehicleInspection.createTempVehicleInspection(app, new VehicleInspection(0, null, tag, "", "", 2, 1, 5, id, 0, "",
                DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString(), null, 0, "[]", 0.0, 0.0));
    }

    /** the list is built off the main thread, behind a progress dialog */
    private AlertDialog awaitList(AlertDialog before) throws InterruptedException {
        String title = app.getString(R.string.remaining_locations);
        // Polls up to 500 times, 10 ms apart, for a dialog other than before whose title is the
        // remaining-locations string.
        for (int i = 0; i < 500; i++) {
            TestSupport.idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != before && title.equals(String.valueOf(shadowOf(latest).getTitle()))) return latest;
            Thread.sleep(10);
        }
        throw new AssertionError("no remaining-locations dialog");
    }

    @Test
    public void replaceTagListKeepsTheSearchWhenAMakeIsPicked() {
        store(12, "4821938", "Boiler room");
        // the floor the tech last worked on, which the form restores
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_floor", 3).commit();
        ScanInputActivity main = main(2).get();
        main.onMenuItemClick(new RoboMenuItem(R.id.bRaplaceTag));
        VehicleReplaceForm form = Robolectric.buildActivity(VehicleReplaceForm.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Three seconds of looper time let any delayed work posted by the form run before the
        // search is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) form.findViewById(R.id.etSearch)).setText("Boiler");
        ((Spinner) form.findViewById(R.id.sMake)).setSelection(1);
        TestSupport.idle();

        Spinner list = form.findViewById(R.id.sVehicle);
        // Two entries, with the Boiler room vehicle at position 1, show that picking a make kept
        // the text filter and left Pump room out.
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(1).toString().endsWith("Boiler room"));
    }
}
