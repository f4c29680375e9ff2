/*
 * Exercises the screen that registers or edits a tagged location by driving its spinners and text
 * fields, then checks what reaches the local database and which screen starts next. The setup
 * stores one linked chain: territory 1, building 2, floor 3, make 4, model 5, and service type 6
 * for model 5. Each record points at the one before it, so the spinners have real entries.
 * openNewTag opens the screen the way the main screen does for an unknown tag, while the edit test
 * follows the intent that the read-only screen starts. After each change the tests idle the main
 * looper, so posted spinner and layout work has run before they read or click.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBEquipmentMFGs;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBNextServiceType;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VehicleActivityRegularTest {

    /**
     * The return value of freshApp in the setup is ignored; the tests use this application
     * directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInAndStoreLocations() throws Exception {
        TestSupport.freshApp();
        TestSupport.logIn(app, 7, 2);
        DBTerritory.createTerritory(app, new Territory(1, null, null, "North"));
        DBBuilding.createBuildings(app, new Building(2, null, null, "Main", 1));
        DBFloor.createFloors(app, new Floor(3, null, null, "Ground", 2, 1));
        DBMake.updateOrInsert(app, new Make(4, null, null, "Pumps", 1));
        // the model asks for a Color and requires its first service
        DBModel.updateOrInsert(app, new Model(5, null, null, "Jet", 4, 1, 0, 0, "", "[{\"Field\":\"Color\"}]", 0, 0, 0, 0, 0, 1, 0));
        DBNextServiceType.createNextServiceType(app, new NextServiceType(6, null, null, "Annual", 5));
    }

    private void idle() {
        // Runs everything queued on the main thread, including the callbacks that spinners post
        // when their selection changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opened as ScanInputActivity opens an unknown tag, after VehicleWithoutForm stored a floor and make. */
    private VehicleActivityRegular openNewTag() {
        // last_floor 3 is why the floor spinner opens on Ground. last_model 0 leaves the model for
        // the test to pick.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("last_floor", 3).putInt("last_make", 4).putInt("last_model", 0).commit();
        Intent intent = new Intent(app, VehicleActivityRegular.class);
        intent.putExtra("barcode", "1234567");
        // A model of 0 is the same value the reuse screen passes when it opens this screen.
        intent.putExtra("Equipment_Type_FK", 0);
        VehicleActivityRegular regular = Robolectric.buildActivity(VehicleActivityRegular.class, intent).setup().get();
        idle();
        return regular;
    }

    @Test
    public void registersNewTagAndGoesOnToInspection() {
        VehicleActivityRegular regular = openNewTag();
        assertEquals("Level", ((TextView) regular.findViewById(R.id.tvFloor)).getText().toString());
        assertEquals("Ground", ((Spinner) regular.findViewById(R.id.sFloor)).getSelectedItem().toString());

        ((Spinner) regular.findViewById(R.id.sModel)).setSelection(1);
        // Picking the model builds the dynamic fields from its field list, which is why the Color
        // box can be found by its tag after this idle.
        idle();
        ((EditText) regular.findViewById(R.id.etDescription)).setText("Pump room");
        ((EditText) ((LinearLayout) regular.findViewById(R.id.llDynamicFields)).findViewWithTag("Color")).setText("Red");
        Spinner mfg = regular.findViewById(R.id.sMFG);
        // Choosing the last entry and then typing in etNewMFG is how the test adds a manufacturer.
        // The record stores the typed name, Acme, rather than an ID.
        mfg.setSelection(mfg.getCount() - 1);
        idle();
        ((EditText) regular.findViewById(R.id.etNewMFG)).setText("Acme");
        ((Spinner) regular.findViewById(R.id.sService1)).setSelection(1);
        // Next saves before moving on. The assertions below read the row back by its barcode and
        // model 5.
        regular.findViewById(R.id.bNext).performClick();

        Vehicle saved = DBVehicle.getVehicle(app, "1234567", 5);
        assertEquals("Pump room", saved.getDescription());
        assertEquals(3, saved.getFloor_FK());
        assertEquals(6, saved.getNext_Service_Type_FK());
        assertEquals("Acme", saved.getEquipment_MFG_FK());
        assertEquals("Red", saved.get_dynamic_value("Color"));
        // A null sync date leaves the new row waiting to be pushed, alongside the new
        // manufacturer.
        assertNull(saved.getDate_synced());
        assertEquals("Acme", DBEquipmentMFGs.getPushableEquipmentMFGs(app).get(0).getName());
        Intent next = shadowOf(regular).getNextStartedActivity();
        assertEquals(VehicleInspectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1234567", next.getStringExtra("barcode"));
        assertEquals(5, next.getIntExtra("Equipment_Type_FK", 0));
    }

    @Test
    public void editFromLiteIsStoredAndShownByLite() {
        // An existing location under barcode 7654321 and model 5, which is opened first in the
        // read-only screen.
        Vehicle vehicle = new Vehicle(500, "7654321", "Old name", "", "", 5, 0, 3, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-01-01 10:00:00", "2024-01-02", 6, 0, 0, "", 0, 0, "", "[]", 0.0, 0.0);
        DBVehicle.createVehicle(app, vehicle);
        Intent show = new Intent(app, VehicleActivityLite.class);
        show.putExtra("barcode", "7654321");
        show.putExtra("Equipment_Type_FK", 5);
        VehicleActivityLite lite = Robolectric.buildActivity(VehicleActivityLite.class, show).setup().get();
        idle();
        // Edit starts the register screen, and the test builds it from exactly the intent the
        // read-only screen sent.
        lite.findViewById(R.id.btnEdit).performClick();

        VehicleActivityRegular regular = Robolectric.buildActivity(VehicleActivityRegular.class,
                shadowOf(lite).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) regular.findViewById(R.id.etDescription)).setText("New name");
        regular.findViewById(R.id.bNext).performClick();
        // Saving an edit ends both screens instead of going on to inspection, as the isFinishing
        // checks below show.
        idle();

        assertEquals("New name", DBVehicle.getVehicle(app, "7654321", 5).getDescription());
        assertNull(DBVehicle.getVehicle(app, "7654321", 5).getDate_synced());
        assertTrue(regular.isFinishing());
        assertTrue(lite.isFinishing());
        // A fresh read-only screen reads the row again, which shows the edit reached the database
        // and not only the old screen's views.
        VehicleActivityLite again = Robolectric.buildActivity(VehicleActivityLite.class, show).setup().get();
        idle();
        assertEquals("New name", ((TextView) again.findViewById(R.id.tvDescriptionValue)).getText().toString());
    }

    @Test
    public void refusesSaveWithoutDescription() {
        VehicleActivityRegular regular = openNewTag();
        ((Spinner) regular.findViewById(R.id.sModel)).setSelection(1);
        idle();
        regular.findViewById(R.id.bNext).performClick();

        assertEquals("Description is required.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Opening the screen already stored a row for the barcode under model 0. Its Date_modified
        // stays empty because the save was refused.
        assertTrue(DBVehicle.getVehicle(app, "1234567", 0).getDate_modified().isEmpty());
        assertNull(shadowOf(regular).getNextStartedActivity());
    }
}
