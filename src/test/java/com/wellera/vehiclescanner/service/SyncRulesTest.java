/*
 * Robolectric tests of what the main scanning screen does when a sync, photo upload or reset fails
 * or is refused, and when a logout or reset waits on a sync. setUp opens a fresh app with a
 * running StubServer and logs in as 41, 1. It also stores the location OLD-1, which only this
 * device has, so assertKept can tell from its description whether a reset ran. startMain builds
 * ScanInputActivity, and choose picks a menu entry and confirms it. Tests set Reset_After_Sync and
 * Sync_On_Logout, and the helpers read user_id, Logout_After_Sync, the reset_needed broadcast and
 * OLD-1.
 */
package com.wellera.vehiclescanner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** What SyncService, PhotoService and ResetService do with a failed or refused answer and with a pending logout or reset. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    private Application app;
    private SharedPreferences prefs;
    private StubServer server;
    private ScanInputActivity main;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        server = TestSupport.startServer(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.logIn(app, 41, 1);
        // a location only this device knows: a reset would remove it
        Vehicle v = new Vehicle();
        v.setBarcode("OLD-1");
        v.setDescription("Only on this device");
        v.setNext_Service_Date("2030-01-01");
        v.setNext_Service_Date2("2030-01-01");
        DBVehicle.createVehicle(app, v);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withoutInternetResetAndSyncSayNoInternetAndKeepTheData() {
        // The server is stopped before the screen starts, so both the offered reset and the sync
        // meet no server.
        server.stop();
        // without floors the main screen offers the reset at once
        startMain();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        AlertDialog resetAnswer = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame proves a new dialog answered, rather than the offer still being the latest
        // one.
        assertNotSame(offer, resetAnswer);
        assertEquals(app.getString(R.string.connect_to_internet), message(resetAnswer));

        main.findViewById(R.id.btnSync).performClick();
        TestSupport.idle();
        AlertDialog syncAnswer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(resetAnswer, syncAnswer);
        assertEquals(app.getString(R.string.connect_to_internet), message(syncAnswer));

        assertKept();
    }

    @Test
    public void failedSyncStillLogsOutButLeavesTheResetPending() {
        server.stop();
        startMain();
        // Confirming the reset with no server only marks it pending in Reset_After_Sync.
        choose(R.id.bResetDatabase);
        assertEquals(1, prefs.getInt("Reset_After_Sync", 0));

        prefs.edit().putInt("Sync_On_Logout", 1).commit();
        // With Sync_On_Logout set, logging out first tries a sync. The sync fails, yet the user is
        // logged out, and the pending reset neither runs nor clears.
        choose(R.id.bLogout1);

        assertLoggedOut();
        assertEquals(1, prefs.getInt("Reset_After_Sync", 0));
        assertNoResetStarted();
        assertKept();
    }

    @Test
    public void logoutAfterSyncWinsOverResetAfterSync() {
        startMain();
        // left by an earlier reset whose sync failed
        prefs.edit().putInt("Reset_After_Sync", 1).putInt("Sync_On_Logout", 1).commit();
        choose(R.id.bLogout1);

        // The server keeps the logout's User_FK as text, so the logged-in user 41 is compared as
        // "41".
        assertEquals("41", server.store().rows("logouts").get(0).get("User_FK"));
        assertLoggedOut();
        // A reset pending from before stays pending after a successful sync and logout, and no
        // reset_needed broadcast goes out.
        assertEquals(1, prefs.getInt("Reset_After_Sync", 0));
        assertNoResetStarted();
        assertKept();
    }

    @Test
    public void refusedResetShowsTheServersMessageAndKeepsTheData() {
        // This device ID makes the server refuse the reset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ridge-front-desk");
        startMain();
        choose(R.id.bResetDatabase);

        assertEquals("This scanner is registered to Ridge Clinics.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertKept();
        // Scanner_FK stays 0, so the refused answer registered no scanner.
        assertEquals(0, prefs.getInt("Scanner_FK", 0));
    }

    @Test
    public void failedPhotoUploadShowsItsMessageStillLogsOutAndLeavesTheResetPending() throws Exception {
        // The photo file carries the barcode OLD-1 and the number 5 in its name, matching the
        // createPhoto call below.
        File photo = new File(app.getFilesDir(), "OLD-1_5.jpg");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        DBPhoto.createPhoto(app, photo.getPath(), "OLD-1", 5, "2024-07-01 10:00:00");
        startMain();
        prefs.edit().putInt("Reset_After_Sync", 1).putInt("Sync_On_Logout", 1).commit();
        // the connection is lost once the sync's request is answered
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            server.stop();
        });
        choose(R.id.bLogout1);

        // One row in sessions shows that the sync's request got through before the server went
        // away.
        assertEquals(1, server.store().rows("sessions").size());
        // All shown dialogs are searched, since a later dialog may have replaced the No Internet
        // one as the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof AlertDialog && "No Internet".equals(message((AlertDialog) d))));
        // The photo stays in the table, with one left to upload.
        assertEquals(1, DBPhoto.photosLeft(app));
        assertLoggedOut();
        assertEquals(1, prefs.getInt("Reset_After_Sync", 0));
        assertNoResetStarted();
    }

    @Test
    public void aServerRowWithAnEmptyYearLeavesTheStoredLocationAsItWas() throws Exception {
        // the server's row for 41000001 comes with an empty Year
        File seed = new File(app.getFilesDir(), "seed.json");
        // The replace needs the seed's exact text "Year": 2021 with one space. If the seed's
        // spacing differs, nothing changes and the row keeps its year.
        Files.writeString(seed.toPath(), Files.readString(Paths.get("stubs/data/seed.json")).replace("\"Year\": 2021", "\"Year\": null"));
        server.stop();
        // The property is set only around this restart and cleared in finally, so later servers
        // start from the default seed.
        System.setProperty("stub.data", seed.getPath());
        try {
            server = TestSupport.startServer(app);
        } finally {
            System.clearProperty("stub.data");
        }
        // The stored row already has Year 2021, so an empty Year from the server could only show
        // by replacing it.
        DBVehicle.createVehicle(app, new Vehicle(1001, "41000001", "Library entrance extinguisher", "", "Kidde", 10, 2021, 111,
                "2025-05-02", "2029-05-02", null, 0, null, "2024-05-02 09:15:00", "2018-01-01", 101, 102, 1, null, 0, 0, "[]", "[]", 0.0, 0.0));
        startMain();
        main.findViewById(R.id.btnSync).performClick();
        TestSupport.idle();

        // Year stays 2021, while the description of 41000003 shows that the same sync did bring
        // the server's rows in.
        assertEquals(2021, DBVehicle.getVehicle(app, "41000001", 10).getYear());
        assertEquals("Basement exit sign", DBVehicle.getVehicle(app, "41000003", 0).getDescription());
    }

    private void startMain() {
        main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
    }

    /** Picks a menu entry and answers yes to its question. */
    private void choose(int item) {
        // The menu item is built from its ID alone, so the menu itself is never opened.
        main.onMenuItemClick(new RoboMenuItem(item));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private void assertLoggedOut() {
        // Default -1 makes a missing key fail, so these checks need a stored 0, not just an absent
        // value.
        assertEquals(0, prefs.getInt("user_id", -1));
        assertEquals(0, prefs.getInt("Logout_After_Sync", -1));
        assertTrue(main.isFinishing());
    }

    private void assertNoResetStarted() {
        // The test takes a broadcast with the action reset_needed as the start of a reset; none
        // may appear.
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "reset_needed".equals(i.getAction())));
    }

    private void assertKept() {
        assertEquals("Only on this device", DBVehicle.getVehicle(app, "OLD-1", 0).getDescription());
    }
}
