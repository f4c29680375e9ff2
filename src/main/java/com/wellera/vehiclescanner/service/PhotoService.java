/*
 * Uploads queued inspection photos one task at a time and chains new tasks until the queue is
 * empty. The constructor captures the device serial, app version and stored user id.
 * doInBackground posts the next photos as JSON through SyncHelper.makeRequest. On success,
 * onPostExecute deletes the photo named by the "current_sync_photo" preference and bumps the
 * "photos_synced" count. It then starts a fresh PhotoService while photos remain. When none are
 * left it broadcasts wake_lock_off, clears the crash log, and either broadcasts logout, broadcasts
 * reset_needed, or shows the server message, depending on two preference flags.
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

import com.wellera.vehiclescanner.database.DBPhoto;
import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.model.Photo;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.tools.UserService;
import com.rapidevac.nfc.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoService extends AsyncTask<String, Void, String> {

    private Context context;
    private ProgressDialog mDialog;
    private String serial = "unknown";
    public String version = "unknown";
    private List<Photo> push_photos;
    private int user_id;
    private int launch_browser_after;

    public PhotoService(Context context, int launch_browser_after_in) {

        this.context = context;
        this.serial = UserService.getSerial(context);
        try {
            // If the package lookup fails, version keeps its "unknown" default.
            this.version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnf) {
        }

        // This value is not used by this task; it is only handed on to the next PhotoService in
        // the chain.
        launch_browser_after = launch_browser_after_in;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Read once when the task is built; it is 0 if no user is stored.
        user_id = sharedPreferences.getInt("user_id", 0);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DBUser.crash_log_entry(context, "PhotoService > onPreExecute()");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int photos_synced = sharedPreferences.getInt("photos_synced", 0);
        // The dialog shows the upcoming photo number without saving it. For example, after 2
        // stored uploads it reads 3. Only a successful onPostExecute persists the count.
        photos_synced++;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.syncing_photo) + photos_synced + context.getString(R.string.dont_touch));
        // The dialog cannot be cancelled, so the user cannot back out of an upload in progress.
        mDialog.setCancelable(false);
        mDialog.show();

    }

    @Override
    protected String doInBackground(String... strings) {
        DBUser.crash_log_entry(context, "PhotoService > doInBackground()");
        push_photos = DBPhoto.getNextPhoto(context);

        // Fill request content values
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("version", version);
        values.put("app_secret", "YOUR_APP_SECRET");
        values.put("upload_source", "scanner");
        values.put("user_id", String.valueOf(user_id));
        // The photos returned by getNextPhoto are sent as a single JSON field.
        values.put("inspection_photos", Photo.writeJSON(push_photos));
        values.put("serial", serial);
        values.put("serial", serial);

        // Make the Push-Request
        return  SyncHelper.makeRequest(Contents.get_sync_photo_url(context), values);
    }



    @Override
    protected void onPostExecute(String res) {
        DBUser.crash_log_entry(context, "PhotoService > onPostExecute()");
        try {

            // On a network failure, makeRequest returns a fallback JSON reply with success "false"
            // and msg "No Internet". getBoolean accepts that string, so the failure lands in the
            // error-dialog branch below. A reply that is not JSON throws and goes to the catch
            // block instead.
            JSONObject jsonObject = new JSONObject(res);
            // Collect response values
            boolean success = jsonObject.getBoolean("success");
            String msg = jsonObject.getString("msg");

            if (success) {

                // get name of finished upload
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The photo to delete is chosen by this preference, not by the list that was
                // uploaded. If the preference is missing, "" is passed.
                String current_sync_photo = sharedPreferences.getString("current_sync_photo", "");
                int logout_after_sync = sharedPreferences.getInt("Logout_After_Sync", 0);
                int reset_after_sync = sharedPreferences.getInt("Reset_After_Sync", 0);

                // update number of photos synced
                int photos_synced = sharedPreferences.getInt("photos_synced", 0);
                photos_synced++;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("photos_synced", photos_synced);
                // The count only grows after a confirmed upload.
                editor.commit();

                // delete photo from db
                DBPhoto.deletePhoto(context, current_sync_photo);

                // check if we need to sync more photos
                if (DBPhoto.photosLeft(context) > 0) {
                    // start next photo sync
                    SyncHelper syncHelper = new SyncHelper(context);
                    // execute() runs the next task's onPreExecute straight away, so its dialog
                    // appears before this task's dialog is closed below.
                    syncHelper.syncPhotos(launch_browser_after);
                } else {
                    // no more photos, wrap up syncs

                    // turn off wake lock after syncing all photos
                    Intent wake_lock_off = new Intent("wake_lock_off");
                    context.sendBroadcast(wake_lock_off);

                    // clear the crash log
                    DBUser.crash_log_clear(context);

                    // Logout takes precedence. If both flags are 1, Reset_After_Sync stays set and
                    // no reset is broadcast on this run.
                    if (logout_after_sync == 1) {
                        // reset preference
                        editor.putInt("Logout_After_Sync", 0);
                        editor.commit();
                        // Log user out
                        Intent logout = new Intent("logout");
                        context.sendBroadcast(logout);

                    } else if (reset_after_sync == 1) {
                        // reset preference
                        editor.putInt("Reset_After_Sync", 0);
                        editor.commit();
                        // execute reset
                        Intent reset_needed = new Intent("reset_needed");
                        context.sendBroadcast(reset_needed);

                    } else {
                        // show scanner ready dialog
                        //Vibrate on success
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 500 ms before showing the server's message.
                        v.vibrate(500);

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setMessage(msg);
                        builder1.create();
                        builder1.show();
                    }
                }
            } else {
                // show error dialog
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setMessage(msg);
                builder1.create();
                builder1.show();
                // As after a failed sync, a pending logout still happens; a pending reset waits.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPreferences.getInt("Logout_After_Sync", 0) == 1) {
                    sharedPreferences.edit().putInt("Logout_After_Sync", 0).commit();
                    context.sendBroadcast(new Intent("logout"));
                }
            }
            // Reached on both the success and failure branches, once the reply has been handled.
            if (mDialog != null){
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            //error parsing
            e.printStackTrace();
            // After a parse error no next task is started, so the upload chain stops here until
            // something calls syncPhotos again.
            mDialog.dismiss();

            // show error dialog
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            builder1.setTitle(context.getString(R.string.no_internet));
            builder1.setMessage(context.getString(R.string.connect_to_internet));
            builder1.create();
            builder1.show();
        }
    }

}
