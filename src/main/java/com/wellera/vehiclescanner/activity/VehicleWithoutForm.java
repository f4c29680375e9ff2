/*
 * Shows a filterable list of vehicles that can be opened without scanning a tag, and also accepts
 * NFC tag scans while it is in the foreground. Spinners for project, territory, building, floor,
 * make, model and timeframe, plus a not-in-use checkbox and a search box, each write one shared
 * filter field. Every change reruns DBVehicle1.getAllVehicle1sWithDefault with all of the fields
 * and refills the one list behind sVehicle. Picking a vehicle that has a barcode, or scanning a
 * tag, either offers a reset-and-sync or opens an inspection or regular editor screen, chosen by
 * permission levels stored in shared preferences. setUpForm posts its setup as runnables on the
 * main thread in a fixed order, so the lists exist before the preselection runnables look up
 * indexes in them.
 */
package com.wellera.vehiclescanner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicle1;
import com.wellera.vehiclescanner.database.DatabaseConnection;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only for bAddNew. Every other widget gets its own anonymous
 * listener inside setUpForm.
 */
public class VehicleWithoutForm extends Activity implements View.OnClickListener{

    /**
     * handleIntent compares the intent type with this value, so only plain-text NDEF messages are
     * read as tags.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";
    Spinner sModel;
    Spinner sProject;
    Button bAddNew;
    Spinner sMake;
    Spinner sBuilding;
    Spinner sTerritory;
    Spinner sFloor;
    Spinner sTimeframe;
    Spinner sVehicle;
    CheckBox cbNotInUse;
    ArrayAdapter<String> arrayAdapter;
    EditText etSearch;
    Vehicle vehicle;
    /**
     * The filter fields, passed in a fixed order to every getAllVehicle1sWithDefault call.
     * property_selected holds the territory ID, group_selected the make ID and type_selected the
     * model ID. Each starts at 0 and is set back to 0 when its parent spinner changes, so a child
     * ID never outlives the parent it belonged to.
     */
    public int property_selected = 0;
    public int building_selected = 0;
    public int floor_selected = 0;
    public int group_selected = 0;
    public int type_selected = 0;
    public int project_selected = 0;
    public int timeframe_selected = 0;
    /**
     * 1 while cbNotInUse is checked and 0 otherwise. It is recomputed on each click of the
     * checkbox.
     */
    public int show_not_in_use = 0;
    public String search_text = "";
    /**
     * Set from the row picked in sVehicle, or in onClick to a newly generated tag number, before
     * either is sent to an editor screen.
     */
    public String barcode_selected = "";
    public int model_selected = 0;
    /**
     * Every vehicle adapter is built over this same list object. Refreshes clear and refill it in
     * place instead of replacing it, so an adapter made earlier still shows the current rows after
     * notifyDataSetChanged.
     */
    private List<Vehicle1> vehicle1List = new ArrayList<>();
    /**
     * Custom captions from preferences for the territory, building and floor spinners. onCreate
     * applies them to the text views.
     */
    private String Label_Territory = "";
    private String Label_Building = "";
    private String Label_Floor = "";
    Context context;
    private NfcAdapter mNfcAdapter;
    /**
     * Set once in onCreate and only when an adapter exists and is enabled. It gates foreground
     * dispatch in onResume and onPause and all tag handling in handleIntent.
     */
    boolean nfc_working = false;
    /**
     * Taken from the last scanned tag and passed on as the "writable" extra by selection_made for
     * existing vehicles.
     */
    boolean writable = false;
    /**
     * After a scan this holds only the digits of the tag text. The multi-use dialog listener reads
     * it again when the user picks a row.
     */
    String scanResult = null;
    TextView tvTerritory;
    TextView tvBuilding;
    TextView tvFloor;
    /**
     * Kept in a field so the multi-use dialog's click listener can rerun the exact query that
     * built its labels.
     */
    String selectQuery = "";
    boolean newVehicle = false;
    boolean reset_needed = false;
    /**
     * Read from preferences in onCreate and used by selection_made. onClick and the vehicle
     * spinner listener read fresh values from preferences instead.
     */
    int Permission_Level = 0;
    int highest_permission_level = 0;
    /**
     * Any nonzero value skips the location lookup, leaving GPS_Lat and GPS_Long at 0.
     */
    int Disable_GPS = 0;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * These stay 0 until a last known location arrives. They are passed to syncDatabase whenever a
     * reset sync is started from this screen.
     */
    double GPS_Lat = 0;
    double GPS_Long = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks this screen as the current one and installs crash logging before any view or
        // database work runs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_without_form);
        context = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_activity", "VehicleWithoutForm");
        // commit writes synchronously, so the value is stored before the rest of onCreate runs.
        editor.commit();
        DBUser.crash_log_entry(VehicleWithoutForm.this, "VehicleWithoutForm > onCreate()");
        // The handler logs the crash through DBUser, calls onPause so NFC foreground dispatch is
        // released, then finishes and removes the task. It is passed through
        // DBUser.crash_handler_chained before being set as the default for every thread.
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread thread, Throwable e){
                DBUser.crash_log_event(context, thread, e);
                onPause();
                finishAndRemoveTask();
            }
        }));
        // A "shutdown" broadcast finishes this activity. The receiver is unregistered in
        // onDestroy.
        registerReceiver(shutdown1, new IntentFilter("shutdown"));

        sModel = findViewById(R.id.sModel);
        sMake = findViewById(R.id.sMake);
        sProject = findViewById(R.id.sProject);

        sTerritory = findViewById(R.id.sTerritory);
        sBuilding = findViewById(R.id.sBuilding);
        sFloor = findViewById(R.id.sFloor);

        sTimeframe = findViewById(R.id.sTimeframe);
        sVehicle = findViewById(R.id.sVehicle);
        cbNotInUse = findViewById(R.id.cbNotInUse);

        bAddNew = findViewById(R.id.bAddNew);
        bAddNew.setOnClickListener(this);
        etSearch = findViewById(R.id.etSearch);

        // A saved label replaces the layout text only when it is longer than one character. An
        // empty or one-character value leaves the default caption.
        Label_Territory = prefs.getString("Label_Territory", "");
        Label_Building = prefs.getString("Label_Building", "");
        Label_Floor = prefs.getString("Label_Floor", "");
        if (Label_Territory.length() > 1) {
            tvTerritory = findViewById(R.id.tvTerritory);
            tvTerritory.setText(Label_Territory);
        }
        if (Label_Building.length() > 1) {
            tvBuilding = findViewById(R.id.tvBuilding);
            tvBuilding.setText(Label_Building);
        }
        if (Label_Floor.length() > 1) {
            tvFloor = findViewById(R.id.tvFloor);
            tvFloor.setText(Label_Floor);
        }

        // setUpForm only posts runnables to the main thread. They run after onCreate returns, so
        // by then the NFC state, permission levels and GPS flag below are set.
        setUpForm();

        // getDefaultAdapter returns null on devices without NFC. A present but disabled adapter
        // also leaves nfc_working false.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(mNfcAdapter != null && mNfcAdapter.isEnabled()){
            nfc_working = true;
        }

        Permission_Level = prefs.getInt("Permission_Level", 0);
        highest_permission_level = prefs.getInt("highest_permission_level", 0);

        Disable_GPS = prefs.getInt("Disable_GPS",0);

        if (Disable_GPS == 0) {

            // Either fine or coarse location permission is enough. No permission is requested
            // here, so without one the coordinates stay 0.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                // getLastLocation completes asynchronously and may report a null location. A sync
                // started before it completes, or when it finds nothing, uses 0, 0.
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    GPS_Lat = location.getLatitude();
                                    GPS_Long = location.getLongitude();
                                }
                            }
                        });
            }
        }
        // Registered after the location lookup. Like shutdown1, it is unregistered in onDestroy.
        registerReceiver(finish1, new IntentFilter("finish_activity"));
    }

    /**
     * Closes this screen when any component sends the "shutdown" broadcast.
     */
    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent arg1) {
            finish();
        }
    };

    private final BroadcastReceiver finish1 = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent arg1) {
        }
    };

    /**
     * Builds every spinner through runnables posted in order on main-thread handlers: project,
     * then make and model with the checkbox, then timeframe, location, vehicle and search, then
     * two preselection runnables. Posts run first-in first-out, so makeList and territoryList are
     * filled before the preselection runnables call indexOf on them. The local lists are captured
     * by the listeners, and each one stays bound to a single adapter that the listeners refill in
     * place.
     */
    private void setUpForm(){
        DBUser.crash_log_entry(VehicleWithoutForm.this, "VehicleWithoutForm > setUpForm()");

        List<Territory> territoryList = new ArrayList<>();
        List<Building> buildingList = new ArrayList<>();
        List<Floor> floorList = new ArrayList<>();
        List<Make> makeList = new ArrayList<>();
        List<Model> modelList = new ArrayList<>();
        List<Project> projectList = new ArrayList<>();

        Handler handler;

        handler = new Handler();
        handler.post(
            new Runnable() {
                public void run() {
                    DBUser.crash_log_entry(context, "VehicleWithoutForm > setUpProject()");
                    // The loaded projects back both the adapter and the lookup of the saved
                    // selection's position.
                    List<Project> projects = DBProject.getAllProjectsWithDefault(context, 1);
                    projectList.addAll(projects);
                    SpinAdapter projectAdapter = new SpinAdapter(context, R.layout.spinner_item, projectList);
                    sProject.setAdapter(projectAdapter);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The saved project ID is restored only when it is above 0 and its entry is
                    // found past index 0. ArrayList.indexOf matches with equals, so finding the
                    // freshly loaded project depends on how Project defines equality. An index of
                    // 0 or -1 leaves the spinner where it is.
                    project_selected = prefs.getInt("project", 0);
                    if (project_selected > 0) {
                        Project cur_project = DBProject.getProject(context,project_selected);
                        if (cur_project != null) {
                            int projectIndex = projectList.indexOf(cur_project);
                            if (projectIndex > 0) {
                                sProject.setSelection(projectIndex);
                            }
                        }
                    }
                    // Spinner reports its initial selection after layout, so this runs on startup
                    // as well as on user changes.
                    sProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                   int position, long arg3) {
                            Project selected = projectList.get(position);
                            project_selected = selected.getID();

                            // Each refresh attaches a new adapter over vehicle1List and moves to
                            // position 0. It then reloads rows for the current filters, replaces
                            // the list contents and notifies the adapter. The other listeners
                            // below repeat this same sequence.
                            SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                            sVehicle.setAdapter(vehicleAdapter);
                            sVehicle.setSelection(0, true);
                            // The argument order is search text, territory, building, floor, make,
                            // model, project, not-in-use flag, then timeframe index. Every call in
                            // this class passes them in this order.
                            List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use ,timeframe_selected);
                            vehicle1List.clear();
                            vehicle1List.addAll(vehicle1s);
                            vehicleAdapter.notifyDataSetChanged();
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // Saved so the next onCreate can restore the same project.
                            editor.putInt("project", project_selected);
                            editor.commit();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            }
        );

        handler = new Handler();
        handler.post(
                new Runnable() {
                    public void run() {
                        // modelList starts empty. It is filled only when a make is selected.
                        List<Make> makes =  DBMake.getAllMakesWithDefault(context, 1);
                        makeList.addAll(makes);
                        SpinAdapter makeAdapter = new SpinAdapter(context, R.layout.spinner_item, makeList);
                        // modelAdapter is created before the make listener so that listener can
                        // notify it after refilling modelList.
                        SpinAdapter modelAdapter = new SpinAdapter(context, R.layout.spinner_item, modelList);
                        SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                        sVehicle.setAdapter(vehicleAdapter);
                        sMake.setAdapter(makeAdapter);
                        sMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {

                                // Changing the make clears type_selected so a model ID from the
                                // previous make is not used as a filter. Vehicles are refreshed
                                // first, then the model list is rebuilt for the new make.
                                Make selected = makeList.get(position);
                                group_selected = selected.getID();
                                type_selected = 0;

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use ,timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();

                                // The model spinner is moved to 0 before its list is replaced, so
                                // the old position cannot point past the new list.
                                sModel.setSelection(0, true);

                                // Only models belonging to group_selected, the chosen make ID, are
                                // loaded.
                                List<Model> models =  DBModel.getAllModelWithDefault(context, 1, group_selected);
                                modelList.clear();
                                modelList.addAll(models);
                                modelAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });

                        sModel.setAdapter(modelAdapter);
                        sModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {

                                // A model choice narrows the vehicle list inside the current make.
                                // group_selected is left unchanged.
                                Model selected = modelList.get(position);
                                type_selected = selected.getID();

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use ,timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                        cbNotInUse.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The flag is recomputed from the checkbox state on each click and
                                // then used for a fresh vehicle query.
                                show_not_in_use = 0;
                                if (cbNotInUse.isChecked()) {
                                    show_not_in_use = 1;
                                }

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use ,timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();

                            }
                        });

                    }
                }
        );

        handler = new Handler();
        handler.post(
                new Runnable() {
                    public void run() {
                        DBUser.crash_log_entry(context, "VehicleWithoutForm > setUpTimeframe()");
                        // The 22 labels occupy positions 0 through 21. Their order is the only
                        // mapping in this class from a stored timeframe number to a span.
                        List<String> timeframes = new ArrayList<>();
                        timeframes.add("Last hour");
                        timeframes.add("Last 2 hours");
                        timeframes.add("Last 3 hours");
                        timeframes.add("Last 4 hours");
                        timeframes.add("Last 8 hours");
                        timeframes.add("Last day");
                        timeframes.add("Last 2 days");
                        timeframes.add("Last 3 days");
                        timeframes.add("Last 4 days");
                        timeframes.add("Last 5 days");
                        timeframes.add("Last week");
                        timeframes.add("Last 2 weeks");
                        timeframes.add("Last 3 weeks");
                        timeframes.add("Last month");
                        timeframes.add("Last 2 months");
                        timeframes.add("Last 3 months");
                        timeframes.add("Last 6 months");
                        timeframes.add("Last year");
                        timeframes.add("Last 2 years");
                        timeframes.add("Last 5 years");
                        timeframes.add("Last 10 years");
                        timeframes.add("All time");
                        SpinAdapter timeframeAdapter = new SpinAdapter(context, R.layout.spinner_item, timeframes);
                        sTimeframe.setAdapter(timeframeAdapter);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        // The spinner position itself is stored and passed as the timeframe
                        // filter. The default 4 is "Last 8 hours". Reordering or inserting entries
                        // changes what every saved value means.
                        timeframe_selected = prefs.getInt("timeframe", 4);

                        // Restores the saved position, or 4 on first use.
                        sTimeframe.setSelection(timeframe_selected);
                        sTimeframe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {
                                // The raw spinner position becomes the filter value and is saved
                                // under "timeframe".
                                timeframe_selected = position;

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use, timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putInt("timeframe", timeframe_selected);
                                editor.commit();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Territories are loaded here. The building and floor lists start empty
                        // and are filled by a parent selection or by the preselection runnable
                        // below.
                        List<Territory> territories = DBTerritory.getAllTerritoriesWithDefault(context, 1);
                        territoryList.addAll(territories);

                        SpinAdapter territoryAdapter = new SpinAdapter(context, R.layout.spinner_item, territoryList);
                        // The building and floor adapters are created here so the territory and
                        // building listeners can notify them after replacing the lists.
                        SpinAdapter buildingAdapter = new SpinAdapter(context, R.layout.spinner_item, buildingList);
                        SpinAdapter floorAdapter = new SpinAdapter(context, R.layout.spinner_item, floorList);
                        SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);

                        sTerritory.setAdapter(territoryAdapter);
                        sBuilding.setAdapter(buildingAdapter);
                        sFloor.setAdapter(floorAdapter);
                        sVehicle.setAdapter(vehicleAdapter);

                        sTerritory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {
                                // Choosing a territory resets the building and floor filters to 0
                                // and loads that territory's buildings. Vehicles are refreshed
                                // with the cleared child filters before the floor list is emptied
                                // and the building list is replaced.
                                Territory seleccion = territoryList.get(position);
                                property_selected = seleccion.getID();
                                building_selected = 0;
                                floor_selected = 0;

                                List<Building> buildings = DBBuilding.getAllBuildingsWithDefault(context, seleccion.getID(), 1);
                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use, timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();

                                // Floors belong to a building from the old territory, so the floor
                                // list is emptied until a new building is chosen.
                                sFloor.setSelection(0, true);
                                floorList.clear();
                                floorAdapter.notifyDataSetChanged();

                                sBuilding.setSelection(0, true);
                                buildingList.clear();
                                buildingList.addAll(buildings);
                                buildingAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        sBuilding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {

                                // Choosing a building resets only the floor filter and reloads
                                // floors for that building. The territory filter stays as it was.
                                Building seleccion = buildingList.get(position);
                                building_selected = seleccion.getID();
                                floor_selected = 0;

                                List<Floor> floors = DBFloor.getAllFloorsWithDefault(context, seleccion.getID(), 1);

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use, timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();

                                sFloor.setSelection(0, true);
                                floorList.clear();
                                floorList.addAll(floors);
                                floorAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                        sFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                                       int position, long arg3) {

                                // A floor choice changes only floor_selected and refreshes the
                                // vehicles. No child list depends on it.
                                Floor seleccion = floorList.get(position);
                                floor_selected = seleccion.getID();

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use, timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        sVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

                                // The picked row supplies both the barcode and the model ID that
                                // are passed on to the editor screens.
                                Vehicle1 seleccion = vehicle1List.get(position);
                                barcode_selected = seleccion.getBarCode();
                                model_selected = seleccion.getModel_FK();

                                // A barcode longer than one character counts as a real vehicle.
                                // Such a row disables bAddNew and may open a screen. A row with an
                                // empty or one-character barcode takes the else branch and
                                // re-enables bAddNew.
                                if (seleccion.getBarCode().length() > 1) {
                                    bAddNew.setEnabled(false);
                                    bAddNew.setTextColor(getResources().getColor(R.color.lightgrey));

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    // Read from preferences at selection time rather than from the
                                    // Permission_Level field set in onCreate.
                                    int permission_level = prefs.getInt("Permission_Level",0);


                                    // Only a result of exactly 1 counts as found. Any other value
                                    // shows the "no longer found" toast.
                                    int vehicle_exists = DBVehicle1.BarCode_exists(context, barcode_selected);
                                    // Navigation happens only when the adapter reports a selected
                                    // item ID above 0. The ID comes from the adapter's getItemId.
                                    if (sVehicle.getSelectedItemId() > 0) {
                                        if (vehicle_exists != 1) {
                                            Toast.makeText(context, context.getString(R.string.tag_no_longer_found), Toast.LENGTH_LONG).show();
                                        } else {
                                            // When a reset is needed the dialog offers Go or Skip.
                                            // It is not cancelable, so one of the two must be
                                            // pressed, and neither one opens the vehicle.
                                            if (DBVehicle.check_if_reset_needed(getApplicationContext(), barcode_selected, model_selected)) {
                                                new AlertDialog.Builder(context)
                                                        .setTitle(context.getString(R.string.reset_needed))
                                                        .setMessage(context.getString(R.string.this_tag_updated))
                                                        .setPositiveButton(context.getString(R.string.go), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                // The flag is committed before the sync starts, so
                                                                // it is already stored when the sync runs.
                                                                editor.putInt("Reset_After_Sync", 1);
                                                                editor.commit();
                                                                SyncHelper syncHelper = new SyncHelper(context);
                                                                // Starts a sync with 0, an empty string and the last
                                                                // known coordinates, which are 0, 0 when no location
                                                                // was found.
                                                                syncHelper.syncDatabase(0,"", GPS_Lat,GPS_Long);
                                                            }
                                                        })
                                                        .setNegativeButton(context.getString(R.string.skip), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            } else {
                                                // Level 2 opens the regular editor and any other
                                                // level opens the inspection screen. not_scanned = 1
                                                // marks that the vehicle was opened from the list
                                                // rather than from a tag.
                                                if (permission_level == 2) {
                                                    Intent intent = new Intent(context, VehicleActivityRegular.class);
                                                    intent.putExtra("barcode", barcode_selected);
                                                    intent.putExtra("Equipment_Type_FK", model_selected);
                                                    intent.putExtra("not_scanned", 1);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                } else {
                                                    Intent intent = new Intent(context, VehicleInspectionActivity.class);
                                                    intent.putExtra("barcode", barcode_selected);
                                                    intent.putExtra("Equipment_Type_FK", model_selected);
                                                    intent.putExtra("not_scanned", 1);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                }
                                            }
                                        }
                                    }

                                } else {
                                    // With no real barcode selected, bAddNew is enabled and drawn
                                    // in black.
                                    bAddNew.setEnabled(true);
                                    bAddNew.setTextColor(getResources().getColor(R.color.black));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });
                        // The saved search text is put into the box before the watcher is
                        // attached. Restoring it therefore does not trigger a query of its own.
                        search_text = prefs.getString("search_text", "");
                        etSearch.setText(search_text);
                        etSearch.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each text change reruns the vehicle query with the full current
                                // text and saves that text for the next visit.
                                search_text = etSearch.getText().toString();

                                SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
                                sVehicle.setAdapter(vehicleAdapter);
                                sVehicle.setSelection(0, true);

                                List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use, timeframe_selected);
                                vehicle1List.clear();
                                vehicle1List.addAll(vehicle1s);
                                vehicleAdapter.notifyDataSetChanged();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putString("search_text", search_text);
                                editor.commit();
                            }

                            public void afterTextChanged(Editable s) {
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }
                        });
                    }
                }
        );

        // last_barcode is written by onClick when a new vehicle is added. When it is set, the next
        // two runnables preselect that vehicle's make and location.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String last_barcode = prefs.getString("last_barcode", "");

        // Preselect the make of the last used vehicle
        final Handler makeHandler = new Handler();

        // The make is found through the last vehicle's model. With no last barcode, model ID -1 is
        // looked up instead. The selection is posted 500 ms later, and when it lands the make
        // listener runs, clearing the model filter and loading that make's models.
        makeHandler.post(
                new Runnable() {
                    public void run() {
                        Model cur_model = null;
                        if (!last_barcode.isEmpty()) {
                            // Model 0 is passed because only the barcode is known here.
                            Vehicle last_vehicle = DBVehicle.getVehicle(VehicleWithoutForm.this, last_barcode,0);
                            cur_model = DBModel.getModel(VehicleWithoutForm.this, last_vehicle.getModel_FK());
                        } else {
                            cur_model = DBModel.getModel(VehicleWithoutForm.this, -1);
                        }
                        if (cur_model != null) {
                            Make cur_make = DBMake.getMake(VehicleWithoutForm.this, cur_model.getMake_FK());
                            final int makeIndexSpinner = makeList.indexOf(cur_make);
                            makeHandler.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            sMake.setSelection(makeIndexSpinner);
                                        }
                                    }, 500);
                        }
                    }
                }
        );

        // Preselect the territory, building and floor of the last used vehicle
        final Handler locationHandler = new Handler();
        // Walks from the last vehicle's floor up to its building and territory. The territory is
        // selected at once, the building after 500 ms and the floor after another 500 ms, about
        // 1000 ms in total. Each index comes from a freshly loaded list built by the same query
        // the parent's listener uses, so it matches the list that listener installs.
        locationHandler.post(
                new Runnable() {
                    public void run() {
                        Floor old_floor;
                        if (!last_barcode.isEmpty()) {
                            Vehicle last_vehicle = DBVehicle.getVehicle(VehicleWithoutForm.this, last_barcode,0);
                            old_floor = DBFloor.getFloor(VehicleWithoutForm.this, last_vehicle.getFloor_FK());
                        } else {
                            old_floor = DBFloor.getFloor(VehicleWithoutForm.this, -1);
                        }
                        if (old_floor != null) {
                            Building old_building = DBBuilding.getBuilding(VehicleWithoutForm.this, old_floor.getBuilding_FK());
                            if (old_building != null) {
                                Territory old_territory = (old_building == null) ? null : DBTerritory.getTerritory(VehicleWithoutForm.this, old_building.getTerritory_FK());

                                // ArrayList.indexOf matches with equals, so finding old_territory
                                // depends on how Territory defines equality.
                                final int territoryIndexSpinner = territoryList.indexOf(old_territory);
                                sTerritory.setSelection(territoryIndexSpinner);

                                List<Building> buildings = DBBuilding.getAllBuildingsWithDefault(context, old_territory.getID(), 1);
                                final int buildingIndexSpinner = buildings.indexOf(old_building);
                                buildingList.addAll(buildings);
                                // Delays the building choice so it lands after the territory
                                // selection queued just above. The floor choice is then delayed
                                // again from inside this runnable.
                                locationHandler.postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                sBuilding.setSelection(buildingIndexSpinner);
                                                List<Floor> floors = DBFloor.getAllFloorsWithDefault(context, old_building.getID(), 1);
                                                final int floorIndexSpinner = floors.indexOf(old_floor);
                                                floorList.addAll(floors);
                                                locationHandler.postDelayed(
                                                        new Runnable() {
                                                            public void run() {
                                                                sFloor.setSelection(floorIndexSpinner);
                                                            }
                                                        }, 500);
                                            }
                                        }, 500);
                            }
                        }
                    }
                }
        );
    }



    /**
     * Only bAddNew is wired to this listener. Adding requires highest_permission_level 2, read
     * fresh from preferences. Any other value only shows a toast.
     */
    public void onClick(View v) {
        DBUser.crash_log_entry(VehicleWithoutForm.this, "VehicleWithoutForm > onClick()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int permission_level = prefs.getInt("Permission_Level",0);
        int highest_permission_level = prefs.getInt("highest_permission_level", 0);
        if (v.getId() == R.id.bAddNew) {
            if (highest_permission_level == 2) {
                SharedPreferences.Editor editor = prefs.edit();
                // A new tag number from Vehicle1.new_tag_number becomes the barcode. The current
                // floor and make are saved so the new record's context can be restored later.
                barcode_selected = Vehicle1.new_tag_number(this);
                editor.putInt("last_floor",floor_selected);
                editor.putString("last_barcode",barcode_selected);
                editor.putInt("last_make",group_selected);
                // last_model is cleared only when a make is chosen. With group_selected 0 any
                // earlier last_model value stays in preferences.
                if (group_selected > 0) {
                    editor.putInt("last_model",0);
                }
                editor.commit();
                Intent intent = new Intent(this, VehicleActivityRegular.class);
                intent.putExtra("barcode",barcode_selected);
                intent.putExtra("not_scanned",1);
                // not_scanned = 1 is sent, but no Equipment_Type_FK extra, since no model is known
                // yet.
                startActivity(intent);
                overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
            } else {
                Toast.makeText(this, getString(R.string.must_login_as_maintenance_tech), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-enables tag dispatch, marks this screen current, asks for a sync-status refresh,
        // reloads the vehicle list with the current filters, then runs DBUser.check_user_activity.
        // The reload shows edits made on screens opened from here.
        super.onResume();
        DBUser.crash_log_entry(VehicleWithoutForm.this, "VehicleWithoutForm > onResume()");
        // Foreground dispatch may only be enabled while the activity is resumed. onPause undoes
        // it.
        if(nfc_working) {
            setupForegroundDispatch(this, mNfcAdapter);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_activity", "VehicleWithoutForm");
        editor.commit();

        // Sends a "refresh_sync_needed" broadcast for any receiver that updates sync status.
        sendBroadcast(new Intent("refresh_sync_needed"));

        SpinAdapter vehicleAdapter = new SpinAdapter(context, R.layout.spinner_item, vehicle1List);
        sVehicle.setAdapter(vehicleAdapter);
        sVehicle.setSelection(0, true);

        List<Vehicle1> vehicle1s = DBVehicle1.getAllVehicle1sWithDefault(context, search_text, property_selected, building_selected, floor_selected, group_selected, type_selected, project_selected, show_not_in_use ,timeframe_selected);
        vehicle1List.clear();
        vehicle1List.addAll(vehicle1s);
        vehicleAdapter.notifyDataSetChanged();
        // Selection is reset to 0 again after the new rows are in the adapter.
        sVehicle.setSelection(0, true);
        DBUser.check_user_activity(VehicleWithoutForm.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are released here, so they stay active for the
        // activity's whole lifetime.
        unregisterReceiver(shutdown1);
        unregisterReceiver(finish1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DBUser.crash_log_entry(VehicleWithoutForm.this, "VehicleWithoutForm > onPause()");
        if(nfc_working) {
            // Stops routing tag intents to this activity while it is not in the foreground.
            stopForegroundDispatch(this, mNfcAdapter);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        // The dispatch pending intent uses SINGLE_TOP, so tag scans reach the running instance
        // here instead of starting a new one.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Acts only when NFC works and the action is NDEF_DISCOVERED. It vibrates for 250 ms and
        // requires a plain-text type. It reads digits from the first record of the first message
        // and checks them. It then either asks which vehicle is meant or passes straight to
        // selection_made.
        DBUser.crash_log_entry(VehicleWithoutForm.this, "SearchActivity > handleIntent()");
        String action = intent.getAction();
        if(nfc_working) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(250);

                String type = intent.getType();
                if (MIME_TEXT_PLAIN.equals(type)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    Ndef ndef = Ndef.get(tag);
                    // The tag's writability is stored for the "writable" extra that selection_made
                    // passes on.
                    writable = ndef.isWritable();
                    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (rawMsgs != null) {
                        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                        for (int i = 0; i < rawMsgs.length; i++) {
                            msgs[i] = (NdefMessage) rawMsgs[i];
                        }
                        // Only the first NDEF message and, below, its first record are read. Any
                        // further records are ignored.
                        NdefMessage mesg = msgs[0];
                        try {
                            // The payload is decoded as UTF-8 and everything but digits is
                            // removed. That also drops the status byte and language code that lead
                            // a standard NDEF text record. For example, a status byte, "en", then
                            // "12345678" leaves "12345678".
                            scanResult = new String(mesg.getRecords()[0].getPayload(), StandardCharsets.UTF_8);
                            scanResult = scanResult.replaceAll("[^0-9]", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A tag is rejected if its digits start with 0 or if it has fewer than 6
                        // or more than 20 digits. For example, "0123456" fails on its leading
                        // zero, "12345" is too short, and "123456" passes.
                        if (scanResult.startsWith("0")) {
                            Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                        } else if (scanResult.contains("[a-zA-Z]+")) {
                            Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                        } else if (scanResult.length() < 6 || scanResult.length() > 20) {
                            Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                        } else {
                            // When DBVehicle.multi_use reports true, the user picks one of the
                            // vehicles that share this barcode from a single-choice dialog.
                            boolean multi = DBVehicle.multi_use(VehicleWithoutForm.this, scanResult);
                            if (multi) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(VehicleWithoutForm.this);
                                builder.setIcon(R.drawable.ic_launcher);
                                builder.setTitle(getString(R.string.select_option));
                                arrayAdapter = new ArrayAdapter<String>(VehicleWithoutForm.this, android.R.layout.select_dialog_singlechoice);
                                SQLiteDatabase db = DatabaseConnection.getInstance(VehicleWithoutForm.this).getReadableDatabase();
                                // Lists every vehicle row with this barcode joined to its model,
                                // ordered by model ID and then description. The order must stay
                                // fixed, because the dialog later maps a tapped position back to a
                                // row by rerunning this query.
                                selectQuery = "SELECT vehicle.description, vehicle.barcode, Models.Name, vehicle.ID, vehicle.Model_FK, Models.Make_FK FROM vehicle INNER JOIN Models ON vehicle.Model_FK = Models.ID WHERE vehicle.barcode = '" + scanResult + "' ORDER BY vehicle.Model_FK, vehicle.description";
                                Cursor cursor = db.rawQuery(selectQuery,null);
                                String name = "";
                                // Each label is "Make - Model" when the make is found and just the
                                // model name when it is not. One label is added per row, so label
                                // positions match row positions.
                                while (cursor.moveToNext()) {
                                    name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                                    String make_query = "SELECT Name FROM Makes WHERE ID = '" + cursor.getString(cursor.getColumnIndexOrThrow("Make_FK")) + "'";
                                    Cursor make_cursor = db.rawQuery(make_query,null);
                                    if (make_cursor.moveToFirst()) {
                                        name = make_cursor.getString(make_cursor.getColumnIndexOrThrow("Name")) + " - " + name;
                                    }
                                    make_cursor.close();
                                    arrayAdapter.add(name);
                                }
                                cursor.close();
                                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int model = 0;
                                        // The adapter holds only labels, so the query is rerun and
                                        // its rows are walked to the tapped position to read that
                                        // row's Model_FK. If the position is never reached, model
                                        // stays 0.
                                        SQLiteDatabase db = DatabaseConnection.getInstance(getApplicationContext()).getReadableDatabase();
                                        Cursor cursor = db.rawQuery(selectQuery,null);
                                        int index = 0;
                                        while (cursor.moveToNext()) {
                                            if (index == which) {
                                                model = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
                                                break;
                                            }
                                            index++;
                                        }
                                        cursor.close();
                                        // Continues with the chosen model, which is usually
                                        // nonzero, unlike the single-vehicle path below.
                                        selection_made(scanResult, model);
                                    }
                                });
                                builder.show();
                            } else {
                                // Model 0 lets selection_made take the model from the stored
                                // vehicle.
                                selection_made(scanResult, 0);
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the vehicle for a barcode and model and chooses one of four outcomes. A reset may be
     * offered. A new vehicle opens the regular editor only for a user whose highest permission
     * level is 2. An existing vehicle opens the regular editor at Permission_Level 2 and the
     * inspection screen otherwise. Both levels are the values read in onCreate.
     */
    void selection_made(String barcode, int model) {
        DBUser.crash_log_entry(VehicleWithoutForm.this, "ScanInputActivity > selection_made()");
        vehicle = DBVehicle.getVehicle(getApplicationContext(), barcode, model);
        // A stored vehicle with an empty description is treated as new.
        newVehicle = vehicle.getDescription().isEmpty();
        // Model 0, as passed by the single-vehicle scan path, is replaced by the vehicle's own
        // Model_FK. For example, a stored vehicle with Model_FK 7 sends Equipment_Type_FK 7.
        if (model == 0) {
            model = vehicle.getModel_FK();
        }
        reset_needed = false;
        if (!newVehicle) {
            // The reset check is made only for vehicles that already exist.
            reset_needed = DBVehicle.check_if_reset_needed(getApplicationContext(), barcode, model);
        }
        if (reset_needed) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.reset_needed))
                    .setMessage(getString(R.string.this_tag_updated))
                    .setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("Reset_After_Sync", 1);
                            // Like the vehicle spinner listener, this sets Reset_After_Sync and
                            // then syncs with the last known coordinates.
                            editor.commit();
                            SyncHelper syncHelper = new SyncHelper(VehicleWithoutForm.this);
                            syncHelper.syncDatabase(0,"", GPS_Lat,GPS_Long);
                        }
                    })
                    .setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (newVehicle) {
            // Uses the highest permission level read in onCreate. A user below level 2 gets a
            // toast and no screen opens.
            if (highest_permission_level == 2) {
                Intent intent = new Intent(VehicleWithoutForm.this, VehicleActivityRegular.class);
                intent.putExtra("barcode", barcode);
                intent.putExtra("Equipment_Type_FK", model);
                startActivity(intent);
            } else {
                Toast.makeText(VehicleWithoutForm.this, getString(R.string.cant_add_new_locations), Toast.LENGTH_LONG).show();
            }
        } else if (Permission_Level == 2) {
            Intent intent = new Intent(VehicleWithoutForm.this, VehicleActivityRegular.class);
            intent.putExtra("barcode", barcode);
            // Existing vehicles also receive the writable flag from the last scanned tag. The
            // new-vehicle branch does not send it.
            intent.putExtra("writable", writable);
            intent.putExtra("Equipment_Type_FK", model);
            startActivity(intent);
        } else {
            Intent intent = new Intent(VehicleWithoutForm.this, VehicleInspectionActivity.class);
            intent.putExtra("barcode", barcode);
            intent.putExtra("writable", writable);
            intent.putExtra("Equipment_Type_FK", model);
            startActivity(intent);
        }
    }

    /**
     * Builds a pending intent that reopens this same activity class with SINGLE_TOP, so tags
     * arrive through onNewIntent. FLAG_MUTABLE lets the system add the tag extras to the intent.
     * Null filters and tech lists act as a wildcard, so any tag is routed here while the activity
     * is in the foreground.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        // A null adapter is replaced with the default adapter for the application context.
        if (adapter == null) {
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        }
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }
    /**
     * Does nothing when either the adapter or the activity is null.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if(adapter!=null && activity!=null) {
            adapter.disableForegroundDispatch(activity);

        }
    }
}
