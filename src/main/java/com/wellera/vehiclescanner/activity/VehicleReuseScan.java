/*
 * Reads a registered tag, writes a fresh number onto the same physical tag and opens registration
 * for that number. onCreate records the screen, installs the crash handler, reads
 * from_inspection_activity and checks the adapter; onResume and onPause switch foreground dispatch
 * through VehicleSwapScan's static helpers. handleIntent applies the same digit, leading-zero and
 * 6 to 20 length checks as the replace screen, but needs the number to be in use and the tag
 * writable. reuse_tag performs the write, sets the sync flag and hands the new number to
 * VehicleActivityRegular.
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
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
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
import com.wellera.vehiclescanner.model.Vehicle1;
import com.rapidevac.nfc.R;

// write a new number to a tag of equipment that is gone, so the tag can be registered on new equipment
public class VehicleReuseScan extends Activity 
{
	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String MIME_RAPIDEVAC = "text/rapidevac";
	public static final String TAG = "NfcDemo";
	Context context;
	
	/**
	 * True when VehicleInspectionActivity sent the user here after an out-of-service report; the
	 * user has already agreed to reuse the tag there, so no second confirmation is asked.
	 */
	boolean from_inspection_activity = false;
	public String scanResult = "";
	
	boolean nfc_working = false;
	
	TextView tvInstructions;
	private NfcAdapter mNfcAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vehicle_reuse_scan);
				
		context = this;
				
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("cur_activity", "VehicleReuseScan");
    	edit.commit();
    	
		DBUser.crash_log_entry(this, "VehicleReuseScan > onCreate()");
		
		Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread thread, Throwable e) {
		    	DBUser.crash_log_event(context, thread, e);
				onPause();
				finishAndRemoveTask();
		    }
		}));
		registerReceiver(shutdown1, new IntentFilter("shutdown"));
		
		// Defaults to false, so a launch without the extra always asks for confirmation.
		from_inspection_activity = getIntent().getBooleanExtra("from_inspection_activity", false);
		
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v) 
			{
				VehicleReuseScan.this.finish();
			}
			
		});
		
		ImageView img = findViewById(R.id.myanimation);
		 final AnimationDrawable myAnimationDrawable = (AnimationDrawable) img.getDrawable();
		
		img.post(new Runnable()
		{
		    public void run() 
		    {
		    	myAnimationDrawable.start();
		    }
		});
		
		// With no adapter or NFC off, nfc_working stays false and foreground dispatch is never set
		// up.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    if (mNfcAdapter == null) 
	    {
	        Toast.makeText(this, getString(R.string.no_nfc), Toast.LENGTH_LONG).show();
	    }
	    else if (!mNfcAdapter.isEnabled()) 
	    {
	        Toast.makeText(this, getString(R.string.nfc_disabled), Toast.LENGTH_LONG).show();
	    } 
	    else 
	    {
	    	nfc_working = true;
	    }
	    
	    tvInstructions = findViewById(R.id.tvInstructions);
	    tvInstructions.setText(getString(R.string.tap_tag_to_reuse));
	    
	    // A tag that started this screen is processed at once; intents without the NDEF_DISCOVERED
	    // action are ignored.
	    handleIntent(getIntent());
	}
	private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	// Any "shutdown" broadcast closes this screen.
	    	VehicleReuseScan.this.finish();
	    }
	};
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) 
	{
		DBUser.crash_log_entry(this, "VehicleReuseScan > handleIntent()");
		String action = intent.getAction();
		
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
	    {
			Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(250); 
			
	    	String type = intent.getType();
	        if (MIME_TEXT_PLAIN.equals(type)) 
	        {
	        	// ndef is taken before the messages are checked and is final so the confirmation
	        	// listener can pass it to reuse_tag after the dialog closes.
	        	Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	        	final Ndef ndef = Ndef.get(tag);

	            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	            if (rawMsgs != null) 
	            {
	            	scanResult = null;
	            	NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
	            	for (int i = 0; i < rawMsgs.length; i++) 
	            	{
	            		msgs[i] = (NdefMessage) rawMsgs[i];
	            	}
	            	// Only the first record of the first message counts; e.g. a text payload of
	            	// status byte, "en", "7305512" becomes "7305512" after non-digits are removed.
	            	NdefMessage msg = msgs[0];
	            	
	            	try 
					{
						scanResult = new String(msg.getRecords()[0].getPayload(), "UTF-8");
						scanResult = scanResult.replaceAll("[^0-9]", "");	
					} 
	            	catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					int bc_exists = DBVehicle1.BarCode_exists(this, scanResult);
					if (scanResult.startsWith("0"))
					{
						Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
					}
					else if (scanResult.contains("[a-zA-Z]+"))
					{
						Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
					}
					else if (scanResult.length() >= 6 && scanResult.length() <= 20) 
					{
						// The reverse of replacement: the number must already be registered
						// (result 1), otherwise tag_not_in_use is shown.
						if (bc_exists==1) 
						{	
							// Writability is checked first, so the user is never asked to confirm
							// a tag that cannot take the new number.
							if (!ndef.isWritable())
							{
								Toast.makeText(this, getString(R.string.tag_not_writable), Toast.LENGTH_LONG).show();
							}
							else if (from_inspection_activity)
							{
								reuse_tag(ndef);
							}
							else
							{
								// No has a null listener, so it only dismisses the dialog and the
								// tag is left unchanged.
								AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						        .setTitle(getString(R.string.confirm))
						        .setMessage(getString(R.string.confirm_reuse))
						        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int which) 
						            {
						            	reuse_tag(ndef);
						            }
						         })
						        .setNegativeButton(getString(R.string.no), null);
								dialog.show();
							}
						}
						else
						{
							Toast.makeText(this, getString(R.string.tag_not_in_use), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Fewer than 6 or more than 20 digits, e.g. "73055" with 5.
						Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
					}	
	            }
	            else
	            {
	            	Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
	            }
	        }
	        else
	        {
	        	Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	/**
	 * Writes a new tag number to the tag as its text record, then opens the register screen for
	 * that number. The old equipment keeps the old number. If the write fails, nothing changes.
	 */
	public void reuse_tag(Ndef ndef)
	{
		DBUser.crash_log_entry(this, "VehicleReuseScan > reuse_tag()");
		// The new number is written as an NDEF text record with language "en", so a later scan
		// reads it through the same digit-stripping path.
		String new_barcode = Vehicle1.new_tag_number(this);
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", new_barcode));
		try
		{
			// connect, write and close share one try; any exception shows tag_write_failed and
			// returns before the preference or the next screen is touched.
			ndef.connect();
			ndef.writeNdefMessage(message);
			ndef.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.tag_write_failed), Toast.LENGTH_LONG).show();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
        SharedPreferences.Editor edit = prefs.edit();
    	// Set only after a successful write, unlike the replace screen; no sync_needed broadcast
    	// is sent here.
    	edit.putInt("Sync_On_Logout", 1);
    	edit.commit();
    	
		Intent intent = new Intent(this, VehicleActivityRegular.class);
		intent.putExtra("barcode", new_barcode);
		// The new number goes as barcode and Equipment_Type_FK as 0; finish removes this screen,
		// so going back from registration skips it.
		intent.putExtra("Equipment_Type_FK", 0);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (nfc_working) 
		{
			// Same pairing as the replace screen, but through VehicleSwapScan's static helpers;
			// stopped in onPause under the same guard.
			VehicleSwapScan.setupForegroundDispatch(this, mNfcAdapter);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("cur_activity", "VehicleReuseScan");
    	edit.commit();
		DBUser.crash_log_entry(this, "VehicleReuseScan > onResume()");
		// if permission level is not set, close this screen
		if (prefs.getInt("Permission_Level", 0) == 0)
		{
			finish();
		}
		// finish does not return at once, so this check still runs when Permission_Level is 0.
		DBUser.check_user_activity(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (nfc_working) 
		{
			// Dispatch is stopped before the screen leaves the foreground; nfc_working keeps a
			// null adapter from being used.
			VehicleSwapScan.stopForegroundDispatch(this, mNfcAdapter);	
		}
		DBUser.crash_log_entry(this, "VehicleReuseScan > onPause()");
	}
}
