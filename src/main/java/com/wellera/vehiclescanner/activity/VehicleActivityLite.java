/*
 * Shows a read-only summary of one equipment record, looked up in the local database by the
 * barcode and Equipment_Type_FK passed in the launching intent, and offers buttons to sync it
 * online, close the screen, or open the editing screen. onCreate records this screen in
 * preferences, installs a crash handler, registers broadcast receivers that close the screen,
 * binds the views and hands the lookup to setUpForm. While the screen is resumed, NFC foreground
 * dispatch sends tag scans here, and handleIntent answers them only with a toast; onPause releases
 * the dispatch. onResume also closes the screen when the stored Permission_Level is 0.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBNextServiceType;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DatabaseHelper;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that all three buttons share one onClick, which branches on the
 * view id.
 */
public class VehicleActivityLite extends Activity implements View.OnClickListener {

    TextView tvNameValue;
    TextView tvLocationValue;
    TextView tvServiceValue;
    TextView tvDescriptionValue;
    TextView tvProjectValue;
    TextView tvDynamicValues;
    TextView tvMFGValue;
    TextView tvAdditionalTextValue;

    /**
     * Loaded once in setUpForm and read later by the runnable that setUpForm posts to fill the
     * views.
     */
    Vehicle vehicle;

    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";

    private NfcAdapter mNfcAdapter;

    Context context;
    /**
     * True only when an adapter exists and was enabled at creation time; it gates both setup and
     * stop of foreground dispatch, so those two calls stay paired.
     */
    boolean nfc_working = false;

