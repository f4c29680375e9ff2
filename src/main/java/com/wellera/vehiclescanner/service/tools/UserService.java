package com.wellera.vehiclescanner.service.tools;

import android.content.Context;
import android.provider.Settings;

public class UserService {

    // This device's id, sent to the server as "serial" and written into crash reports
    public static String getSerial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
