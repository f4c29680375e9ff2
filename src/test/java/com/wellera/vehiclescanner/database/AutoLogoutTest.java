/*
 * Covers two parts of the stored-user code: the idle check that runs when the main screen opens or
 * resumes, and how a PIN is stored and matched. The first test moves last_activity_time to either
 * side of a 30-minute limit and looks for the auto logout dialog. The second test reads the
 * password column directly and then overwrites it.
 */
package com.wellera.vehiclescanner.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.service.tools.HashingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** DBUser.check_user_activity, run by the screens as they come back: auto logout after Auto_Logout_Minutes idle; and the stored PIN. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {

    @Test
    public void inactivityLongerThanAutoLogoutMinutesLogsOutAndShorterDoesNot() throws Exception {
        Application app = TestSupport.freshApp();
        // The logout is sent to this stub server, which records it for the later check.
        StubServer server = TestSupport.startServer(app);
        try {
            TestSupport.logIn(app, 41, 1);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            long minute = 60_000L;
            prefs.edit().putInt("Auto_Logout_Minutes", 30).putLong("last_activity_time", System.currentTimeMillis() - 29 * minute).commit();

            ActivityController<ScanInputActivity> controller = Robolectric.buildActivity(ScanInputActivity.class).setup();
            // 29 minutes is under the 30-minute limit, so opening the screen shows no dialog and
            // moves last_activity_time up to now.
            assertFalse(autoLogoutShown(app));
            assertTrue(prefs.getLong("last_activity_time", 0) > System.currentTimeMillis() - minute);

            prefs.edit().putLong("last_activity_time", System.currentTimeMillis() - 31 * minute).commit();
            // Pausing and resuming runs the check again, this time with 31 idle minutes.
            controller.pause().resume();
            assertTrue(autoLogoutShown(app));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();

            // Confirming sends a logout for user 41, resets user_id to 0 and closes the screen.
            assertEquals("41", server.store().rows("logouts").get(0).get("User_FK"));
            assertEquals(0, prefs.getInt("user_id", -1));
            assertTrue(controller.get().isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void storedPinIsSaltedAndAnAccountStoredWithItsMd5StillLogsIn() throws Exception {
        Application app = TestSupport.freshApp();
        SQLiteDatabase db = DatabaseConnection.getInstance(app).getWritableDatabase();
        DBUser.createUser(app, "ines@harbor.example", "2468", 41, 1, 0);
        String stored = DatabaseUtils.stringForQuery(db, "SELECT password FROM users", null);
        // The stored value does not contain the plain MD5 of the PIN, so something besides the PIN
        // goes into the hash.
        assertFalse(stored.contains(HashingService.md5("2468")));
        assertEquals(41, (int) DBUser.userMatches(app, "ines@harbor.example", "2468")[0]);

        // Overwrites the row with the bare MD5 of the PIN. The right PIN must still match, and a
        // wrong one gives 0.
        db.execSQL("UPDATE users SET password = ?", new Object[] {HashingService.md5("2468")});
        assertEquals(41, (int) DBUser.userMatches(app, "ines@harbor.example", "2468")[0]);
        assertEquals(0, (int) DBUser.userMatches(app, "ines@harbor.example", "2469")[0]);
    }

    /**
     * Looks for any shown alert that is still open and whose message is the auto logout text.
     * String.valueOf turns a missing message into a string, so the comparison cannot throw.
     */
    private static boolean autoLogoutShown(Application app) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.auto_logout).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        return false;
    }
}
