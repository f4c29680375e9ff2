/*
 * Shows and edits the app's user preferences. Each toggle and the inspection-interval spinner is
 * loaded from the default SharedPreferences in onCreate and written back with commit as soon as
 * the user changes it. All toggles share one click handler that maps the view id to a key stored
 * as 1 or 0, while the spinner maps its position to a percent value. While the screen is in front
 * it takes NFC foreground dispatch, so a scanned tag arrives here and only produces a message. It
 * closes on the back button or on a "shutdown" broadcast.
 */
package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.resources.SpinAdapter;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class Settings extends Activity implements View.OnClickListener
{
	/**
	 * Holds this activity so the anonymous listeners and the crash handler can reach preferences
	 * and logging.
	 */
	Context context;
	private NfcAdapter mNfcAdapter;
	boolean nfc_working = false;

	/**
	 * Parallel to IntervalNames by index: spinner position i shows IntervalNames[i] and stores
	 * IntervalPercents[i], so both arrays must keep the same length and order.
	 */
	int[] IntervalPercents = {15, 30, 50, 75, 100};
	String[] IntervalNames = new String[5];
	Spinner sIntervalPercent;

	ToggleButton tbAuto_Sync, tbHide_Notes, tbEnable_GPS, tbHide_Service_Required, tbExpand_More_Options, tbShow_Long_Descriptions, tbShow_Services, tbShow_Shortcuts;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		context = this;

		IntervalNames[0] = getString(R.string.interval1);
		IntervalNames[1] = getString(R.string.interval2);
		IntervalNames[2] = getString(R.string.interval3);
		IntervalNames[3] = getString(R.string.interval4);
		IntervalNames[4] = getString(R.string.interval5);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Records which screen is current; onResume writes it again, so the value is set once more
		// after the user returns from another activity.
		editor.putString("cur_activity", "Settings");
		editor.commit();

		DBUser.crash_log_entry(this, "Setings > onCreate()");

		// Codes to catch the uncaught exception from app.
		Thread.UncaughtExceptionHandler unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable e)
			{
				DBUser.crash_log_event(context, t, e);

				// Logs the crash, then releases NFC foreground dispatch through onPause before
				// finishing the task and removing it from recents.
				onPause();
				finishAndRemoveTask();
			}
		};

		// setting the Uncaught Exception handler
		Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(unCaughtExceptionHandler));

		final View ibBack = findViewById(R.id.bBack);
		ibBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Settings.this.finish();
			}
		});

		// Here we are registering the broadcast receiver.
		final IntentFilter intentFilter = new IntentFilter("shutdown");
		// Any broadcast with action "shutdown" finishes this screen; onDestroy unregisters the
		// receiver, so the two calls must stay paired.
		registerReceiver(shutdownReceiver, intentFilter);

		// Everything below runs on every start, a recreation too, so the toggles and the spinner
		// always get their listeners and nfc_working is set.
		{
			// A missing key reads as 0, which matches no entry, so cur stays 0 and the first
			// interval shows. Example: a stored 50 matches index 2, so the third name is selected.
			int Inspection_Interval_Percent = prefs.getInt("Inspection_Interval_Percent", 0);
			sIntervalPercent = findViewById(R.id.sIntervalPercent);
			List<String> list = new ArrayList<String>();
			int cur = 0;  // default first item is selected
			for (int i = 0; i < IntervalPercents.length; i++)
			{
				list.add(String.valueOf(IntervalNames[i]));
				if (IntervalPercents[i] == Inspection_Interval_Percent)
				{
					cur = i; // set current position
				}
			}
			SpinAdapter<String> dataAdapter = new SpinAdapter<String>(this, R.layout.spinner_item, list);
			sIntervalPercent.setAdapter(dataAdapter);
			sIntervalPercent.setSelection(cur);
			sIntervalPercent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					// Example: picking the fourth entry, position 3, stores 75.
					editor.putInt("Inspection_Interval_Percent", IntervalPercents[position]);
					editor.commit();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});

			// Each toggle is stored as an int, where 1 means on and any other value is read as
			// off, and every toggle routes its clicks to onClick.
			int Auto_Sync = prefs.getInt("Auto_Sync", 0);
			tbAuto_Sync = findViewById(R.id.tbAuto_Sync);
			tbAuto_Sync.setOnClickListener(this);
			if (Auto_Sync == 1)
			{
				tbAuto_Sync.setChecked(true);
			}
			else
			{
				tbAuto_Sync.setChecked(false);
			}

			int Hide_Notes = prefs.getInt("Hide_Notes", 0);
			tbHide_Notes = findViewById(R.id.tbHide_Notes);
			tbHide_Notes.setOnClickListener(this);
			if (Hide_Notes == 1)
			{
				tbHide_Notes.setChecked(true);
			}
			else
			{
				tbHide_Notes.setChecked(false);
			}

			int Hide_Service_Required = prefs.getInt("Hide_Service_Required", 0);
			tbHide_Service_Required = findViewById(R.id.tbHide_Service_Required);
			tbHide_Service_Required.setOnClickListener(this);
			if (Hide_Service_Required == 1)
			{
				tbHide_Service_Required.setChecked(true);
			}
			else
			{
				tbHide_Service_Required.setChecked(false);
			}

			int Expand_More_Options = prefs.getInt("Expand_More_Options", 0);
			tbExpand_More_Options = findViewById(R.id.tbExpand_More_Options);
			tbExpand_More_Options.setOnClickListener(this);
			if (Expand_More_Options == 1)
			{
				tbExpand_More_Options.setChecked(true);
			}
			else
			{
				tbExpand_More_Options.setChecked(false);
			}

			// The key records disabling, so a stored 1 shows the GPS toggle off and the default 0
			// shows it on.
			int Disable_GPS = prefs.getInt("Disable_GPS", 0);
			tbEnable_GPS = findViewById(R.id.tbEnable_GPS);
			tbEnable_GPS.setOnClickListener(this);
			if (Disable_GPS == 1)
			{
				tbEnable_GPS.setChecked(false);
			}
			else
			{
				tbEnable_GPS.setChecked(true);
			}

			int Show_Long_Descriptions = prefs.getInt("Show_Long_Descriptions", 0);
			tbShow_Long_Descriptions = findViewById(R.id.tbShow_Long_Descriptions);
			tbShow_Long_Descriptions.setOnClickListener(this);
			if (Show_Long_Descriptions == 1)
			{
				tbShow_Long_Descriptions.setChecked(true);
			}
			else
			{
				tbShow_Long_Descriptions.setChecked(false);
			}

			int Show_Services = prefs.getInt("Show_Services", 0);
			tbShow_Services = findViewById(R.id.tbShow_Services);
			tbShow_Services.setOnClickListener(this);
			if (Show_Services == 1)
			{
				tbShow_Services.setChecked(true);
			}
			else
			{
				tbShow_Services.setChecked(false);
			}

			int Show_Shortcuts = prefs.getInt("Show_Shortcuts", 0);
			tbShow_Shortcuts = findViewById(R.id.tbShow_Shortcuts);
			tbShow_Shortcuts.setOnClickListener(this);
			if (Show_Shortcuts == 1)
			{
				tbShow_Shortcuts.setChecked(true);
			}
			else
			{
				tbShow_Shortcuts.setChecked(false);
			}

			// nfc_working stays false when the device has no adapter or NFC is switched off at
			// this moment; onResume and onPause then skip foreground dispatch.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if ((mNfcAdapter != null) && mNfcAdapter.isEnabled())
			{
				nfc_working = true;   // This means Android device has NFC features
			}

			// Covers a launch that came straight from an NDEF tag; tags read later arrive through
			// onNewIntent.
			handleIntent(getIntent());
		}
	}

	/**
	 * A ToggleButton flips its checked state before the click listener runs, so isChecked already
	 * gives the new value, and that value is committed at once under the matching key.
	 */
	@Override
	public void onClick(View v)
	{
		DBUser.crash_log_entry(this, "Setings > onClick()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		switch (v.getId())
		{
			case R.id.tbAuto_Sync:
				if (tbAuto_Sync.isChecked())
				{
					editor.putInt("Auto_Sync", 1);
				}
				else
				{
					editor.putInt("Auto_Sync", 0);
				}
				editor.commit();
				break;
			case R.id.tbHide_Notes:
				if (tbHide_Notes.isChecked())
				{
					editor.putInt("Hide_Notes", 1);
				}
				else
				{
					editor.putInt("Hide_Notes", 0);
				}
				editor.commit();
				break;
			case R.id.tbHide_Service_Required:
				if (tbHide_Service_Required.isChecked())
				{
					editor.putInt("Hide_Service_Required", 1);
				}
				else
				{
					editor.putInt("Hide_Service_Required", 0);
				}
				editor.commit();
				break;
			case R.id.tbExpand_More_Options:
				if (tbExpand_More_Options.isChecked())
				{
					editor.putInt("Expand_More_Options", 1);
				}
				else
				{
					editor.putInt("Expand_More_Options", 0);
				}
				editor.commit();
				break;
			// Saved inverted: checked means GPS on, so it writes Disable_GPS as 0.
			case R.id.tbEnable_GPS:
				if (tbEnable_GPS.isChecked())
				{
					editor.putInt("Disable_GPS", 0);
				}
				else
				{
					editor.putInt("Disable_GPS", 1);
				}
				editor.commit();
				break;
			case R.id.tbShow_Long_Descriptions:
				if (tbShow_Long_Descriptions.isChecked())
				{
					editor.putInt("Show_Long_Descriptions", 1);
				}
				else
				{
					editor.putInt("Show_Long_Descriptions", 0);
				}
				editor.commit();
				break;
			case R.id.tbShow_Services:
				if (tbShow_Services.isChecked())
				{
					editor.putInt("Show_Services", 1);
				}
				else
				{
					editor.putInt("Show_Services", 0);
				}
				editor.commit();
				break;
			case R.id.tbShow_Shortcuts:
				if (tbShow_Shortcuts.isChecked())
				{
					editor.putInt("Show_Shortcuts", 1);
				}
				else
				{
					editor.putInt("Show_Shortcuts", 0);
				}
				editor.commit();
				break;
			// Clicks from views other than the eight toggles change nothing.
			default:
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Dispatch is enabled here and disabled in onPause, because Android allows foreground
		// dispatch only while the activity is resumed.
		if (nfc_working)
		{
			setupForegroundDispatch(this, mNfcAdapter);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("cur_activity", "Settings");
		editor.commit();

		DBUser.crash_log_entry(this, "Setings > onResume()");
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

		DBUser.crash_log_entry(this, "Setings > onPause()");
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		/**
		 * This method gets called, when a new Intent gets associated with the current activity instance.
		 * Instead of creating a new activity, onNewIntent will be called.
		 *
		 * In our case this method gets called, when the user attaches a Tag to the device.
		 */
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();

		// Calling equals on the constant also handles an intent whose action is null. A tag
		// scanned on this screen is not processed; it only shows a message.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
		{
			Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
		}
	}

	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter)
	{
		// The pending intent targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so a
		// tag read while the screen is on top goes to the running instance through onNewIntent
		// instead of starting a new one.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_MUTABLE lets the system add the tag extras to the intent when it fires.
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent,
		                                                              PendingIntent.FLAG_MUTABLE);

		// A null adapter is looked up again from the application context before use.
		if (adapter == null)
		{
			adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
		}
		// Null filters and null tech lists act as a wildcard, so every tag goes to this activity
		// while it is in front.
		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}

	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter)
	{
		// A null adapter makes this a no-op.
		if (adapter != null)
		{
			adapter.disableForegroundDispatch(activity);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; without this call the receiver would leak once
		// the activity is gone.
		unregisterReceiver(shutdownReceiver);
	}

	/**
	 * An anonymous inner class, so it can call finish on this activity; any intent it receives
	 * closes the screen.
	 */
	private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Settings.this.finish();
		}
	};
}
