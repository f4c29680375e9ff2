/*
 * Supplies a GPS position to code that creates it directly with a Context; it is declared as a
 * Service, but onBind returns null. The constructor calls getLocation, which requests one GPS fix
 * delivered to onLocationChanged and meanwhile takes the last known GPS fix, both stored in the
 * shared location field. getLatitude and getLongitude read that field and return 0 when there is
 * no fix or the "Disable_GPS" preference is 1. stopUsingGPS removes the listener, cancelling a fix
 * that is still pending.
 */
package com.wellera.vehiclescanner.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.database.DBUser;

public class GPSTracker extends Service implements LocationListener {
	 
    private final Context context;
    Location location;
    double latitude;
    double longitude;
    boolean isGPSEnabled = false;
    boolean canGetLocation = false;
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 2000;
    
    // Declaring a Location Manager
    protected LocationManager locationManager;
    
    public GPSTracker(Context context) {
        this.context = context;
        this.latitude = 0;
        this.longitude = 0;
        
        getLocation();

    }
    
    public Location getLocation() {

		DBUser.crash_log_entry(this.context, "GPSTracker > getLocation()");

		try {
        	
            // Any exception in this block, such as a SecurityException without location
            // permission, is swallowed and location is returned unchanged, possibly null.
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);
            
            // getting GPS status
            this.isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            
            if (this.isGPSEnabled) {

                this.canGetLocation = true;

				// A null Looper makes the callback run on the calling thread's Looper, so this
				// must run on a thread that has one, such as the main thread; otherwise it throws
				// and the last-known lookup below is skipped.
				locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);

                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // With no cached fix, location stays null until onLocationChanged runs, and
                    // the getters return 0 meanwhile.
                    if (location != null) {
                	    latitude = location.getLatitude();
                	    longitude = location.getLongitude();
                    }
                }
            }
 
        } catch (Exception e) {
        }
         
        return location;
        
    }
    
    public void stopUsingGPS(){

		DBUser.crash_log_entry(this.context, "GPSTracker > stopUsingGPS()");

		if (locationManager != null) {
            locationManager.removeUpdates(GPSTracker.this);
        }
        
    }
     
    public double getLatitude(){

		DBUser.crash_log_entry(this.context, "GPSTracker > getLatitude()");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int Disable_GPS = sp.getInt("Disable_GPS", 0);

		// Reset on every call so that a disabled setting or a missing fix yields 0, not a stale
		// value.
		latitude = 0;
        if(location != null && Disable_GPS != 1){
            latitude = location.getLatitude();
        }
         
        return latitude;
        
    }
    
    public double getLongitude(){

		DBUser.crash_log_entry(this.context, "GPSTracker > getLongitude()");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int Disable_GPS = sp.getInt("Disable_GPS", 0);

		longitude = 0;
        if(location != null && Disable_GPS != 1){
            longitude = location.getLongitude();
        }
         
        return longitude;
        
    }

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
}
