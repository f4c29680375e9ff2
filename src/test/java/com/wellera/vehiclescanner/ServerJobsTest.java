/*
 * Runs the app's server jobs, logging in, syncing, uploading photos, resetting, logging out and
 * opening the online view, through its real screens against StubServer, then checks both the local
 * database and the rows the server stored. setUp gives each test a fresh database, the device id
 * scanner-7 and a running server whose AsyncTask work runs inline; tearDown stops that server.
 * logIn fills and submits the login form, startedScreens drains the intents a screen has started,
 * and row fetches a server row by one column or fails with the whole table in the message.
 */
package com.wellera.vehiclescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.activity.Browser;
import com.wellera.vehiclescanner.activity.Login;
import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The jobs that talk to the server, run through the app's own code against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private StubServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // freshApp sets ANDROID_ID to scanner-7, the value UserService.getSerial returns and the
        // serial the scanner row and the online URL are checked against.
        app = TestSupport.freshApp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = TestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInAsksTheServerAndFallsBackToTheStoredAccount() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        logIn(login, "nobody@harbor.example", "2468");
        assertEquals("No account is registered for nobody@harbor.example.", ShadowToast.getTextOfLatestToast());
        // startedScreens empties the queue of started intents, so the check after the second login
        // sees only what that login started.
        assertFalse(startedScreens(login).contains(ScanInputActivity.class.getName()));

        // Stores a local account with the same email and pin and user id 41, which the second
        // login must reach.
        DBUser.createUser(app, "ines@harbor.example", "2468", 41, 1, 0);
        logIn(login, "ines@harbor.example", "2468");
        assertTrue(startedScreens(login).contains(ScanInputActivity.class.getName()));
        assertEquals(41, prefs.getInt("user_id", 0));
        // the server saw the login: it registered this scanner to the account's company
        assertEquals("Harbor Facilities", row("scanners", "Serial", "scanner-7").get("Company"));
    }

    @Test
    public void syncNowPushesEditsAndImportsTheServersRows() {
        TestSupport.logIn(app, 42, 2);
        DBVehicle.createVehicle(app, new Vehicle(1002, "41000002", "Moved to the desk", "", "Ansul", 11, 2022, 111,
                "2025-05-02", "2025-05-02", null, 0, null, "2024-07-01 10:00:00", null, 103, 0, 1, null, 0, 0, "[]", "[]", 0.0, 0.0));
        // A temporary inspection waiting to be pushed, for barcode 41000001 and equipment 1001,
        // carrying the note its server row is found by.
        VehicleInspection submitted = new VehicleInspection(0, null, "41000001", "", "Seal broken", 1, 2, 10, 1001, 0, "2",
                "2024-07-01 10:00:00", "2024-07-01 10:00:00", 77, "[]", 0.0, 0.0);
        submitted.setUser_Id(42);
        DBVehicleInspection.createTempVehicleInspection(app, submitted);

        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        main.findViewById(R.id.btnSync).performClick();
        TestSupport.idle();

        assertEquals("Moved to the desk", row("equipment", "ID", 1002L).get("Description"));
        assertEquals(1001L, row("inspections", "Notes", "Seal broken").get("Equipment_FK"));
        assertEquals(0, DBVehicle.getPushableVehicles(app).size());
        assertEquals(0, DBVehicleInspection.countReportsNotSynced(app));
        assertEquals(1, DBVehicleInspection.getLatestVehicleInspection(app, 1001).getStatus());
        // This test never stores 41000003, so its description can only have come from the rows the
        // sync imported.
        assertEquals("Basement exit sign", DBVehicle.getVehicle(app, "41000003", 0).getDescription());
    }

    @Test
    public void photosUploadAfterTheSync() throws Exception {
        TestSupport.logIn(app, 41, 1);
        File photo = new File(app.getFilesDir(), "41000001_77.jpg");
        // A real 40 by 30 JPEG is written so the upload has bytes to send; the server records
        // their count as Bytes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        DBPhoto.createPhoto(app, photo.getPath(), "41000001", 77, "2024-07-01 10:00:00");

        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        main.findViewById(R.id.btnSync).performClick();
        TestSupport.idle();

        Map<String, Object> stored = row("photos", "vehicle_barcode", "41000001");
        assertEquals(77L, stored.get("Random_ID"));
        assertTrue((Integer) stored.get("Bytes") > 0);
        assertEquals(0, DBPhoto.photosTaken(app, "41000001"));
    }

    @Test
    public void resetReplacesTheTablesFromTheServer() {
        TestSupport.logIn(app, 42, 2);
        // OLD-1 exists only locally, so a reset that replaces the tables from the server must drop
        // it.
        DBVehicle.createVehicle(app, new Vehicle(9, "OLD-1", "Gone from the server", "", "", 10, 2000, 1,
                "2020-01-01", "2020-01-01", null, 0, null, "2020-01-01", "2020-01-01", 0, 0, 0, null, 0, 0, "[]", "[]", 0.0, 0.0));

        // without floors the main screen offers the reset at once
        Robolectric.buildActivity(ScanInputActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(server.store().rows("floors").size(), DBFloor.countFloors(app));
        assertEquals("Gym hall extinguisher", DBVehicle.getVehicle(app, "41000004", 0).getDescription());
        // A lookup of a barcode that is not stored yields an item whose ID is 0, so this checks
        // OLD-1 is gone.
        assertEquals(0, DBVehicle.getVehicle(app, "OLD-1", 0).getID());
        // Server ids are read through Number because the store's rows hold both Long and Integer
        // values, as the photo row's Random_ID and Bytes show.
        assertEquals(((Number) row("scanners", "Serial", "scanner-7").get("ID")).intValue(), prefs.getInt("Scanner_FK", 0));
    }

    @Test
    public void logOutTellsTheServerAndClosesTheMainScreen() {
        TestSupport.logIn(app, 41, 1);
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();

        main.onMenuItemClick(new RoboMenuItem(R.id.bLogout1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // row compares with value.equals, so the string 41 matches only if the server stored
        // User_FK as that string, not as the number 41; a missing row fails with an
        // AssertionError.
        row("logouts", "User_FK", "41");
        // The default -1 tells a stored 0 apart from a removed key, so logout must write zeros
        // rather than delete the entries.
        assertEquals(0, prefs.getInt("user_id", -1));
        assertEquals(0, prefs.getInt("Permission_Level", -1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void viewOnlineOpensTheSitePageWithTheServersSession() {
        TestSupport.logIn(app, 41, 1);
        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();

        main.onMenuItemClick(new RoboMenuItem(R.id.bCheckOnline));
        TestSupport.idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        String url = opened.getStringExtra("browser_url");
        List<Map<String, Object>> sessions = server.store().rows("sessions");
        // The expected URL joins the server's port, the device serial and the Login_Session of the
        // newest session row.
        assertEquals("https://localhost:" + server.port() + "/secure_mobile/?pageview=equipment_general&Serial=scanner-7&Login_Session="
                + sessions.get(sessions.size() - 1).get("Login_Session"), url);

        // The Browser is built from the very intent the main screen started; its WebView must have
        // loaded that URL, and calling onPageFinished by hand must not close the screen.
        Browser browser = Robolectric.buildActivity(Browser.class, opened).setup().get();
        WebView page = browser.findViewById(R.id.browser_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertFalse(browser.isFinishing());
    }

    private void logIn(Login login, String email, String pin) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPin)).setText(pin);
        ((EditText) login.findViewById(R.id.etCompany)).setText("Harbor Facilities");
        // The company is always Harbor Facilities, the name the server's scanner row is checked to
        // hold after a login.
        login.findViewById(R.id.bLogin).performClick();
        TestSupport.idle();
    }

    private static List<String> startedScreens(Activity activity) {
        List<String> screens = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null) screens.add(i.getComponent().getClassName());
        return screens;
    }

    private Map<String, Object> row(String table, String key, Object value) {
        // Returns the first row whose value in the key column equals the given one, so the value's
        // type must match the stored one.
        for (Map<String, Object> r : server.store().rows(table)) if (value.equals(r.get(key))) return r;
        throw new AssertionError("no " + table + " row with " + key + " = " + value + " in " + server.store().rows(table));
    }
}
