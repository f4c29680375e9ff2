/*
 * Keeps session and crash-report state in the default SharedPreferences and manages the local
 * users table. check_user_activity and reset_user_activity share the last_activity_time
 * preference: the reset stamps the current time, and the check measures the idle gap from it and,
 * past the configured limit, shows a blocking dialog that either starts a sync or logs out
 * directly. The crash-log methods work in stages: crash_log_entry overwrites the last known step,
 * crash_log_event turns it and other preferences into a one-off report, and crash_log_clear
 * empties both keys so another report can be written. crash_handler_chained wraps a screen's
 * uncaught-exception handler so the platform's default handler still runs after it.
 */
package com.wellera.vehiclescanner.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.service.LogoutService;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.wellera.vehiclescanner.service.tools.HashingService;
import com.wellera.vehiclescanner.service.tools.UserService;
import com.rapidevac.nfc.R;

public class DBUser{


    /**
     * Does nothing when Auto_Logout_Minutes is 0 or unset. With a limit of 15 minutes, a gap over
     * 900000 ms shows the logout dialog, while a shorter gap refreshes the activity time, so each
     * check inside the limit extends the session.
     */
    public static void check_user_activity(final Context context){

        DBUser.crash_log_entry(context,"DBUser > check_user_activity()");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Long last_activity=settings.getLong("last_activity_time", 0);
        final int Sync_On_Logout=settings.getInt("Sync_On_Logout",0);
        int auto_logout_frequency= settings.getInt("Auto_Logout_Minutes", 0);
        long current_time=System.currentTimeMillis();

        if (auto_logout_frequency>0) {
            // The final factor 1000L makes the product a long. If last_activity_time was never
            // stored it reads as 0, so the gap is the whole current epoch time and the first check
            // with a limit set shows the dialog.
            if ((current_time-last_activity)>(auto_logout_frequency*60*1000L)){
                String message;

                // Both flags are stored as 1 before the dialog appears, and commit writes them
                // synchronously.
                SharedPreferences.Editor editor=settings.edit();
                editor.putInt("Logout_After_Sync",1);
                editor.putInt("Hide_Sync_Alerts",1);
                editor.commit();

                message = context.getString(R.string.auto_logout);

                // setCancelable(false) leaves OK as the only way to dismiss the dialog, so one of
                // the two logout paths always runs. The context must be able to host a dialog,
                // such as an Activity.
                new AlertDialog.Builder(context)
                        .setTitle("Log out")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This will then call the syncDatabase function to sync any barcodes and then it will log the user out
                                // when it's done!
                                if (Sync_On_Logout==1) {
                                    SyncHelper mSh = new SyncHelper(context);
                                    mSh.syncDatabase(0, "", 0.0, 0.0);
                                }else{
                                    // Without sync on logout, the stored user_id, 0 if none, is
                                    // passed as text to LogoutService.
                                    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
                                    int uid=prefs.getInt("user_id",0);
                                    LogoutService lo=new LogoutService(context);
                                    lo.execute(String.valueOf(uid));
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }else{
                reset_user_activity(context);
            }
        }
    }

    /**
     * Called by check_user_activity whenever the idle gap is still inside the limit.
     */
    public static void reset_user_activity(Context context){

        DBUser.crash_log_entry(context,"DBUser > reset_user_activity()");

        SharedPreferences set =  PreferenceManager.getDefaultSharedPreferences(context);
        Long current_time = System.currentTimeMillis();
        SharedPreferences.Editor editor = set.edit();
        editor.putLong("last_activity_time", current_time);
        editor.commit();
    }

    /**
     * Saves the step and builds the report at once with no throwable, so the report carries no
     * Uncaught_Exception line.
     */
    public static void crash_log_trigger(Context context,String log_entry){

        crash_log_entry(context,log_entry);

        crash_log_event(context,null,null);
    }

    /**
     * Emptying Crash_Log_Event re-arms crash_log_event, which writes only while that key is empty.
     */
    public static void crash_log_clear(Context context){

        SharedPreferences set =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = set.edit();
        editor.putString("Crash_Log","");
        editor.putString("Crash_Log_Event","");
        editor.commit();
    }

    /**
     * Holds only the latest step, as each call replaces the previous value; commit writes
     * synchronously, so the step is on disk even if the process dies right after.
     */
    public static void crash_log_entry(Context context,String log_entry){

        SharedPreferences set =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = set.edit();
        editor.putString("Crash_Log",log_entry);
        editor.commit();
    }

    public static void crash_log_event(Context context,Thread thread, Throwable throwable){

        SharedPreferences set =  PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor;
        int user_id=set.getInt("user_id",0);
        int gps_disabled=set.getInt("Disable_GPS",0);
        String last_barcode=set.getString("last_barcode","");
        String cur_activity=set.getString("cur_activity","");
        String crash_log=set.getString("Crash_Log","");

        // Only the first report is kept: while Crash_Log_Event holds text, later calls change
        // nothing until crash_log_clear empties it.
        if (set.getString("Crash_Log_Event","").length()==0) {
            String version = "unknown";
            try {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // version stays "unknown"
            }
            long phone_time = System.currentTimeMillis();
            // Fields are separated by <br>, and the phone time, in epoch milliseconds, is wrapped
            // in <time> tags.
            String output_string = "Crash Report<br>" +
                    "User_FK = " + String.valueOf(user_id) +
                    "<br>Serial = " + UserService.getSerial(context) +
                    "<br>Version = " + version +
                    "<br>Last_Barcode = " + last_barcode +
                    "<br>Phone_Time = <time>" + String.valueOf(phone_time) + "</time>" +
                    "<br>Android OS = " + Build.VERSION.SDK_INT;

            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a whole percentage.
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            output_string = output_string + "<br>Battery = " + String.valueOf(batLevel);

            output_string = output_string + "<br>GPS disabled = " + String.valueOf(gps_disabled) +
                    "<br>Activity = " + cur_activity;

            // The step last saved by crash_log_entry shows which database call ran most recently
            // before the report.
            output_string = output_string + "<br>Last known state = " + crash_log;

            if (throwable!=null){
                // Only the exception message is recorded, with no stack trace.
                output_string = output_string + "<br>Uncaught_Exception = " + throwable.getMessage();
            }

            // Store the crash report in the preferences
            editor = set.edit();
            editor.putString("Crash_Log_Event",output_string);
            editor.commit();
        }

    }

    // The default handler from before the first screen set its own: the platform's, which ends the process.
    private static Thread.UncaughtExceptionHandler platform_handler;
    /**
     * Set on the first call so that the captured handler is not overwritten by a screen handler
     * installed later; a null default is kept as well, and then nothing is chained.
     */
    private static boolean platform_handler_kept = false;

    // A screen's crash handler, followed by the platform's, so that a crash still ends the process.
    public static Thread.UncaughtExceptionHandler crash_handler_chained(final Thread.UncaughtExceptionHandler screen_handler){

        if (!platform_handler_kept) {
            platform_handler = Thread.getDefaultUncaughtExceptionHandler();
            platform_handler_kept = true;
        }
        // The returned handler runs the screen handler first, and the finally block still passes
        // the crash on to the platform handler even if the screen handler throws.
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    screen_handler.uncaughtException(thread, ex);
                } finally {
                    if (platform_handler != null) {
                        platform_handler.uncaughtException(thread, ex);
                    }
                }
            }
        };
    }

    // Function for creating a user
    public static void createUser(Context context,String email,String password, int UserID, int permission_level, int require_2fa){

        DBUser.crash_log_entry(context,"DBUser > createUser()");

        password = HashingService.saltedHash(password);

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getWritableDatabase();
        // Any row with this email and any row with this server ID are removed first, so after the
        // insert both values belong to this one row; a user whose email changed is left with a
        // single row.
        db.delete("users","email = ?",new String[] {email});
        db.delete("users","server_id = ?",new String[] {String.valueOf(UserID)});
        ContentValues vals=new ContentValues();
        vals.put("email",email);
        vals.put("password", password); // salt and PBKDF2 hash of their password - no plain text stored here
        vals.put("server_id",UserID);
        vals.put("Permission_Level",permission_level);  // Store their permission level
        vals.put("Require_2FA",require_2fa);
        db.insert("users",null,vals);
    }


    // Function for logging a user in
    public static Integer[] userMatches(Context context,String email,String password){

        // Returns the pair server_id and Permission_Level on success, and the pair 0 and 0 when
        // the email is unknown or the password does not match, so a server ID of 0 signals
        // failure.
        DBUser.crash_log_entry(context,"DBUser > userMatches()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getReadableDatabase();
        Cursor cur=db.rawQuery("SELECT * FROM users WHERE email = ?",new String[] {email});
        Integer[] result = {0,0};
        // Only the first row with this email is checked, and && skips the hash check when there is
        // no row.
        if(cur.moveToFirst() && HashingService.matches(password, cur.getString(cur.getColumnIndexOrThrow("password")))){
            result = new Integer[]{cur.getInt(cur.getColumnIndexOrThrow("server_id")),cur.getInt(cur.getColumnIndexOrThrow("Permission_Level"))};
        }

        if (cur != null) {
            cur.close();
        }

        return result;
    }

    // function to return the stored permission level of the given user on this device
    public static Integer highest_permission_level(Context context,int user_id){

        // Reads the level from the first row with this server ID, or returns 0 when there is none.
        DBUser.crash_log_entry(context,"DBUser > highest_permission_level()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getReadableDatabase();
        Cursor cur=db.rawQuery("SELECT Permission_Level FROM users WHERE server_id = '" + user_id + "'",null);
        int result=0;
        if(cur.moveToFirst()){
            result = cur.getInt(cur.getColumnIndexOrThrow("Permission_Level"));
        }

        if (cur != null) {
            cur.close();
        }

        return result;
    }

}
