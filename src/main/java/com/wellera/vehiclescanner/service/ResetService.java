/*
 * Replaces the local database with a fresh copy from the server. onPreExecute shows a
 * non-cancellable dialog and broadcasts wake_lock_on. doInBackground posts the serial, version and
 * stored user id to the reset URL. When the reply's success is "true", it wipes local data with
 * DatabaseHelper.deleteAll and reinserts every list in the reply. It then stores Scanner_FK and
 * zeroes the Remote_Reset and DB_Upgrade_Reset flags. It returns the server's msg, or "" when a
 * required field is missing or the reply cannot be parsed. onPostExecute broadcasts wake_lock_off,
 * closes the dialog, and shows either that message or a no-internet dialog.
 */
package com.wellera.vehiclescanner.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.database.DBBuilding;
import com.wellera.vehiclescanner.database.DBEquipmentCauseCode;
import com.wellera.vehiclescanner.database.DBEquipmentMFGs;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBMake;
import com.wellera.vehiclescanner.database.DBModel;
import com.wellera.vehiclescanner.database.DBNextServiceType;
import com.wellera.vehiclescanner.database.DBProject;
import com.wellera.vehiclescanner.database.DBTerritory;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.database.DatabaseHelper;
import com.wellera.vehiclescanner.model.Building;
import com.wellera.vehiclescanner.model.EquipmentCauseCode;
import com.wellera.vehiclescanner.model.EquipmentMFG;
import com.wellera.vehiclescanner.model.Floor;
import com.wellera.vehiclescanner.model.Make;
import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Project;
import com.wellera.vehiclescanner.model.Territory;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.tools.UserService;
import com.rapidevac.nfc.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetService extends AsyncTask<String, Void, String> {

	private Context context;
	private ProgressDialog mDialog;
	private String serial = "unknown";
	public String version = "unknown";
	private int user_id = 0;

	public ResetService(Context context) {
		
		PreferenceManager.getDefaultSharedPreferences(context);

		this.serial = UserService.getSerial(context);
		try {
			// If the package lookup fails, version keeps its "unknown" default.
			this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnf) {
		}

		this.context = context;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DBUser.crash_log_entry(context, "ResetService > onPreExecute()");

			mDialog = new ProgressDialog(context);
			mDialog.setMessage(context.getString(R.string.resetting));
			mDialog.setCancelable(false);
			mDialog.show();

			// ensure screen wake lock is on
			Intent wake_lock_on = new Intent("wake_lock_on");
			// Paired with the wake_lock_off broadcast in onPostExecute, which is sent on every
			// outcome.
			context.sendBroadcast(wake_lock_on);

	}

	@Override
	protected String doInBackground(String... strings) {
		DBUser.crash_log_entry(context, "ResetService > doInBackground()");
		String result = "";
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Read at run time on the worker thread; it is 0 when no user is stored.
		user_id = sharedPreferences.getInt("user_id", 0);

		// Fill request content values
		ContentValues values = new ContentValues();
		values.put( "serial", serial );
		values.put( "version", version );
		values.put( "user_id", String.valueOf(user_id) );

		// Make the Reset-Request
		String data = SyncHelper.makeRequest( Contents.get_reset_data_url(context), values );

		// Proceed data
		try {
			// Convert string to json object
			JSONObject jsonObject = new JSONObject(data);

			// Collect response values
			jsonObject.getString("date");
			// "date", "success" and "Scanner_FK" are all required, and a missing one throws before
			// anything is deleted. The no-internet fallback from makeRequest has no Scanner_FK, so
			// a network failure ends in the catch block and returns "".
			String success = jsonObject.getString("success");

            int scanner_fk = jsonObject.getInt("Scanner_FK");

            // success is compared as a string. A reply with any other value skips the wipe, yet
            // its msg is still returned and shown with a vibration, like a normal result.
            if (success.equals("true")) {


                // Clear the the database
                DatabaseHelper.deleteAll( context, user_id );



			// Collect data lists in seperate json arrays
			JSONArray jsonVehicles = jsonObject.getJSONArray("vehicles");
			// All arrays are fetched after deleteAll but before any insert. If one is missing, the
			// code throws with the tables left as deleteAll left them, the flags below untouched,
			// and "" returned.
			JSONArray jsonVehicleInspections = jsonObject.getJSONArray("vehicle_inspections");
			JSONArray jsonMakes = jsonObject.getJSONArray("makes");
			JSONArray jsonProjects = jsonObject.getJSONArray("projects");
			JSONArray jsonModels = jsonObject.getJSONArray("models");
			JSONArray jsonTerritories = jsonObject.getJSONArray("territories");
			JSONArray jsonBuildings = jsonObject.getJSONArray("buildings");
			JSONArray jsonFloors = jsonObject.getJSONArray("floors");
			JSONArray jsonNextServiceType = jsonObject.getJSONArray("next_service_types");

			JSONArray jsonEquipmentMFGs = jsonObject.getJSONArray("Equipment_MFGs");
			JSONArray jsonEquipmentCauseCodes = jsonObject.getJSONArray("Equipment_Cause_Codes");


				// vehicles
			for ( int i = 0; i < jsonVehicles.length(); i++ ) {
				JSONObject object = jsonVehicles.getJSONObject( i );
				Vehicle mVehicle = new Vehicle();
				// A record whose readJSON returns false is skipped; the remaining records still
				// load.
				if ( !mVehicle.readJSON( object ) ) continue;

				DBVehicle.createVehicle( context, mVehicle );
			}


				// next_service_types
			for ( int i = 0; i < jsonNextServiceType.length(); i++ ) {
				JSONObject object = jsonNextServiceType.getJSONObject( i );
				NextServiceType mNextServiceType = new NextServiceType();
				if ( !mNextServiceType.readJSON( object ) ) continue;

				// Lookup lists go through updateOrInsert, while vehicles, inspections, equipment
				// MFGs and cause codes use the create calls.
				DBNextServiceType.updateOrInsert( context, mNextServiceType );
			}


				// vehicle_inspections
			for ( int i = 0; i < jsonVehicleInspections.length(); i++ ) {
				JSONObject object = jsonVehicleInspections.getJSONObject( i );
				VehicleInspection mVehicleInspection = new VehicleInspection();
				if ( !mVehicleInspection.readJSON( object ) ) continue;

				DBVehicleInspection.createVehicleInspection( context, mVehicleInspection );
			}


				// makes
			for ( int i = 0; i < jsonMakes.length(); i++ ) {
				JSONObject object = jsonMakes.getJSONObject( i );
				Make mMake = new Make();
				if ( !mMake.readJSON( object ) ) continue;

				DBMake.updateOrInsert( context, mMake );
			}


				// models
			for ( int i = 0; i < jsonModels.length(); i++ ) {
				JSONObject object = jsonModels.getJSONObject( i );
				Model mModel = new Model();
				if ( !mModel.readJSON( object ) ) continue;

				DBModel.updateOrInsert( context, mModel );
			}


				// projects
			for ( int i = 0; i < jsonProjects.length(); i++ ) {
				JSONObject object = jsonProjects.getJSONObject( i );
				Project mProject = new Project();
				if ( !mProject.readJSON( object ) ) continue;

				DBProject.updateOrInsert( context, mProject );
			}


				// territories
			for ( int i = 0; i < jsonTerritories.length(); i++ ) {
				JSONObject object = jsonTerritories.getJSONObject( i );
				Territory mTerritory = new Territory();
				if ( !mTerritory.readJSON( object ) ) continue;

				DBTerritory.updateOrInsert( context, mTerritory );
			}


				// buildings
			for ( int i = 0; i < jsonBuildings.length(); i++ ) {
				JSONObject object = jsonBuildings.getJSONObject( i );
				Building mBuilding = new Building();
				if ( !mBuilding.readJSON( object ) ) continue;

				DBBuilding.updateOrInsert( context, mBuilding );
			}


				// floors
			for ( int i = 0; i < jsonFloors.length(); i++ ) {
				JSONObject object = jsonFloors.getJSONObject( i );
				Floor mFloor = new Floor();
				if ( !mFloor.readJSON( object ) ) continue;

				DBFloor.updateOrInsert( context, mFloor );
			}

				// equipment MFGs
			for ( int i = 0; i < jsonEquipmentMFGs.length(); i++ ) {
				JSONObject object = jsonEquipmentMFGs.getJSONObject( i );
				EquipmentMFG mEquipmentMFG = new EquipmentMFG();
				if ( !mEquipmentMFG.readJSON( object ) ) continue;

				DBEquipmentMFGs.createEquipment_MFG( context, mEquipmentMFG );
			}

				// equipment cause codes
			for ( int i = 0; i < jsonEquipmentCauseCodes.length(); i++ ) {
				JSONObject object = jsonEquipmentCauseCodes.getJSONObject( i );
				EquipmentCauseCode mEquipmentCauseCode = new EquipmentCauseCode();
				if ( !mEquipmentCauseCode.readJSON( object ) ) continue;

				DBEquipmentCauseCode.createEquipmentCauseCode( context, mEquipmentCauseCode );
			}

            // Update sync preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored only after every list has loaded, so a failed reset leaves the old Scanner_FK
            // and both reset flags in place.
            editor.putInt("Scanner_FK", scanner_fk);
            editor.putInt("Remote_Reset", 0);
            editor.putInt("DB_Upgrade_Reset", 0);
            editor.commit();


            }



			// msg is read whatever success said. If msg is missing, this throws and the result
			// stays "".
			result = jsonObject.getString("msg");
		} catch (JSONException e) {
			//error parsing
			e.printStackTrace();
		}



		return result;
	}



	@Override
	protected void onPostExecute(String msg) {
		DBUser.crash_log_entry(context, "ResetService > onPostExecute()");
		// restore wake lock settings
		Intent wake_lock_off = new Intent("wake_lock_off");
		context.sendBroadcast(wake_lock_off);

		// dismiss dialog
		if (mDialog != null){
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		// show success or error dialog
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context);


		// "" covers both a network failure and a malformed or incomplete reply. Both show the same
		// no-internet dialog.
		if (msg.equals("")) {
			// No Result! Show internet error dialog...
			builder1.setTitle(context.getString(R.string.no_internet));
			builder1.setMessage(context.getString(R.string.connect_to_internet));
		} else {
			//Vibrate on success
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 500 ms for any non-empty message, including a refusal from the server.
			v.vibrate(500);

			// show success message
			builder1.setMessage(msg);
		}
		builder1.create();
		builder1.show();
	}
}
