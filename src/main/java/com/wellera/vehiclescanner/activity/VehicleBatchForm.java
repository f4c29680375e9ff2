/*
 * Lets the user choose the destination location and options for a batch move, then hands them to
 * VehicleBatchScan. setUpForm posts the spinner setup to a main-thread Handler, so lists, adapters
 * and listeners are only attached after onCreate has returned. The three listeners form a cascade
 * through the shared *_selected fields: a territory choice loads its buildings and empties the
 * floors, a building choice loads its floors. onClick stores the services checkbox in preferences
 * and passes the floor and description as extras. onResume closes the screen for permission levels
 * 0 and 1 and holds NFC foreground dispatch, so tags tapped here only produce a prompt.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of the batch relocate. The user picks a territory, building and floor and optionally
 * a description, then Next opens VehicleBatchScan, which moves every tag tapped there to that
 * floor. This screen stays open underneath and closes on a "shutdown" or "finish_activity"
 * broadcast.
 */
public class VehicleBatchForm extends Activity implements View.OnClickListener {

   public static final String MIME_TEXT_PLAIN = "text/plain";
   public static final String TAG = "NfcDemo";
   Context context;
   EditText etDescription;
   Spinner sTerritory;
   Spinner sBuilding;
   Spinner sFloor;
   TextView tvTerritory;
   TextView tvBuilding;
   TextView tvFloor;
   /**
    * IDs chosen in the spinners. A parent change sets the levels below it back to 0, and only a
    * floor above 0 lets Next go on; it is sent to VehicleBatchScan as "floor_selected".
    */
   public int property_selected = 0;
   public int building_selected = 0;
   public int floor_selected = 0;
   /**
    * The label preferences are read once in onCreate; only values longer than one character
    * replace the layout text.
    */
   private String Label_Territory = "";
   private String Label_Building = "";
   private String Label_Floor = "";
   /**
    * Read only in onClick, where its state is turned into the "ChengeServices" preference.
    */
   public CheckBox cbChengeServices;


