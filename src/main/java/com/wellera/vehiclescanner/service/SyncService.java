/*
 * Runs one two-way sync with the server off the UI thread. It collects local equipment
 * manufacturers, vehicles and inspections marked pushable, posts them with device and user
 * details, and on a successful reply replaces local records with the server's. doInBackground
 * reduces the reply to a fixed JSON of news, message, success and Login_Session. onPostExecute
 * reads that JSON to show alerts, send broadcasts, chain a photo sync or open the browser through
 * view_online. Behaviour is steered by shared preference flags, and the task brackets its work
 * with wake_lock_on and wake_lock_off broadcasts.
 */
package com.wellera.vehiclescanner.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.activity.Browser;
import com.wellera.vehiclescanner.database.DBEquipmentMFGs;
import com.wellera.vehiclescanner.database.DBFloor;
import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.database.DBVehicle;
import com.wellera.vehiclescanner.database.DBVehicleInspection;
import com.wellera.vehiclescanner.database.DatabaseHelper;
import com.wellera.vehiclescanner.model.EquipmentMFG;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.VehicleInspection;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.tools.UserService;
import com.rapidevac.nfc.R;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends AsyncTask<String, Void, String> {
	private Context context;
	private List<Vehicle> push_vehicles;
	private List<VehicleInspection> push_vehicleInspections;
	private List<EquipmentMFG> push_Equipment_MFGs;
	private List<NameValuePair> nameValuePairs;
	private ProgressDialog mDialog;
	/**
	 * 1 or 2 opens the browser after a successful sync, and 2 with a non-empty barcode opens the
	 * map edit page; any other value marks the request as background work.
	 */
	private int launch_browser_after;
	/**
	 * Read from preferences in onPostExecute and reset to 0 at its end, so one suppression covers
	 * only the next sync.
	 */
	private int Hide_Sync_Alerts;
	private String serial = "unknown";
	private String barcode;
	public String version = "unknown";
	private Double GPS_Lat;
	private Double GPS_Long;

	/**
	 * GPS_Lat and GPS_Long are used only in the map edit URL built by view_online.
	 */
	public SyncService(Context _context, int  _launch_browser_after, String _barcode, Double _GPS_Lat, Double _GPS_Long) {
		super();
		context = _context;
		serial = UserService.getSerial(context);
		// If the package lookup throws NameNotFoundException, the exception is swallowed and
		// version keeps "unknown".
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;		
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		launch_browser_after = _launch_browser_after;
		barcode = _barcode;
		GPS_Lat = _GPS_Lat;
		GPS_Long = _GPS_Long;
	}
	
    /**
     * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so the user
     * waits until onPostExecute dismisses it.
     */
    protected void onPreExecute (){
    	super.onPreExecute();
    	DBUser.crash_log_entry(context, "SyncService > onPreExecute()");    	
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.syncing));
        mDialog.setCancelable(false);
        mDialog.show();
        // Paired with wake_lock_off in onPostExecute, which is sent on every branch except the one
        // that chains a photo sync.
        context.sendBroadcast(new Intent("wake_lock_on"));
    }

	@Override
	protected String doInBackground(String... params) {
    	// The params array is ignored; every input comes from the database, preferences or
    	// constructor fields.
    	DBUser.crash_log_entry(context, "SyncService > doInBackground()");
		
		// use shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // get data from database that needs to be synced        
		push_vehicles = DBVehicle.getPushableVehicles(context);
		push_vehicleInspections = DBVehicleInspection.getPushableVehicleInspections(context);
		push_Equipment_MFGs = DBEquipmentMFGs.getPushableEquipmentMFGs(context);
		
		// get some info from shared preferences
		int user_id = prefs.getInt("user_id", 0);
		int permission_level = prefs.getInt("Permission_Level", 0); 
		String feedback = prefs.getString("Feedback", "");

		// prepare params to make request
		ContentValues values = new ContentValues();
		values.put("serial", serial);
		values.put("version", version);
		values.put("app_secret", "YOUR_APP_SECRET");
		// Each list is serialized to one JSON string by its model's writeJSON.
		values.put("Equipment_MFGs", EquipmentMFG.writeJSON(push_Equipment_MFGs));
		values.put("vehicles", Vehicle.writeJSON(push_vehicles));
		values.put("vehicle_inspections", VehicleInspection.writeJSON(push_vehicleInspections));
		values.put("user_id", String.valueOf(user_id));
		values.put("Permission_Level", String.valueOf(permission_level));
		values.put("Feedback", String.valueOf(feedback));
		values.put("phone_clock", String.valueOf(System.currentTimeMillis()));

		// request runs in background unless the browser is launched afterwards
		if (launch_browser_after != 1 && launch_browser_after != 2) {
			values.put("do_in_background", "1");
		}
		
		// make the request to sync
    	String results = SyncHelper.makeRequest(Contents.get_sync_data_url(context), values);    	
    	
    	// initialize variables
		String news = "";
		String message = "";
		boolean success = false;
		String Login_Session = "";
    	
		// look at results of request
		try {
			// Keys are read in order, and a missing key throws, leaving later values at their
			// defaults. For example, with success true but no date, success is still reported
			// true, while news, Login_Session and msg stay empty and no local data changes.
			final JSONObject jObject = new JSONObject(results);
			success = jObject.getBoolean("success"); // read success
			jObject.getString("date"); // date must be present
			news =jObject.getString("news"); // read news
			Login_Session =jObject.getString("Login_Session"); // read Login_Session
			
			// if success!
			if(success){
								
				// The server arrays are fetched only after this pre-sync cleanup has run, so a
				// missing array throws with the cleanup already done.
				DatabaseHelper.cleanUpPreSync(context);
				
				JSONArray Equipment_MFGs_json = jObject.getJSONArray("Equipment_MFGs");
				JSONArray vehicles_json = jObject.getJSONArray("vehicles");
				JSONArray vehicle_inspections_json = jObject.getJSONArray("vehicle_inspections");
				
				// insert vehicles
				for(int i = 0; i < vehicles_json.length(); i++){
					JSONObject vehicle_json = vehicles_json.getJSONObject(i);
					Vehicle vehicle=  new Vehicle();
					// A record whose readJSON returns false is skipped without touching the
					// database.
					if (!vehicle.readJSON(vehicle_json)) continue;
					DBVehicle.createOrUpdateVehicle(context, vehicle);
				}
				
				// insert vehicle_inspections
				for(int i = 0; i < vehicle_inspections_json.length(); i++){					
					JSONObject vehicle_inspection_json = vehicle_inspections_json.getJSONObject(i);
					VehicleInspection vehicle_inspection = new VehicleInspection();
					// A rejected record is skipped before deletePastReports runs, so existing
					// reports for that equipment stay in place.
					if (!vehicle_inspection.readJSON(vehicle_inspection_json)) continue;
					// delete old vehicle_inspection report (if exists)
					DBVehicleInspection.deletePastReports(context, vehicle_inspection.getEquipment_FK());
					// insert vehicle_inspection report
					DBVehicleInspection.createVehicleInspection(context, vehicle_inspection);
				}
				
				// This runs after vehicles and inspections are written but before manufacturers
				// are inserted, and that order is fixed here.
				DatabaseHelper.cleanUpSync(context);
				
				// insert Equipment_MFGs
				for(int i = 0; i < Equipment_MFGs_json.length(); i++){
					JSONObject Equipment_MFG_json = Equipment_MFGs_json.getJSONObject(i);
					EquipmentMFG Equipment_MFG=  new EquipmentMFG();
					if (!Equipment_MFG.readJSON(Equipment_MFG_json)) continue;
					DBEquipmentMFGs.createEquipment_MFG(context, Equipment_MFG);
				}

				// update shared preferences
				SharedPreferences.Editor editor = prefs.edit();
		        // These values are cleared only on success, so pending Feedback is sent again on
		        // the next sync if this one fails.
		        editor.putString("Feedback", "");
		        editor.putInt("photos_synced", 0);	
		        editor.putInt("Sync_On_Logout", 0);	        
		        editor.commit();
		        
			}

			// read server message
			message = jObject.getString("msg");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // The reply is rebuilt so onPostExecute always gets the same four keys. The raw server
        // text is returned only if building this object throws.
        JSONObject jResult = new JSONObject();
		try {
			jResult.put("news", news);
			jResult.put("message", message);
			jResult.put("success", success); 
			jResult.put("Login_Session", Login_Session); 
	
			results = jResult.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}				

		return results;
	}

	/**
	 * Runs on the UI thread with the string returned by doInBackground.
	 */
	protected void onPostExecute(String result) {
    	DBUser.crash_log_entry(context, "SyncService > onPostExecute()");
		// The null check guards only the try block; the rest of the method always runs.
		if(mDialog!=null)
		try{
			mDialog.dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// use shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    int Logout_After_Sync = prefs.getInt("Logout_After_Sync", 0);
	    int Reset_After_Sync = prefs.getInt("Reset_After_Sync", 0);
	    Hide_Sync_Alerts = prefs.getInt("Hide_Sync_Alerts", 0);
		SharedPreferences.Editor editor = prefs.edit();
        
        // A parse failure skips every alert and broadcast, but Hide_Sync_Alerts is still reset
        // below.
        try {
        	// get values from result
			JSONObject jResult = new JSONObject(result);
				
			boolean success = jResult.getBoolean("success");
			String message = jResult.getString("message");
			String news = jResult.getString("news");
			String Login_Session = jResult.getString("Login_Session");

			// show news from server
			if (news.length() > 1) {
				AlertDialog.Builder newsAlert = new AlertDialog.Builder(context);
				newsAlert.setMessage(news);
				newsAlert.create();
				newsAlert.show();
			}
		
			// if good
			if (success) {
				
				context.sendBroadcast(new Intent("refresh_sync_needed"));
				
				// Opening the browser takes priority over pending photos. When photos remain, the
				// photo sync is chained and the logout, reset and alert steps are skipped.
				if (launch_browser_after == 1 || launch_browser_after == 2) {
					context.sendBroadcast(new Intent("wake_lock_off"));
					view_online(Login_Session, launch_browser_after);
				} else if (DBPhoto.photosLeft(context) > 0) {
					new SyncHelper(context).syncPhotos(0);
				} else {
					context.sendBroadcast(new Intent("wake_lock_off"));
						// Logout wins over reset, and reset wins over the alert. Each flag is
						// cleared before its broadcast, so it fires once.
						if(Logout_After_Sync == 1){
                			editor.putInt("Logout_After_Sync", 0);
                			editor.commit();
                    		context.sendBroadcast(new Intent("logout")); 
                    	} else if(Reset_After_Sync == 1){
                			editor.putInt("Reset_After_Sync", 0);
                			editor.commit();
                    		context.sendBroadcast(new Intent("reset_needed")); 
                    	} else if(Hide_Sync_Alerts != 1) {
		                	// Vibrates for 500 ms before showing the server message.
		                	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		                	v.vibrate(500);
								
		                    AlertDialog.Builder alert = new AlertDialog.Builder(context);			 
		                    alert.setMessage(message);
		                    alert.create();
		                    alert.show(); 
                    	}
				}
			} else {
		    	// Any reply without success, including a parse fallback, is reported to the user
		    	// as a connection problem.
		    	context.sendBroadcast(new Intent("wake_lock_off"));
		    	if(Hide_Sync_Alerts != 1) {
                    //create dialog to alert user	                        
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(context.getString(R.string.no_internet));
    				alert.setMessage(context.getString(R.string.connect_to_internet));      				
                    alert.create();
                    alert.show();
		    	}
		    	// A pending logout still happens after a failed sync, and its flag is cleared
		    	// first.
		    	if(Logout_After_Sync == 1){
        			editor.putInt("Logout_After_Sync", 0);
        			editor.commit();
            		context.sendBroadcast(new Intent("logout")); 
            	}
			}			
        
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Cleared on every run, including runs where parsing failed.
        editor.putInt("Hide_Sync_Alerts", 0);
        editor.commit();
	}   
	
	
	/**
	 * Builds a site URL from the barcode, Login_Session and serial, then opens it in the Browser
	 * activity. The barcode must be non-null because equals is called on it.
	 */
	public void view_online(String Login_Session, int launch_browser_after){
    	DBUser.crash_log_entry(context, "SyncService > view_online()");
    	String url ="";
    	
    	// launcher 2 with a barcode goes to the equipment map edit page
		if(launch_browser_after == 2 && !barcode.equals("")){
			
			// get last floor
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    int last_floor = prefs.getInt("last_floor", 0);
		    // A stored floor of 0 means none was saved, so the floor is looked up from the last
		    // scanned barcode instead.
		    if(last_floor == 0){
		    	// get last barcode
		    	String last_barcode = prefs.getString("last_barcode", "");
		    	last_floor = DBVehicle.getFloor_FK(context, last_barcode);
		    }
		    
		    // get building
		    int Building_FK = DBFloor.getBuilding_FK(context, last_floor);
		    
				// Only the barcode is URI-encoded. Null GPS values are concatenated as the text
				// "null".
				url = Contents.get_site_path_url(context) + "/?pageview=equipment_map_edit&Building_FK=" + Building_FK +"&Serial=" + serial + "&barcode=" + Uri.encode(barcode) + "&Login_Session=" + Login_Session + "&GPS_Lat="+GPS_Lat+"&GPS_Long="+GPS_Long;
    	} else {
    		if(!barcode.equals(""))
    			url = Contents.get_site_path_url(context) + "/?pageview=equipment_general&Serial=" + serial + "&barcode=" + Uri.encode(barcode) + "&Login_Session=" + Login_Session;
    		else
    			url = Contents.get_site_path_url(context) + "/?pageview=equipment_general&Serial=" + serial + "&Login_Session=" + Login_Session;
    	}
		    	
    	// The finished URL is handed to Browser through the browser_url extra.
    	Intent i = new Intent(context, Browser.class);
    	i.putExtra("browser_url", url);
    	
    	// start from a non-activity context, reuse the top instance
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);    	
    	context.startActivity(i);
    }
}
