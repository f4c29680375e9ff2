/*
 * Creates or edits one equipment record, chosen by the barcode extra, through a form of cascading
 * spinners. onCreate reads the intent extras and label preferences, then setUpForm loads the
 * Vehicle, works out the starting IDs and fills two chains: territory, building, floor, and make,
 * model, then services and dynamic fields, with the MFG list following the make. The *_selected
 * fields are shared by the fill methods, which set them from what ends up shown, and by the
 * listeners, which compare against them. save checks the form, writes the Vehicle through
 * DBVehicle, stores the choices as defaults for the next new tag, then closes or opens
 * VehicleInspectionActivity.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBEquipmentMFGs;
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
import com.wellera.vehiclescanner.model.EquipmentMFG;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new piece of equipment or edits a stored one: location, make and model, project,
 * description, MFG, additional text, year, the two next services and the model's dynamic fields.
 * VehicleActivityLite shows the same data read-only.
 */
public class VehicleActivityRegular extends Activity implements View.OnClickListener {

    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String TAG = "NfcDemo";

    /**
     * Null on devices without NFC; only used when nfc_working is true.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Decided once in onCreate, so turning NFC on while this screen is open does not start
     * foreground dispatch in onResume.
     */
    boolean nfc_working = false;

    Context context;

    Spinner sTerritory, sBuilding, sFloor, sMake, sModel, sProject, sMFG, sService1, sService2;
    EditText etDescription, etAdditionalText, etYear, etNewMFG;
    DatePicker dpService1, dpService2;
    TextView tvTerritory, tvBuilding, tvFloor, tvModel, tvDescription, tvService1, tvService2;
    LinearLayout llDynamicFields;

    /**
     * The lists stay the same objects for the life of the screen; each adapter wraps one of them,
     * and a parent's change clears and refills its children in place.
     */
    List<Territory> territoryList = new ArrayList<>();
    List<Building> buildingList = new ArrayList<>();
    List<Floor> floorList = new ArrayList<>();
    List<Make> makeList = new ArrayList<>();
    List<Model> modelList = new ArrayList<>();
    List<Project> projectList = new ArrayList<>();
    List<EquipmentMFG> mfgList = new ArrayList<>();
    List<NextServiceType> serviceList1 = new ArrayList<>();
    List<NextServiceType> serviceList2 = new ArrayList<>();
    /**
     * Created once in setUpForm around the fixed lists above; the fill methods call
     * notifyDataSetChanged on them after refilling their list.
     */
    SpinAdapter buildingAdapter, floorAdapter, modelAdapter, mfgAdapter, serviceAdapter1, serviceAdapter2;

    /**
     * One EditText per dynamic field of the selected model, tagged with the field's name.
     */
    List<EditText> dynamicFields = new ArrayList<>();

    /**
     * The IDs currently chosen. Filling a list selects the entry with this ID, or the first entry
     * (0 for an empty list) when it is not there. A spinner's listener only acts when the ID
     * differs from the one held here, so the selections made while the form is filled change
     * nothing.
     */
    int territory_selected = 0;
    int building_selected = 0;
    int floor_selected = 0;
    int make_selected = 0;
    int model_selected = 0;
    int project_selected = 0;

    /**
     * Loaded in setUpForm and kept for the screen's life. fillMFGs, fillServices and
     * fillDynamicFields preselect from its stored values, not from the user's current choices, and
     * save writes the form back into it.
     */
    Vehicle vehicle;
    /**
     * True when no stored row matched the barcode: saving then inserts instead of updating.
     */
    boolean newVehicle = false;

