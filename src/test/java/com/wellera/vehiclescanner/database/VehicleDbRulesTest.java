/*
 * Robolectric tests of the static database rules in DBVehicle, DBVehicle1, DBVehicleInspection and
 * DBEquipmentCauseCode. Each test runs against the app and writable database that setUp opens and
 * seeds with one territory, one building, floors 111 and 112, three makes with their models,
 * project 1 and service type 101. The location helper writes vehicle rows whose barcode is 7000000
 * plus the row ID, and tag rebuilds that barcode, so the two must change together. The report
 * helper writes inspection rows dated a number of hours back from now, and listed turns an HTML
 * answer into the NAMES it contains.
 */
package com.wellera.vehiclescanner.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.model.EquipmentCauseCode;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The rules in DBVehicle, DBVehicle1, DBVehicleInspection and DBEquipmentCauseCode that sync, tag intake, swap and the remaining lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class VehicleDbRulesTest {

    /**
     * listed reports names in this order, not in the order they appear in the HTML. A description
     * outside this array, such as Complete or Nowhere yet, is never found by it.
     */
    private static final String[] NAMES = {"Lobby", "Reading room", "Stairwell", "Exit door", "Attic", "Storeroom"};

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        db = DatabaseConnection.getInstance(app).getWritableDatabase();
        db.execSQL("INSERT INTO Territories (ID, Name) VALUES (1, 'North')");
        db.execSQL("INSERT INTO Buildings (ID, Territory_FK, Name) VALUES (11, 1, 'Library')");
        db.execSQL("INSERT INTO Floors (ID, Building_FK, Name, Sort) VALUES (111, 11, 'Ground', 1), (112, 11, 'First', 2)");
        db.execSQL("INSERT INTO Makes (ID, Name) VALUES (1, 'Extinguisher'), (2, 'Light'), (3, 'Cabinet')");
        // Model 30 carries the name CO2 like model 10 but belongs to make 3, Cabinet. The swap
        // test relies on this: it expects 10 and 30 to swap once logged in as 42, 2, while Foam,
        // model 11, has no namesake under Cabinet.
        db.execSQL("INSERT INTO Models (ID, Make_FK, Name) VALUES (10, 1, 'CO2'), (11, 1, 'Foam'), (20, 2, 'Exit sign'), (30, 3, 'CO2')");
        db.execSQL("INSERT INTO Projects (ID, Name) VALUES (1, 'Audit')");
        // Service type 101 belongs to model 10 only, which is why row 1 of the reset test, with
        // model 10 and service 101, needs no reset.
        db.execSQL("INSERT INTO Next_Service_Type (ID, Model_FK, Name) VALUES (101, 10, 'Annual')");
    }

    /**
     * Every row gets Days_Between_Check 10, Hours_Between_Check 0, no second service type and
     * service dates far ahead. Model, floor, project and service are written as given, even when
     * no seeded row has that ID. For id 3 the barcode is 7000003, and a null synced leaves
     * date_synced NULL.
     */
    private void location(long id, int model, int floor, int project, int service, String synced, String description) {
        db.execSQL("INSERT INTO vehicle (ID, barcode, Model_FK, Floor_FK, Project_FK, Next_Service_Type_FK, Next_Service_Type_FK2,"
                + " Next_Service_Date, Next_Service_Date2, date_synced, Days_Between_Check, Hours_Between_Check, Dynamic_Values, description)"
                + " VALUES (?, ?, ?, ?, ?, ?, 0, '2030-01-01', '2030-01-01', ?, 10, 0, '[]', ?)",
                new Object[] {id, String.valueOf(7000000 + id), model, floor, project, service, synced, description});
    }

    private static String tag(long id) {
        return String.valueOf(7000000 + id);
    }

    @Test
    public void onlyRowsNotYetSyncedArePushed() {
        // Only the last date_synced, a full timestamp, marks a row as synced here. Null, empty
        // text and a bare old date all leave a row pushable, and the expected list keeps insertion
        // order.
        location(1, 10, 111, 0, 0, null, "Lobby");
        location(2, 10, 111, 0, 0, "", "Reading room");
        location(3, 10, 111, 0, 0, "1990-01-01", "Stairwell");
        location(4, 10, 111, 0, 0, "2024-06-01 10:00:00", "Exit door");

        List<String> pushed = new ArrayList<>();
        for (Vehicle v : DBVehicle.getPushableVehicles(app)) pushed.add(v.getDescription());
        assertEquals(Arrays.asList("Lobby", "Reading room", "Stairwell"), pushed);
    }

    @Test
    public void resetIsNeededUnlessTheTagsRowPointsAtModelFloorProjectAndServiceTheDeviceHas() {
        // Row 1 points only at seeded rows, with project 1 and service 101. Rows 2 to 5 each have
        // exactly one key with no seeded row behind it, while 0 for project or service counts as
        // none.
        location(1, 10, 111, 1, 101, null, "Complete");
        location(2, 10, 111, 7, 0, null, "Unknown project");
        location(3, 10, 111, 0, 555, null, "Unknown service");
        location(4, 99, 111, 0, 0, null, "Unknown model");
        location(5, 10, 999, 0, 0, null, "Unknown floor");
        // 6: not stored at all

        assertFalse(DBVehicle.check_if_reset_needed(app, tag(1), 0));
        // The test expects a nonzero third argument to equal the row's model: 10 matches Model_FK
        // 10, 11 does not, and 0 leaves the model unchecked.
        assertFalse(DBVehicle.check_if_reset_needed(app, tag(1), 10));
        assertTrue(DBVehicle.check_if_reset_needed(app, tag(1), 11));
        // Row 6 was never inserted, so its tag finds no row and also calls for a reset.
        for (long id = 2; id <= 6; id++) assertTrue("row " + id, DBVehicle.check_if_reset_needed(app, tag(id), 0));
    }

    @Test
    public void swapLocationsAnswersWithItsResultCodes() {
        location(1, 10, 111, 1, 0, "2024-06-01 10:00:00", "Lobby");
        location(2, 30, 112, 0, 0, "2024-06-01 10:00:00", "Attic");
        location(3, 11, 112, 0, 0, "2024-06-01 10:00:00", "Stairwell");
        // Floor 0 gives location 4 no place, which the expected result code 0 names.
        location(4, 10, 0, 0, 0, "2024-06-01 10:00:00", "Nowhere yet");

        TestSupport.logIn(app, 41, 1);
        // Code 2 comes back for models 10 and 30 while logged in as 41, 1, though both are named
        // CO2.
        assertEquals("model mismatch", 2, DBVehicle1.SwapLocations(app, tag(1), tag(2)));
        TestSupport.logIn(app, 42, 2);
        assertEquals("no Foam among the Cabinet models", 3, DBVehicle1.SwapLocations(app, tag(3), tag(2)));
        assertEquals("no location", 0, DBVehicle1.SwapLocations(app, tag(1), tag(4)));
        // None of the refused swaps made a row pushable again; all four rows still count as
        // synced.
        assertEquals(0, DBVehicle.getPushableVehicles(app).size());

        // The pair that failed with code 2 under 41, 1 succeeds under 42, 2. Descriptions, floors,
        // projects and models trade places, while each tag keeps its barcode.
        assertEquals(1, DBVehicle1.SwapLocations(app, tag(1), tag(2)));
        Vehicle first = DBVehicle.getVehicle(app, tag(1), 0), second = DBVehicle.getVehicle(app, tag(2), 0);
        assertEquals(Arrays.asList("Attic", 112, 0, 30), Arrays.asList(first.getDescription(), first.getFloor_FK(),
                first.getProject_FK(), first.getModel_FK()));
        assertEquals(Arrays.asList("Lobby", 111, 1, 10), Arrays.asList(second.getDescription(), second.getFloor_FK(),
                second.getProject_FK(), second.getModel_FK()));
        // Exactly the two swapped rows become pushable, so a successful swap queues both for the
        // next sync.
        assertEquals(2, DBVehicle.getPushableVehicles(app).size());
    }

    @Test
    public void remainingListsAndTheCountTakeOnlyInspectionsWithinTheInterval() {
        // every location is due every 10 days; at the default 50 % a report counts for 5 days
        assertEquals(50, PreferenceManager.getDefaultSharedPreferences(app).getInt("Inspection_Interval_Percent", 0));
        location(1, 10, 111, 1, 0, null, "Lobby");
        location(2, 10, 111, 1, 0, null, "Reading room");
        location(3, 11, 111, 0, 0, null, "Stairwell");
        location(4, 20, 111, 1, 0, null, "Exit door");
        location(5, 11, 112, 0, 0, null, "Attic");
        location(6, 10, 111, 1, 0, null, "Storeroom");
        // Against the 5-day window, 24 hours ago counts and 6 × 24 = 144 hours (6 days) does not.
        // Stairwell's row in temp_vehicle_inspection is also read as an inspection, since
        // Stairwell drops out of every list.
        report("vehicle_inspection", 1, 24, 2);
        report("vehicle_inspection", 2, 6 * 24, 2);
        report("temp_vehicle_inspection", 3, 1, 2);
        // not in use, whenever it was reported
        report("vehicle_inspection", 6, 30 * 24, 4);

        // as the main screen asks for them after location 1 was scanned
        String tag = tag(1);
        // With tag 1 scanned (model 10, floor 111, project 1), the first list drops Lobby and
        // Stairwell as inspected, Storeroom as not in use and Exit door as another make, yet keeps
        // Attic on floor 112. Lists 2 and 6 keep floor 111 only but any make, and lists 3 and 4
        // narrow further to Reading room. For the count below, Attic (floor 112) and Exit door (a
        // Light) fall outside the 3.
        assertEquals(Arrays.asList("Reading room", "Attic"), listed(DBVehicleInspection.listLocationsChecked1(app, tag, 1)));
        assertEquals(Arrays.asList("Reading room", "Exit door"), listed(DBVehicleInspection.listLocationsChecked2(app, tag, 1)));
        assertEquals(Arrays.asList("Reading room"), listed(DBVehicleInspection.listLocationsChecked3(app, tag, 1)));
        assertEquals(Arrays.asList("Reading room"), listed(DBVehicleInspection.listLocationsChecked4(app, tag, 1)));
        // Without a tag, the expected list holds just the two locations with no report in either
        // table, so Reading room, whose only report is old, is left out here.
        assertEquals(Arrays.asList("Exit door", "Attic"), listed(DBVehicleInspection.listLocationsChecked5(app)));
        assertEquals(Arrays.asList("Reading room", "Exit door"), listed(DBVehicleInspection.listLocationsChecked6(app, tag, 1)));

        // of the Extinguishers on the floor, locations 1 and 3 were inspected within the interval, 6 is not in use
        assertEquals("2 " + app.getString(R.string.remaining_toast1) + " 3 Extinguisher " + app.getString(R.string.remaining_toast2),
                DBVehicleInspection.countLocationsChecked(app, tag, 10, 1));
    }

    @Test
    public void aLocationWithoutIdIsCheckedByItsOwnTag() {
        // ID 0 gives tag 7000000, and the report below carries Equipment_FK 0 too, so only the
        // barcode links it to Lobby; Attic, which has no report, stays listed.
        location(0, 10, 111, 0, 0, null, "Lobby");
        location(1, 10, 111, 0, 0, null, "Attic");
        report("temp_vehicle_inspection", 0, 1, 2);
        assertEquals(Arrays.asList("Attic"), listed(DBVehicleInspection.listLocationsChecked5(app)));
    }

    @Test
    public void afternoonChangesAreStampedOnTheTwentyFourHourClock() {
        location(1, 10, 111, 0, 0, null, "Lobby");
        TimeZone zone = TimeZone.getDefault();
        // The zone offset in hours is (15 − utcHour + 36) mod 24 − 12, which stays between −12 and
        // 11; the +36 keeps the sum positive before the modulo. At 9 UTC it gives 42 mod 24 − 12 =
        // 6, so 15 local; at 20 UTC it gives 31 mod 24 − 12 = −5, again 15.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // a zone where it is now 15:xx
        TimeZone.setDefault(new SimpleTimeZone(((15 - utcHour + 36) % 24 - 12) * 3_600_000, "Afternoon"));
        // The default zone is restored in finally, so a failing update cannot leave later tests in
        // this zone.
        try {
            DBVehicle1.updateDescription(app, tag(1), "Lobby west");
        } finally {
            TimeZone.setDefault(zone);
        }
        String stamp = DBVehicle.getVehicle(app, tag(1), 0).getDate_modified();
        // Characters 11 and 12 are the hour of a yyyy-MM-dd HH:mm:ss stamp. A 12-hour stamp would
        // read 03 and fail, and >= rather than == lets the clock pass into 16 during the call.
        assertTrue(stamp, Integer.parseInt(stamp.substring(11, 13)) >= 15);
    }

    @Test
    public void causeCodesAreListedForTheirGroupInSortOrder() {
        // Within group 5 the IDs run against Sort, so an answer ordered by ID would put Dented
        // first; group 6's Blocked must not appear.
        db.execSQL("INSERT INTO Equipment_Cause_Codes (ID, Equipment_Group_FK, Sort, Name) VALUES (1, 5, 2, 'Dented'), (2, 5, 1, 'Empty'), (3, 6, 1, 'Blocked')");
        List<String> names = new ArrayList<>();
        for (EquipmentCauseCode c : DBEquipmentCauseCode.getAllCauseCodes(app, 5)) names.add(c.getName());
        assertEquals(Arrays.asList("Empty", "Dented"), names);
    }

    private void report(String table, long equipment, int hoursAgo, int status) {
        // The L keeps the product in long: 30 × 24 = 720 hours is 2,592,000,000 ms, beyond the int
        // range. The date is written in the default zone on a 24-hour clock.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hoursAgo * 3_600_000L));
        // The row ID, Equipment_FK and barcode all come from the equipment ID, so reports for one
        // location in one table share their row ID. User 41 and Permission_Level 1 are fixed.
        db.execSQL("INSERT INTO " + table + " (id, date_modified, vehicle_barcode, Equipment_FK, user_id, Permission_Level, status)"
                + " VALUES (?, ?, ?, ?, 41, 1, ?)", new Object[] {equipment, date, tag(equipment), equipment, status});
    }

    private static List<String> listed(String html) {
        List<String> found = new ArrayList<>();
        // Matching is by substring, so a description that merely contains a name, such as Lobby
        // west, also counts as that name.
        for (String name : NAMES) if (html.contains(name)) found.add(name);
        return found;
    }
}
