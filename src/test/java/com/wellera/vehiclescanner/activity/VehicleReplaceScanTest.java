/*
 * Checks the replace-tag flow: a form chooses an existing location, then the scan screen moves
 * that location onto a newly scanned tag. The test stores two locations on floor 3, plus an
 * inspection, a temporary inspection and a photo under the old tag. It then drives the form and
 * the scan screen from the intents each one starts. rows counts rows by column value, so every
 * table tied to a tag can be checked before and after the move.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.database.DatabaseConnection;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.wellera.vehiclescanner.model.VehicleInspection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VehicleReplaceScanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.logIn(app, 7, 2);
    }

    /**
     * Gives each location model 3 and floor 3, matching the model and floor the test stores, and
     * an empty dynamic value string.
     */
    private void addVehicle(long id, String barcode, String description) {
        Vehicle v = new Vehicle();
        v.setID(id);
        v.setBarcode(barcode);
        v.setModel_FK(3);
        v.setFloor_FK(3);
        v.setDescription(description);
        v.setDynamic_Values("");
        v.setNext_Service_Date("2030-01-01");
        v.setNext_Service_Date2("2030-01-01");
        DBVehicle.createVehicle(app, v);
    }

    /**
     * Counts the rows of one table whose column equals the given value. The table and column go
     * straight into the SQL, and only the value is bound as a parameter.
     */
    private int rows(String table, String column, String barcode) {
        Cursor c = DatabaseConnection.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ?", new String[] {barcode});
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void newTagTakesOverTheEquipmentAndATagInUseIsRefused() {
        DBModel.updateOrInsert(app, new Model(3, "", "", "Extinguisher", 1, 0, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 0));
        DBTerritory.createTerritory(app, new Territory(1, "", "", "North site"));
        DBBuilding.createBuildings(app, new Building(2, "", "", "Main block", 1));
        DBFloor.createFloors(app, new Floor(3, "", "", "Ground", 2, 0));
        // the floor the tech last worked on, which the form restores
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_floor", 3).commit();
        addVehicle(11, "4821937", "Hall");
        addVehicle(12, "5550001", "Kitchen");
        VehicleInspection vi = new VehicleInspection();
        vi.setVehicle_barcode("4821937");
        vi.setStatus(2);
        vi.setDate_modified("2024-01-01 10:00:00");
        // Stored in both the inspection table and the temporary inspection table, so the move must
        // rewrite both.
        DBVehicleInspection.createVehicleInspection(app, vi);
        DBVehicleInspection.createTempVehicleInspection(app, vi);
        // A photo under the old tag, which is the fourth table the move must carry over.
        DBPhoto.createPhoto(app, "/photos/1.jpg", "4821937", 5, "2024-01-01 10:00:00");

        // as the menu item Replace tag starts it
        VehicleReplaceForm form = Robolectric.buildActivity(VehicleReplaceForm.class,
                new Intent(app, VehicleReplaceForm.class)).setup().get();
        // Lets delayed work of up to three seconds run, so the location spinner is filled before
        // the test searches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Spinner sVehicle = form.findViewById(R.id.sVehicle);
        // Finds the Hall location by its tag instead of relying on a fixed position.
        int hall = 0;
        while (!((Vehicle1) sVehicle.getItemAtPosition(hall)).getBarCode().equals("4821937")) hall++;
        sVehicle.setSelection(hall);
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<VehicleReplaceScan> scan = Robolectric.buildActivity(VehicleReplaceScan.class,
                shadowOf(form).getNextStartedActivity()).setup();

        // 5550001 already belongs to Kitchen, so the move is refused and each tag keeps its one
        // row.
        scan.newIntent(TestSupport.tagIntent("5550001"));
        assertEquals(app.getString(R.string.tag_already_in_use), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows("vehicle", "barcode", "4821937"));
        assertEquals(1, rows("vehicle", "barcode", "5550001"));

        // 7770001 is an unused tag: every row tied to the old tag now carries the new one, and
        // none is left behind.
        scan.newIntent(TestSupport.tagIntent("7770001"));
        for (String[] t : new String[][] {{"vehicle", "barcode"}, {"vehicle_inspection", "vehicle_barcode"},
                {"temp_vehicle_inspection", "vehicle_barcode"}, {"Photos", "vehicle_barcode"}}) {
            assertEquals(t[0], 0, rows(t[0], t[1], "4821937"));
            assertEquals(t[0], 1, rows(t[0], t[1], "7770001"));
        }
        // The location on the refused tag is left untouched.
        assertEquals("Kitchen", DBVehicle.getVehicle(app, "5550001", 0).getDescription());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("Sync_On_Logout", 0));
    }
}
