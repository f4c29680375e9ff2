/*
 * Logs the current user out in three steps. onPreExecute runs on the UI thread: it zeroes the
 * stored user id and permission levels, then shows a progress dialog. doInBackground sends a GET
 * to the logout URL with the user id appended and copies the reply to standard output.
 * onPostExecute closes the dialog and broadcasts "shutdown". The user id must be passed as the
 * first argument to execute().
 */
package com.wellera.vehiclescanner.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.resources.Contents;
import com.rapidevac.nfc.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

public class LogoutService extends AsyncTask<String, String, Integer[]> {

	private final Context context;
	private ProgressDialog mDialog;
	private String user_id;


	public LogoutService(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// clear the stored user and permissions
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The stored user is cleared before the request is sent, so the device is logged out
		// locally even if the server is never reached.
		editor.putInt("user_id", 0);
		editor.putInt("Permission_Level", 0);
		editor.putInt("highest_permission_level", 0);
		editor.commit();

		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getString(R.string.logging_out));
		mDialog.show();
	}

	@Override
	protected Integer[] doInBackground(String... strings) {

		Integer[] result = {0};
		InputStream inStream = null;
		// Precondition: execute() needs at least one argument, or this index throws.
		user_id = strings[0];

		try {
			URL url = new URL(Contents.get_logout_url(context) + user_id);
			URLConnection urlConnection = url.openConnection();
			// Both connect and read time out after 3 seconds. Any IOException, a timeout included,
			// is swallowed, so onPostExecute still runs.
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			inStream = urlConnection.getInputStream();
			copyInputStreamToOutputStream(inStream, System.out);
		} catch (IOException e) {
		}
		// The result is always a one-element array holding 0, whatever the server answered.
		return result;
	}

	private void copyInputStreamToOutputStream(InputStream inStream, PrintStream out) throws IOException {
		byte[] buffer = new byte[1024];
		for (int length; (length = inStream.read(buffer)) != -1; )
			out.write(buffer, 0, length);
	}

	@Override
	protected void onPostExecute(Integer[] result) {
		super.onPostExecute(result);
		if (mDialog != null){
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sent on every run, whether or not the server call succeeded.
		context.sendBroadcast(new Intent("shutdown"));
	}

}
