/*
 * Lets the user tap two NFC tags in turn and, after a confirmation dialog, asks
 * DBVehicle1.SwapLocations to exchange what is stored for the two barcodes. Tag intents reach
 * handleIntent in two ways: from onCreate for the launching intent, or from onNewIntent while
 * foreground dispatch is active. Foreground dispatch is enabled in onResume and disabled in
 * onPause, but only when NFC was usable at creation. The first accepted barcode is held in
 * first_barcode and a different later one in second_barcode. cancel_swap clears both, so the
 * sequence restarts from the first tag.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicle1;
import com.rapidevac.nfc.R;

// scan two tags and swap their locations
public class VehicleSwapScan extends Activity 
{
	/**
	 * Only NDEF intents with this MIME type are parsed; any other type gets the not-recognized
	 * toast.
	 */
	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String MIME_RAPIDEVAC = "text/rapidevac";
	public static final String TAG = "NfcDemo";
	Context context;
	
	/**
	 * An empty string means no first tag has been accepted yet; onCreate and handleIntent test for
	 * "" rather than null, so resets must use "" too.
	 */
	public String first_barcode = "";
	public String second_barcode = "";
	public String scanResult = "";
	
	/**
	 * Set only when an adapter exists and is enabled at creation; it gates both enabling and
	 * disabling foreground dispatch, so neither runs against a null adapter.
	 */
	boolean nfc_working = false;
	
	TextView tvInstructions;
	private NfcAdapter mNfcAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vehicle_swap_scan);
				
		context = this;
				
		// Records this screen as the current activity; onResume writes the same value again, so it
		// is restored after returning from another screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("cur_activity", "VehicleSwapScan");
    	edit.commit();
    	
		DBUser.crash_log_entry(this, "VehicleSwapScan > onCreate()");
		
		
		// Installs a process-wide handler, wrapped by DBUser.crash_handler_chained, that logs the
		// crash, calls onPause so NFC dispatch is released, then ends the task.
		Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread thread, Throwable e) {
		    	DBUser.crash_log_event(context, thread, e);
				onPause();
				finishAndRemoveTask();
		    }
		}));
		// Paired with unregisterReceiver in onDestroy; any broadcast with action "shutdown"
		// finishes this screen.
		registerReceiver(shutdown1, new IntentFilter("shutdown"));
		
		findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() 
		{ 
			@Override
			public void onClick(View v) 
			{
				VehicleSwapScan.this.finish();
			}
			
		});
		
		ImageView img = findViewById(R.id.myanimation);
		 final AnimationDrawable myAnimationDrawable = (AnimationDrawable) img.getDrawable();
		
		// Starting the frame animation from a posted Runnable defers it until the view is
		// attached; starting an AnimationDrawable directly in onCreate may show only the first
		// frame.
		img.post(new Runnable()
		{
		    public void run() 
		    {
		    	myAnimationDrawable.start();
		    }
		});
		
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    // A missing or disabled adapter only shows a toast: the screen stays open, but nfc_working
	    // stays false, so no dispatch is set up.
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
	    if (first_barcode.equals(""))
	    {
	    	tvInstructions.setText(getString(R.string.tap_first_tag));
	    }
	    
	    // The launching intent may itself be an NDEF discovery, so it goes through the same path
	    // as later tags.
	    handleIntent(getIntent());
	}
	private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	VehicleSwapScan.this.finish();
	    }
	};
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Because setupForegroundDispatch uses FLAG_ACTIVITY_SINGLE_TOP, tags scanned while this
		// screen is on top arrive here rather than starting a new instance.
		handleIntent(intent);
	}

	/**
	 * Validates one scanned tag and advances the two-tag state. A digits-only result is accepted
	 * only if it has no leading zero, is 6 to 20 digits long, is known to DBVehicle1 and is not
	 * multi-use. Every rejection ends in a toast and leaves the stored barcodes unchanged.
	 */
	private void handleIntent(Intent intent) 
	{
		DBUser.crash_log_entry(this, "VehicleSwapScan > handleIntent()");
		String action = intent.getAction();
		
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
	    {
			Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// The vibration fires for every NDEF discovery, before the payload is checked.
			vibrator.vibrate(250); 
			
	    	String type = intent.getType();
	        if (MIME_TEXT_PLAIN.equals(type)) 
	        {

	            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	            if (rawMsgs != null) 
	            {
	            	scanResult = null;
	            	NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
	            	for (int i = 0; i < rawMsgs.length; i++) 
	            	{
	            		msgs[i] = (NdefMessage) rawMsgs[i];
	            	}
	            	// Only the first record of the first message is read; further records or
	            	// messages are ignored.
	            	NdefMessage msg = msgs[0];
	            	
	            	try 
					{
						scanResult = new String(msg.getRecords()[0].getPayload(), "UTF-8");
						// All non-digits are removed; e.g. "TAG-004512" becomes "004512", which is
						// then rejected for its leading zero.
						scanResult = scanResult.replaceAll("[^0-9]", "");	
					} 
	            	catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					// Only a result of 1 counts as an existing barcode; any other value leads to
					// the tag_not_in_use toast.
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
						if (bc_exists==1) 
						{	
							if(DBVehicle.multi_use(this, scanResult))
							{
								Toast.makeText(this, "Cannot swap Multi-Use Tags", Toast.LENGTH_LONG).show();
							}
							else
							{
								// An empty first_barcode means this tag becomes the first;
								// otherwise a different tag becomes the second.
								if (first_barcode.equals(""))
								{
									first_barcode = scanResult;
									tvInstructions.setText(getString(R.string.tap_second_tag));
									Toast.makeText(this, getString(R.string.first_tag_stored), Toast.LENGTH_LONG).show();
								}
								else if (first_barcode.equals(scanResult))
								{
									Toast.makeText(this, getString(R.string.first_tag_stored), Toast.LENGTH_LONG).show();
								}
								else 
								{
									// A later, different tag simply overwrites second_barcode and
									// opens another dialog, because first_barcode stays set until
									// cancel_swap.
									second_barcode = scanResult;
									
									AlertDialog.Builder dialog = new AlertDialog.Builder(this)
							        .setTitle(getString(R.string.confirm))
							        .setMessage(getString(R.string.confirm_swap))
							        .setPositiveButton(getString(R.string.swap), new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) 
							            {
							            	// The fields are read when the button is clicked, so
							            	// the swap uses whatever pair is stored at that
							            	// moment. A result of 1 shows success, 0 shows a
							            	// generic error, and other values show nothing.
							            	int result = DBVehicle1.SwapLocations(VehicleSwapScan.this, first_barcode, second_barcode);
											if (result==1) 
											{
												toast_complete();
												SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);	
									            SharedPreferences.Editor edit = prefs.edit();
									        	// Sets Sync_On_Logout to 1 only after a successful
									        	// swap.
									        	edit.putInt("Sync_On_Logout", 1);
									        	edit.commit();
											}
											else if (result==0)
											{
												toast_catchall();
											}
							            }
							         })
							        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) 
							            {
							            	// Cancelling clears both barcodes, so the next tap
							            	// starts a fresh pair.
							            	cancel_swap();
							            }
							         });
									dialog.show();
								}
							}
						}
						else
						{
							Toast.makeText(this, getString(R.string.tag_not_in_use), Toast.LENGTH_LONG).show();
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
	        else
	        {
	        	Toast.makeText(this, getString(R.string.smart_tag_not_recognized), Toast.LENGTH_LONG).show();
	        }
	    }
	}
	
	
	public void toast_catchall()
	{
		Toast.makeText(this, "Issue with processing request", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the success dialog. "Go home" finishes the screen; "swap another" resets the pair
	 * through cancel_swap. Until one of these is chosen, both barcodes stay stored.
	 */
	public void toast_complete()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.success))
        .setMessage(getString(R.string.swap_success))
        .setPositiveButton(getString(R.string.go_home), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	VehicleSwapScan.this.finish();
            }
         })
        .setNegativeButton(getString(R.string.swap_another), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) 
            {
            	cancel_swap();
            }
         });
		dialog.show();
	}
	
	public void cancel_swap()
	{
		// Both fields go back to "" and the instructions return to the first-tag prompt, matching
		// the state onCreate starts in.
		first_barcode = "";
		second_barcode = "";
		tvInstructions.setText(getString(R.string.tap_first_tag));
	}
	
	/**
	 * Routes every tag to a new intent for this activity's own class while it is in front. The
	 * null filters and tech lists accept all tags, and SINGLE_TOP delivers them to onNewIntent.
	 * FLAG_MUTABLE lets the NFC service add the tag extras to the PendingIntent.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) 
	{
	    final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

	    NfcAdapter mAdapter = adapter;
	    // A null adapter argument falls back to the default adapter for the application context.
	    if (mAdapter == null) {
	        mAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
	    }

	    mAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}
	
	/**
	 * Does nothing for a null adapter; it must run while the activity is still resumed, which is
	 * why onPause calls it.
	 */
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) 
	{
	    if (adapter != null) 
	    {
	        adapter.disableForegroundDispatch(activity);
	    }
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (nfc_working) 
		{
			setupForegroundDispatch(this, mNfcAdapter);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor edit = prefs.edit();
    	edit.putString("cur_activity", "VehicleSwapScan");
    	edit.commit();
		DBUser.crash_log_entry(this, "VehicleSwapScan > onResume()");
		DBUser.check_user_activity(this);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		if (nfc_working) 
		{
			stopForegroundDispatch(this, mNfcAdapter);	
		}
		DBUser.crash_log_entry(this, "VehicleSwapScan > onPause()");
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Matches the registerReceiver in onCreate; leaving it out would leak the receiver past
		// this activity.
		unregisterReceiver(shutdown1);
	}
}
