package com.wellera.vehiclescanner.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.service.GPSTracker;
import com.wellera.vehiclescanner.service.LoginService;
import com.rapidevac.nfc.R;

/**
 * Launcher screen: e-mail, PIN and company are checked by LoginService, which opens
 * ScanInputActivity for a known account.
 */
public class Login extends Activity implements View.OnClickListener {

    // Read by LoginService: checked asks for the maintenance tech level (2)
    public static CheckBox cbPermissionLevel2;

    EditText etEmail, etPin, etCompany;
    Button bLogin;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        context = this;

        DBUser.crash_log_entry(context, "Login > onCreate()");

        // save this activity name
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("cur_activity", "Login");
        editor.commit();

        etEmail = findViewById(R.id.etEmail);
        etPin = findViewById(R.id.etPin);
        etCompany = findViewById(R.id.etCompany);
        cbPermissionLevel2 = findViewById(R.id.cbPermissionLevel2);
        bLogin = findViewById(R.id.bLogin);
        bLogin.setOnClickListener(this);

        // The barcode camera and the location code check these permissions; they are asked for here once
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bLogin) {
            DBUser.crash_log_entry(context, "Login > onClick(bLogin)");

            // a new login starts the auto logout clock again
            DBUser.reset_user_activity(context);

            GPSTracker gpsTracker = new GPSTracker(context);
            String latitude = String.valueOf(gpsTracker.getLatitude());
            String longitude = String.valueOf(gpsTracker.getLongitude());
            gpsTracker.stopUsingGPS();

            new LoginService(this).execute(etEmail.getText().toString().trim(), etPin.getText().toString().trim(),
                    etCompany.getText().toString().trim(), latitude, longitude);
        }
    }

}
