/*
 * Keeps a queue of photo files waiting for sync in the Photos table, one row per file path, with
 * the vehicle barcode, a random ID and the time taken. createPhoto adds a row. getNextPhoto takes
 * one row, saves its path under the current_sync_photo preference and returns it in a list of zero
 * or one. deletePhoto removes rows by path, photosLeft reports whether any queued file still
 * exists and drops rows whose file is gone, and cleanUpPhotos empties the table.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.model.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBPhoto {

    private static String TABLE_NAME = "Photos";

    /**
     * Queues one photo and returns the new row ID, or -1 if the insert fails.
     */
    public static long createPhoto(Context context, String photo_path, String vehicle_barcode, int random_id, String date_taken) {

        DBUser.crash_log_entry(context, "DBPhoto > createPhoto()");
        // Gets the data repository in write mode
        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("vehicle_barcode", vehicle_barcode);
        values.put("path", photo_path);
        values.put("Date_Taken", date_taken);
        values.put("Random_ID", random_id);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(TABLE_NAME, null, values);

        return newRowId;
    }

    /**
     * LIMIT 1 with no ORDER BY picks an unspecified row, so the next photo is not guaranteed to be
     * the oldest. The path is committed to preferences synchronously before the method returns.
     * When the queue is empty, the list is empty and the preference keeps its previous value.
     */
    public static List<Photo> getNextPhoto(Context context){


        DBUser.crash_log_entry(context, "DBPhoto > getNextPhoto()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME +  " LIMIT 1";

        List<Photo> photoList = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()){
            String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            String vehicle_barcode = cursor.getString(cursor.getColumnIndexOrThrow("vehicle_barcode"));
            int random_id = cursor.getInt(cursor.getColumnIndexOrThrow("Random_ID"));
            String date_taken = cursor.getString(cursor.getColumnIndexOrThrow("Date_Taken"));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_sync_photo", path);
            editor.commit();

            photoList.add(new Photo(vehicle_barcode, path, random_id, date_taken));
        }

        if (cursor != null) {
            cursor.close();
        }

        return photoList;
    }




    /**
     * Works as a flag, not a count: it returns 1 as soon as one queued row points to an existing
     * file, and 0 otherwise. Rows whose file is missing are deleted while the cursor is still
     * open. For example, rows [missing, present, missing] delete the first, return 1, and leave
     * the third until a later call reaches it.
     */
    public static int photosLeft(Context context) {

        DBUser.crash_log_entry(context, "DBPhoto > photosLeft()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;

        Cursor cursor = db.rawQuery(query, null);
        int photos_left = 0;
        while (cursor.moveToNext()) {

            String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            File file = new File(path);
            if(file.exists()){
                photos_left = 1;
                break;
            }else{
                deletePhoto(context, path);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return photos_left;
    }

    /**
     * Counts the queued rows for this barcode by stepping through the cursor; an unknown barcode
     * gives 0. Rows whose files no longer exist are still counted.
     */
    public static int photosTaken(Context context, String barcode) {

        DBUser.crash_log_entry(context, "DBPhoto > photosTaken()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE vehicle_barcode = ?";

        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(barcode)});
        int count = 0;
        while (cursor.moveToNext()) {
            count = count + 1;
        }

        if (cursor != null) {
            cursor.close();
        }
        return count;
    }



    /**
     * Removes every row whose path matches exactly; the file itself on disk is not touched.
     */
    public static void deletePhoto(Context context, String path){

        DBUser.crash_log_entry(context, "DBPhoto > deletePhoto()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        db.delete(TABLE_NAME, "path = ?", new String[] {String.valueOf(path)});
    }

    /**
     * The null where clause deletes all rows, but files on disk and the current_sync_photo
     * preference are left as they were.
     */
    public static void cleanUpPhotos(Context context){

        DBUser.crash_log_entry(context, "DBPhoto > cleanUpPhotos()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);

    }
}