    /**
     * Null when the caller sent no "barcode" extra.
     */
    private String barcode = "";
    /**
     * Model ID given by the caller, 0 when absent; used to look up the vehicle and, for a new tag,
     * as the starting model.
     */
    private int Equipment_Type_FK = 0;
    /**
     * Not used on this screen; only forwarded to VehicleInspectionActivity.
     */
    private boolean writable = false;
    private int not_scanned = 0;
    /**
     * Decides how save ends: close this screen, or go on to the inspection.
     */
    private boolean close_on_next = false;
    /**
     * When true, setUpForm replaces the vehicle's service dates with the ones save stored last.
     */
    private boolean Use_Last_Date = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_form_regular);

        context = this;

        // commit writes synchronously; onResume stores the same value again when the screen comes
        // back to the front.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_activity", "VehicleActivityRegular");
        editor.commit();

        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > onCreate()");

        // This replaces the process-wide default handler. It logs the crash, runs this screen's
        // onPause so NFC foreground dispatch is released, then removes the task.
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                DBUser.crash_log_event(context, t, e);
                VehicleActivityRegular.this.onPause();
                VehicleActivityRegular.this.finishAndRemoveTask();
            }
        }));

        // A "shutdown" broadcast finishes this screen; finish1 does the same for
        // "finish_activity".
        registerReceiver(shutdown1, new IntentFilter("shutdown"));

        sTerritory = findViewById(R.id.sTerritory);
        sBuilding = findViewById(R.id.sBuilding);
        sFloor = findViewById(R.id.sFloor);
        sMake = findViewById(R.id.sMake);
        sModel = findViewById(R.id.sModel);
        sProject = findViewById(R.id.sProject);
        sMFG = findViewById(R.id.sMFG);
        sService1 = findViewById(R.id.sService1);
        sService2 = findViewById(R.id.sService2);
        etDescription = findViewById(R.id.etDescription);
        etAdditionalText = findViewById(R.id.etAdditionalText);
        etYear = findViewById(R.id.etYear);
        etNewMFG = findViewById(R.id.etNewMFG);
        dpService1 = findViewById(R.id.dpService1);
        dpService2 = findViewById(R.id.dpService2);
        tvTerritory = findViewById(R.id.tvTerritory);
        tvBuilding = findViewById(R.id.tvBuilding);
        tvFloor = findViewById(R.id.tvFloor);
        tvModel = findViewById(R.id.tvModel);
        tvDescription = findViewById(R.id.tvDescription);
        tvService1 = findViewById(R.id.tvService1);
        tvService2 = findViewById(R.id.tvService2);
        llDynamicFields = findViewById(R.id.llDynamicFields);

        Button bNext = findViewById(R.id.bNext);
        // Next runs save; Back only finishes.
        bNext.setOnClickListener(this);
        Button bBack = findViewById(R.id.bBack);
        bBack.setOnClickListener(this);

        // Labels of zero or one character keep the layout's text.
        String Label_Territory = prefs.getString("Label_Territory", "");
        String Label_Building = prefs.getString("Label_Building", "");
        String Label_Floor = prefs.getString("Label_Floor", "");
        if (Label_Territory.length() > 1) {
            tvTerritory.setText(Label_Territory);
        }
        if (Label_Building.length() > 1) {
            tvBuilding.setText(Label_Building);
        }
        if (Label_Floor.length() > 1) {
            tvFloor.setText(Label_Floor);
        }

        Intent intent = getIntent();
        // getIntExtra and getBooleanExtra fall back to 0 or false, so a plain launch with only a
        // barcode edits without the inspection flags.
        barcode = intent.getStringExtra("barcode");
        Equipment_Type_FK = intent.getIntExtra("Equipment_Type_FK", 0);
        writable = intent.getBooleanExtra("writable", false);
        not_scanned = intent.getIntExtra("not_scanned", 0);
        close_on_next = intent.getBooleanExtra("close_on_next", false);
        Use_Last_Date = intent.getBooleanExtra("Use_Last_Date", false);

        // Must come after the view lookups and the extras above, since it reads barcode,
        // Equipment_Type_FK and Use_Last_Date and writes into every view.
        setUpForm();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            nfc_working = true;
        }

        registerReceiver(finish1, new IntentFilter("finish_activity"));
    }

    /**
     * Loads the equipment and fills every field. A new tag starts from the location, make and
     * model stored last by the other screens, and from Equipment_Type_FK when a model was given.
     */
    private void setUpForm() {
        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > setUpForm()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Looked up by barcode together with the model ID from the caller.
        vehicle = DBVehicle.getVehicle(getApplicationContext(), barcode, Equipment_Type_FK);
        // An empty date_modified means no stored vehicle matched, as in VehicleActivityLite.
        newVehicle = vehicle.getDate_modified().isEmpty();

        if (newVehicle) {
            floor_selected = prefs.getInt("last_floor", 0);
            // Worked example for a new tag: Equipment_Type_FK 12 gives model 12 and the make
            // DBModel returns for 12; with Equipment_Type_FK 0 the model comes from last_model,
            // and only when that is also 0 does the make come from last_make.
            model_selected = Equipment_Type_FK > 0 ? Equipment_Type_FK : prefs.getInt("last_model", 0);
            make_selected = model_selected > 0 ? DBModel.getMake(this, model_selected) : prefs.getInt("last_make", 0);
        } else {
            // A stored vehicle ignores the remembered defaults and starts from its own floor and
            // model; its make is always derived from the model.
            floor_selected = vehicle.getFloor_FK();
            model_selected = vehicle.getModel_FK();
            make_selected = DBModel.getMake(this, model_selected);
        }
        // Location is stored only as a floor, so building and territory are derived upward from
        // it, for new and stored vehicles alike.
        building_selected = DBFloor.getBuilding_FK(this, floor_selected);
        territory_selected = DBBuilding.getBuilding(this, building_selected).getTerritory_FK();
        // Taken from the vehicle in both cases; there is no remembered project.
        project_selected = vehicle.getProject_FK();

        // The service dates saved last in this screen replace the equipment's own.
        if (Use_Last_Date) {
            String last_date = prefs.getString("last_service_date", "");
            String last_date2 = prefs.getString("last_service_date2", "");
            if (!last_date.isEmpty()) {
                vehicle.setNext_Service_Date(last_date);
            }
            if (!last_date2.isEmpty()) {
                vehicle.setNext_Service_Date2(last_date2);
            }
        }

        etDescription.setText(vehicle.getDescription());
        etAdditionalText.setText(vehicle.getAdditional_Text());
        // Year 0 leaves the field empty, and save stores empty text back as 0.
        if (vehicle.getYear() > 0) {
            etYear.setText(String.valueOf(vehicle.getYear()));
        }
        Calendar date = vehicle.getNext_Service_Date();
        // Calendar.MONTH and DatePicker both count months from 0, so the month is passed
        // unchanged.
        dpService1.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        date = vehicle.getNext_Service_Date2();
        dpService2.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        projectList.addAll(DBProject.getAllProjectsWithDefault(this, 0));
        sProject.setAdapter(new SpinAdapter(this, R.layout.spinner_item, projectList));
        // indexOf returns -1 when the stored project is not in the list; Math.max turns that into
        // position 0. Reading the ID back from the list keeps project_selected equal to what is
        // shown, e.g. 0 for the default entry.
        int position = Math.max(0, projectList.indexOf(DBProject.getProject(this, project_selected)));
        sProject.setSelection(position);
        project_selected = projectList.get(position).getID();
        sProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                project_selected = projectList.get(position).getID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        territoryList.addAll(DBTerritory.getAllTerritoriesWithDefault(this, 0));
        // The building and floor adapters must exist before fillBuildings runs, because it calls
        // notifyDataSetChanged on them.
        buildingAdapter = new SpinAdapter(this, R.layout.spinner_item, buildingList);
        floorAdapter = new SpinAdapter(this, R.layout.spinner_item, floorList);
        sTerritory.setAdapter(new SpinAdapter(this, R.layout.spinner_item, territoryList));
        sBuilding.setAdapter(buildingAdapter);
        sFloor.setAdapter(floorAdapter);
        position = Math.max(0, territoryList.indexOf(DBTerritory.getTerritory(this, territory_selected)));
        sTerritory.setSelection(position);
        // Set from the list before fillBuildings, which reads territory_selected to pick the
        // buildings.
        territory_selected = territoryList.get(position).getID();
        fillBuildings();
        sTerritory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int territory = territoryList.get(position).getID();
                // The spinner's own report of the initial selection carries the ID already held,
                // so it does not reset the building and floor loaded from the vehicle.
                if (territory != territory_selected) {
                    territory_selected = territory;
                    // Reset to 0 so fillBuildings and fillFloors fall back to the first entry of
                    // the new lists instead of searching for an ID from another territory.
                    building_selected = 0;
                    floor_selected = 0;
                    fillBuildings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sBuilding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int building = buildingList.get(position).getID();
                if (building != building_selected) {
                    building_selected = building;
                    // Same reset one level down: the new building's floors start at their first
                    // entry.
                    floor_selected = 0;
                    fillFloors();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No guard is needed here since no list depends on the floor.
                floor_selected = floorList.get(position).getID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        makeList.addAll(DBMake.getAllMakesWithDefault(this, 0));
        // Model, MFG and both service adapters are created before fillModels and fillMFGs, which
        // notify them.
        modelAdapter = new SpinAdapter(this, R.layout.spinner_item, modelList);
        mfgAdapter = new SpinAdapter(this, R.layout.spinner_item, mfgList);
        serviceAdapter1 = new SpinAdapter(this, R.layout.spinner_item, serviceList1);
        serviceAdapter2 = new SpinAdapter(this, R.layout.spinner_item, serviceList2);
        sMake.setAdapter(new SpinAdapter(this, R.layout.spinner_item, makeList));
        sModel.setAdapter(modelAdapter);
        sMFG.setAdapter(mfgAdapter);
        sService1.setAdapter(serviceAdapter1);
        sService2.setAdapter(serviceAdapter2);
        position = Math.max(0, makeList.indexOf(DBMake.getMake(this, make_selected)));
        sMake.setSelection(position);
        make_selected = makeList.get(position).getID();
        fillModels();
        // MFGs depend only on the make, so they are filled beside the models rather than inside
        // fillModels.
        fillMFGs();
        sMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int make = makeList.get(position).getID();
                if (make != make_selected) {
                    make_selected = make;
                    // Model 0 makes fillModels select the first model of the new make, and
                    // fillMFGs reselects the vehicle's stored MFG within the new make's list.
                    model_selected = 0;
                    fillModels();
                    fillMFGs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int model = modelList.get(position).getID();
                if (model != model_selected) {
                    model_selected = model;
                    // The dynamic fields are rebuilt from the vehicle's stored values, so text
                    // typed into the previous model's fields is dropped.
                    fillServices();
                    fillDynamicFields();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The last MFG entry (ID -1) asks for a new name.
        sMFG.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mfgList.get(position).getID() == -1) {
                    // The new-name field is visible only while that entry is selected; save reads
                    // it only in that case.
                    etNewMFG.setVisibility(View.VISIBLE);
                } else {
                    etNewMFG.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Refills the buildings of territory_selected, selects building_selected, then the floors.
     */
    private void fillBuildings() {
        buildingList.clear();
        buildingList.addAll(DBBuilding.getAllBuildingsWithDefault(this, territory_selected, 0));
        buildingAdapter.notifyDataSetChanged();
        int position = Math.max(0, buildingList.indexOf(DBBuilding.getBuilding(this, building_selected)));
        sBuilding.setSelection(position);
        // An empty list would make get(0) throw, so it is checked first; with no buildings the ID
        // becomes 0 and fillFloors loads the floors of building 0.
        building_selected = buildingList.isEmpty() ? 0 : buildingList.get(position).getID();
        fillFloors();
    }

    private void fillFloors() {
        floorList.clear();
        floorList.addAll(DBFloor.getAllFloorsWithDefault(this, building_selected, 0));
        floorAdapter.notifyDataSetChanged();
        // Same lookup as for buildings: the held floor ID is kept if it belongs to this building,
        // otherwise the first floor is selected.
        int position = Math.max(0, floorList.indexOf(DBFloor.getFloor(this, floor_selected)));
        sFloor.setSelection(position);
        floor_selected = floorList.isEmpty() ? 0 : floorList.get(position).getID();
    }

    /**
     * Refills the models of make_selected, selects model_selected, then the model's services and
     * dynamic fields.
     */
    private void fillModels() {
        modelList.clear();
        // The list for make_selected; the held model_selected is then searched in it.
        modelList.addAll(DBModel.getAllModelWithDefault(this, 0, make_selected));
        modelAdapter.notifyDataSetChanged();
        int position = Math.max(0, modelList.indexOf(DBModel.getModel(this, model_selected)));
        sModel.setSelection(position);
        // The resulting model ID is what fillServices and fillDynamicFields read next, so they
        // always follow the model actually shown.
        model_selected = modelList.isEmpty() ? 0 : modelList.get(position).getID();
        fillServices();
        fillDynamicFields();
    }

    private void fillMFGs() {
        mfgList.clear();
        mfgList.addAll(DBEquipmentMFGs.getEquipmentMFGs(this, make_selected));
        mfgAdapter.notifyDataSetChanged();
        // The position comes from DBEquipmentMFGs rather than from indexOf on mfgList, so it has
        // to count entries in the same order as getEquipmentMFGs returns them.
        sMFG.setSelection(DBEquipmentMFGs.getEquipmentMFGSpinnerPosition(this, vehicle.getEquipment_MFG_FK(), make_selected));
    }

    /**
     * Both service lists belong to model_selected; a stored service of another model falls back
     * to the N/A entry.
     */
    private void fillServices() {
        serviceList1.clear();
        // Each service spinner has its own list object with the same content, because each adapter
        // wraps one list.
        serviceList1.addAll(DBNextServiceType.getAllNextServiceTypesWithDefault(this, model_selected));
        serviceAdapter1.notifyDataSetChanged();
        // The stored service type is searched in this model's list; -1 from indexOf becomes
        // position 0.
        sService1.setSelection(Math.max(0, serviceList1.indexOf(DBNextServiceType.getNextServiceType(this, vehicle.getNext_Service_Type_FK()))));

        serviceList2.clear();
        serviceList2.addAll(DBNextServiceType.getAllNextServiceTypesWithDefault(this, model_selected));
        serviceAdapter2.notifyDataSetChanged();
        sService2.setSelection(Math.max(0, serviceList2.indexOf(DBNextServiceType.getNextServiceType(this, vehicle.getNext_Service_Type_FK2()))));
    }

    /**
     * One labelled text field per entry of the model's Dynamic_Fields, e.g. [{"Field":"Color"}],
     * filled with the equipment's stored value for that field.
     */
    private void fillDynamicFields() {
        // Both the views and the list are cleared, so save only writes the fields of the model now
        // selected.
        llDynamicFields.removeAllViews();
        dynamicFields.clear();

        String dynamic_fields = DBModel.getModel(this, model_selected).getDynamic_Fields();
        try {
            // The literal text "null" is treated like an empty value and builds no fields.
            if (dynamic_fields != null && !dynamic_fields.isEmpty() && !dynamic_fields.equals("null")) {
                JSONArray fields = new JSONArray(dynamic_fields);
                for (int i = 0; i < fields.length(); i++) {
                    // An entry without "Field" throws JSONException, which ends the loop; the
                    // fields built before it stay on screen.
                    String field = fields.getJSONObject(i).getString("Field");

                    TextView label = new TextView(this);
                    label.setText(field);
                    llDynamicFields.addView(label);

                    EditText value = new EditText(this);
                    // The tag carries the field name; save reads it back as the "Field" key of
                    // each stored value.
                    value.setTag(field);
                    value.setSingleLine(true);
                    value.setText(vehicle.get_dynamic_value(field));
                    llDynamicFields.addView(value);
                    dynamicFields.add(value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > onClick()");

        switch (v.getId()) {
            case R.id.bBack:
                // Leaves without saving
                finish();
                break;

            case R.id.bNext:
                save();
                break;
        }
    }

    /**
     * Stores the form when description, model, floor and the services the model requires are
     * given; otherwise names the first missing one and stores nothing.
     */
    private void save() {
        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > save()");

        Model model = DBModel.getModel(this, model_selected);
        // Both service lists start with an N/A entry of ID 0
        int service_type1 = ((NextServiceType) sService1.getSelectedItem()).getID();
        int service_type2 = ((NextServiceType) sService2.getSelectedItem()).getID();

        String description = etDescription.getText().toString().trim();
        CharSequence missing = null;
        if (description.isEmpty()) {
            missing = tvDescription.getText();
        } else if (model_selected == 0) {
            missing = tvModel.getText();
        } else if (floor_selected == 0) {
            missing = tvFloor.getText();
        } else if (model.getRequire_Service1() == 1 && service_type1 == 0) {
            missing = tvService1.getText();
        } else if (model.getRequire_Service2() == 1 && service_type2 == 0) {
            missing = tvService2.getText();
        }
        if (missing != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Oops");
            // The labels come from the screen's TextViews, so a floor label set from Label_Floor
            // appears in the message.
            builder.setMessage(missing + " " + getString(R.string.is_required));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            // Returns before anything is written to the vehicle, the database or the preferences.
            return;
        }

        // The MFG is stored by name; a new name is kept for the next sync.
        String mfg = "";
        EquipmentMFG selected_mfg = (EquipmentMFG) sMFG.getSelectedItem();
        if (selected_mfg.getID() == -1) {
            mfg = etNewMFG.getText().toString().trim();
            DBEquipmentMFGs.getOrCreateEquipment_MFG(this, mfg, make_selected);
        } else if (selected_mfg.getID() > 0) {
            mfg = selected_mfg.getName();
        }

        int year = 0;
        String year_text = etYear.getText().toString().trim();
        if (!year_text.isEmpty()) {
            // Empty text keeps year 0, which setUpForm shows as an empty field.
            year = Integer.parseInt(year_text);
        }

        JSONArray dynamic_values = new JSONArray();
        try {
            for (EditText value : dynamicFields) {
                JSONObject obj = new JSONObject();
                // Written as [{"Field":"Color","Value":"Red"}], the same "Field" key
                // fillDynamicFields reads; values are stored untrimmed.
                obj.put("Field", value.getTag());
                obj.put("Value", value.getText().toString());
                dynamic_values.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        vehicle.setFloor_FK(floor_selected);
        vehicle.setModel_FK(model_selected);
        vehicle.setProject_FK(project_selected);
        vehicle.setDescription(description);
        vehicle.setAdditional_Text(etAdditionalText.getText().toString());
        vehicle.setEquipment_MFG_FK(mfg);
        vehicle.setYear(year);
        vehicle.setNext_Service_Type_FK(service_type1);
        vehicle.setNext_Service_Date(dpService1.getYear(), dpService1.getMonth(), dpService1.getDayOfMonth());
        vehicle.setNext_Service_Type_FK2(service_type2);
        vehicle.setNext_Service_Date2(dpService2.getYear(), dpService2.getMonth(), dpService2.getDayOfMonth());
        vehicle.setDynamic_Values(dynamic_values.toString());
        // A non-empty date_modified makes setUpForm treat this barcode as a stored vehicle on the
        // next visit.
        vehicle.setDate_modified((String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()));
        // No sync date, so the next sync pushes this vehicle
        vehicle.setDate_synced(null);

        if (newVehicle) {
            DBVehicle.createVehicle(this, vehicle);
            // Cleared so pressing Next again on this screen, for example after coming back from
            // the inspection, updates the row instead of inserting a second one.
            newVehicle = false;
        } else {
            DBVehicle.updateVehicle(this, vehicle);
        }

        // User has entered new data, sync all on logout
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("Sync_On_Logout", 1);
        editor.putString("last_barcode", vehicle.getBarcode());
        // setUpForm reads last_floor, last_make and last_model as the starting choices for the
        // next new tag.
        editor.putInt("last_floor", floor_selected);
        editor.putInt("last_make", make_selected);
        editor.putInt("last_model", model_selected);
        // Saved in DatabaseHelper.DATE_FORMAT, the text setUpForm passes back to
        // setNext_Service_Date when Use_Last_Date is set.
        editor.putString("last_service_date", DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date().getTime()));
        editor.putString("last_service_date2", DatabaseHelper.DATE_FORMAT.format(vehicle.getNext_Service_Date2().getTime()));
        editor.commit();

        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();

        if (close_on_next) {
            // VehicleActivityLite closes on this, so the edited details are read again next time
            sendBroadcast(new Intent("finish_activity_lite"));
            finish();
        } else {
            // Go on to the inspection; its submit sends finish_activity, which closes this screen.
            Intent intent = new Intent(this, VehicleInspectionActivity.class);
            intent.putExtra("barcode", vehicle.getBarcode());
            intent.putExtra("writable", writable);
            // The model just saved is sent as Equipment_Type_FK, so the inspection matches the
            // model chosen here rather than the one the screen was opened with.
            intent.putExtra("Equipment_Type_FK", vehicle.getModel_FK());
            intent.putExtra("not_scanned", not_scanned);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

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
        if (nfc_working)
            VehicleActivityLite.setupForegroundDispatch(this, mNfcAdapter);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cur_activity", "VehicleActivityRegular");
        editor.commit();

        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > onResume()");

        // A missing key reads as 0 and closes the screen.
        if (sharedPref.getInt("Permission_Level", 0) == 0) {
            finish();
        }

        // finish() does not end this method, so this check still runs after a zero permission
        // level.
        DBUser.check_user_activity(VehicleActivityRegular.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfc_working)
            VehicleActivityLite.stopForegroundDispatch(this, mNfcAdapter);

        DBUser.crash_log_entry(VehicleActivityRegular.this, "VehicleActivityRegular > onPause()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags delivered by foreground dispatch arrive here instead of starting a new screen.
        handleIntent(intent);
    }

    /**
     * While this screen is open, a scanned tag only shows a hint to go back to the home screen.
     */
    private void handleIntent(Intent intent) {
        // Only NDEF tags produce the hint; other intents delivered here are ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
        }
    }
}