   private NfcAdapter mNfcAdapter;
   /**
    * Set once in onCreate; onResume and onPause only touch dispatch when it is true.
    */
   boolean nfc_working = false;
   //*****************************************************************************************************************************
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.vehicle_batch_form);
      context = this;
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      // commit writes synchronously; onResume stores the same value again when the screen comes
      // back.
      editor.putString("cur_activity", "VehicleBatchForm");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchForm > onCreate()");
      //========================================================================================================================
      //==========================
      Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            DBUser.crash_log_event(context, t, e);
            // These calls resolve to this activity, so its NFC dispatch is released and its task
            // is removed after the crash is logged.
            onPause();
            finishAndRemoveTask();
         }
      }));
      //==========================
      registerReceiver(shutdown1, new IntentFilter("shutdown"));
      sTerritory = findViewById(R.id.sTerritory);
      sBuilding = findViewById(R.id.sBuilding);
      sFloor = findViewById(R.id.sFloor);
      cbChengeServices = findViewById(R.id.cbChengeServices);
      etDescription = findViewById(R.id.etDescription);
      // Only Next has a click listener on this screen.
      Button bbNext = findViewById(R.id.bNext);
      bbNext.setOnClickListener(this);
      Label_Territory = app_preferences.getString("Label_Territory", "");
      Label_Building = app_preferences.getString("Label_Building", "");
      Label_Floor = app_preferences.getString("Label_Floor", "");
      // Labels of zero or one character keep the layout's default text.
      if (Label_Territory.length() > 1) {
         // The label views are looked up only when a label is set, so these fields stay null
         // otherwise.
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
      // Only posts the spinner setup; the spinners are still empty when onCreate ends.
      setUpForm();
      mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
      if (mNfcAdapter != null && mNfcAdapter.isEnabled()) { nfc_working = true; }
      registerReceiver(finish1, new IntentFilter("finish_activity"));
   }
   //*****************************************************************************************************************************
   private void setUpForm() {
      DBUser.crash_log_entry(this, "VehicleBatchForm > setUpForm()");
      final List<Territory> territoryList = new ArrayList<>();
      final List<Building> buildingList = new ArrayList<>();
      final List<Floor> floorList = new ArrayList<>();
      // The lists are shared with the adapters and listeners, so they are only cleared and
      // refilled in place, never reassigned.
      Handler mHandler = new Handler();
      // The Handler is created on the main thread, so the runnable runs later on the same thread
      // and the database reads still happen there.
      mHandler.post(new Runnable() {
         public void run() {
            // Only territories are loaded up front; buildings and floors come from the listeners.
            territoryList.addAll(DBTerritory.getAllTerritoriesWithDefault(VehicleBatchForm.this, 0));
            //---------------
            final SpinAdapter<Territory> territoryAdapter = new SpinAdapter<>(VehicleBatchForm.this, R.layout.spinner_item, territoryList);
            final SpinAdapter<Building> buildingAdapter = new SpinAdapter<>(VehicleBatchForm.this, R.layout.spinner_item, buildingList);
            final SpinAdapter<Floor> floorAdapter = new SpinAdapter<>(VehicleBatchForm.this, R.layout.spinner_item, floorList);
            sTerritory.setAdapter(territoryAdapter);
            sBuilding.setAdapter(buildingAdapter);
            sFloor.setAdapter(floorAdapter);
            // Unlike the building and floor listeners, nothing here compares against the held ID,
            // so every territory report, including the spinner's first one after layout, reloads
            // the buildings and clears both lower levels.
            sTerritory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  Territory territory = territoryList.get(position);
                  property_selected = territory.getID();
                  building_selected = 0;
                  floor_selected = 0;
                  // No building is chosen after a territory change, so the floor list is emptied
                  // rather than refilled.
                  sFloor.setSelection(0, true);
                  floorList.clear();
                  floorAdapter.notifyDataSetChanged();
                  // The building position is reset before the list is refilled, so the spinner
                  // does not keep a position from the old territory's list.
                  sBuilding.setSelection(0, true);
                  buildingList.clear();
                  buildingList.addAll(DBBuilding.getAllBuildingsWithDefault(VehicleBatchForm.this, territory.getID(), 0));
                  buildingAdapter.notifyDataSetChanged();
               }
               public void onNothingSelected(AdapterView<?> parentView) { }
            });
            sBuilding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  Building building = buildingList.get(position);
                  building_selected = building.getID();
                  // A new building always clears the floor, so Next stays blocked until a floor is
                  // picked again.
                  floor_selected = 0;
                  sFloor.setSelection(0, true);
                  floorList.clear();
                  // The floor list is refilled for the building picked; the default entry is
                  // loaded alongside its floors.
                  floorList.addAll(DBFloor.getAllFloorsWithDefault(VehicleBatchForm.this, building.getID(), 0));
                  floorAdapter.notifyDataSetChanged();
               }
               public void onNothingSelected(AdapterView<?> parentView) { }
            });
            sFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  Floor floor = floorList.get(position);
                  // The only place floor_selected gets a non-zero value, which onClick and
                  // handleIntent test.
                  floor_selected = floor.getID();
               }
               public void onNothingSelected(AdapterView<?> parentView) { }
            });
         }
      });
   }
   //*****************************************************************************************************************************
   @Override
   public void onClick(View v) {
      DBUser.crash_log_entry(this, "VehicleBatchForm > onClick()");
      switch (v.getId()) {
         case R.id.bNext:
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = app_preferences.edit();
            // Stored as 1 or 0 rather than passed as an extra. VehicleBatchScan reads it after
            // each accepted scan to decide whether to open VehicleActivityRegular.
            if (cbChengeServices.isChecked()) { editor.putInt("ChengeServices", 1); }
            else { editor.putInt("ChengeServices", 0); }
            editor.commit();
            //------------------
            String description = etDescription.getText().toString();
            //================================================================================================================
            if (floor_selected <= 0) {
               AlertDialog.Builder builder = new AlertDialog.Builder(VehicleBatchForm.this);
               builder.setTitle(getString(R.string.input_needed));
               builder.setMessage(getString(R.string.select_location_first));
               builder.create();
               builder.show();
            }
            else {
               // VehicleBatchScan reads these extras by the same keys. No project, notes or
               // status are chosen here: 0, "" and -1 leave those untouched there.
               Intent scan_intent = new Intent(this, VehicleBatchScan.class);
               scan_intent.putExtra("floor_selected", floor_selected);
               scan_intent.putExtra("description", description);
               scan_intent.putExtra("project_selected", 0);
               scan_intent.putExtra("notes", "");
               scan_intent.putExtra("status", -1);
               startActivity(scan_intent);
               overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            break;
      }
   }
   //*****************************************************************************************************************************
   @Override
   protected void onResume() {
      super.onResume();
      // The static helpers of VehicleBatchProject route tag taps to this screen's onNewIntent
      // while it is in front.
      if (nfc_working) { VehicleBatchProject.setupForegroundDispatch(this, mNfcAdapter); }
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      editor.putString("cur_activity", "VehicleBatchForm");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchForm > onResume()");
      //========================================================================================================================

      int highest_permission_level = app_preferences.getInt("highest_permission_level",0);

      // Permission levels 0 and 1 close this screen, and a missing preference reads as 0.
      switch (highest_permission_level) {
         case 0: finish(); break;
         case 1: finish(); break;
      }

      // finish() does not end this method, so this check still runs for levels 0 and 1.
      DBUser.check_user_activity(this);
   }
   //*****************************************************************************************************************************
   @Override
   protected void onPause() {
      super.onPause();
      // Dispatch is released on every pause, matching the setup in each onResume.
      if (nfc_working) { VehicleBatchProject.stopForegroundDispatch(this, mNfcAdapter); }
      DBUser.crash_log_entry(this, "VehicleBatchForm > onPause()");
   }
   //*****************************************************************************************************************************
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Tags delivered by foreground dispatch while this screen is in front arrive here.
      handleIntent(intent);
   }
   //=========================================================================================================
   private void handleIntent(Intent intent) {
      // Tags tapped here are not processed. The user is only prompted to pick a floor or press
      // Next.
      if (floor_selected <= 0) {
         Toast.makeText(this, getString(R.string.select_location_first),Toast.LENGTH_LONG).show();
      }
      else {
         Toast.makeText(this, getString(R.string.press_next),Toast.LENGTH_LONG).show();
      }
   }



   //*****************************************************************************************************************************
   //* Listeners
   //*****************************************************************************************************************************
   private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Only closes this screen; screens above it handle the same broadcast themselves.
         finish();
      }
   };
   //*****************************************************************************************************************************
   private final BroadcastReceiver finish1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Closes this screen; VehicleBatchForm stays open underneath VehicleBatchScan until this
         // broadcast or "shutdown" arrives.
         finish();
      }
   };
}
