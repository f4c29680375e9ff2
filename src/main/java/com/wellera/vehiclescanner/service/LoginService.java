/*
 * Logs a user in against the server, with the local user table as fallback. doInBackground
 * transforms the password and posts it to the login URL together with the device serial, app
 * version, GPS position and stored crash log. It parses the JSON reply into a 16-slot Integer
 * array, caches accepted accounts through DBUser.createUser, and fills in a locally matched
 * account when the server gives none. onPostExecute runs on the UI thread and stores server
 * settings and labels in the default preferences. It then either opens ScanInputActivity and
 * finishes the calling Activity, or shows an error, so the context must be an Activity.
 */
package com.wellera.vehiclescanner.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.wellera.vehiclescanner.activity.Login;
import com.wellera.vehiclescanner.activity.ScanInputActivity;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.tools.UserService;
import com.rapidevac.nfc.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends AsyncTask<String, String, Integer[]> {
	
	private final Context context;
	private ProgressDialog mDialog;
	/**
	 * Server "msg" text; it stays empty unless parsing reaches it, and onPostExecute shows it only
	 * when login did not succeed.
	 */
	private String str_message;
	private String company;
	private String email;
	private String password;
	private String secret;
	private String Label_Territory;
	private String Label_Building;
	private String Label_Floor;
	private String Label_Status_AIO;
	private String Label_Status_AR;
	private String Label_Status_SR;
	private String Label_Status_NIU;
	private String Label_Status_IR;
	private String Label_PL1;
	private String Label_PL2;
	private String serial;
	public String version;
	private String GPS_Lat;
	private String GPS_Long;

	/**
	 * Label fields start empty so they are never null; they reach the preferences only when the
	 * reply parsed fully.
	 */
	public LoginService(Context context) {

		str_message = "";
		secret = "";
		Label_Territory = "";
		Label_Building = "";
		Label_Floor = "";
		Label_Status_AIO = "";
		Label_Status_AR = "";
		Label_Status_SR = "";
		Label_Status_NIU = "";
		Label_Status_IR = "";
		Label_PL1 = "";
		Label_PL2 = "";
		serial = "unknown";
		version = "unknown";
		GPS_Lat = "";
		GPS_Long = "";
		
		this.context = context;
		serial = UserService.getSerial(context);

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
			// Example: versionName "2.4" on SDK 30 gives "2.4.30"; if the package lookup fails,
			// version stays "unknown".
			version = version + "." + Build.VERSION.SDK_INT;
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	@Override
	protected void onPreExecute() {
        super.onPreExecute();

		DBUser.crash_log_entry(this.context, "LoginService > onPreExecute()");

		mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.searching_for_account));
        mDialog.show();
	}

	/**
	 * Arguments in order: email, password, company, latitude, longitude; fewer than five throws
	 * ArrayIndexOutOfBoundsException, which is not caught.
	 */
	@Override
	protected Integer[] doInBackground(String... values) {

		DBUser.crash_log_entry(this.context, "LoginService > doInBackground()");

		int user_id;
		int Permission_Level;
		int Scanner_Registered;
		int Launch_On_Boot;
		int Scanner_Not_Allowing_User;
		int Scanner_Needs_Reset;
		int Auto_Logout_Minutes;
		int Require_2FA;
		// Slots: 0 user id, 1 permission level, 2 scanner registered, 3 launch on boot with -1
		// meaning no settings to store, 4 and 7 set only by the local fallback, 5 scanner not
		// allowing user, 6 needs reset, 13 auto-logout minutes, 14 require 2FA; the rest stay 0.
		Integer[] returnResult = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		Integer[] userReturned;

		email = values[0];
		password = values[1];
		company = values[2];
		GPS_Lat = values[3];
		GPS_Long = values[4];
		
		// Check local database for user account
		userReturned = DBUser.userMatches(context, email, password);

		try {

			// A non-numeric password leaves original_password at 0, and a value beyond int range
			// also fails to parse and becomes 0.
			int original_password = 0;
			int modified_password = 0;
			try {
				original_password = Integer.parseInt(password);
			} catch (NumberFormatException e) {
				// could be just a string, not int
			}
			modified_password = original_password + 27;
			String modified_text = Integer.toString(modified_password);
			String updated_password = "";
			// Each character of the offset value becomes two numbers joined by "-". Example:
			// password "1234" plus 27 is "1261"; '1' (code 49) gives 152-147 and '2' (50) gives
			// 155-149, so the string sent is 152-147-155-149-167-157-152-147. A non-numeric
			// password sends the encoding of "27", 155-149-170-159.
			for (int i = 0; i < modified_text.length(); i++){
				char c = modified_text.charAt(i);
				int first_code = c * 3;
				first_code = first_code + 5;
				int second_code = c * 2;
				second_code = second_code + 49;
				if (!updated_password.equals("")) {
					updated_password = updated_password + "-";
				}
				updated_password = updated_password + first_code + "-" + second_code;
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Read before crash_log_clear so the log collected so far is still sent with this
			// request.
			String crash = sp.getString("Crash_Log_Event", "");

			DBUser.crash_log_clear(context);

			ContentValues params = new ContentValues();
			params.put("email", email);
			params.put("password", updated_password);
			params.put("company", company);
			params.put("serial", serial);
			params.put("version", version);
			params.put("GPS_Lat", GPS_Lat);
			params.put("GPS_Long", GPS_Long);	
			params.put("Crash_Log", crash);
			// Only JSONException is caught; a reply that is not a JSON object, or that lacks any
			// key below, ends parsing with the -1 markers in the catch.
			String result = SyncHelper.makeRequest(Contents.get_login_url(context), params);	
			JSONObject jsonParam = new JSONObject(result);
			user_id = jsonParam.getInt("Id");
			Permission_Level = jsonParam.getInt("Permission_Level");
			Scanner_Registered = jsonParam.getInt("Scanner_Registered");
			Launch_On_Boot = jsonParam.getInt("Launch_On_Boot");
			Scanner_Not_Allowing_User = jsonParam.getInt("Scanner_Not_Allowing_User");
			Scanner_Needs_Reset = jsonParam.getInt("Scanner_Needs_Reset");
			Label_Territory = jsonParam.getString("Label_Territory");
			Label_Building = jsonParam.getString("Label_Building");
			Label_Floor = jsonParam.getString("Label_Floor");
			secret = jsonParam.getString("secret");
			Label_Status_AIO = jsonParam.getString("Label_Status_AIO");
			Label_Status_AR = jsonParam.getString("Label_Status_AR");
			Label_Status_SR = jsonParam.getString("Label_Status_SR");
			Label_Status_NIU = jsonParam.getString("Label_Status_NIU");
			Label_Status_IR = jsonParam.getString("Label_Status_IR");
			Label_PL1 = jsonParam.getString("Label_PL1");
			Label_PL2 = jsonParam.getString("Label_PL2");
			Auto_Logout_Minutes = jsonParam.getInt("Auto_Logout_Minutes");
			Require_2FA = jsonParam.getInt("Require_2FA");
			str_message = jsonParam.getString("msg");
			// Untrusted response: drop the account identity, keep the settings
			if (!secret.equals("SERVER_SECRET_PLACEHOLDER")) {
				user_id = 0;
				Permission_Level = 0;
				Scanner_Registered = 0;
			}
			// Slots are filled only after every key parsed, so a partial reply leaves them all 0
			// apart from the -1 markers.
			returnResult[0] = user_id;
			returnResult[1] = Permission_Level;
			returnResult[2] = Scanner_Registered;
			returnResult[3] = Launch_On_Boot;
			returnResult[5] = Scanner_Not_Allowing_User;
			returnResult[6] = Scanner_Needs_Reset;
			returnResult[13] = Auto_Logout_Minutes;
			returnResult[14] = Require_2FA;

		} catch (JSONException e) {
			// Slots 1, 2 and 5 are still 0, so this failure makes the local fallback below
			// eligible, and -1 in slot 3 stops onPostExecute from overwriting stored settings.
			returnResult[0] = -1;
			returnResult[3] = -1;
			e.printStackTrace();

		}

		// An account the server grants a permission level on a registered scanner is passed to
		// DBUser.createUser with the plain password, not the encoded one.
		if (returnResult[1] > 0 && returnResult[2] == 1) {

			DBUser.createUser(context, email, password, returnResult[0], returnResult[1], returnResult[14]);

		} else if (returnResult[0] < 1 && returnResult[1] == 0 && returnResult[2] == 0 && returnResult[5] == 0) {
			// The fallback applies only when the local lookup returned a non-zero id or level.
			// Slot 2 is then forced to 1 so onPostExecute treats the account as registered, and -1
			// in slot 3 skips the settings update.
			if (userReturned[0] != 0 || userReturned[1] != 0) {
				returnResult[0] = userReturned[0];
				returnResult[1] = userReturned[1];
				returnResult[2] = 1;
				returnResult[3] = -1;
				returnResult[4] = -1;
				returnResult[5] = -1;
				returnResult[6] = 0;
				returnResult[7] = 0;
			}
		}
		
		return returnResult;
		
	}

	@Override
	protected void onPostExecute(Integer[] returnResult) {

        super.onPostExecute(returnResult);
		DBUser.crash_log_entry(this.context, "LoginService > onPostExecute()");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		// Update Preferences
		if (returnResult[3] != -1) {
			// Reached whenever the server reply parsed fully, even if the secret check zeroed the
			// identity slots.
			editor.putInt("Launch_On_Boot",returnResult[3]);
			editor.putInt("Auto_Logout_Minutes",returnResult[13]);
			// Remote_Reset is only ever set to 1 here; a reply of 0 leaves an earlier value in
			// place.
			if (returnResult[6] == 1) {
				editor.putInt("Remote_Reset",returnResult[6]);
			}
			editor.putString("Label_Territory", Label_Territory);
			editor.putString("Label_Building", Label_Building);
			editor.putString("Label_Floor", Label_Floor);
			editor.putString("Label_Status_AIO", Label_Status_AIO);
			editor.putString("Label_Status_AR", Label_Status_AR);
			editor.putString("Label_Status_SR", Label_Status_SR);
			editor.putString("Label_Status_NIU", Label_Status_NIU);
			editor.putString("Label_Status_IR", Label_Status_IR);
			editor.putString("Label_PL1", Label_PL1);
			editor.putString("Label_PL2", Label_PL2);
			editor.commit();
			editor.putInt("Require_2FA", returnResult[14]);
			// Require_2FA is stored with a second commit, and commit finishes before the
			// broadcast, so receivers reading the preference see the new value.
			editor.commit();
			context.sendBroadcast(new Intent("update_Require_2FA"));
		}

		// Get highest permission level
		if (returnResult[0] > 0 && returnResult[1] > 0 && returnResult[2] == 1) {

			// Reads a static view belonging to the Login screen, so that screen must still exist
			// when this runs.
			Boolean cbPermissionLevel2 = Login.cbPermissionLevel2.isChecked();
			int Permission_Level = Integer.valueOf(returnResult[1]);		// User original permission level

			// Example: level 3 with the box unchecked logs in at level 1 and stores 3 as highest;
			// level 2 with the box checked gets 2; level 3 with the box checked falls to the error
			// dialog.
			if (!cbPermissionLevel2 || Permission_Level == 2) {

				int Final_Permission_Level = 1;	// by default, set to lowest permission level
				// is maintenance technician unlock override checkbox selected? Maintenance techs who uncheck that
				// can still use the app, but they will not have permission level 2 access
				if (cbPermissionLevel2 && Permission_Level == 2) Final_Permission_Level = 2;

				// Update Preferences... Phase 1: Permission Level & User ID
				Activity activity = (Activity) context;
				editor.putInt("user_id", returnResult[0]);
				editor.putInt("Permission_Level", Final_Permission_Level);
				editor.putInt("highest_permission_level", Permission_Level);	// This can be 2 even if only unlocked at 1
				editor.commit();

				// Send user to main screen
				Intent intent = new Intent(context, ScanInputActivity.class);
				// The new screen is started and the calling Activity is finished right after it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
				// End current global session
				activity.finish();

			} else {

				// if user is not a maintenance tech, but they wanted to activate that mode
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle(context.getString(R.string.login_error));
				alertDialog.setMessage(context.getString(R.string.sorry_no_maintenance_tech));
				alertDialog.create();
				alertDialog.show();

			}

		} else if (str_message.isEmpty() == false) {

			Toast.makeText(context, str_message, Toast.LENGTH_LONG).show();

		} else if (password.isEmpty() == false) {

			// Reached with no successful login and no server message, for example when the request
			// failed and no local account matched; an empty password shows nothing at all.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle(context.getString(R.string.no_internet));
			alertDialog.setMessage(context.getString(R.string.account_not_found_locally));
			alertDialog.create();
			alertDialog.show();
			
			
		}

		// The dialog is dismissed last, after any navigation, and the try keeps a throwing dismiss
		// from escaping once the Activity has finished.
		if (mDialog != null) {
			try {
				mDialog.dismiss();

	        } catch(Exception ex){
	            ex.printStackTrace();
	        }
		}

		
	}
	
}
