/*
 * Follows batch relocation from the main screen's menu, through the floor form, to the scan
 * screen. It checks that every tag scanned there takes the chosen floor and description. The form
 * and scan screens are built from the intents the previous screen started, so the extras they
 * receive are the ones the app itself sends.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class VehicleBatchFormTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.logIn(app, 7, 2);
    }

    /**
     * No model is set, which is why the rows are read back below with model 0. The description
     * starts as Old text so the form's overwrite can be seen.
     */
    private void addVehicle(long id, String barcode) {
        Vehicle v = new Vehicle();
        v.setID(id);
        v.setBarcode(barcode);
        v.setDescription("Old text");
        v.setNext_Service_Date("2030-01-01");
        v.setNext_Service_Date2("2030-01-01");
        DBVehicle.createVehicle(app, v);
    }

    /**
     * Idles after each pick so that work posted by the selection, such as filling the next
     * spinner, runs before the next pick.
     */
    private void pick(VehicleBatchForm form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void relocateFromTheMenuMovesEveryTappedTagToTheChosenFloor() {
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        // the locations arrive after the main screen opened, so it starts no sync of its own
        DBTerritory.createTerritory(app, new Territory(1, "", "", "North site"));
        DBBuilding.createBuildings(app, new Building(2, "", "", "Main block", 1));
        DBFloor.createFloors(app, new Floor(3, "", "", "Ground", 2, 0));
        addVehicle(11, "4821937");
        addVehicle(12, "4821938");
        main.onMenuItemClick(new RoboMenuItem(R.id.bBatchRelocate));
        VehicleBatchForm form = Robolectric.buildActivity(VehicleBatchForm.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored territory, building and floor are each picked at position 1. Floor 3 is the
        // one expected on the rows afterwards.
        pick(form, R.id.sTerritory, 1);
        pick(form, R.id.sBuilding, 1);
        pick(form, R.id.sFloor, 1);
        ((EditText) form.findViewById(R.id.etDescription)).setText("Spare room");
        form.findViewById(R.id.bNext).performClick();

        ActivityController<VehicleBatchScan> scan = Robolectric.buildActivity(VehicleBatchScan.class,
                shadowOf(form).getNextStartedActivity()).setup();
        // Both tags go to the same scan screen one after the other, each as a new intent, the way
        // the device delivers tags to an open screen.
        scan.newIntent(TestSupport.tagIntent("4821937"));
        scan.newIntent(TestSupport.tagIntent("4821938"));

        // Both rows move from Old text and no floor to floor 3 and Spare room.
        for (String barcode : new String[] {"4821937", "4821938"}) {
            Vehicle v = DBVehicle.getVehicle(app, barcode, 0);
            assertEquals(3, v.getFloor_FK());
            assertEquals("Spare room", v.getDescription());
        }
    }
}
