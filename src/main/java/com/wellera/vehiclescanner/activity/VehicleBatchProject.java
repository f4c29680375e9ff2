/*
 * Collects the settings for a batch of tag scans (a project, an optional status with notes, a
 * description and a change-services flag) and hands them to VehicleBatchScan when Next is pressed.
 * onCreate wires the views and loads the project spinner. The status radios write the shared
 * status field through focus listeners, and onClick validates the form before it launches the scan
 * screen. While resumed, the screen holds NFC foreground dispatch, so tag taps arrive through
 * onNewIntent and only show a hint. Two receivers, registered in onCreate and released in
 * onDestroy, close the screen on "shutdown" or "finish_activity".
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleBatchProject extends Activity implements View.OnClickListener {

   public static final String MIME_TEXT_PLAIN = "text/plain";
   public static final String TAG = "NfcDemo";
   Context context;
   EditText etNotes;
   EditText etDescription;
   Spinner sProject;
   RadioButton rgStatus_RequiresService;
   RadioButton rgStatus_AllInOrder;
   RadioButton rgStatus_AttentionRequired;
   RadioButton rgOutForMaintenance;
   TextView tvProject;
   /**
    * Id of the project at the spinner's current position, set by the listener in setUpForm and
    * sent as the "project_selected" extra; it stays 0 until a selection event fires.
    */
   public int project_selected = 0;
   private String Label_Project = "";
   TextView tvMoreOptions;
   LinearLayout llMoreOptions;
   LinearLayout llBlank1;
   /**
    * Records which of llBlank1 and llMoreOptions is visible; each tvMoreOptions click flips it and
    * swaps the two layouts.
    */
   boolean more_options_shown = false;
   /**
    * Its checked state is not passed as an extra: Next saves it to the "ChengeServices"
    * preference, which VehicleBatchScan reads back on every saved scan.
    */
   public CheckBox cbChengeServices;
   /**
    * A value of -1 means no status was picked; otherwise it is 6, 2, 1 or 4, from whichever radio
    * last gained focus. The scan screen creates an inspection only when the value is above 0.
    */
   int status = -1;


   private NfcAdapter mNfcAdapter;
   /**
    * True only when an adapter exists and is enabled at creation; it gates the dispatch calls in
    * onResume and onPause, so they always receive a non-null adapter.
    */
   boolean nfc_working = false;
   //*****************************************************************************************************************************
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.vehicle_batch_project);
      context = this;
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      // Stores this screen as the current activity in default preferences; onResume writes the
      // same value again, so coming back from the scan screen restores it.
      editor.putString("cur_activity", "VehicleBatchProject");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchProject > onCreate()");
      //========================================================================================================================
      //==========================
      Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            DBUser.crash_log_event(context, t, e);
            onPause();
            finishAndRemoveTask();
         }
      }));
      //==========================
      registerReceiver(shutdown1, new IntentFilter("shutdown"));
      sProject = findViewById(R.id.sProject);
      cbChengeServices = findViewById(R.id.cbChengeServices);
      llMoreOptions = findViewById(R.id.llMoreOptions);
      llBlank1 = findViewById(R.id.llBlank1);
      tvMoreOptions = findViewById(R.id.tvMoreOptions);
      tvMoreOptions.setOnClickListener(this);
      Button bbNext = findViewById(R.id.bNext);
      bbNext.setOnClickListener(this);
      Label_Project = app_preferences.getString("Label_Project", "");
      // The stored label replaces the layout's project caption only when it has more than one
      // character; an empty or one-character value keeps the layout text.
      if (Label_Project.length() > 1) {
         tvProject = findViewById(R.id.tvProject);
         tvProject.setText(Label_Project);
      }

      rgStatus_AttentionRequired = findViewById(R.id.radio6);
      rgStatus_AttentionRequired.setFocusable(true);
      rgStatus_AttentionRequired.setFocusableInTouchMode(true);
      // Status is chosen through focus, not checked-change events. Focusable-in-touch-mode makes a
      // tap give focus, and each listener sets status and unchecks the other three radios by hand,
      // so exactly one shows as checked. The listeners refer to radios assigned further down,
      // which is fine because they only run after onCreate.
      rgStatus_AttentionRequired.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
               status = 6;
               rgStatus_AttentionRequired.setChecked(true);
               rgStatus_RequiresService.setChecked(false);
               rgStatus_AllInOrder.setChecked(false);
               rgOutForMaintenance.setChecked(false);
            }
         }
      });
      // "All in order" radio, mapped to status 2 with the same unchecking pattern.
      rgStatus_AllInOrder = findViewById(R.id.radio2);
      rgStatus_AllInOrder.setFocusable(true);
      rgStatus_AllInOrder.setFocusableInTouchMode(true);
      rgStatus_AllInOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
               status = 2;
               rgStatus_AttentionRequired.setChecked(false);
               rgStatus_RequiresService.setChecked(false);
               rgStatus_AllInOrder.setChecked(true);
               rgOutForMaintenance.setChecked(false);
            }
         }
      });
      // Maps to status 1.
      rgStatus_RequiresService = findViewById(R.id.radio1);
      rgStatus_RequiresService.setFocusable(true);
      rgStatus_RequiresService.setFocusableInTouchMode(true);
      rgStatus_RequiresService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
               status = 1;
               rgStatus_AttentionRequired.setChecked(false);
               rgStatus_RequiresService.setChecked(true);
               rgStatus_AllInOrder.setChecked(false);
               rgOutForMaintenance.setChecked(false);
            }
         }
      });
      // Maps to status 4.
      rgOutForMaintenance = findViewById(R.id.radio4);
      rgOutForMaintenance.setFocusable(true);
      rgOutForMaintenance.setFocusableInTouchMode(true);
      rgOutForMaintenance.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         @Override
         public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
               status = 4;
               rgStatus_AttentionRequired.setChecked(false);
               rgStatus_RequiresService.setChecked(false);
               rgStatus_AllInOrder.setChecked(false);
               rgOutForMaintenance.setChecked(true);
            }
         }
      });
      etNotes = findViewById(R.id.etNotes);
      etDescription = findViewById(R.id.etDescription);
      // Must follow the lookup of sProject, because the posted runnable sets its adapter.
      setUpForm();
      mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
      // A missing or disabled adapter leaves nfc_working false, so no dispatch is set up and tag
      // taps are not routed here.
      if (mNfcAdapter != null && mNfcAdapter.isEnabled()) { nfc_working = true; }
      // Paired with the second unregisterReceiver in onDestroy; VehicleBatchScan's Done button and
      // toast_complete send this action.
      registerReceiver(finish1, new IntentFilter("finish_activity"));
   }
   //*****************************************************************************************************************************
   private void setUpForm() {
      DBUser.crash_log_entry(this, "VehicleBatchProject > setUpForm()");
      // One list is shared by the adapter and the selection listener, so the position passed to
      // onItemSelected indexes the same rows the spinner shows.
      final List<Project> projectList = new ArrayList<>();
      Handler mHandler = new Handler();
      // Posting to a Handler built on the UI thread defers the database query and adapter setup
      // until after onCreate returns, still on the UI thread.
      mHandler.post(new Runnable() {
         public void run() {
            projectList.addAll(DBProject.getAllProjectsWithDefault(VehicleBatchProject.this, 0));
            //---------------
            sProject.setAdapter(new SpinAdapter<>(VehicleBatchProject.this, R.layout.spinner_item, projectList));
            sProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  Project project = projectList.get(position);
                  // Only the row's id is kept; nothing else from the Project is passed on.
                  project_selected = project.getID();
               }
               public void onNothingSelected(AdapterView<?> parentView) { }
            });
         }
      });
   }
   //*****************************************************************************************************************************
   @Override
   public void onClick(View v) {
      DBUser.crash_log_entry(this, "VehicleBatchProject > onClick()");
      switch (v.getId()) {
         case R.id.bNext:
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = app_preferences.edit();
            // Goes through preferences rather than the intent, because VehicleBatchScan reads it
            // from there for each tag it saves.
            if (cbChengeServices.isChecked()) { editor.putInt("ChengeServices", 1); }
            else { editor.putInt("ChengeServices", 0); }
            editor.commit();
            //------------------
            String notes = etNotes.getText().toString();
            String description = etDescription.getText().toString();
            //================================================================================================================
            if (sProject.getSelectedItemId() <= 0) {
               AlertDialog.Builder builder = new AlertDialog.Builder(VehicleBatchProject.this);
               builder.setTitle(getString(R.string.input_needed));
               builder.setMessage(getString(R.string.select_project_first));
               builder.create();
               builder.show();
            }
            else if (!notes.isEmpty() && status == -1) {
               AlertDialog.Builder builder = new AlertDialog.Builder(VehicleBatchProject.this);
               builder.setTitle(getString(R.string.input_needed));
               builder.setMessage(getString(R.string.select_status_first));
               builder.create();
               builder.show();
            }
            else {
               // Notes, description and status travel as extras; floor is not sent, so
               // VehicleBatchScan's floor_selected stays 0.
               Intent scan_intent = new Intent(this, VehicleBatchScan.class);
               scan_intent.putExtra("project_selected", project_selected);
               scan_intent.putExtra("notes",notes);
               scan_intent.putExtra("description",description);
               scan_intent.putExtra("status",status);
               startActivity(scan_intent);
               overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            break;
         case R.id.tvMoreOptions:
            DBUser.crash_log_entry(context, "VehicleBatchProject > Click - MoreOptions()");
            // Toggles the extra options; llBlank1 takes the place of llMoreOptions while they are
            // hidden.
            if (more_options_shown) {
               more_options_shown = false;
               llBlank1.setVisibility(View.VISIBLE);
               llMoreOptions.setVisibility(View.GONE);
            }
            else {
               more_options_shown = true;
               llBlank1.setVisibility(View.GONE);
               llMoreOptions.setVisibility(View.VISIBLE);
            }
            break;
      }
   }
   //*****************************************************************************************************************************
   @Override
   protected void onResume() {
      super.onResume();
      // Dispatch is enabled on every resume and dropped in onPause, since foreground dispatch only
      // applies while the activity is in front.
      if (nfc_working) { setupForegroundDispatch(this, mNfcAdapter); }
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      editor.putString("cur_activity", "VehicleBatchProject");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchProject > onResume()");
      //========================================================================================================================

      int user_id = app_preferences.getInt("user_id",0);
      int highest_permission_level = app_preferences.getInt("highest_permission_level",0);

      // Permission levels 0 and 1 close the screen immediately; any other value lets it stay.
      switch (highest_permission_level) {
         case 0: finish(); break;
         case 1: finish(); break;
      }

      DBUser.check_user_activity(this);
   }
   //*****************************************************************************************************************************
   @Override
   protected void onPause() {
      super.onPause();
      if (nfc_working) { stopForegroundDispatch(this, mNfcAdapter); }
      DBUser.crash_log_entry(this, "VehicleBatchForm > onPause()");
   }
   //*****************************************************************************************************************************
   @Override
   protected void onDestroy() {
      // Both receivers registered in onCreate must be released here, or the activity would be
      // leaked through them.
      super.onDestroy();
      unregisterReceiver(shutdown1);
      unregisterReceiver(finish1);
   }
   //*****************************************************************************************************************************
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      handleIntent(intent);
   }
   //=========================================================================================================
   private void handleIntent(Intent intent) {
      // Any new intent, in practice a tag delivered by foreground dispatch, only produces a hint:
      // pick a project first, or press Next to start scanning. No tag data is read on this screen.
      if (sProject.getSelectedItemId() <= 0) {
         Toast.makeText(this, getString(R.string.select_project_first),Toast.LENGTH_LONG).show();
      }
      else {
         Toast.makeText(this, getString(R.string.press_next),Toast.LENGTH_LONG).show();
      }
   }



   //*****************************************************************************************************************************
   public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
      // Targets the caller's own class with SINGLE_TOP, so a dispatched tag reaches the running
      // instance through onNewIntent instead of starting a new copy.
      final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // FLAG_MUTABLE lets the system add the tag extras to this PendingIntent when it fires.
      final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

      // Fallback for callers that pass null; this class only calls it when nfc_working is true.
      if (adapter == null) { adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext()); }

      // Null filters and null tech lists make the dispatch a wildcard, so every tag goes to this
      // activity while it is resumed.
      adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
   }

   //*****************************************************************************************************************************
   public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
      // Tolerates a null adapter, so callers need not check it themselves.
      if (adapter != null) { adapter.disableForegroundDispatch(activity); }
   }
   //*****************************************************************************************************************************
   //* Listeners
   //*****************************************************************************************************************************
   private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         finish();
      }
   };
   //*****************************************************************************************************************************
   private final BroadcastReceiver finish1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         finish();
      }
   };
}
