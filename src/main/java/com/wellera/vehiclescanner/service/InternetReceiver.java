/*
 * Registers as a broadcast receiver but ignores every intent, since onReceive has an empty body.
 */
package com.wellera.vehiclescanner.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetReceiver extends BroadcastReceiver {
	   
    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}
