/*
 * Serves as the home scanning screen. It reads the text payload of an NFC tag, keeps only its
 * digits as a tag number, looks that tag up in the local database and opens a vehicle or
 * inspection screen based on whether the vehicle exists and on the stored permission levels.
 * Shared state lives in the default SharedPreferences (last tag, permission levels, sync flags),
 * which the sync, logout and reset paths set before calling SyncHelper.syncDatabase. Nine
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, let other components
 * trigger sync, reset, logout, shutdown, wake-lock changes and a rebuild of the
 * remaining-locations dialog. NFC foreground dispatch is turned on in onResume and off in onPause,
 * and tag intents from onCreate or onNewIntent both go through handleIntent.
 */
package com.wellera.vehiclescanner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.database.DatabaseConnection;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.GPSTracker;
import com.wellera.vehiclescanner.service.LogoutService;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Acts as its own popup-menu listener and view click listener. Buttons go to onClick, and overflow
 * menu items go to onMenuItemClick.
 */
public class ScanInputActivity extends Activity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    // Class Objects
    public static final String TAG = "NfcDemo";
    /**
     * The only NDEF MIME type handleIntent accepts. Any other type shows the
     * smart-tag-not-recognized toast.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    public static final String MIME_RAPIDEVAC = "text/rapidevac";

    /**
     * Stays null on devices without NFC. Code that touches it is guarded by nfc_working, or by the
     * null check in setupForegroundDispatch and stopForegroundDispatch.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * The default preferences, shared with the sync, logout and other screens. Flags written here,
     * such as Logout_After_Sync, Reset_After_Sync and Hide_Sync_Alerts, are committed before each
     * syncDatabase call so that SyncHelper sees them.
     */
    SharedPreferences app_preferences;
    /**
     * Rebuilt for each multi-use tag. Its entries must stay in the same order as the rows of
     * selectQuery, because the click handler maps the tapped position back to a row by counting.
     */
    ArrayAdapter<String> arrayAdapter;

    Button btnHelp, bWWOTap, bWBarCode, btnSync;
    LinearLayout llHeader, llShortcuts, llSyncNeeded;

    Context context;

    /**
     * Created once in onCreate. show_remaining_locations calls create() on it again each time it
     * needs a fresh dialog.
     */
    AlertDialog.Builder builder_Remaining_Locations;
    /**
     * The most recently shown remaining-locations dialog. onNewIntent dismisses it when a new tag
     * arrives while it is open.
     */
    AlertDialog alert_Remaining_Locations;

    /**
     * Remaining_Locations_shown holds the filter (1 to 6) of the remaining-locations dialog that
     * is open, or 0 after the user cancels it. BR_remaining_locations rebuilds the dialog only
     * while it is non-zero.
     */
    int Remaining_Locations_shown = 0, Show_Shortcuts = 0;
    /**
     * The last stored tag and equipment key, loaded from preferences. The location-assistant
     * queries use them as arguments.
     */
    String last_barcode;
    long last_Equipment_FK;

    /**
     * Both stay at 0 until the fused-location callback reports a last known location. Whatever
     * values they hold are passed to every syncDatabase call.
     */
    double GPS_Lat = 0, GPS_Long = 0;
    /**
     * When preferences hold a non-zero value, onCreate skips the location lookup, so both
     * coordinates stay 0.
     */
    int Disable_GPS = 0;
    private FusedLocationProviderClient fusedLocationClient;
    LocationRequest locationRequest;
    GPSTracker gpsTracker;

    /**
     * Stops the flashlight menu item from opening a second dialog while the torch is already on.
     * The dialog's dismiss and Off handlers clear it.
     */
    private boolean flash_on = false;

    CameraManager camManager;
    PowerManager pm;
    /**
     * Created in onCreate and not acquired there. Only the wake_lock_on and wake_lock_off
     * receivers and onDestroy change it.
     */
    PowerManager.WakeLock wl;

    /**
     * Both are set by selection_made for the tag being opened. reset_needed is only evaluated for
     * vehicles that already exist.
     */
    boolean newVehicle = false, reset_needed = false;

    Vehicle vehicle;
    /**
     * The digits-only tag number from the most recent NDEF read. The multi-use list click handler
     * reads it later, after the user picks a row.
     */
    String scanResult = null;
    /**
     * Taken from Ndef.isWritable for the scanned tag. It is forwarded as the writable extra when
     * an existing vehicle is opened.
     */
    boolean writable = false;

    /**
     * A value of 2 in highest_permission_level unlocks swap, reuse, replace, batch and add-point
     * actions. Permission_Level decides which screen opens for an existing vehicle.
     */
    int Permission_Level = 0, highest_permission_level = 0;

    /**
     * Kept in a field so the multi-use list click handler can run exactly the query that filled
     * the list.
     */
    String selectQuery = "";
    int Sync_On_Logout = 0, user_id = 0;

    /**
     * Set only in onCreate, true when an adapter exists and is enabled at that moment. Every later
     * NFC step checks this flag instead of the adapter.
     */
    boolean nfc_working = false;

    /**
     * The public Pictures directory. delete_photos scans it, and megabytesAvailable measures free
     * space on its volume.
     */
    File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);



    //==================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below needs the layout set first, because the view lookups would otherwise
        // return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        context = this;

        // Records this screen under cur_activity at creation. onResume writes the same value again
        // each time the screen comes to the front.
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("cur_activity", "ScanInputActivity");
        editor.commit();

        DBUser.crash_log_entry(this, "ScanInputActivity > onCreate()");

        // Use global exception handler
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
            // On any uncaught exception, the handler wrapped by DBUser.crash_handler_chained logs
            // the crash, runs onPause so NFC dispatch is stopped, and then closes the whole task.
            @Override public void uncaughtException(Thread t, Throwable e) {
                DBUser.crash_log_event(context, t, e);
                onPause();
                finishAndRemoveTask();
            }
        }));

        builder_Remaining_Locations = new AlertDialog.Builder(this);

        // Both reset flags are read before the startup dialogs below, which use them to decide
        // whether to offer a database reset.
        int remoteReset = app_preferences.getInt("Remote_Reset", 0);
        int dbUpgradeReset = app_preferences.getInt("DB_Upgrade_Reset", 0);

        // The adapter is checked once here. If NFC is turned on later, this screen keeps ignoring
        // tags until it is created again.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            nfc_working = true;
        }

        bWBarCode = findViewById(R.id.bWBarCode);
        bWBarCode.setOnClickListener(this);
        bWWOTap = findViewById(R.id.bWWOTap);
        bWWOTap.setOnClickListener(this);

        btnSync = findViewById(R.id.btnSync);
        btnSync.setOnClickListener(this);
        btnHelp = findViewById(R.id.bHelp);
        btnHelp.setOnClickListener(this);

        // The header is clickable too. onClick forwards header taps to the overflow button, so
        // both open the same popup menu.
        llHeader = findViewById(R.id.llHeader);
        llHeader.setOnClickListener(this);
        llShortcuts = findViewById(R.id.llShortcuts);
        llSyncNeeded = findViewById(R.id.llSyncNeeded);

        // Opens the options menu anchored on the tapped button. Selected items are handled in
        // onMenuItemClick.
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PopupMenu popup = new PopupMenu(ScanInputActivity.this, v);
                popup.setOnMenuItemClickListener(ScanInputActivity.this);
                popup.inflate(R.menu.menu_options);
                popup.show();
            }
        });

        ImageView myanimation = findViewById(R.id.myanimation);
        final AnimationDrawable myAnimationDrawable = (AnimationDrawable) myanimation.getDrawable();
        // The start is posted to run after the view is attached and laid out. Starting an
        // AnimationDrawable directly inside onCreate may not run the animation.
        myanimation.post(new Runnable() {
            @Override public void run() {
                myAnimationDrawable.start();
            }
        });

        // For normal use
        last_barcode = app_preferences.getString("last_barcode","");
        // Loads the stored tag, permission, sync and GPS settings into fields that later handlers
        // read.
        last_Equipment_FK = app_preferences.getLong("last_Equipment_FK",0);
        Permission_Level = app_preferences.getInt("Permission_Level",0);
        user_id = app_preferences.getInt("user_id",0);
        highest_permission_level = app_preferences.getInt("highest_permission_level",0);
        Sync_On_Logout = app_preferences.getInt("Sync_On_Logout",0);
        Disable_GPS = app_preferences.getInt("Disable_GPS",0);

        // Handles the intent that launched the activity, so a tag that started the app is
        // processed the same way as one arriving in onNewIntent.
        handleIntent(getIntent());

        DBUser.crash_log_entry(context, "ScanInputActivity > test_point183()");

        // Wake lock toggled by the wake_lock_on / wake_lock_off broadcasts
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Creates the wake lock without acquiring it. The wake_lock_on broadcast acquires it with
        // a timeout.
        wl = pm.newWakeLock(128, "myapp:wakelocktag");

        // All nine receivers are registered as not exported, so only the app's own broadcasts
        // reach them, for example the sync_needed and refresh_sync_needed broadcasts this class
        // sends itself. Each one must also be unregistered in onDestroy.
        ContextCompat.registerReceiver(this, reset_needed1, new IntentFilter("reset_needed"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, shutdown1, new IntentFilter("shutdown"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, logout1, new IntentFilter("logout"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, sync_needed, new IntentFilter("sync_needed"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, download_complete, new IntentFilter("download_complete"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, BR_remaining_locations, new IntentFilter("BR_remaining_locations"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, wake_lock_on, new IntentFilter("wake_lock_on"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, wake_lock_off, new IntentFilter("wake_lock_off"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, refresh_sync_needed, new IntentFilter("refresh_sync_needed"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Startup prompts run only on a fresh creation. When the activity is recreated with saved
        // state, the dialogs and the automatic sync are skipped.
        if (savedInstanceState == null){
            // First thing to do upon startup
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.lets_get_started))
                    .setMessage(getString(R.string.lets_get_started2))
                    .setNegativeButton(getString(R.string.view_online), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Runs syncDatabase in mode 1, the same call the bCheckOnline menu
                            // item makes.
                            new SyncHelper(context).syncDatabase(1, "",GPS_Lat, GPS_Long);
                        }
                    })
                    .setPositiveButton(getString(R.string.no_help_needed), null)
                    .setCancelable(false)
                    .show();

            // If floors exist and DB_Upgrade_Reset is not 1, a reset is offered only when
            // Remote_Reset is 1. Otherwise (no floors at all, or DB_Upgrade_Reset is 1) the
            // scanner-updated reset prompt always appears. For example, countFloors of 0 always
            // shows the second dialog.
            if(DBFloor.countFloors(this) != 0 && dbUpgradeReset != 1){
                if(remoteReset == 1){
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.reset_needed))
                            .setMessage(getString(R.string.system_recently_updated))
                            .setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    begin_reset();
                                }
                            })
                            .setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The Logout button on this dialog only finishes this
                                    // activity. It does not call LogoutService.
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }else{
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.reset_needed))
                        .setMessage(getString(R.string.scanner_recently_updated))
                        .setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                begin_reset();
                            }
                        })
                        .setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            DBUser.crash_log_entry(context, "ScanInputActivity > test_point126()");

            int Launch_On_Boot = app_preferences.getInt("Launch_On_Boot", 0);
            boolean low_space = false;
            // The low-space check is limited to users with Launch_On_Boot set to 1.
            if(Launch_On_Boot == 1){
                // For auto-launch users, notify them if the phone is getting low on space so they can delete photos
                int photos_left = DBPhoto.photosLeft(this);
                // The prompt appears only when photosLeft returns 0 and free space is above 0 and
                // below 1000 MB. For example, 850 MB prompts the user, while 0 (returned when the
                // Pictures directory is missing) does not.
                if(photos_left == 0){
                    float mb_left = megabytesAvailable();
                    if(mb_left<1000 && mb_left>0) {
                        low_space = true;
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.low_space))
                                .setMessage(getString(R.string.low_space2))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        delete_photos();
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), null)
                                .show();
                    }
                }
            }

            // The automatic startup sync goes through this activity's own sync_needed receiver,
            // which hides sync alerts. It is skipped when the low-space prompt was shown or when
            // no floors are stored.
            if(!low_space && DBFloor.countFloors(this)>0) {
                sendBroadcast(new Intent("sync_needed"));
            }
        }

        // If GPS allowed and not disabled in Settings, start GPS tracker
        if(Disable_GPS == 0){
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    // A null location leaves both coordinates at 0. A sync started
                                    // before this callback arrives also sends 0, 0.
                                    GPS_Lat = location.getLatitude();
                                    GPS_Long = location.getLongitude();
                                }
                            }
                        });
            }
        }

        DBUser.crash_log_entry(context, "ScanInputActivity > test_point149()");
    }

    //==================================================================================================
    public void onClick(View v){
        DBUser.crash_log_entry(this, "ScanInputActivity > onClick()");

        // The editor is only committed in the btnSync case. The other cases leave preferences
        // untouched.
        SharedPreferences.Editor editor = app_preferences.edit();
        switch (v.getId()){
            case R.id.bWBarCode:
                startActivity(new Intent(this, BarCodeScan.class));
                break;
            case R.id.bWWOTap:
                startActivity(new Intent(this, VehicleWithoutForm.class));
                break;
            case R.id.bHelp:
                startActivity(new Intent(this, Help.class));
                break;
            case R.id.btnSync:
                DBUser.crash_log_entry(this, "ScanInputActivity > btnSync");
                // Clears the logout, reset and hide-alert flags so this sync is a plain visible
                // sync that neither logs out nor resets afterward.
                editor.putInt("Logout_After_Sync", 0);
                editor.putInt("Reset_After_Sync", 0);
                editor.putInt("Hide_Sync_Alerts", 0);
                editor.commit();
                new SyncHelper(this).syncDatabase(0, "", GPS_Lat, GPS_Long);
                break;
            case R.id.llHeader:
                // Routes header taps through the overflow button's click listener, which opens the
                // options popup.
                findViewById(R.id.btn).performClick();
                break;
        }
    }

    //==================================================================================================
    @Override public boolean onMenuItemClick(MenuItem item) {
        Intent intent;

        // Preferences are re-read on every menu tap so the permission checks and logout choice
        // below use current values rather than those loaded in onCreate.
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        last_barcode = app_preferences.getString("last_barcode","");
        last_Equipment_FK = app_preferences.getLong("last_Equipment_FK",0);
        Permission_Level = app_preferences.getInt("Permission_Level",0);
        app_preferences.getInt("user_id",0);
        highest_permission_level = app_preferences.getInt("highest_permission_level",0);
        // This local final copy shadows the field so the logout dialog's listener can capture it.
        final int Sync_On_Logout = app_preferences.getInt("Sync_On_Logout",0);

        SharedPreferences.Editor editor = app_preferences.edit();
        switch (item.getItemId()) {
            case R.id.bFlashLight:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bFlashLight");
                // Turns the torch on and shows a non-cancelable dialog. Both the Off button and
                // the dialog's dismissal turn the torch back off and clear flash_on.
                if(!flash_on) {
                    flashlight(true);
                    flash_on = true;
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.flash_light))
                            .setMessage(getString(R.string.touch_to_turn_light_off))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    flashlight(false);
                                    flash_on = false;
                                }
                            })
                            .setPositiveButton("Off", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    flashlight(false);
                                    flash_on = false;
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
                break;
            case R.id.bLocationAssistant1:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant1");
                // Location assistant items 1 to 6 pass their number as the filter.
                // build_remaining_locations maps each filter to a DBVehicleInspection list query.
                build_remaining_locations(1);
                break;
            case R.id.bLocationAssistant2:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant2");
                build_remaining_locations(2);
                break;
            case R.id.bLocationAssistant3:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant3");
                build_remaining_locations(3);
                break;
            case R.id.bLocationAssistant4:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant4");
                build_remaining_locations(4);
                break;
            case R.id.bLocationAssistant5:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant5");
                build_remaining_locations(5);
                break;
            case R.id.bLocationAssistant6:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLocationAssistant6");
                build_remaining_locations(6);
                break;
            case R.id.bSwap:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bSwap");
                // Swap, reuse, replace-tag and batch actions require highest_permission_level 2.
                // Any other level gets a not-permitted dialog instead.
                if (highest_permission_level == 2) {
                    startActivity(new Intent(this, VehicleSwapScan.class));
                }else{
                    AlertDialog.Builder builder_vehicle_edit = new AlertDialog.Builder(this);
                    //Change Alert Message Title of Alert Here
                    builder_vehicle_edit.setTitle(getString(R.string.not_permitted));
                    //Set Alert Dialog Message here
                    builder_vehicle_edit.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    AlertDialog alert_vehicle_edit = builder_vehicle_edit.create();
                    alert_vehicle_edit.show();
                }
                break;
            case R.id.bReuse:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bReuse");
                if (highest_permission_level == 2) {
                    startActivity(new Intent(this, VehicleReuseScan.class));
                }else{
                    AlertDialog.Builder builder_vehicle_edit = new AlertDialog.Builder(this);
                    //Change Alert Message Title of Alert Here
                    builder_vehicle_edit.setTitle(getString(R.string.not_permitted));
                    //Set Alert Dialog Message here
                    builder_vehicle_edit.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    AlertDialog alert_vehicle_edit = builder_vehicle_edit.create();
                    alert_vehicle_edit.show();
                }
                break;
            case R.id.bAddInspectionPoint:
                if (highest_permission_level == 2) {
                    // Creates a new tag number without a scan and stores it as last_barcode, so
                    // the location assistant uses it. Then it opens the vehicle screen with
                    // not_scanned set to 1.
                    String barcode = Vehicle1.new_tag_number(this);

                    // Store last scanned tag
                    SharedPreferences.Editor editor2 = app_preferences.edit();
                    editor2.putString("last_barcode", barcode);
                    editor2.commit();

                    intent = new Intent(this, VehicleActivityRegular.class);
                    intent.putExtra("barcode", barcode);
                    intent.putExtra("not_scanned", 1);
                    startActivity(intent);
                    // Must follow startActivity to apply the slide transition to that launch.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }else{
                    Toast.makeText(this,getString(R.string.must_login_as_maintenance_tech),Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.bRaplaceTag:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bRaplaceTag");
                if (highest_permission_level == 2) {
                    startActivity(new Intent(this, VehicleReplaceForm.class));
                }else{
                    AlertDialog.Builder builder_vehicle_edit = new AlertDialog.Builder(this);
                    //Change Alert Message Title of Alert Here
                    builder_vehicle_edit.setTitle(getString(R.string.not_permitted));
                    //Set Alert Dialog Message here
                    builder_vehicle_edit.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    AlertDialog alert_vehicle_edit = builder_vehicle_edit.create();
                    alert_vehicle_edit.show();
                }
                break;
            case R.id.bBatchRelocate:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bBatchRelocate");
                if (highest_permission_level == 2) {
                    startActivity(new Intent(this, VehicleBatchForm.class));
                }else{
                    AlertDialog.Builder builder_vehicle_edit = new AlertDialog.Builder(this);
                    //Change Alert Message Title of Alert Here
                    builder_vehicle_edit.setTitle(getString(R.string.not_permitted));
                    //Set Alert Dialog Message here
                    builder_vehicle_edit.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    AlertDialog alert_vehicle_edit = builder_vehicle_edit.create();
                    alert_vehicle_edit.show();
                }
                break;
            case R.id.bBatchProject:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bBatchProject");
                if (highest_permission_level == 2) {
                    startActivity(new Intent(this, VehicleBatchProject.class));
                }else{
                    AlertDialog.Builder builder_vehicle_edit = new AlertDialog.Builder(this);
                    //Change Alert Message Title of Alert Here
                    builder_vehicle_edit.setTitle(getString(R.string.not_permitted));
                    //Set Alert Dialog Message here
                    builder_vehicle_edit.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    AlertDialog alert_vehicle_edit = builder_vehicle_edit.create();
                    alert_vehicle_edit.show();
                }
                break;
            case R.id.bSyncNow:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bSyncNow");
                // Same plain sync as the Sync button: all three after-sync flags are cleared
                // before syncing.
                editor.putInt("Logout_After_Sync", 0);
                editor.putInt("Reset_After_Sync", 0);
                editor.putInt("Hide_Sync_Alerts", 0);
                editor.commit();
                new SyncHelper(this).syncDatabase(0, "", GPS_Lat, GPS_Long);
                break;
            case R.id.bCheckOnline:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bCheckOnline");
                new SyncHelper(this).syncDatabase(1, "",GPS_Lat, GPS_Long);
                break;
            case R.id.bLogout1:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bLogout1");
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.logout))
                        .setMessage(getString(R.string.want_to_logout))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // With Sync_On_Logout set to 1, logout is deferred:
                                // Logout_After_Sync and Hide_Sync_Alerts are set and a sync is
                                // started, leaving the logout to the sync flow. Otherwise
                                // LogoutService runs at once with the stored user id as a string.
                                if(Sync_On_Logout == 1){
                                    // Logout after next sync completes
                                    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = app_preferences.edit();
                                    editor.putInt("Logout_After_Sync", 1);
                                    editor.putInt("Hide_Sync_Alerts", 1);
                                    editor.commit();
                                    new SyncHelper(ScanInputActivity.this).syncDatabase(0, "",GPS_Lat, GPS_Long);
                                }else {
                                    SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    int user_id = app_preferences.getInt("user_id", 0);
                                    LogoutService logoutService = new LogoutService(ScanInputActivity.this);
                                    logoutService.execute(String.valueOf(user_id));
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .show();
                break;
            case R.id.bSettings2:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bSettings2");
                intent = new Intent(this, Settings.class);
                startActivity(intent);
                break;
            case R.id.bSettings:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bSettings");
                // Go to settings
                intent = new Intent(this, Settings.class);
                startActivity(intent);
                break;
            case R.id.bUpdateVersion:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bUpdateVersion");
                AlertDialog.Builder builder_update = new AlertDialog.Builder(this);
                builder_update.setMessage("This phone is connected to Google PlayStore.\r\n\r\n" +
                        "If a newer version is available: \r\n - open PlayStore \r\n - search Tap Report \r\n - press Update").show();
                break;
            case R.id.bFeedback:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bFeedback");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Feedback can be entered once. When the Feedback preference is non-empty, the
                // dialog only shows the already-given message with no input field.
                String prev_feedback = app_preferences.getString("Feedback", "");
                if ( prev_feedback.equals("")) {
                    builder.setTitle(getString(R.string.feedback));
                    builder.setMessage(getString(R.string.make_a_suggestion));
                    final EditText input = new EditText(this);
                    builder.setView(input);
                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the typed text under Feedback. An empty entry stores an empty
                            // string, which leaves the input available next time.
                            String Feedback = input.getText().toString();
                            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = app_preferences.edit();
                            editor.putString("Feedback", Feedback);
                            editor.commit();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }else{
                    builder.setTitle(getString(R.string.feedback));
                    builder.setMessage(getString(R.string.already_feedback));
                    AlertDialog alertDialog = builder.create();
                }
                builder.show();
                break;
            case R.id.bResetDatabase:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bResetDatabase");
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.reset))
                        .setMessage(getString(R.string.confirm_reset))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = app_preferences.edit();
                                // Requests a reset after the next sync by setting Reset_After_Sync
                                // with alerts hidden, then starts that sync.
                                editor.putInt("Reset_After_Sync", 1);
                                editor.putInt("Hide_Sync_Alerts", 1);
                                editor.commit();
                                new SyncHelper(ScanInputActivity.this).syncDatabase(0, "",GPS_Lat, GPS_Long);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .setCancelable(false)
                        .show();
                break;
            case R.id.bReportWOScanning:
                DBUser.crash_log_entry(this, "ScanInputActivity > onMenuItemClick() - bReportWOScanning");
                startActivity(new Intent(this, VehicleWithoutForm.class));
                break;
        }
        return super.onContextItemSelected(item);
    }

    //==================================================================================================
    public void flashlight(boolean aFlashMode){
        // Turns the torch on or off. It has no return value and does not update flash_on; callers
        // set flash_on themselves.
        camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        String cameraId;
        try {
            // The second listed camera is tried first (the only one on a one-camera phone). If it
            // reports no flash, the first one is used. A CameraAccessException leaves the torch as
            // it was.
            String[] cameraIds = camManager.getCameraIdList();
            // With camera ids ["0", "1"] this picks index 1. With a single id ["0"] it picks
            // Math.min(1, 0), which is 0, the only camera.
            cameraId = cameraIds[Math.min(1, cameraIds.length - 1)];
            CameraCharacteristics characteristics = camManager.getCameraCharacteristics(cameraId);
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                camManager.setTorchMode(cameraId, aFlashMode);
            } else {
                cameraId = camManager.getCameraIdList()[0];
                characteristics = camManager.getCameraCharacteristics(cameraId);
                if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    camManager.setTorchMode(cameraId, aFlashMode);
                }
            }
        } catch (CameraAccessException e) {
        }
    }

    //==================================================================================================
    public void build_remaining_locations(final int filter){
        // Shows an indeterminate progress dialog, runs the chosen list query on a background
        // thread, and then posts dismissal and display back to the UI thread. The last_barcode
        // fields are read from that background thread.
        final ProgressDialog mDialog = ProgressDialog.show(this, "", getString(R.string.processing), true);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String display_text = "";
                // Filters 1, 2, 3, 5 and 6 select their own query. Filter 4 and any other value
                // fall through to listLocationsChecked4. Filter 5's query takes no tag arguments.
                if(filter == 1){
                    display_text = DBVehicleInspection.listLocationsChecked1(ScanInputActivity.this, last_barcode, last_Equipment_FK);
                }else if(filter == 2){
                    display_text = DBVehicleInspection.listLocationsChecked2(ScanInputActivity.this, last_barcode, last_Equipment_FK);
                }else if(filter == 3){
                    display_text = DBVehicleInspection.listLocationsChecked3(ScanInputActivity.this, last_barcode, last_Equipment_FK);
                }else if(filter == 5){
                    display_text = DBVehicleInspection.listLocationsChecked5(ScanInputActivity.this);
                }else if(filter == 6){
                    display_text = DBVehicleInspection.listLocationsChecked6(ScanInputActivity.this, last_barcode, last_Equipment_FK);
                }else{
                    display_text = DBVehicleInspection.listLocationsChecked4(ScanInputActivity.this, last_barcode, last_Equipment_FK);
                }

                // Dismiss the progress dialog when it's done processing
                final String final_display_text = display_text;
                // The dialog and the new view must be touched on the main thread, so the result is
                // handed over with runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                        show_remaining_locations(filter, final_display_text);
                    }
                });
            }
        });
        thread.start();
    }

    //==================================================================================================
    public void show_remaining_locations(int filter, String display_text){
        // The query result is treated as HTML and placed in a scrollable TextView, which becomes
        // the dialog's content.
        TextView tv = new TextView(this);
        tv.setPadding(40, 40, 40, 40);
        tv.setMovementMethod(new ScrollingMovementMethod());

        tv.setText(Html.fromHtml(display_text));

        alert_Remaining_Locations = builder_Remaining_Locations.create();
        // Back or outside-tap cancel sets the tracked filter to 0. A dismiss from onNewIntent does
        // not go through this listener, so the filter stays set and a later BR_remaining_locations
        // broadcast can rebuild the dialog.
        alert_Remaining_Locations.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog){
                // This allows you to use the back button to exit this dialog
                Remaining_Locations_shown = 0;
            }
        });
        alert_Remaining_Locations.setTitle(getString(R.string.remaining_locations));
        alert_Remaining_Locations.setView(tv);
        alert_Remaining_Locations.show();

        // Set after show, so the tracked filter matches the dialog that is now visible.
        Remaining_Locations_shown = filter;
    }

    //==============================================================================================
    // Delete only photos shot by the app
    public void delete_photos(){
        // Scans only the top level of the Pictures directory. Subdirectories are skipped, and only
        // files whose names start with TapReport or RapidEvac are removed through MediaStore.
        DBUser.crash_log_entry(this, "ScanInputActivity > delete_photos()");

        int total_photos_deleted = 0;
        File directory = storageDir;
        if(directory.exists() == true) {
            File[] files = directory.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File file = files[i];

                // Skip directories
                if (!file.isDirectory()) {
                    String file_name = file.getName();
                    if (file_name.startsWith("TapReport") || file_name.startsWith("RapidEvac")) {
                        ContentResolver resolver = getContentResolver();
                        deleteFileFromMediaStore(resolver, file);
                        // Counts each matching file whether or not the MediaStore delete removed a
                        // row, so the toast reports attempts.
                        total_photos_deleted++;
                    }
                }
            }
        }

        if(total_photos_deleted > 0) {
            Toast.makeText(this, "Deleted " + total_photos_deleted + " photos", Toast.LENGTH_SHORT).show();
        }
    }

    //==============================================================================================
    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        // Removes the MediaStore row whose DATA column equals the file's path. It tries the
        // canonical path first, or the absolute path if canonicalising throws. If no row matched
        // and the two paths differ (for example, through a symlinked storage directory), it
        // retries with the absolute path.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri uri = MediaStore.Files.getContentUri("external");
        final int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
            }
        }
    }

    //==============================================================================================
    public float megabytesAvailable() {
        // Returns the free space on the Pictures volume in MB, or 0 with an error toast when that
        // path is not a directory. For example, 250,000 available blocks of 4096 bytes give
        // 1,024,000,000 bytes, divided by 1,048,576, or about 976.6.
        DBUser.crash_log_entry(this, "ScanInputActivity > megabytesAvailable()");

        float free_space = 0;
        String storagePath = storageDir.getPath();

        File file = new File(storagePath);
        if(file.isDirectory()){
            StatFs stat = new StatFs(storagePath);
            long bytesPerBlock = stat.getBlockSizeLong();
            long availableDataBlocks = stat.getAvailableBlocksLong();
            // The block product is computed in long before the float division, so large volumes do
            // not lose precision before scaling to MB.
            free_space = (availableDataBlocks*bytesPerBlock/(1024.f*1024.f));
        }else{
            Toast.makeText(this, "Error accessing photo storage", Toast.LENGTH_LONG).show();
        }
        return free_space;
    }

    //==============================================================================================
    public void begin_reset() {
        // Delegates the reset to SyncHelper.resetDatabase. The startup reset dialogs and the
        // reset_needed broadcast both end here.
        SyncHelper syncHelper = new SyncHelper(this);
        syncHelper.resetDatabase();
    }

    //==================================================================================================
    private final BroadcastReceiver reset_needed1 = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Starts a database reset with no confirmation whenever a reset_needed broadcast
            // arrives.
            DBUser.crash_log_entry(context, "ScanInputActivity > reset_needed1()");
            begin_reset();
        }
    };

    //==================================================================================================
    private final BroadcastReceiver sync_needed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > sync_needed()");

            // Regular Sync
            app_preferences.edit();
            SharedPreferences.Editor editor = app_preferences.edit();
            // Background syncs set Hide_Sync_Alerts to 1 and clear the logout and reset flags, so
            // an automatic sync stays quiet and never logs out or resets on its own.
            editor.putInt("Hide_Sync_Alerts",1);
            editor.putInt("Logout_After_Sync", 0);
            editor.putInt("Reset_After_Sync", 0);
            editor.commit();
            new SyncHelper(context).syncDatabase(0, "", GPS_Lat, GPS_Long);
        }
    };

    //==================================================================================================
    private final BroadcastReceiver download_complete = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > download_complete()");

            try{
                // Looks for the update file named by Contents.update_file in the app's external
                // files directory and builds a content URI for it through the app's file provider.
                // Any exception, including a null directory, ends in a toast.
                String localPath = context.getExternalFilesDir(null).toString();
                File file = new File(localPath, Contents.update_file);
                if (file.exists()) {
                    FileProvider.getUriForFile(ScanInputActivity.this, "com.rapidevac.nfc.fileprovider", file);
                }
            }catch(Exception e){
                Toast.makeText(ScanInputActivity.this,"Unable to open " + e, Toast.LENGTH_LONG).show();
            }
        }
    };

    //==================================================================================================
    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > shutdown1()");
            // Closes the activity and removes its task from recents when a shutdown broadcast
            // arrives.
            finishAndRemoveTask();
        }
    };

    //==================================================================================================
    private final BroadcastReceiver logout1 = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > logout1()");

            // Runs the same immediate logout as the menu's non-deferred path, using the stored
            // user id.
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int user_id = app_preferences.getInt("user_id", 0);
            LogoutService logoutService = new LogoutService(ScanInputActivity.this);
            logoutService.execute(String.valueOf(user_id));
        }
    };

    //==================================================================================================
    private final BroadcastReceiver BR_remaining_locations = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > BR_remaining_locations()");
            // Acts only while a remaining-locations filter is tracked. It reloads the stored tag
            // and equipment key from preferences first, so the rebuilt list reflects the latest
            // stored values.
            if(Remaining_Locations_shown > 0) {
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
                last_barcode = preference.getString("last_barcode","");
                last_Equipment_FK = preference.getLong("last_Equipment_FK", 0);
                build_remaining_locations(Remaining_Locations_shown);
            }
        }
    };

    //==================================================================================================
    private final BroadcastReceiver wake_lock_on = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > wake_lock_on()");
            // The 10-minute timeout releases the lock by itself if no wake_lock_off broadcast
            // arrives.
            wl.acquire(10*60*1000L /*10 minutes*/);
        }
    };

    //==================================================================================================
    private final BroadcastReceiver wake_lock_off = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > wake_lock_off()");
            // The isHeld check avoids the runtime exception that releasing an unheld wake lock
            // throws.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    };

    //==================================================================================================
    @Override protected void onDestroy() {
        // Unregisters exactly the nine receivers registered in onCreate. Unregistering a receiver
        // that was never registered throws, so both lists must stay in step. Then any held wake
        // lock is released.
        super.onDestroy();
        unregisterReceiver(reset_needed1);
        unregisterReceiver(shutdown1);
        unregisterReceiver(logout1);
        unregisterReceiver(sync_needed);
        unregisterReceiver(download_complete);
        unregisterReceiver(BR_remaining_locations);
        unregisterReceiver(wake_lock_on);
        unregisterReceiver(wake_lock_off);
        unregisterReceiver(refresh_sync_needed);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    //==================================================================================================
    @Override protected void onNewIntent(Intent intent) {


        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called. For more information have a look
         * at the documentation.
         *
         * In our case this method gets called, when the user attaches a Tag to the device.
         */
        super.onNewIntent(intent);
        // alert_Remaining_Locations is set whenever the tracked filter is above 0, and the
        // short-circuit check keeps a null dialog from being touched when the filter is 0.
        if(Remaining_Locations_shown>0 && alert_Remaining_Locations.isShowing()) {
            alert_Remaining_Locations.dismiss();
        }

        handleIntent(intent);
    }

    //==================================================================================================
    private void handleIntent(Intent intent) {
        DBUser.crash_log_entry(this, "ScanInputActivity > handleIntent()");

        // Take None for an answer because there may not be an NFC reader
        String action = intent.getAction();
        // Only NDEF_DISCOVERED intents are processed, and only when NFC worked at creation.
        // Launcher and other intents pass through silently.
        if(nfc_working && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
            // Vibrate
            Vibrator vib = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 250 ms on every NDEF discovery, before the tag is validated.
            vib.vibrate(250);

            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                // Determine if smart tag is writable
                Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // Checks whether the tag accepts writes. The result is forwarded to the inspection
                // or vehicle screen as the writable extra.
                Ndef ndef = Ndef.get(myTag);
                writable = ndef.isWritable();

                // Continue processing, make it a NdefMessage
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                if (rawMsgs != null) {
                    NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                    }
                    // Only the first record of the first NDEF message is read. Any further
                    // messages or records are ignored.
                    NdefMessage mesg = msgs[0];
                    try {
                        // The whole payload, including an NDEF Text record's status byte and
                        // language code, is decoded as UTF-8, and every non-digit is then
                        // stripped. For example, a Text payload with language code en and text
                        // 123456 ends up as 123456.
                        scanResult = new String(mesg.getRecords()[0].getPayload(), StandardCharsets.UTF_8);

                        // Trash the non-numeric characters
                        scanResult = scanResult.replaceAll("[^0-9]", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Added conditions so App doesn't crash after receiving bad smart tag data
                    if(scanResult.startsWith("0")){
                        Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                    }else if(scanResult.contains("[a-zA-Z]+")) {
                        Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                    }else if(scanResult.length() < 6 || scanResult.length() > 20){
                        Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                    }else {
                        // When DBVehicle.multi_use reports true for this tag, the user picks among
                        // the matching vehicle rows. Otherwise the tag opens directly with
                        // model_fk 0.
                        boolean multi_use = DBVehicle.multi_use(this, scanResult);
                        if (multi_use == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setTitle(getString(R.string.select_option));

                            arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

                            // Open a connection to the DB
                            DatabaseConnection connection = DatabaseConnection.getInstance(this);
                            SQLiteDatabase db = connection.getReadableDatabase();

                            // Joins each vehicle row with this barcode to its model. The ORDER BY
                            // fixes the row order that both the list fill and the click handler
                            // rely on.
                            selectQuery = "SELECT vehicle.description, vehicle.barcode, Models.Name, vehicle.ID, vehicle.Model_FK, Models.Make_FK " +
                                    "FROM vehicle " +
                                    "INNER JOIN Models ON vehicle.Model_FK = Models.ID " +
                                    "WHERE vehicle.barcode = '" + scanResult + "' " +
                                    "ORDER BY vehicle.Model_FK, vehicle.description";
                            Cursor cursor = db.rawQuery(selectQuery, null);
                            while (cursor.moveToNext()) {
                                String model_str = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

                                String make_str;
                                // Looks up the make for each row and shows the entry as "Make -
                                // Model" when a Makes row exists, or just the model name when none
                                // is found.
                                String make_fk = cursor.getString(cursor.getColumnIndexOrThrow("Make_FK"));
                                String makeQuery = "SELECT Name FROM Makes WHERE ID = '" + make_fk + "'";
                                Cursor make_cursor = db.rawQuery(makeQuery, null);
                                if (make_cursor.moveToFirst()) {
                                    make_str = make_cursor.getString(make_cursor.getColumnIndexOrThrow("Name"));
                                    model_str = make_str+" - "+model_str;
                                }
                                make_cursor.close();
                                arrayAdapter.add(model_str);
                            }
                            cursor.close();

                            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    // This must match the query used to fill the list
                                    int model_fk = 0;

                                    // Open a connection to the DB
                                    DatabaseConnection connection = DatabaseConnection.getInstance(getApplicationContext());
                                    SQLiteDatabase db = connection.getReadableDatabase();
                                    Cursor cursor = db.rawQuery(selectQuery, null);
                                    int i = 0;
                                    // Walks the rows again to the position the user tapped. This
                                    // only works because the fill loop adds exactly one list entry
                                    // per row. The value taken is Model_FK, which is passed on as
                                    // model_fk.
                                    while (cursor.moveToNext()) {
                                        if (i == which) {
                                            model_fk = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
                                            break;
                                        }
                                        i++;
                                    }
                                    cursor.close();

                                    selection_made(scanResult, model_fk);
                                }
                            });
                            builder.show();
                        }else{
                            // Single-use tags skip the chooser, and the 0 tells selection_made to
                            // take the vehicle's Model_FK.
                            selection_made(scanResult, 0);
                        }
                    }
                }else{
                    Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
            }
        }
    }

    //==================================================================================================
    void selection_made(String scanResult, int model_fk) {
        DBUser.crash_log_entry(this, "ScanInputActivity > selection_made()");

        // An empty description from getVehicle marks the tag as a new vehicle that is not yet in
        // the local database.
        vehicle = DBVehicle.getVehicle(getApplicationContext(), scanResult, model_fk);
        newVehicle = vehicle.getDescription().isEmpty();

        int equipment_type_fk = model_fk;
        // A model_fk of 0 means no choice was made in the list. The vehicle's own Model_FK is
        // used instead.
        if(model_fk == 0){
            equipment_type_fk = vehicle.getModel_FK();
        }

        // Cleared before each check so a previous tag's result cannot carry over. Only existing
        // vehicles are asked whether a reset is needed.
        reset_needed = false;
        if(newVehicle == false){
            reset_needed = DBVehicle.check_if_reset_needed(getApplicationContext(), scanResult, equipment_type_fk);
        }

        if(reset_needed)
        {
            // Offer a reset before using this tag
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.reset_needed))
                    .setMessage(getString(R.string.this_tag_updated))
                    .setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = app_preferences.edit();
                            // Unlike the menu reset, this sets only Reset_After_Sync and leaves
                            // Hide_Sync_Alerts unchanged before syncing. Choosing Skip closes the
                            // dialog without opening the tag.
                            editor.putInt("Reset_After_Sync", 1);
                            editor.commit();
                            new SyncHelper(ScanInputActivity.this).syncDatabase(0, "",GPS_Lat, GPS_Long);
                        }
                    })
                    .setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        else {
            // A new vehicle opens the add screen only for highest_permission_level 2, without the
            // writable extra. An existing vehicle opens VehicleActivityRegular when
            // Permission_Level is 2 and VehicleInspectionActivity otherwise.
            if (newVehicle == true) {
                if(highest_permission_level == 2){
                    Intent customIntent = new Intent(this, VehicleActivityRegular.class);
                    customIntent.putExtra("barcode", scanResult);
                    customIntent.putExtra("Equipment_Type_FK", equipment_type_fk);
                    startActivity(customIntent);
                }else{
                    Toast.makeText(this, getString(R.string.cant_add_new_locations), Toast.LENGTH_LONG).show();
                }
            } else {
                if (Permission_Level == 2) {
                    Intent intent = new Intent(this, VehicleActivityRegular.class);
                    intent.putExtra("barcode", scanResult);
                    intent.putExtra("writable", writable);
                    intent.putExtra("Equipment_Type_FK", equipment_type_fk);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, VehicleInspectionActivity.class);
                    intent.putExtra("barcode", scanResult);
                    intent.putExtra("writable", writable);
                    intent.putExtra("Equipment_Type_FK", equipment_type_fk);
                    startActivity(intent);
                }
            }
        }
    }

    //==============================================================================================
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Targets the same activity class with SINGLE_TOP so a tag read while this screen is on
        // top reaches the existing instance through onNewIntent instead of starting a new one.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE is needed because the NFC service fills the tag extras into this pending
        // intent when it fires.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

        if (adapter == null) {
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        }
        // Null filters and tech lists ask NFC to send every discovered tag to this activity while
        // it is in the foreground. A null adapter is replaced by the default one first.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    //==============================================================================================
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Skips silently when either argument is null, so it can be called on devices without NFC.
        if (adapter != null && activity != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    //==================================================================================================
    @Override protected void onResume() {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cur_activity", "ScanInputActivity");
        editor.commit();

        DBUser.crash_log_entry(this, "ScanInputActivity > onResume()");

        // Permission restrictions
        Permission_Level = sharedPref.getInt("Permission_Level", 0);
        // Without a stored permission level the activity finishes. The rest of this method still
        // runs once before the activity closes.
        if(Permission_Level == 0){
            // If user somehow ended up here without logging in, close activity now
            finish();
        }

        // Show shortcut keys?
        Show_Shortcuts = sharedPref.getInt("Show_Shortcuts",0);
        // Shows the shortcut buttons only when Show_Shortcuts is non-zero in preferences.
        if(Show_Shortcuts == 0){
            llShortcuts.setVisibility(View.GONE);
        }else{
            llShortcuts.setVisibility(View.VISIBLE);
        }

        /**********************************************************************************************
         * It's important stopping the Foreground Dispatch, when we pause this Activity. This must
         * always be symmetric to enabling the dispatch and so we do it in onPause.
         ***/
        if(nfc_working == true) {
            com.wellera.vehiclescanner.activity.ScanInputActivity.setupForegroundDispatch(this, mNfcAdapter);
        }

        // Sends the app's own refresh_sync_needed broadcast so the sync-needed banner is
        // re-evaluated every time the screen resumes.
        sendBroadcast(new Intent("refresh_sync_needed"));

        DBUser.check_user_activity(this);
    }

    //==================================================================================================
    private final BroadcastReceiver refresh_sync_needed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            DBUser.crash_log_entry(context, "ScanInputActivity > refresh_sync_needed()");

            // Re-reads Sync_On_Logout and shows the banner plus a toast whenever it is non-zero.
            // Because onResume sends this broadcast, the toast repeats on every resume while the
            // flag is set.
            Sync_On_Logout = app_preferences.getInt("Sync_On_Logout",0);
            if(Sync_On_Logout == 0){
                llSyncNeeded.setVisibility(View.GONE);
            }else {
                llSyncNeeded.setVisibility(View.VISIBLE);
                Toast.makeText(ScanInputActivity.this, "Sync Needed", Toast.LENGTH_LONG).show();
            }
        }
    };

    //==================================================================================================
    @Override protected void onPause() {
        // Disabling foreground dispatch here mirrors the enable in onResume, and both are gated by
        // the same nfc_working flag.
        super.onPause();
        DBUser.crash_log_entry(this, "ScanInputActivity > onPause()");
        flash_on = false;
        if(nfc_working == true){
            com.wellera.vehiclescanner.activity.ScanInputActivity.stopForegroundDispatch(this, mNfcAdapter);
        }
    }

    //==================================================================================================
    @Override public void onBackPressed() {
        // Never leave this screen
        Toast.makeText(this, getString(R.string.back_disabled), Toast.LENGTH_SHORT).show();
    }
}
