/*
 * Reads and writes rows of the Models table through the SQLiteOpenHelper returned by
 * DatabaseConnection.getInstance, plus one duplicate check against the vehicle table. Every method
 * is static, gets its own database handle and closes its own cursor, so callers hold no state
 * between calls; the only shared value is the table name. Lookups return 0 or a blank Model rather
 * than null when nothing matches, so callers must read ID 0 as not found. Rows arriving from
 * elsewhere go through updateOrInsert, which tries an insert first and falls back to an update
 * keyed on ID.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellera.vehiclescanner.model.Model;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBModel {

    /**
     * Table name concatenated into every query here except validateUniqueID, which reads the
     * vehicle table.
     */
    private static String TABLE_NAME = "Models";

    /**
     * Returns 1 when no other vehicle has Dynamic_Values containing both values, and 0 when at
     * least one does. Each value is wrapped in % wildcards for LIKE, so it matches as a substring
     * anywhere in the text rather than as a whole field: for example, field_value_A = "12" also
     * matches a row whose text holds "3124". In SQLite, LIKE ignores ASCII case by default, and
     * any % or _ inside the values also acts as a wildcard. Both conditions must hold, so swapping
     * A and B gives the same result.
     */
    public static int validateUniqueID(Context context, String barcode, String field_value_A, String field_value_B) {

        DBUser.crash_log_entry(context, "DBVehicle > validateUniqueID()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // The barcode != ? condition leaves out the vehicle being checked, so it cannot collide
        // with its own stored values.
        Cursor cursor = db.rawQuery("SELECT Floor_FK FROM vehicle WHERE barcode != ? AND Dynamic_Values LIKE ? AND Dynamic_Values LIKE ?", new String[] {String.valueOf(barcode), "%" + field_value_B + "%" , "%" + field_value_A + "%"});

        // Only the existence of a row matters; moveToFirst is true when at least one row came
        // back, and the selected Floor_FK is never read.
        boolean match_found =  cursor.moveToFirst();

        if (cursor != null) {
            cursor.close();
        }

        // The result is inverted from the flag: no match means the values are unique, which is
        // reported as 1.
        if(!match_found){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Returns Make_FK of the model with this ID, or 0 when no row matches. If several rows
     * matched, the loop would keep the last one read.
     */
    public static int getMake(Context context, int model) {

        DBUser.crash_log_entry(context, "DBModel > getMake()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT Make_FK FROM " + TABLE_NAME + " WHERE ID = '" + model + "'";
        Cursor cursor = db.rawQuery(query, null);

        int value = 0;

        while (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndexOrThrow("Make_FK"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return value;
    }

    /**
     * Returns Lite_Mode of the model with this ID, or 0 when no row matches, so a missing model
     * looks the same as one stored with Lite_Mode 0.
     */
    public static int getLiteMode(Context context, int model) {

        DBUser.crash_log_entry(context, "DBModel > getLiteMode()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT Lite_Mode FROM " + TABLE_NAME + " WHERE ID = '" + model + "'";
        Cursor cursor = db.rawQuery(query, null);

        int value = 0;

        while (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndexOrThrow("Lite_Mode"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return value;
    }

    /**
     * Maps a model name within one make to its ID and returns 0 when that make has no model with
     * exactly this Name. LIMIT 1 makes the loop run at most once; with no ORDER BY, duplicate
     * names resolve to whichever row SQLite yields first.
     */
    public static int getModelForSwap(Context context, long make, String new_model){

        DBUser.crash_log_entry(context, "DBModel > getModelForSwap()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE Name = ? AND Make_FK = ? LIMIT 1", new String[] {new_model, String.valueOf(make)});

        int value = 0;

        while (cursor.moveToNext()) {
            value = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return value;
    }

    /**
     * Upserts a Model by ID: every column is copied from the object, an insert is tried with
     * CONFLICT_IGNORE, and if it is not inserted the same values overwrite the row with that ID.
     * The return value means different things: after an insert it is the new row ID cast to int,
     * after an update the count of rows changed (0 if no row had that ID). Unlike the readers, it
     * writes no crash log entry.
     */
    public static int updateOrInsert(Context context, Model model){

        // Gets the data repository in write mode
        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("ID", model.getID());
        values.put("Name", model.getName());
        values.put("Date_Created", model.getDate_Created());
        values.put("Date_Modified", model.getDate_Modified());
        values.put("Make_FK", model.getMake_FK());
        values.put("Lite_Mode", model.getLite_Mode());

        values.put("Cascade_Master", model.getCascade_Master());
        values.put("Sort", model.getSort());

        values.put("Dynamic_Questions", model.getDynamic_Questions());
        values.put("Dynamic_Fields", model.getDynamic_Fields());

        values.put("Next_Service_Type_FK", model.getNext_Service_Type_FK());
        values.put("Next_Service_Interval", model.getNext_Service_Interval());

        values.put("Next_Service_Type_FK2", model.getNext_Service_Type_FK2());
        values.put("Next_Service_Interval2", model.getNext_Service_Interval2());

        values.put("Require_Questions", model.getRequire_Questions());
        values.put("Require_Service1", model.getRequire_Service1());
        values.put("Require_Service2", model.getRequire_Service2());

        // A result of -1 means the row was not inserted, for example because a row with this ID
        // already exists, and it triggers the update path.
        int insert_value = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if(insert_value == -1) {
            // The update matches on ID alone, and ID is also among the values, so the row keeps
            // its key.
            String whereClause = "ID = ?";
            String[] whereArgs = { String.valueOf(model.getID()) };

            return db.update(TABLE_NAME, values, whereClause, whereArgs);
        }

        return insert_value;
    }


    /**
     * Builds a picker list for one make, ordered by Sort. Index 0 is a placeholder with ID 0,
     * whose label is the all_types string when view_setting is 1 and a select-a-type prompt for
     * any other value; after it comes one Model per row. If the make has no models, the
     * placeholder is removed as well, so callers can tell an empty make from a populated one by
     * list size.
     */
    public static List<Model> getAllModelWithDefault(Context context, int view_setting, int make) {

        DBUser.crash_log_entry(context, "DBModel > getAllModelWithDefault()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME +  " WHERE Make_FK = '" + make +"' ORDER BY Sort ";

        List<Model> models = new ArrayList<>();

        if(view_setting == 1){
            // The constructor order is ID, Date_Modified, Date_Created, Name, Make_FK, Sort,
            // Lite_Mode, Cascade_Master, then the dynamic and service fields; the placeholder
            // carries null dates, empty dynamic strings and zeros everywhere else.
            models.add(new Model(0, null, null, context.getString(R.string.all_types), 0, 0, 0, 0, "", "",0 , 0, 0, 0, 0, 0, 0));
        }else {
            models.add(new Model(0, null, null, context.getString(R.string.select_a) + " " + context.getString(R.string.type), 0, 0, 0, 0, "", "",0 , 0, 0, 0, 0, 0, 0));
        }

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int make_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Make_FK"));
            int lite_mode = cursor.getInt(cursor.getColumnIndexOrThrow("Lite_Mode"));
            int cascade_master = cursor.getInt(cursor.getColumnIndexOrThrow("Cascade_Master"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
            String dynamic_questions = cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Questions"));
            String dynamic_fields = cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Fields"));

            int next_service_type_fk = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK"));
            int next_service_interval = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Interval"));

            int next_service_type_fk2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK2"));
            int next_service_interval2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Interval2"));

            int require_questions = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Questions"));
            int require_service1 = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Service1"));
            int require_service2 = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Service2"));

            // The arguments follow the constructor's order, not the column order in
            // updateOrInsert: Date_Modified comes before Date_Created, and Sort before Lite_Mode,
            // so reordering either side silently swaps fields.
            models.add(new Model( ID, date_modified, date_created, name, make_FK, sort, lite_mode, cascade_master, dynamic_questions, dynamic_fields, next_service_type_fk, next_service_interval , next_service_type_fk2, next_service_interval2, require_questions, require_service1, require_service2));
        }
        // Only the placeholder entry: return an empty list
        if(models.size() == 1){
            models.clear();
        }

        if (cursor != null) {

            cursor.close();
        }

        return models;
    }





    /**
     * Returns the Model with this ID; if none matches, it returns a blank Model with ID 0, empty
     * strings and zeros instead of null. Only the first matching row is read.
     */
    public static Model getModel(Context context, int id){

        DBUser.crash_log_entry(context, "DBModel > getModel()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ID = '" + id + "'";
        Model model = new Model(0, "", "", "", 0,0, 0, 0,"", "",0 , 0, 0, 0, 0, 0, 0);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int make_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Make_FK"));
            int lite_mode = cursor.getInt(cursor.getColumnIndexOrThrow("Lite_Mode"));
            int cascade_master = cursor.getInt(cursor.getColumnIndexOrThrow("Cascade_Master"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
            String dynamic_questions = cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Questions"));
            String dynamic_fields = cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Fields"));

            int next_service_type_fk = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK"));
            int next_service_interval = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Interval"));

            int next_service_type_fk2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK2"));
            int next_service_interval2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Interval2"));

            int require_questions = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Questions"));
            int require_service1 = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Service1"));
            int require_service2 = cursor.getInt(cursor.getColumnIndexOrThrow("Require_Service2"));

            model = new Model(ID, date_modified, date_created, name, make_FK, sort, lite_mode, cascade_master, dynamic_questions, dynamic_fields, next_service_type_fk, next_service_interval , next_service_type_fk2, next_service_interval2, require_questions, require_service1, require_service2);
        }

        if (cursor != null) {

            cursor.close();
        }
        return model;
    }

}
