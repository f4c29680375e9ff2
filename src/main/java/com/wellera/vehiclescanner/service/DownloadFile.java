/*
 * Downloads the file at the first string argument into the app's external files directory under
 * Contents.update_file, replacing any earlier copy, while a progress dialog is shown. The
 * background step returns a one-element array: 0 on success, or -1 if anything threw.
 * onPostExecute runs on the UI thread, dismisses the dialog and broadcasts "download_complete"
 * only for 0, so listeners get no notice of a failure.
 */
package com.wellera.vehiclescanner.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.resources.Contents;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, String, Integer[]> {
	
	private final Context context;
	private ProgressDialog mDialog;
	
	public DownloadFile(Context context){
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
        super.onPreExecute();

		DBUser.crash_log_entry(this.context, "DownloadFile > onPreExecute()");
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Downloading...");
        mDialog.show();
	}

	@Override
	protected Integer[] doInBackground(String... f_url) {

		DBUser.crash_log_entry(this.context, "DownloadFile > doInBackground()");

		int count;
		// Stays {0} unless an exception occurs.
		Integer[] returnResult = {0};
		InputStream input = null;
		OutputStream output = null;

	    try {
	        URL url = new URL(f_url[0]);
	        URLConnection connection = url.openConnection();
	        // The body is read from a second connection opened by url.openStream(), not from this
	        // one.
	        connection.connect();

	        // download the file
	        input = new BufferedInputStream(url.openStream(), 8192);

	        // getExternalFilesDir(null) returns null when external storage is unavailable; the
	        // resulting NullPointerException is caught below and reported as -1.
	        output = new FileOutputStream(context.getExternalFilesDir(null).toString() + "/" + Contents.update_file);

	        byte data[] = new byte[1024];

	        // read returns the number of bytes placed in the buffer, possibly fewer than 1024, and
	        // -1 at end of stream, so only count bytes are written each pass.
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }

	        output.flush();
	        output.close();
	        input.close();
	    } catch (Exception e) {
	        returnResult[0] = -1;
	        try {
	            if (output != null) output.close();
	            if (input != null) input.close();
	        } catch (Exception e2) {
	        }
	    }

		return returnResult;
		
	}

	@Override
	protected void onPostExecute(Integer[] returnResult) {

        super.onPostExecute(returnResult);
		DBUser.crash_log_entry(this.context, "DownloadFile > onPostExecute()");
		
		if (mDialog != null) {
			try {
				mDialog.dismiss();

	        } catch(Exception ex){
	            ex.printStackTrace();
	        }
		}

		if (returnResult[0] == 0) context.sendBroadcast(new Intent("download_complete"));
		
	}
	
}
