package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.model.Vehicle;
import com.rapidevac.nfc.R;

/**
 * Help screen that runs an animation and plays the learn-more audio when it is created.
 */
public class Help extends Activity implements View.OnClickListener{
	
	Button btnStartAnotherActivity;
	// state variables
	SharedPreferences app_preferences;
	private MediaPlayer player;
	Vehicle vehicle;
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		context = this;
		
        // save this activity name
        SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences1.edit();
        editor.putString("cur_activity", "Help");
        editor.commit();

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
		
			
        btnStartAnotherActivity = findViewById(R.id.btn);
        btnStartAnotherActivity.setOnClickListener(this);
        
		ImageView img = findViewById(R.id.myanimation);
		// The image's drawable must be an AnimationDrawable or this cast throws. Starting it from
		// a posted runnable delays start until the view has been attached and laid out.
		final AnimationDrawable myAnimationDrawable = (AnimationDrawable) img.getDrawable();
		img.post(new Runnable() {
			@Override
			public void run() {
				myAnimationDrawable.start();
			}
		});
		
		// check that NFC is working
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Missing or disabled NFC only shows a toast; the screen still opens, and nfc_working
		// stays false so dispatch is never enabled.
		if (mNfcAdapter == null) {
		    Toast.makeText(this, getString(R.string.no_nfc), Toast.LENGTH_LONG).show();
		}
		else if (!mNfcAdapter.isEnabled()) {
			Toast.makeText(this, getString(R.string.nfc_disabled), Toast.LENGTH_LONG).show();
		}
		else {
			nfc_working = true;
		}
		handleIntent(getIntent());
				
		// use control buttons to adjust volume up and down.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// build the MediaPlayer to play the learn more audio
		player = MediaPlayer.create(this, R.raw.learnmore);
		// play the audio
		player.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// resume NFC
		if(nfc_working) {
	        setupForegroundDispatch(this, mNfcAdapter);
		}

        // save this activity name
        SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences1.edit();
        editor.putString("cur_activity", "Help");
        editor.commit();

        // if permission level is not set, close this screen
        if(app_preferences1.getInt("Permission_Level", 0) == 0) 
        	finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop the learn more audio and free its player
		player.release();
	}

	@Override
	protected void onPause() {
		super.onPause();

    	if(nfc_working) {
        	stopForegroundDispatch(this, mNfcAdapter);
    	}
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
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		String action = intent.getAction();	
		
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Routes every tag to this instance through onNewIntent via a SINGLE_TOP, mutable
	 * PendingIntent. It is only called when NFC is present and enabled.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

		if (adapter == null)
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}
	
	public static void stopForegroundDispatch(final Activity activity, final NfcAdapter adapter) {
		if(adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}

}
