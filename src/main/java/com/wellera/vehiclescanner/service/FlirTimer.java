/*
 * Waits for a new .jpg to appear in the public "FLIR" directory. onPreExecute counts the .jpg
 * files already there. After a three-second pause, doInBackground recounts once a second until the
 * count exceeds that baseline or 60 checks pass, roughly 63 seconds at most. It then broadcasts
 * "flir_file_found" without saying which outcome occurred.
 */
package com.wellera.vehiclescanner.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.wellera.vehiclescanner.database.DBUser;

import java.io.File;

public class FlirTimer extends AsyncTask<String, Void, String> {
	
	private Context context;
	int initial_count;
	File storageDir;
	
	public FlirTimer(Context context){
		this.context = context;
		this.storageDir = Environment.getExternalStoragePublicDirectory("FLIR");
	}

	@Override
	protected void onPreExecute() {
        super.onPreExecute();
		DBUser.crash_log_entry(this.context, "FlirTimer > onPreExecute()");

		// listFiles returns null if the directory is missing or unreadable, which counts as zero
		// photos.
		File[] file_list = storageDir.listFiles();
		initial_count = 0;
		if (file_list != null) {
	        for (File file : file_list) {
	            if (file.getName().endsWith( ".jpg" )) {
	            	initial_count++;
	            }
	        }
		}

	}

	@Override
	protected String doInBackground(String... params) {

		DBUser.crash_log_entry(this.context, "FlirTimer > doInBackground()");

		int timeout = 0;
		int jpg_count = 0;
		SystemClock.sleep(3000);
		while (timeout < 60) {

			timeout++;
			
			File[] file_list = storageDir.listFiles();
			jpg_count = 0;
			if (file_list != null) {
		        for (File file : file_list) {
		            if (file.getName().endsWith( ".jpg" )) {
		            	jpg_count++;
		            }
		        }
			}
			
			// Only a net increase counts: deleting one photo while another is added leaves the
			// counts equal, and names ending ".JPG" are never counted.
			if (initial_count < jpg_count) {

				// Any value over 60 ends the loop.
				timeout = 99999;

			} else {

            	SystemClock.sleep(1000);

			}
			
		}

		// Notify whether a new photo appeared or the wait timed out
		context.sendBroadcast(new Intent("flir_file_found"));
		
		return null;
		
	}

	@Override
	protected void onPostExecute(String result) {
	}

}