    /**
     * Both values are overwritten from the launching intent in onCreate and reused by onClick, so
     * the sync and the edit screen act on the same record that was displayed.
     */
    private String barcode = "";
    private int Equipment_Type_FK = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_form_lite);

        context = this;

        // Stores this screen's name under cur_activity; onResume writes it again so the value is
        // correct again after returning from another screen.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("cur_activity", "VehicleActivityLite");
        editor.commit();

        DBUser.crash_log_entry(VehicleActivityLite.this, "VehicleActivityLite > onCreate()");

        // On an uncaught exception the crash is logged, then this screen is paused and its task
        // removed; the handler is wrapped by DBUser.crash_handler_chained and installed as the
        // default for every thread.
        Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                DBUser.crash_log_event(context, t, e);
                VehicleActivityLite.this.onPause();
                VehicleActivityLite.this.finishAndRemoveTask();
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(eh));

        // Any "shutdown" broadcast closes this screen; the receiver is unregistered in onDestroy.
        registerReceiver(this.shutdown1, new IntentFilter("shutdown"));

        tvNameValue = findViewById(R.id.tvNameValue);
        tvLocationValue = findViewById(R.id.tvLocationValue);
        tvServiceValue = findViewById(R.id.tvServiceValue);
        tvDescriptionValue = findViewById(R.id.tvDescriptionValue);
        tvProjectValue = findViewById(R.id.tvProjectValue);
        tvDynamicValues = findViewById(R.id.tvDynamicValues);
        tvMFGValue = findViewById(R.id.tvMFGValue);
        tvAdditionalTextValue = findViewById(R.id.tvAdditionalTextValue);

        Button bReturn = findViewById(R.id.bNext);
        bReturn.setOnClickListener(this);

        Button btnViewOnline = findViewById(R.id.btnViewOnline);
        btnViewOnline.setOnClickListener(this);

        Button bEdit = findViewById(R.id.btnEdit);
        bEdit.setOnClickListener(this);

        Intent intent = getIntent();

        barcode = intent.getStringExtra("barcode");
        Equipment_Type_FK = intent.getIntExtra("Equipment_Type_FK", 0);

        setUpForm(barcode, Equipment_Type_FK);

        //determining if NFC is possible on this device and active
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        //check NFC available and activated
        if (mNfcAdapter != null) {
            // nfc_working stays false when the device has no NFC adapter at all.
            if (!mNfcAdapter.isEnabled()) {
                nfc_working = false;    //NFC is switched off
            } else nfc_working = true;
        }

        // The same receiver is registered for two actions, so either broadcast finishes this
        // screen.
        registerReceiver(this.finish1, new IntentFilter("finish_activity"));
        registerReceiver(this.finish1, new IntentFilter("finish_activity_lite"));
    }

    @Override
    public void onClick(View v) {

        DBUser.crash_log_entry(VehicleActivityLite.this, "VehicleActivityLite > onClick()");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when no level has been stored, which falls into the not-permitted branch
        // below.
        int highest_permission_level = sharedPref.getInt("highest_permission_level", 0);

        switch (v.getId()) {
            case R.id.btnViewOnline:

                SyncHelper syncHelper = new SyncHelper(this);
                // Uses the same barcode that loaded this form.
                syncHelper.syncDatabase(1, barcode, 0.0, 0.0);
                break;

            case R.id.bNext:
                finish();
                break;

            case R.id.btnEdit:
                // Only a level of exactly 2 may edit; any other value, including the default 0,
                // shows the not-permitted dialog instead.
                if (highest_permission_level == 2) {
                    // The edit screen receives the same barcode and type key, so it opens the
                    // record shown here.
                    Intent intent = new Intent(VehicleActivityLite.this, VehicleActivityRegular.class);
                    intent.putExtra("barcode", barcode);
                    intent.putExtra("Equipment_Type_FK", Equipment_Type_FK);
                    intent.putExtra("close_on_next", true);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.not_permitted));
                    builder.setMessage(getString(R.string.must_login_as_maintenance_tech));
                    builder.create();
                    builder.show();
                }
                break;
        }
    }

    private void setUpForm(String barcode, int Equipment_Type_FK) {

        DBUser.crash_log_entry(VehicleActivityLite.this, "VehicleActivityLite > setUpForm()");

        vehicle = DBVehicle.getVehicle(getApplicationContext(), barcode, Equipment_Type_FK);

        // An empty date_modified is treated as no existing record: OK finishes the screen, but
        // because the dialog is cancelable, a back press dismisses it and leaves the screen open
        // with the layout's default text.
        if (vehicle.getDate_modified().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VehicleActivityLite.this);
            builder.setCancelable(true);
            builder.setTitle("Oops");
            builder.setMessage(getString(R.string.cant_add_new_locations));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    VehicleActivityLite.this.finish();
                }
            });
            builder.create().show();
        } else {

            // The Handler is created on the main thread, so the runnable runs later on the UI
            // thread, after onCreate has returned.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    StringBuilder name = new StringBuilder();
                    StringBuilder location = new StringBuilder();

                    Model model = DBModel.getModel(VehicleActivityLite.this, vehicle.getModel_FK());
                    // Each lookup depends on the previous one: make needs model, building needs
                    // floor, territory needs building, so any missing link makes everything after
                    // it null.
                    Make make = model == null ? null : DBMake.getMake(VehicleActivityLite.this, model.getMake_FK());

                    Floor floor = DBFloor.getFloor(VehicleActivityLite.this, vehicle.getFloor_FK());
                    Building building = floor == null ? null : DBBuilding.getBuilding(VehicleActivityLite.this, floor.getBuilding_FK());
                    Territory territory = building == null ? null : DBTerritory.getTerritory(VehicleActivityLite.this, building.getTerritory_FK());

                    // Both make and territory being non-null implies that model, floor and
                    // building were all found; if any is missing, none of the views are filled.
                    if (make != null && territory != null) {

                        // The year is only prefixed when positive: year 2015 with make "Alpha" and
                        // model "Beta" gives "2015 Alpha - Beta", while year 0 gives "Alpha -
                        // Beta".
                        if (vehicle.getYear() > 0) {
                            name.append(String.valueOf(vehicle.getYear())).append(" ");
                        }

                        name.append(make.getName()).append(" - ").append(model.getName());
                        // Builds the location from widest to narrowest, such as "North : Main :
                        // Level 2".
                        location.append(territory.getName()).append(" : ")
                                .append(building.getName()).append(" : ")
                                .append(floor.getName());

                        tvNameValue.setText(name.toString());
                        tvLocationValue.setText(location);

                        String service = "";
                        // A type key of 0 means no service of that kind; each present service
                        // becomes "date - type name", and the first ends in CRLF so two services
                        // show on separate lines.
                        if (vehicle.getNext_Service_Type_FK() != 0) {
                            NextServiceType nextServiceType = DBNextServiceType.getNextServiceType(VehicleActivityLite.this, vehicle.getNext_Service_Type_FK());
                            service = DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date().getTime()) + " - " + nextServiceType.getName() + "\r\n";
                        }
                        if (vehicle.getNext_Service_Type_FK2() != 0) {
                            NextServiceType nextServiceType = DBNextServiceType.getNextServiceType(VehicleActivityLite.this, vehicle.getNext_Service_Type_FK2());
                            service = service + DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date2().getTime()) + " - " + nextServiceType.getName();
                        }
                        tvServiceValue.setText(service);

                        String project = "";
                        // A project key of 0 leaves the project text empty instead of doing a
                        // lookup.
                        if (vehicle.getProject_FK() != 0) {
                            project = DBProject.getProject(VehicleActivityLite.this, vehicle.getProject_FK()).getName();
                        }
                        tvProjectValue.setText(project);
                        tvDescriptionValue.setText(vehicle.getDescription());
                        tvMFGValue.setText(vehicle.getEquipment_MFG_FK());
                        tvAdditionalTextValue.setText(vehicle.getAdditional_Text());

                        String dynamic_fields = "";

                        String dynamic_values = vehicle.getDynamic_Values();

                        try {
                            // Skips both an empty string and the literal text "null"; each array
                            // element must carry Field and Value, so
                            // [{"Field":"Color","Value":"Red"}] yields "Color: Red" followed by
                            // CRLF.
                            if (!dynamic_values.isEmpty() && !dynamic_values.equals("null")) {
                                JSONArray dynamic_json = new JSONArray(dynamic_values);
                                for (int i = 0; i < dynamic_json.length(); i++) {
                                    JSONObject obj = dynamic_json.getJSONObject(i);
                                    dynamic_fields = dynamic_fields + obj.getString("Field") + ": ";
                                    dynamic_fields = dynamic_fields + obj.getString("Value") + "\r\n";
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        tvDynamicValues.setText(dynamic_fields);
                    }

                }
            });


        }
    }

    /**
     * Shared by the two finish actions registered in onCreate; either one closes this screen.
     */
    private final BroadcastReceiver finish1 = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is only requested when NFC was enabled when the screen was created.
        if (nfc_working)
            setupForegroundDispatch(this, mNfcAdapter);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();
        editor.putString("cur_activity", "VehicleActivityLite");
        editor.commit();

        DBUser.crash_log_entry(VehicleActivityLite.this, "VehicleActivityLite > onResume()");

        int Permission_Level = sharedPref.getInt("Permission_Level", 0);

        // A stored Permission_Level of 0, including when none is stored, closes the screen; finish
        // does not return early, so the user-activity check below still runs.
        if (Permission_Level == 0) {
            finish();
        }

        DBUser.check_user_activity(VehicleActivityLite.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume so that dispatch is released whenever the screen leaves the foreground.
        if (nfc_working)
            stopForegroundDispatch(this, mNfcAdapter);

        DBUser.crash_log_entry(VehicleActivityLite.this, "VehicleActivityLite > onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are released here.
        unregisterReceiver(this.shutdown1);
        unregisterReceiver(this.finish1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Because the dispatch intent uses FLAG_ACTIVITY_SINGLE_TOP, tag scans reach this running
        // instance through onNewIntent rather than starting a new one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        String action = intent.getAction();
        // Only the NDEF-discovered action produces the toast; intents with any other action are
        // ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so any activity can route NFC tag scans back to itself: the pending intent targets
     * the caller's own class with FLAG_ACTIVITY_SINGLE_TOP, and FLAG_MUTABLE lets the system add
     * the tag extras. Null filters and tech lists ask for every tag to be dispatched, and a null
     * adapter argument falls back to the device default adapter.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

        if (adapter == null) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        } else {

            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }

    }

    /**
     * A null adapter is a no-op, matching devices without NFC.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if (adapter != null)
            adapter.disableForegroundDispatch(activity);
    }
}
