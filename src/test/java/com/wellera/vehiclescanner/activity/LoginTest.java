/*
 * Robolectric tests of the login screen and the boot receiver. The first test points the server
 * address at a port that was just closed and stores a matching user locally. It then fills in the
 * form and polls the main looper until an activity start appears, expecting the main screen and
 * the stored user id and level in default preferences. The second test sends the boot broadcast
 * twice, before and after setting the launch flag, and expects the login screen to start only the
 * second time.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedAccountLogsInWithoutServer() throws Exception {
        TestSupport.freshApp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves a
        // local port where a server call gets a refused connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        prefs.edit().putString("target_address", "localhost:" + closedPort).commit();
        // Camera and location are granted ahead so the login flow does not stop at a runtime
        // permission request.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // as an earlier login stored it
        DBUser.createUser(context, "tech@example.com", "1234", 7, 1, 0);

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText("tech@example.com");
        ((EditText) login.findViewById(R.id.etPin)).setText("1234");
        ((EditText) login.findViewById(R.id.etCompany)).setText("Acme");
        login.findViewById(R.id.bLogin).performClick();

        Intent next = null;
        // The result arrives asynchronously, so the loop sleeps 50 ms and drains the main looper
        // up to 200 times, about 10 seconds, stopping at the first started activity; if none
        // comes, next stays null and the assertion below throws.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        assertEquals(ScanInputActivity.class.getName(), next.getComponent().getClassName());
        // The defaults of 0 make these checks fail unless the stored id 7 and level 1 were copied
        // into preferences.
        assertEquals(7, prefs.getInt("user_id", 0));
        assertEquals(1, prefs.getInt("Permission_Level", 0));
    }

    @Test
    public void bootOpensLoginOnlyWhenLaunchOnBootIsSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ShadowApplication app = shadowOf((Application) context);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // With Launch_On_Boot unset, the broadcast must start no activity.
        context.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());

        prefs.edit().putInt("Launch_On_Boot", 1).commit();
        context.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
