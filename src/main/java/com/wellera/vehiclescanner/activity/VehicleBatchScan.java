/*
 * Receives the batch settings from VehicleBatchProject as extras and applies them to each NFC tag
 * scanned while this screen is open. Each intent, at launch or through onNewIntent, goes to
 * handleIntent. For an NDEF text tag, it reduces the first record's payload to digits, looks the
 * code up, then updates the vehicle and may queue an inspection and open VehicleActivityRegular.
 * The Done button closes both batch screens through the "finish_activity" broadcast, optionally
 * asking for a sync first. NFC foreground dispatch is held between onResume and onPause, gated by
 * nfc_working from onCreate.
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
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle1;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.model.VehicleInspection;
import com.rapidevac.nfc.R;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class VehicleBatchScan extends Activity {

   public static final String MIME_RAPIDEVAC = "text/rapidevac";
   public static final String MIME_TEXT_PLAIN = "text/plain";
   public static final String TAG = "NfcDemo";

   Context context;

   //*****************************************************************************************************************************
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.vehicle_batch_scan);
      context = this;


      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      // Marks this screen as the current activity; onResume repeats it.
      editor.putString("cur_activity", "VehicleBatchScan");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchScan > onCreate()");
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

      //=====================================================================
      Intent thisIntent = getIntent();
      // From VehicleBatchProject no "floor_selected" extra arrives, so floor_selected is 0 and the
      // floor and description updates are skipped. Status is always sent, so it arrives as -1 when
      // none was picked.
      project_selected = thisIntent.getIntExtra("project_selected",0);
      floor_selected = thisIntent.getIntExtra("floor_selected",0);
      status = thisIntent.getIntExtra("status",0);
      // Either string is null if its extra is absent.
      notes = thisIntent.getStringExtra("notes");
      description = thisIntent.getStringExtra("description");

      //---------------------------------------------------------------------

      View bDone = findViewById(R.id.btn);
      bDone.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Auto_Sync only adds a "sync_needed" broadcast; the screens close either way.
            int Auto_Sync = app_preferences.getInt("Auto_Sync",0);
            if (Auto_Sync == 1) {
               sendBroadcast(new Intent("sync_needed"));
            }
            // Closes VehicleBatchProject through its finish1 receiver, then this screen, ending
            // the batch flow.
            sendBroadcast(new Intent("finish_activity"));
            finish();
         }
      });
      //=====================================================================
      ImageView anim = findViewById(R.id.myanimation);
      final AnimationDrawable myAnimationDrawable = (AnimationDrawable) anim.getDrawable();
      // Posting the start makes it run after the view is attached, instead of during onCreate.
      anim.post(new Runnable() {
         @Override
         public void run() {
            myAnimationDrawable.start();
         }
      });
      //=====================================================================

      mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
      // Only the last branch sets nfc_working; the other two just show a toast, and the screen
      // stays usable without dispatch.
      if (mNfcAdapter == null) { Toast.makeText(this, getString(R.string.no_nfc),Toast.LENGTH_LONG).show(); }
      else if (!mNfcAdapter.isEnabled()) { Toast.makeText(this, getString(R.string.nfc_disabled),Toast.LENGTH_LONG).show(); }
      else { nfc_working = true; }
      // The launch intent from VehicleBatchProject has no action, so this call acts only when the
      // screen was started by an NDEF_DISCOVERED intent.
      handleIntent(getIntent());
   }
   //*****************************************************************************************************************************
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      handleIntent(intent);
   }
   //*****************************************************************************************************************************
   public int floor_selected = 0;
   public int project_selected = 0;
   public String notes = "";
   public String description = "";


   public int status = -1;

   /**
    * Digits-only code from the most recent tag; it is set to null before each parse and reassigned
    * only if decoding succeeds.
    */
   public String scanResult = "";

   private void handleIntent(Intent intent) {
      DBUser.crash_log_entry(this, "VehicleBatchScan > handleIntent()");

      String action = intent.getAction();
      // Intents with any other action are ignored without a toast.
      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
         //===============================================================================================================
         Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); v.vibrate(250);
         //===============================================================================================================
         String type = intent.getType();
         // Only text/plain tags are read; any other MIME type gets the not-recognized toast.
         if (MIME_TEXT_PLAIN.equals(type)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
               scanResult = null;
               NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
               for (int i = 0; i < rawMsgs.length; i++) { msgs[i] = (NdefMessage) rawMsgs[i]; }
               // Only the first message is used, and below only its first record.
               NdefMessage msg = msgs[0];
               //--------------------
               //Read the payload and get rid of all non-digits
               try { scanResult = new String(msg.getRecords()[0].getPayload(), StandardCharsets.UTF_8).replaceAll("[^0-9]", ""); }
               catch (Exception e)  { e.printStackTrace(); }
               //--------------------
               //***************************************************************************************************************
               //Check Validity and Perform Action
               //---------------------------------------------------------------------------------------------------------------
               int BarCode_exists = DBVehicle1.BarCode_exists(this, scanResult);
               //---------------------------------------------------------------------------------------------------------------
               if (scanResult.startsWith("0")) {
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               else if (scanResult.contains("[a-zA-Z]+")) {
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               else if ((scanResult.length() >= 6) && (scanResult.length() <= 20)) {
                  //----------------------
                  if (BarCode_exists == 1) {
                     // The description is written only together with a floor, so it is skipped
                     // when no floor was passed in.
                     if (floor_selected > 0) {
                        DBVehicle1.updateFloorFK(this, scanResult, floor_selected);
                        if (!description.isEmpty()) { DBVehicle1.updateDescription(this, scanResult, description); }
                     }
                     // The project is reassigned only when one was selected; 0 leaves the
                     // vehicle's project untouched.
                     if (project_selected > 0) { DBVehicle1.updateProjectFK(this, scanResult, project_selected); }
                     //---------
                     //Get The User ID
                     SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
                     // Written by VehicleBatchProject's Next button; 1 opens the services screen
                     // after each saved scan.
                     int ChengeServices = app_preferences.getInt("ChengeServices",0);
                     // Defaults to 0 when no user id is stored.
                     int user_id = app_preferences.getInt("user_id",0);
                     // An inspection is recorded only when a status was picked; with -1 the scan
                     // only updates the vehicle.
                     if (status > 0) {
                        VehicleInspection vi = new VehicleInspection();
                        vi.setVehicle_barcode(scanResult);
                        ///------------------
                        String date = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
                        vi.setDate_modified(date);
                        vi.setDate_Scanned(date);
                        vi.setNotes(notes);
                        vi.setStatus(status);
                        vi.setDate_synced(null);
                        vi.setUser_Id(user_id);
                        vi.setPermission_Level(1);

                        // Written to the temporary inspection store through DBVehicleInspection.
                        DBVehicleInspection.createTempVehicleInspection(this, vi);
                     }
                     // Shown for every known code, whether or not an inspection was created.
                     Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                     //-------------------------------------------------------------------------------------------
                     SharedPreferences.Editor editor = app_preferences.edit();
                     // Set after any saved scan, with or without an inspection.
                     editor.putInt("Sync_On_Logout", 1);
                     editor.commit();
                     //-------------------------------------------------------------------------------------------
                     if (ChengeServices == 1) {
                        // Opens VehicleActivityRegular for the scanned code each time; this screen
                        // stays beneath it.
                        Intent i = new Intent(this,VehicleActivityRegular.class);
                        i.putExtra("barcode", scanResult);
                        i.putExtra("Use_Last_Date", true);
                        i.putExtra("close_on_next", true);
                        i.putExtra("Equipment_Type_FK", 0);
                        startActivity(i);
                     }
                  }
                  else {
                     // Code is well-formed but BarCode_exists did not return 1.
                     Toast.makeText(this, getString(R.string.tag_not_in_use), Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  // Length outside the 6 to 20 digit range.
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               //***************************************************************************************************************
            } else {
               // The intent carried no NDEF messages.
               Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
         }
      }
   }
   //*****************************************************************************************************************************
   public void toast_catchall() {
      // Uses a fixed English string rather than a string resource.
      Toast.makeText(this, "Issue with Smart Tag", Toast.LENGTH_LONG).show();
   }

   //*****************************************************************************************************************************
   public void toast_complete() {
      // Success dialog. "Go home" broadcasts "finish_activity" and closes this screen; "replace
      // another" closes only this screen.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.success));
      builder.setMessage(getString(R.string.tag_replaced));
      builder.setPositiveButton(getString(R.string.go_home), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            sendBroadcast(new Intent("finish_activity"));
            finish();
         }
      });
      builder.setNegativeButton(getString(R.string.replace_another), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            finish();
         }
      });
      builder.show();
   }
   //*****************************************************************************************************************************

   private NfcAdapter mNfcAdapter;
   boolean nfc_working = false;


   public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
      // Same construction as in VehicleBatchProject: a SINGLE_TOP intent to the caller's own
      // class, so tags come back through onNewIntent.
      final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

      // FLAG_MUTABLE lets the system fill in the tag extras when it sends the intent.
      final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

      if (adapter == null) { adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext()); }

      // Null filters and tech lists make this a wildcard dispatch for every tag.
      adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
   }


   //========================================================================================================
   public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
      // Safe to call with a null adapter; nothing happens then.
      if (adapter != null) { adapter.disableForegroundDispatch(activity); }
   }
   //*****************************************************************************************************************************
   @Override
   protected void onResume() {
      super.onResume();
      // Dispatch is held only while this screen is resumed and released in onPause.
      if (nfc_working) { setupForegroundDispatch(this, mNfcAdapter); }
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      editor.putString("cur_activity", "VehicleBatchScan");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleBatchScan > onResume()");
      //========================================================================================================================
      DBUser.check_user_activity(this);
   }
   //*****************************************************************************************************************************
   @Override
   protected void onPause() {
      super.onPause();
      // Releasing dispatch here matches the enable in onResume; the crash handler also calls
      // onPause for this reason.
      if (nfc_working) { stopForegroundDispatch(this, mNfcAdapter); }
      DBUser.crash_log_entry(this, "VehicleBatchScan > onPause()");
   }
   //*****************************************************************************************************************************
   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Only shutdown1 is registered by this screen, so it is the only receiver to release.
      unregisterReceiver(shutdown1);
   }
   //*****************************************************************************************************************************
   private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         finish();
      }
   };
}
