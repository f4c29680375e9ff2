/*
 * Starts the three sync tasks and performs the form-encoded HTTP POST they share. Each instance
 * method builds a new AsyncTask and executes it with the stored context, so the methods follow
 * AsyncTask's rule of being called on the UI thread. makeRequest returns the raw response body, or
 * a fallback JSON reply with success "false" and msg "No Internet" when the request fails.
 * convertStreamToString reads a whole stream into one string and closes it.
 */
package com.wellera.vehiclescanner.service;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SyncHelper{

    private Context context;

    public SyncHelper(Context context) {
        this.context = context;
    }

    /*
     * Execute the SyncService class
     */
    public void syncDatabase(int launch_browser_after, String barcode, Double last_lat, Double last_long) {
        new SyncService(context, launch_browser_after, barcode, last_lat, last_long).execute();
    }

    /*
     * Execute the PhotoService class
     */
    public void syncPhotos(int launch_browser_after) {
        new PhotoService(context, launch_browser_after).execute();
    }


    /*
     * Execute the ResetService class
     */
    public void resetDatabase() {
        new ResetService(context).execute();
    }









    // Helper method to create and send a Post-Request
    public static String makeRequest(String uri, ContentValues values) {
        //declare results
        String result = "{ \"success\" : \"false\", \"msg\" : \"No Internet\", \"date\" : \"2014-03-28 11:38:20\" }";
        // Any IOException returns the fallback reply, whose success and msg fields are what
        // callers show. This includes an unreachable host, a timeout, or an error status raised by
        // getInputStream.
        try {
            // Create connection to API
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(uri).openConnection());
            urlConnection.setRequestMethod("POST");

            // Set the properties
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // Append variables
            StringBuilder sbParams = new StringBuilder();
            int i = 0;
            for (String key : values.keySet()) {
                try {
                    // The counter puts "&" before every pair except the first. For example,
                    // serial=A1 and msg "a b" become "serial=A1&msg=a+b". Keys are written
                    // unencoded; values are UTF-8 URL-encoded.
                    if (i != 0)
                    {
                        sbParams.append("&");
                    }
                    sbParams.append(key).append("=").append(URLEncoder.encode(values.get(key).toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                i++;
            }

            // Create the request
            String params = sbParams.toString();
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // writeBytes keeps only the low byte of each char. That is lossless for the
            // URL-encoded values, which are ASCII.
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            // The response code and message are read but not checked. An error status shows up as
            // an IOException from getInputStream below.
            urlConnection.getResponseCode();
            urlConnection.getResponseMessage();

            StringBuffer response = new StringBuffer();
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;
            // readLine drops line breaks, so a multi-line body is joined into one string. JSON
            // parsing of the result is unaffected.
            while ((line = in.readLine()) != null) {
                response.append(line);
            }

            // Finish request
            urlConnection.disconnect();
            return response.toString();

        } catch (IOException e) {
            //No Internet
        }

        return result;
    }



    // Helper method to create the entire response string from the webservice output
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Line breaks are restored only for empty lines. For example, "a", "", "b" becomes
                // "a\nb", and "a", "b" becomes "ab".
                if (line.length() == 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed even after a read error, and whatever text was read up to
                // that point is returned.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Return response
        return sb.toString();
    }

}
