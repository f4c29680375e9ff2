package com.wellera.vehiclescanner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.activity.Login;
import com.wellera.vehiclescanner.database.DBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The answers of LoginService that keep an account out or send the user back to the Login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    private Application app;
    private StubServer server;
    private Login login;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        server = TestSupport.startServer(app);
        // as an earlier login stored them
        DBUser.createUser(app, "ines@harbor.example", "2468", 41, 1, 0);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void wrongPinWithoutInternetSaysTheAccountIsNotStoredHere() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Nonzero values, unlike the 0 and empty defaults read below, show whether the failed
        // login wiped them.
        prefs.edit().putInt("Require_2FA", 1).putInt("Auto_Logout_Minutes", 15).putString("Label_Floor", "Level").commit();
        // With the server stopped, only the stored account is left to check the PIN against; 2469
        // differs from the stored 2468 by one digit.
        server.stop();

        logIn("ines@harbor.example", "2469", false);

        assertEquals(app.getString(R.string.account_not_found_locally),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertStaysOnLogin();
        // the company's settings stay as the last answer left them
        assertEquals(1, prefs.getInt("Require_2FA", 0));
        assertEquals(15, prefs.getInt("Auto_Logout_Minutes", 0));
        assertEquals("Level", prefs.getString("Label_Floor", ""));
    }

    @Test
    public void maintenanceBoxWithAnInspectorAccountIsRefused() {
        // The right PIN with the maintenance box checked is refused for this stored account with
        // the sorry_no_maintenance_tech message.
        logIn("ines@harbor.example", "2468", true);

        assertEquals(app.getString(R.string.sorry_no_maintenance_tech),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertStaysOnLogin();
    }

    @Test
    public void scannerRegisteredToAnotherCompanyKeepsTheStoredAccountOut() {
        // For this device ID the server answers with another company's name, shown as a toast, and
        // the correct stored PIN does not override that refusal.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ridge-front-desk");

        logIn("ines@harbor.example", "2468", false);

        assertEquals("This scanner is registered to Ridge Clinics.", ShadowToast.getTextOfLatestToast());
        assertStaysOnLogin();
    }

    private void logIn(String email, String pin, boolean maintenance) {
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPin)).setText(pin);
        ((EditText) login.findViewById(R.id.etCompany)).setText("Harbor Facilities");
        ((CheckBox) login.findViewById(R.id.cbPermissionLevel2)).setChecked(maintenance);
        login.findViewById(R.id.bLogin).performClick();
        // TestSupport.idle lets the request and its answer complete, so dialogs and toasts exist
        // before any assertion.
        TestSupport.idle();
    }

    private void assertStaysOnLogin() {
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // Reading user_id with default 0 cannot tell a stored 0 from no value; either counts as
        // not logged in here.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("user_id", 0));
    }
}
