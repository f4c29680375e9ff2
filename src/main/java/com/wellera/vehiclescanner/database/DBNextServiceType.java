/*
 * Stores next-service types in the Next_Service_Type table, each row tied to its model by
 * Model_FK. Rows come in as a batch through syncNextServiceTypes, which upserts each one via
 * updateOrInsert, or singly through createNextServiceType. Readers list one model's types ordered
 * by Name, with or without a leading placeholder, or fetch one type by ID or by name. Lookups
 * return 0 or a blank object instead of null when nothing matches, and every method gets its own
 * handle from DatabaseConnection.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellera.vehiclescanner.model.NextServiceType;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBNextServiceType {

    private static String TABLE_NAME = "Next_Service_Type";

    /**
     * Maps a service type name within one model to its ID, returning 0 when that model has no type
     * with exactly this Name. With LIMIT 1 and no ORDER BY, duplicate names resolve to whichever
     * row SQLite yields first.
     */
    public static int getServiceForSwap(Context context, long model, String new_service){

        DBUser.crash_log_entry(context, "DBNextServiceType > getServiceForSwap()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE Name = ? AND Model_FK = ? LIMIT 1", new String[] {new_service, String.valueOf(model)});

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
     * Plain insert that keeps the caller's ID and writes no crash log entry. It returns the new
     * row ID, or -1 when the insert fails, for example on a constraint conflict; unlike
     * updateOrInsert, it never falls back to an update.
     */
    public static long createNextServiceType(Context context, NextServiceType nextServiceType) {

        // Gets the data repository in write mode
        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("ID", nextServiceType.getID());
        values.put("Date_Modified", nextServiceType.getDate_Modified());
        values.put("Date_Created", nextServiceType.getDate_Created());
        values.put("Name", nextServiceType.getName());
        values.put("Model_FK", nextServiceType.getModel_FK());

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(TABLE_NAME, null, values);

        return newRowId;
    }

    /**
     * Same insert-then-update pattern as the other tables: when the insert with CONFLICT_IGNORE
     * returns -1, the row with this ID is overwritten. It returns the new row ID after an insert,
     * or the number of updated rows after an update.
     */
    public static int updateOrInsert(Context context, NextServiceType nextServiceType) {

        // Gets the data repository in write mode
        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("ID", nextServiceType.getID());
        values.put("Name", nextServiceType.getName());
        values.put("Date_Created", nextServiceType.getDate_Created());
        values.put("Date_Modified", nextServiceType.getDate_Modified());
        values.put("Model_FK", nextServiceType.getModel_FK());

        int insert_value = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if(insert_value == -1) {
            String whereClause = "ID = ?";
            String[] whereArgs = { String.valueOf(nextServiceType.getID()) };

            return db.update(TABLE_NAME, values, whereClause, whereArgs);
        }

        return insert_value;
    }

    /**
     * Returns every type of one model sorted by Name, or an empty list when there are none. The
     * constructor order is ID, Date_Modified, Date_Created, Name, Model_FK.
     */
    public static List<NextServiceType> getAllNextServiceTypes(Context context, int model) {


        DBUser.crash_log_entry(context, "DBNextServiceType > getAllNextServiceTypes()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME +  " WHERE Model_FK = '" + model +"' ORDER BY Name";

        List<NextServiceType> nextServiceTypeList = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));

            nextServiceTypeList.add(new NextServiceType(ID, date_modified, date_created, name, model_FK));
        }

        if (cursor != null) {
            cursor.close();
        }
        return nextServiceTypeList;
    }

    /**
     * Same query as getAllNextServiceTypes, but an entry with ID 0 and the na string label comes
     * first. Unlike the model list, this placeholder is never removed, so the result always has at
     * least one element; for example, a model with two types yields three entries.
     */
    public static List<NextServiceType> getAllNextServiceTypesWithDefault(Context context, int model) {

        DBUser.crash_log_entry(context, "DBNextServiceType > getAllNextServiceTypesWithDefault()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME +  " WHERE Model_FK = '" + model +"' ORDER BY Name";

        List<NextServiceType> nextServiceTypeList = new ArrayList<>();
        // The placeholder has null dates and Model_FK 0, so it belongs to no model.
        nextServiceTypeList.add(new NextServiceType(0, null, null, context.getString(R.string.na), 0));

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {

            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));

            nextServiceTypeList.add(new NextServiceType(ID, date_modified, date_created, name, model_FK));
        }

        if (cursor != null) {
            cursor.close();
        }
        return nextServiceTypeList;
    }

    /**
     * Upserts each entry in list order. Types missing from the list stay in the table, and an
     * empty list changes nothing. Each entry is written separately with no enclosing transaction,
     * so a failure part-way through leaves the earlier entries saved.
     */
    public static void syncNextServiceTypes(Context context, List<NextServiceType> nextServiceTypeList) {

        DBUser.crash_log_entry(context, "DBNextServiceType > syncNextServiceTypes()");

        for (NextServiceType nextServiceType : nextServiceTypeList) {
            updateOrInsert(context, nextServiceType);
        }
    }


    /**
     * Returns the type with this ID, or a blank one with ID 0, empty strings and Model_FK 0 when
     * none matches, never null.
     */
    public static NextServiceType getNextServiceType(Context context, int id){

        DBUser.crash_log_entry(context, "DBNextServiceType > getNextServiceType()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ID = '" + id + "'";
        NextServiceType nextServiceType = new NextServiceType(0, "", "", "", 0);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));

            nextServiceType = new NextServiceType(ID, date_modified, date_created, name, model_FK);
        }

        if (cursor != null) {

            cursor.close();
        }
        return nextServiceType;
    }


}
