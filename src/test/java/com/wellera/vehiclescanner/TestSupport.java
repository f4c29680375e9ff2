package com.wellera.vehiclescanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DatabaseConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** The device as the tests find it: a fresh database, a login, the stand-in server, NFC tags. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The application with a new database (the DatabaseConnection singleton outlives a test) and a device id. */
    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field connection = DatabaseConnection.class.getDeclaredField("sInstance");
        connection.setAccessible(true);
        connection.set(null, null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "scanner-7");
        return app;
    }

    /** The preferences as a login at the given level leaves them. */
    public static void logIn(Application app, int userId, int level) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("user_id", userId).putInt("Permission_Level", level).putInt("highest_permission_level", level)
                .putString("Label_Territory", "Site").putString("Label_Building", "Block")
                .putString("Label_Floor", "Level").commit();
        DBUser.reset_user_activity(app);
    }

    /** Starts the stand-in server, points the app at it and runs each AsyncTask's background part at once. */
    public static StubServer startServer(Application app) throws Exception {
        StubServer server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("target_address", "localhost:" + server.port()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /** The main screen as LoginService opens it after a login at the given level. */
    public static ActivityController<ScanInputActivity> openMain(Application app, int userId, int level) {
        logIn(app, userId, level);
        Intent start = new Intent(app, ScanInputActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(ScanInputActivity.class, start).setup();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that NFC foreground dispatch delivers for a tag holding one text/plain record. */
    public static Intent tagIntent(String text) {
        return tagIntent(text, null);
    }

    /** The same, for a tag whose NFC service (null: none) answers the tag's calls. */
    public static Intent tagIntent(String text, INfcTag service) {
        NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, msg);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0L, service);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType("text/plain");
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {msg});
        return intent;
    }
}
