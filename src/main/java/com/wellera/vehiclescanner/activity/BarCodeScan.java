/*
 * Scans barcodes through the back camera and sends each scanned code to a vehicle screen chosen by
 * the stored permission levels. onCreate builds the detector and camera source, starts the preview
 * once the surface exists and camera permission is granted, and installs a processor that hands
 * detections to the UI thread. The first accepted detection vibrates, keeps the raw value and
 * calls selection_made, which looks the vehicle up and then offers a reset and sync, or opens an
 * add, view or inspection screen. While the screen is resumed, NFC foreground dispatch keeps tag
 * scans here and only shows a message.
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
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import java.io.IOException;

public class BarCodeScan extends Activity implements View.OnClickListener{

	// global vars
	BarcodeDetector barcodeDetector;
	/**
	 * Built only in onCreate on a fresh start, and set back to null once onPause releases it, so
	 * later code checks for null first.
	 */
	CameraSource cameraSource  = null;
	SurfaceView cameraView;
	Button bBack;
	SharedPreferences app_preferences;
	Vehicle vehicle;
	Context context;
	/**
	 * Both levels are read from preferences in onCreate and default to 0; only the value 2 changes
	 * which branch selection_made takes.
	 */
	int Permission_Level = 0, highest_permission_level = 0;
	/**
	 * reset_needed is assigned only for vehicles that already exist, so otherwise it keeps the
	 * value from an earlier call in this instance.
	 */
	boolean newVehicle = false, reset_needed = false;
	String scanResult = null;
	/**
	 * detector_blocked starts false so the first detection is accepted; camera_started turns true
	 * only after start() returns with the permission granted.
	 */
	boolean detector_blocked = false, camera_started = false;
	
	// closes this activity when a shutdown broadcast arrives
    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcodescan);
		context = this;
    	
        // save this activity name
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("cur_activity", "BarCodeScan");
        editor.commit();

		DBUser.crash_log_entry(this, "BarCodeScan > onCreate()");

		// uncaught exception handler variable
		Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				DBUser.crash_log_event(context, thread, ex);
				onPause();
				finishAndRemoveTask();
			}
		};

		// set the default uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(_unCaughtExceptionHandler));
		
        // setup the shutdown listener
		registerReceiver(this.shutdown1, new IntentFilter("shutdown"));	
		
		// connecting the layout items to the variables
		if (savedInstanceState == null) {
				
			// Views, camera and detector are set up only when there is no saved state, so a
			// recreated instance has none of them.
			bBack = findViewById(R.id.bBack);
			bBack.setOnClickListener(this);
			
			Permission_Level = app_preferences.getInt("Permission_Level", 0);	
			highest_permission_level = app_preferences.getInt("highest_permission_level", 0);
			
			cameraView = findViewById(R.id.camera_view);
			barcodeDetector = new BarcodeDetector.Builder(context).build();
			// The 4000x3000 preview size and 30 fps are requests; the camera source uses what the
			// device supports.
			cameraSource = new  CameraSource.Builder(context,barcodeDetector).setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedPreviewSize(4000, 3000).setRequestedFps(30.0f).setAutoFocusEnabled(true).build();
			
			cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						DBUser.crash_log_entry(context, "BarCodeScan > cameraView.getHolder()");

						// Permission is only checked, never requested, here; without it, or if
						// start() throws the swallowed IOException, camera_started stays false and
						// no frames reach the detector.
						if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							cameraSource.start(cameraView.getHolder());
							camera_started = true;
						}
					} catch (IOException ie) {
					}
				}
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				
				}
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {

				}
			});

			barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
				@Override
				public void release() {
				
				}
				@Override
				public void receiveDetections(Detector.Detections<Barcode> detections) {
					// Detections arrive on the detector's worker thread, so the flag check and the
					// screen change are posted to the UI thread.
					final SparseArray<Barcode> barcodes = detections.getDetectedItems();
					if (barcodes.size() != 0) {

						DBUser.crash_log_entry(context, "BarCodeScan > receiveDetections()");
						runOnUiThread(new Runnable() {
							public void run() {
								// Only the first barcode in the frame (valueAt(0)) is used; with
								// three quick detections the first finds the flag false and is
								// handled, and the next two find it true and are dropped.
								if(!detector_blocked) {
									((Vibrator) context.getSystemService(VIBRATOR_SERVICE)).vibrate(250);									
									scanResult = barcodes.valueAt(0).rawValue;
									selection_made(scanResult, 0);
								}
							// Set after every posted run, whether or not it acted, so no further
							// detection is handled until onResume clears the flag.
							detector_blocked = true;
							}
						});
					}
				}
			});
			
			// check that NFC is working
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// nfc_working is true only when an adapter exists and is enabled; it decides whether
			// onResume and onPause touch foreground dispatch.
			if (mNfcAdapter != null) {
				if (mNfcAdapter.isEnabled()) {
		    		nfc_working = true;
		        }
		    }
			// The launching intent may itself be an NDEF discovery, so it gets the same handling
			// as later intents.
			handleIntent(getIntent());
		}
	}
	
	/**
	 * An equipmentType of 0 means the type is unknown; the scanner passes 0, so the type is then
	 * taken from the vehicle's Model_FK.
	 */
	void selection_made(String barcode, int equipmentType) {
		DBUser.crash_log_entry(this, "BarCodeScan > selection_made()");

		// determine if this is a new vehicle, does a reset need to be performed?
		vehicle = DBVehicle.getVehicle(getApplicationContext(), barcode, equipmentType);
		// An empty description is taken to mean the barcode has no stored vehicle yet.
		newVehicle = vehicle.getDescription().isEmpty();
		if(equipmentType == 0) 
            equipmentType = vehicle.getModel_FK();
		if(!newVehicle) {
			reset_needed = DBVehicle.check_if_reset_needed(getApplicationContext(), barcode, equipmentType);	
		}

		// if a reset needs to be performed ...
		if(reset_needed){
			// show the reset needed dialog to the user
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.reset_needed))
					.setMessage(getString(R.string.this_tag_updated))
					.setPositiveButton(getString(R.string.go), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

			                SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

							// set the reset flag for the next sync
							SharedPreferences.Editor editor1 = app_preferences1.edit();
							// commit writes the flag synchronously, so it is stored before the
							// sync below begins.
							editor1.putInt("Reset_After_Sync", 1);
							editor1.commit();

							SyncHelper sh = new SyncHelper(context);
							sh.syncDatabase(0, "", 0.00, 0.00);
							return;
						}
					})
					.setNegativeButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
						// Skip only closes the dialog; since the dialog is not cancelable, the
						// user must pick Go or Skip.
						public void onClick(DialogInterface dialog, int id) {
							return;
					}
			})
			.setCancelable(false)
			.show();
		}
		else if (newVehicle) {
		
			// only the highest permission level may add a new vehicle
			if(highest_permission_level == 2){		
				// setup the intent
				Intent intent = new Intent(BarCodeScan.this, VehicleActivityRegular.class);
				// New-vehicle extras carry the barcode, the resolved type and not_scanned=1, but
				// no writable flag, unlike the two branches below.
				intent.putExtra("barcode", barcode);
				intent.putExtra("Equipment_Type_FK", equipmentType);
				intent.putExtra("not_scanned", 1);
				startActivity(intent);
			}
			else{
				Toast.makeText(BarCodeScan.this, getString(R.string.cant_add_new_locations), Toast.LENGTH_LONG).show();
			}	
		}
		else {
			// For a known vehicle, Permission_Level 2 opens the regular screen read-only and any
			// other level opens inspection; for example level 1 with highest level 2 inspects
			// known vehicles but may still add new ones.
			if(Permission_Level == 2){
				// setup the intent
				Intent intent = new Intent(BarCodeScan.this, VehicleActivityRegular.class);
				intent.putExtra("barcode", barcode);
				intent.putExtra("writable", false);
				intent.putExtra("Equipment_Type_FK", equipmentType);
				intent.putExtra("not_scanned", 1);
				startActivity(intent);			
			}
			else {
				// setup the intent
				Intent intent = new Intent(BarCodeScan.this, VehicleInspectionActivity.class);
				intent.putExtra("barcode", barcode);
				intent.putExtra("writable", false);
				intent.putExtra("Equipment_Type_FK", equipmentType);
				intent.putExtra("not_scanned", 1);
				startActivity(intent);			
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = app_preferences1.edit();
		editor.putString("cur_activity", "BarCodeScan");
		editor.commit();
		
		DBUser.crash_log_entry(this, "BarCodeScan > onResume()");
		
		if(nfc_working) {
	        setupForegroundDispatch(this, mNfcAdapter);
		}
	
		// restart detector after short delay
		Handler handler = new Handler();
		// Detections are accepted again only 1000 ms after resuming, so a barcode still in view is
		// not handled the moment the screen returns.
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {		    	
				detector_blocked = false;
		    }
		}, 1000);
		
        // if permission level is not set, close this screen
        if(app_preferences1.getInt("Permission_Level", 0) == 0) 
        	finish();

        // The extra callback restarts the preview on a new surface, but only while a camera source
        // still exists and had started before.
        if(cameraSource != null) {
        	if (camera_started) {
				cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						try {
							if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
								cameraSource.start(cameraView.getHolder());
								camera_started = true;
							}
						} catch (IOException ie) {
						}
					}
	
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
					}
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
	
					}
				});
			}
		}

		// check if this user should be logged off			
		DBUser.check_user_activity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DBUser.crash_log_entry(this, "BarCodeScan > onPause()");

        if(nfc_working) {
        	stopForegroundDispatch(this, mNfcAdapter);
		}
        // Releasing frees the camera; a NullPointerException from release is ignored, and nulling
        // the field makes onResume skip the camera block.
        if(cameraSource != null) {
			try {
				cameraSource.release();
			}
	    	catch(NullPointerException ne) {
			}
            cameraSource = null;
        }
		// The screen finishes on every pause, so returning to scanning needs a new instance.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; the receiver stays registered for the
		// whole life of the activity.
		unregisterReceiver(shutdown1);
	}

	private NfcAdapter mNfcAdapter;
	boolean nfc_working = false;
	
	@Override
	protected void onNewIntent(Intent intent) {
		/**
		 * This method gets called, when a new Intent gets associated with the current activity instance.
		 * Instead of creating a new activity, onNewIntent will be called.
		 *
		 * In our case this method gets called, when the user attaches a Tag to the device.
		 */
		super.onNewIntent(intent);
		// Tags reach this instance through the SINGLE_TOP pending intent set up in
		// setupForegroundDispatch.
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		
		// NDEF tags are not processed here; the user is only told to go back to the home screen
		// first.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
		}
	}

	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		// The pending intent targets this same activity class with SINGLE_TOP, so a tag is
		// delivered to the running instance via onNewIntent; FLAG_MUTABLE lets the system add the
		// tag extras.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

		if (adapter == null)
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

		// Null filters and tech lists ask for every discovered tag to be sent to this activity
		// while it is in the foreground.
		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}
	
	public static void stopForegroundDispatch(final Activity activity, final NfcAdapter adapter) {
		// A null adapter is skipped, so this is a no-op on devices without NFC.
		if(adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}

	@Override
	public void onClick(View v) {
		DBUser.crash_log_entry(this, "BarCodeScan > onClick()");
		// Finishing triggers onPause, which stops NFC dispatch and releases the camera.
		finish();
		return;
	}

}
