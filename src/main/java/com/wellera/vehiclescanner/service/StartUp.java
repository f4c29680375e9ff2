/*
 * Launches the Login activity on boot completion, but only when the "Launch_On_Boot" preference is
 * 1. Other actions and other values are ignored.
 */
package com.wellera.vehiclescanner.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.activity.Login;

public class StartUp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        // Defaults to 0 when unset, so launching on boot stays off until the preference is set to
        // 1.
        int Launch_On_Boot = sharedPreferences.getInt("Launch_On_Boot", 0);

        if(Launch_On_Boot==1) {

            // launch the app once the device has finished booting
            if ( intent.getAction().equals( "android.intent.action.BOOT_COMPLETED" ) ) {
                Intent myIntent = new Intent( context, Login.class );
                // A receiver's context has no activity task, so NEW_TASK is needed to start an
                // activity from here. SINGLE_TOP reuses Login if it is already on top.
                myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                myIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                context.startActivity( myIntent );

            }

        }
    }


}
