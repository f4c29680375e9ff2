package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellera.vehiclescanner.model.Make;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the Makes table. IDs come from the Make objects passed in.
 */
public class DBMake {
    private static String TABLE_NAME = "Makes";

    /**
     *
     * This method will insert a Make one time, if it already exists then update the existing one
     *
     * @param context           The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                    context = getApplicationContext();
     * @param make             This is an object of the Make Model
     */
    public static int updateOrInsert(Context context, Make make) {
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", make.getID());
        values.put("Name", make.getName());
        values.put("Date_Created", make.getDate_Created());
        values.put("Date_Modified", make.getDate_Modified());
        values.put("Sort", make.getSort());

        // This uses the same upsert as DBFloor. A conflict gives -1 and falls through to an update
        // by ID. The result is either the new row ID or the number of updated rows.
        int result = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(result == -1){
            result = db.update(TABLE_NAME, values, "ID = ?", new String[] {String.valueOf(make.getID())});
        }

        return result;
    }

    /**
     *
     * This method will return a list of all the Makes
     *
     * @param context           The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                    context = getApplicationContext();
     */
    public static List<Make> getAllMakesWithDefault(Context context, int multi){
        DBUser.crash_log_entry(context, "DBMake > getAllMakesWithDefault()");
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getReadableDatabase();
        // Makes are sorted by Sort ascending, while floors are sorted descending.
        String QUERY = "SELECT * FROM " + TABLE_NAME + " ORDER BY Sort ";

        List<Make> makes = new ArrayList<>();

        // Position 0 is always a placeholder with ID 0. Unlike getAllFloorsWithDefault, it is kept
        // even when the table is empty, so the list never has fewer than one entry.
        if (multi == 1) {
            makes.add(new Make(0, null, null, context.getString(R.string.all_groups), 0));
        } else {
            makes.add(new Make(0, null, null, context.getString(R.string.select_a) + " " +
                    context.getString(R.string.group), 0));
        }

        Cursor cursor = db.rawQuery(QUERY, null);

        while (cursor.moveToNext()) {
            // Read value from which column from the row we are at.
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
            makes.add(new Make(id, date_modified, date_created, name, sort));
        }
        if(cursor!= null){
            cursor.close();
        }

        return makes;
    }

    /**
     *
     * This method will return an Make object
     *
     * @param context           The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                    context = getApplicationContext();
     * @param id                This is the make ID
     */
    public static Make getMake(Context context, int id){
        DBUser.crash_log_entry(context, "DBMake > getMake()");
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getReadableDatabase();
        String QUERY = "SELECT * FROM "+TABLE_NAME +" WHERE ID = '"+id+"'";

        // This is returned unchanged when no make has this ID: ID 0, empty strings and zero Sort.
        Make make = new Make(0,"","","",0);

        Cursor cursor = db.rawQuery(QUERY, null);

        if (cursor.moveToNext()) {
            // Read value from which column from the row we are at.
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int id_make = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
            make = new Make(id_make, date_modified, date_created, name, sort);
        }

        if(cursor != null){
            cursor.close();
        }
        return make;
    }
}
