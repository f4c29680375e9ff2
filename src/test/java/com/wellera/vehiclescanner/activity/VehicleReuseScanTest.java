/*
 * Follows tag reuse from the main screen's menu. When a scanned tag belongs to a stored location,
 * a new number is written to the tag and the register screen opens for that number. Tags come from
 * writableTag, whose proxied NFC service adds every written message to written, so the test can
 * read back what the app wrote. An unknown tag is refused before any write.
 */
package com.wellera.vehiclescanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rapidevac.nfc.R;
import com.wellera.vehiclescanner.TestSupport;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.model.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VehicleReuseScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy in writableTag and shared by every tag the test builds.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.logIn(app, 7, 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Scanner_FK", 5).commit();
    }

    // a writable tag whose NFC service keeps what is written to it
    private Intent writableTag(String text) {
        // Handles every call to the tag service: the second argument of ndefWrite is kept, boolean
        // methods return true, int methods return 0, and all others return null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written.add((NdefMessage) args[1]);
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return true;
                    return r == int.class ? (Object) 0 : null;
                });
        Intent intent = TestSupport.tagIntent(text, service);
        // Robolectric's Ndef.connect() only flags the connection; the tag records it as connect() does
        ((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)).setConnectedTechnology(TagTechnology.NDEF);
        return intent;
    }

    @Test
    public void reuseFromTheMenuWritesANewNumberAndOpensTheRegisterScreen() {
        Vehicle v = new Vehicle();
        v.setID(11);
        v.setBarcode("1765432100000000005"); // a number that an earlier reuse wrote
        v.setDescription("Broken heater");
        v.setNext_Service_Date("2030-01-01");
        v.setNext_Service_Date2("2030-01-01");
        DBVehicle.createVehicle(app, v);

        ScanInputActivity main = Robolectric.buildActivity(ScanInputActivity.class).setup().get();
        main.onMenuItemClick(new RoboMenuItem(R.id.bReuse));
        ActivityController<VehicleReuseScan> controller = Robolectric.buildActivity(VehicleReuseScan.class,
                shadowOf(main).getNextStartedActivity()).setup();
        VehicleReuseScan scan = controller.get();

        // 5550001 matches no stored location, so the screen only shows a toast and writes nothing.
        controller.newIntent(writableTag("5550001"));
        assertEquals(app.getString(R.string.tag_not_in_use), ShadowToast.getTextOfLatestToast());
        assertTrue(written.isEmpty());
        assertNull(shadowOf(scan).getNextStartedActivity());

        controller.newIntent(writableTag("1765432100000000005"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, written.size());
        byte[] payload = written.get(0).getRecords()[0].getPayload();
        // Reads the payload as an NDEF text record: the first byte is taken as the language code
        // length, and the text starts after that byte and those language bytes.
        String number = new String(payload, 1 + payload[0], payload.length - 1 - payload[0], StandardCharsets.UTF_8);
        // The written number must end in 000000005, as the old one does, yet must not equal it.
        assertTrue(number.endsWith("000000005"));
        assertNotEquals("1765432100000000005", number);

        Intent register = shadowOf(scan).getNextStartedActivity();
        assertEquals(VehicleActivityRegular.class.getName(), register.getComponent().getClassName());
        assertEquals(number, register.getStringExtra("barcode"));
        // The default of -1 means the extra must be present and set to 0.
        assertEquals(0, register.getIntExtra("Equipment_Type_FK", -1));
        // The reuse screen closes once it hands over to the register screen.
        assertTrue(scan.isFinishing());
    }
}
