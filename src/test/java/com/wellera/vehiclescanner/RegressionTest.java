/*
 * Drives the app's screens under Robolectric to check behaviour a user meets: manufacturer rows
 * after repeated syncs, logout's server call and broadcast, the help button, leaving the
 * inspection form, timeframe ticks on the list screen, and how a crash reaches the default
 * handler. logIn gives each test a fresh database and stores user 41 at permission level 1; only
 * tests that call startServer get a server. Tests that swap process-wide state, such as
 * System.out, the default uncaught-exception handler or DBUser's static fields, put it back in
 * finally blocks.
 */
package com.wellera.vehiclescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.activity.Help;
import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.activity.VehicleInspectionActivity;
import com.wellera.vehiclescanner.activity.VehicleWithoutForm;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBEquipmentMFGs;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DatabaseConnection;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.EquipmentMFG;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** Faults once seen in the jobs, each checked where the user meets it. */
@RunWith(RobolectricTestRunner.class)
public class RegressionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened after freshApp clears the connection singleton, so the raw SQL these tests run goes
     * into this test's new database rather than one an earlier test left open.
     */
    private SQLiteDatabase db;
    /**
     * Stays null in tests that never call startServer, which is why stopServer checks it before
     * stopping.
     */
    private StubServer server;

    @Before
    public void logIn() throws Exception {
        // Must run before getInstance on the next line: freshApp clears DatabaseConnection's
        // cached instance, and opening first would reuse the previous test's database.
        TestSupport.freshApp();
        db = DatabaseConnection.getInstance(app).getWritableDatabase();
        // Only user_id and Permission_Level are written here, unlike TestSupport.logIn, which also
        // stores the location labels and resets user activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("user_id", 41).putInt("Permission_Level", 1).commit();
    }

    private void startServer() throws Exception {
        // Besides starting the server, this points target_address at its port and makes each
        // AsyncTask run its background part on the calling thread, so an idle() afterwards
        // finishes the whole job.
        server = TestSupport.startServer(app);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The model 3 ("Cart"), plain or lite. */
    private void model(int liteMode) {
        // Writes or replaces model 3, named Cart, with liteMode as the seventh constructor
        // argument; the back-button test passes 1 and the timeframe test passes 0.
        DBModel.updateOrInsert(app, new Model(3, null, null, "Cart", 1, 1, liteMode, 0, "[]", "[]", 0, 0, 0, 0, 0, 0, 0));
    }

    /** Equipment of the model 3 with barcode "T" + id. */
    private void equipment(long id, String description) {
        DBVehicle.createVehicle(app, new Vehicle(id, "T" + id, description, "", "", 3, 2020, 111, "2030-01-01", "2030-01-01",
                "", 0, "", "2024-07-01 10:00:00", null, 0, 0, 0, null, 0, 0, "[]", "[]", 0.0, 0.0));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mfgListAfterTwoSyncsHoldsEachMfgOnce() throws Exception {
        startServer();
        DBEquipmentMFGs.getOrCreateEquipment_MFG(app, "Acme", 1);
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        main.findViewById(R.id.btnSync).performClick();
        idle();
        // The second sync imports over rows the first already brought in, so any manufacturer
        // stored twice shows up in the set check below.
        main.findViewById(R.id.btnSync).performClick();
        idle();
        List<String> names = new ArrayList<>();
        for (EquipmentMFG mfg : DBEquipmentMFGs.getEquipmentMFGs(app, 1)) names.add(mfg.getName());
        assertTrue(names.contains("Acme"));
        // A list and its HashSet have the same size only when no name repeats: [Acme, Acme] has
        // size 2 but its set has size 1.
        assertEquals(names.size(), new HashSet<>(names).size());
    }

    @Test
    public void logoutBroadcastsShutdownWhenTheServerAnswers() throws Exception {
        startServer();
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        // Standard output is captured while the logout runs because the check below looks for
        // "Logged out user 41." in it; the finally block restores the original stream even if a
        // click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(answer, true));
        try {
            // The logout menu item only opens a confirmation dialog; its positive button is what
            // starts the logout.
            main.onMenuItemClick(new RoboMenuItem(R.id.bLogout1));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(answer.toString().contains("Logged out user 41."));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "shutdown".equals(i.getAction())));
    }

    @Test
    public void helpButtonOpensHelp() {
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        main.findViewById(R.id.bHelp).performClick();
        assertEquals(Help.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheInspectionScreenLeavesAtOnceOrAsksWhenAStatusWasChosen() {
        model(1);
        equipment(11, "Hall");
        Intent intent = new Intent(app, VehicleInspectionActivity.class);
        intent.putExtra("barcode", "T11");
        intent.putExtra("Equipment_Type_FK", 3);
        intent.putExtra("not_scanned", 1);
        VehicleInspectionActivity form = Robolectric.buildActivity(VehicleInspectionActivity.class, intent).setup().get();
        assertFalse(form.findViewById(R.id.radio1).isEnabled());
        form.findViewById(R.id.bBack).performClick();
        // No status has been chosen yet, so back finishes the screen without asking.
        assertTrue(form.isFinishing());

        // A second form starts again with no status; giving radio6 focus is how these tests choose
        // a status, after which back must keep the screen open and show the leave_without_save
        // message.
        form = Robolectric.buildActivity(VehicleInspectionActivity.class, intent).setup().get();
        form.findViewById(R.id.radio6).requestFocus();
        form.findViewById(R.id.bBack).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.leave_without_save),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void timeframePickTicksItemsInspectedWithinItsSpan() {
        model(0);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long hour = 3600000L;
        // Two items inspected 6 and 10 hours before now, each with id, barcode suffix and
        // Equipment_FK equal to its hour count: item 10 gets barcode T10 and a date 36,000,000 ms
        // in the past.
        for (int hours : new int[] {6, 10}) {
            equipment(hours, hours + " hours ago");
            db.execSQL("INSERT INTO vehicle_inspection (id, date_modified, vehicle_barcode, Equipment_FK, user_id, Permission_Level, status)"
                    + " VALUES (?, ?, ?, ?, 7, 1, 1)",
                    new Object[] {hours, format.format(new Date(System.currentTimeMillis() - hours * hour)), "T" + hours, hours});
        }
        // the screen preselects the location and make of the last scanned equipment
        DBMake.updateOrInsert(app, new Make(1, null, null, "Carts", 1));
        DBTerritory.updateOrInsert(app, new Territory(1, null, null, "North"));
        DBBuilding.updateOrInsert(app, new Building(11, null, null, "Library", 1));
        DBFloor.updateOrInsert(app, new Floor(111, null, null, "Ground floor", 11, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_barcode", "T6").putInt("timeframe", 0).commit();
        VehicleWithoutForm form = Robolectric.buildActivity(VehicleWithoutForm.class).setup().get();
        idle();
        Spinner timeframe = form.findViewById(R.id.sTimeframe);
        for (int i = 0; i < timeframe.getCount(); i++)
            if ("Last 8 hours".equals(timeframe.getItemAtPosition(i))) timeframe.setSelection(i);
        idle();
        Spinner vehicles = form.findViewById(R.id.sVehicle);
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < vehicles.getCount(); i++) {
            String item = vehicles.getItemAtPosition(i).toString();
            if (item.startsWith("\u2705")) ticked.add(item);
        }
        // Eight hours reaches back past the 6-hour inspection but not the 10-hour one, so exactly
        // one entry, model name then description, is ticked.
        assertEquals(List.of("\u2705 Cart - 6 hours ago"), ticked);
    }

    @Test
    public void aCrashOnAScreenReachesThePlatformsHandler() throws Exception {
        Field kept = DBUser.class.getDeclaredField("platform_handler_kept");
        Field handler = DBUser.class.getDeclaredField("platform_handler");
        kept.setAccessible(true);
        handler.setAccessible(true);
        Object keptBefore = kept.get(null), handlerBefore = handler.get(null);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // platform_handler_kept is cleared and the recording handler installed before the screen
        // is built, so whatever handler its setup leaves as default must hand the crash on to the
        // recording one.
        kept.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            Robolectric.buildActivity(ScanInputActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // List.of(crash) requires the same exception to arrive exactly once, not zero or two
            // times.
            assertEquals(List.of(crash), seen);
        } finally {
            kept.set(null, keptBefore);
            handler.set(null, handlerBefore);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
