/*
 * Replaces the tag number of one piece of equipment with the number read from a newly tapped NFC
 * tag. onCreate records the screen in preferences, installs a crash handler, reads old_barcode
 * from the launching intent and checks the NFC adapter. onResume and onPause start and stop
 * foreground dispatch, so tag taps arrive through onNewIntent. The launching intent and each new
 * intent go through handleIntent, which keeps only the digits of the first record, validates them
 * and calls DBVehicle1.updateBarCode. On success it sets the sync flag, may broadcast sync_needed,
 * and shows the completion dialog.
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
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle1;
import com.rapidevac.nfc.R;

import java.nio.charset.StandardCharsets;

/**
 * Second step of replacing a damaged tag. VehicleReplaceForm hands over the barcode of the chosen
 * equipment as "old_barcode"; the next unused tag tapped here takes its place in the vehicle,
 * inspection and photo rows.
 */
public class VehicleReplaceScan extends Activity {

   public static final String MIME_RAPIDEVAC = "text/rapidevac";
   public static final String MIME_TEXT_PLAIN = "text/plain";
   public static final String TAG = "NfcDemo";

   Context context;
   TextView tvInstructions;

   public String old_barcode = "";
   public String scanResult = "";

   //*****************************************************************************************************************************
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.vehicle_replace_scan);
      context = this;

      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      // cur_activity is written here and again in every onResume, so the stored value is current
      // each time this screen comes back to the front.
      editor.putString("cur_activity", "VehicleReplaceScan");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleReplaceScan > onCreate()");
      //========================================================================================================================

      //==========================
      Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread t, Throwable e) {
            // The handler logs the thread and throwable through DBUser, then calls onPause so
            // foreground dispatch is stopped when NFC was working, and then closes the whole task.
            DBUser.crash_log_event(context, t, e);
            onPause();
            finishAndRemoveTask();
         }
      }));
      //==========================
      registerReceiver(shutdown1, new IntentFilter("shutdown"));

      // getStringExtra gives null when the extra is absent; the value is only compared and passed
      // to DBVehicle1 in handleIntent.
      old_barcode = getIntent().getStringExtra("old_barcode");

      //---------------------------------------------------------------------
      // Done goes back to the list without replacing anything.
      findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      //=====================================================================
      ImageView anim = findViewById(R.id.myanimation);
      // The cast requires the image's drawable to be an AnimationDrawable; start is posted to the
      // view so it runs on the UI thread after onCreate has returned.
      final AnimationDrawable myAnimationDrawable = (AnimationDrawable) anim.getDrawable();
      anim.post(new Runnable() {
         @Override
         public void run() {
            myAnimationDrawable.start();
         }
      });
      //=====================================================================
      tvInstructions = findViewById(R.id.tvInstructions);
      tvInstructions.setText(getString(R.string.tap_new_tag));

      // nfc_working stays false when the device has no adapter or NFC is switched off; onResume
      // and onPause then skip foreground dispatch and the user sees only the toast.
      mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
      if (mNfcAdapter == null) { Toast.makeText(this, getString(R.string.no_nfc),Toast.LENGTH_LONG).show(); }
      else if (!mNfcAdapter.isEnabled()) { Toast.makeText(this, getString(R.string.nfc_disabled),Toast.LENGTH_LONG).show(); }
      else { nfc_working = true; }
      // A tag that started this screen is processed at once; an intent without the NDEF_DISCOVERED
      // action, such as a plain launch, does nothing in handleIntent.
      handleIntent(getIntent());
   }
   //*****************************************************************************************************************************
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // While foreground dispatch is active, each tapped tag is delivered here to the running
      // screen.
      handleIntent(intent);
   }
   //*****************************************************************************************************************************
   private void handleIntent(Intent intent) {
      DBUser.crash_log_entry(this, "VehicleReplaceScan > handleIntent()");

      String action = intent.getAction();
      // Any other action returns silently; the 250 ms vibration happens for every discovered NDEF
      // tag, before its type is checked.
      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
         //===============================================================================================================
         Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); v.vibrate(250);
         //===============================================================================================================
         String type = intent.getType();
         // Only text/plain tags are read; any other MIME type gets the not-recognized toast.
         if (MIME_TEXT_PLAIN.equals(type)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
               // Cleared before each read so the number from an earlier tap is not reused.
               scanResult = null;
               NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
               for (int i = 0; i < rawMsgs.length; i++) { msgs[i] = (NdefMessage) rawMsgs[i]; }
               // Only the first record of the first message is read. A text record's payload holds
               // a status byte and language code before the text, e.g. status byte, "en",
               // "4821937"; removing non-digits leaves "4821937".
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
                  // A leading zero is refused at any length, e.g. "0482193".
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               else if (scanResult.contains("[a-zA-Z]+")) {
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               else if ((scanResult.length() >= 6) && (scanResult.length() <= 20)) {
                  //----------------------
                  // The new tag must be a blank one: the old tag itself or a tag of other
                  // equipment is refused.
                  if (scanResult.equals(old_barcode) || BarCode_exists == 1) {
                     // A BarCode_exists result of 1 counts as in use. Tapping the old tag again is
                     // refused separately, so replacing a number with itself never reaches the
                     // database.
                     Toast.makeText(this, getString(R.string.tag_already_in_use), Toast.LENGTH_LONG).show();
                  }
                  else {
                     // updateBarCode must return exactly 1 for success; any other value shows the
                     // catch-all toast and leaves the preferences untouched.
                     int result = DBVehicle1.updateBarCode(this, old_barcode, scanResult);
                     if (result == 1) {
                        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = app_preferences.edit();
                        // Sync_On_Logout is set to 1 after each successful replace; sync_needed is
                        // broadcast right away only when Auto_Sync is 1, otherwise only the flag
                        // is left set.
                        editor.putInt("Sync_On_Logout", 1);
                        editor.commit();
                        if (app_preferences.getInt("Auto_Sync",0) == 1) {
                           sendBroadcast(new Intent("sync_needed"));
                        }
                        // The dialog opens only after the database and preference updates, so both
                        // of its buttons keep the replacement.
                        toast_complete();
                     }
                     else {
                        toast_catchall();
                     }
                  }
               }
               else {
                  // Reached for fewer than 6 or more than 20 digits, e.g. "48219" with 5 digits.
                  Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
               }
               //***************************************************************************************************************
            } else {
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
      // Shown when updateBarCode returns anything but 1; the text is fixed English, not a string
      // resource.
      Toast.makeText(this, "Issue with processing request", Toast.LENGTH_LONG).show();
   }

   //*****************************************************************************************************************************
   /**
    * Go home closes this screen and VehicleReplaceForm, which listens for "finish_activity";
    * replace another returns to the list.
    */
   public void toast_complete() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.success));
      builder.setMessage(getString(R.string.tag_replaced));
      builder.setPositiveButton(getString(R.string.go_home), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // The broadcast goes out before finish, so listeners close together with this screen.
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
   /**
    * Set only in onCreate; it decides whether onResume and onPause touch mNfcAdapter, which is
    * null on a device without NFC.
    */
   boolean nfc_working = false;

   //*****************************************************************************************************************************
   @Override
   protected void onResume() {
      super.onResume();
      // Uses the static helpers of VehicleBatchScan, paired with the stop call in onPause, so tags
      // reach onNewIntent only while this screen is in front.
      if (nfc_working) { VehicleBatchScan.setupForegroundDispatch(this, mNfcAdapter); }
      //========================================================================================================================
      //Update Location
      SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = app_preferences.edit();
      editor.putString("cur_activity", "VehicleReplaceScan");
      editor.commit();
      DBUser.crash_log_entry(this, "VehicleReplaceScan > onResume()");
      //========================================================================================================================
      // if permission level is not set, close this screen
      if (app_preferences.getInt("Permission_Level", 0) == 0) { finish(); }
      // finish does not return at once, so with Permission_Level 0 this user activity check still
      // runs.
      DBUser.check_user_activity(this);
   }
   //*****************************************************************************************************************************
   @Override
   protected void onPause() {
      super.onPause();
      // Dispatch must be stopped before the screen leaves the foreground; the same nfc_working
      // guard keeps a null adapter from being used.
      if (nfc_working) { VehicleBatchScan.stopForegroundDispatch(this, mNfcAdapter); }
      DBUser.crash_log_entry(this, "VehicleReplaceScan > onPause()");
   }
   //*****************************************************************************************************************************
   private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Any "shutdown" broadcast closes this screen; the receiver is registered in onCreate.
         finish();
      }
   };
}
