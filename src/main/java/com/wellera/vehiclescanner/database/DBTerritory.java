/*
 * Reads and writes rows of the Territories table through the database handle from
 * DatabaseConnection, mapping each row's ID, Name, Date_Created and Date_Modified columns to and
 * from Territory objects. Every public method first records its own name as the latest crash-log
 * step through DBUser.crash_log_entry, so a later crash report shows the last territory call
 * reached. syncTerritory pushes a list through updateOrInsert one item at a time. The list readers
 * return rows ordered by Name, and one of them puts a placeholder entry with ID 0 at the head of
 * the list.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.model.Territory;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBTerritory{

    private static String TABLE_NAME="Territories";

    /**
     * Inserts one row that keeps the territory's own ID rather than a generated one, and returns
     * the row ID from SQLiteDatabase.insert, which is -1 when the insert fails; unlike
     * updateOrInsert it has no update fallback.
     */
    public static long createTerritory(Context context, Territory territory){

        DBUser.crash_log_entry(context,"DBTerritory > createTerritory()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getWritableDatabase();
        ContentValues newTerritory=new ContentValues();
        newTerritory.put("ID", territory.getID());
        newTerritory.put("Date_Modified", territory.getDate_Modified());
        newTerritory.put("Date_Created", territory.getDate_Created());
        newTerritory.put("Name", territory.getName());
        return db.insert(TABLE_NAME,null,newTerritory);
    }

    /**
     * Returns the new row ID, cast to int, when the insert goes through, or otherwise the number
     * of rows changed by an update keyed on the territory ID.
     */
    public static int updateOrInsert(Context context, Territory territory) {
        DBUser.crash_log_entry(context,"DBTerritory > updateOrInsert()");
        SQLiteDatabase dbTerritory = DatabaseConnection.getInstance(context).getWritableDatabase();
        ContentValues territoryValues = new ContentValues();
        territoryValues.put("ID", territory.getID());
        territoryValues.put("Name", territory.getName());
        territoryValues.put("Date_Created", territory.getDate_Created());
        territoryValues.put("Date_Modified", territory.getDate_Modified());

        // Insert the row, ignoring a conflict with an existing row
        int insertResult = (int) dbTerritory.insertWithOnConflict(TABLE_NAME, null, territoryValues, SQLiteDatabase.CONFLICT_IGNORE);

        // If the insert was ignored because of a conflict, then update the row for the territory ID instead
        if (insertResult == -1) {
            // The same values, ID included, are written over the stored row, so its Name and both
            // dates are replaced by the incoming ones; a result of 0 means no row had that ID.
            return dbTerritory.update(TABLE_NAME, territoryValues, "ID = ?", new String[]{String.valueOf(territory.getID())});
        } else {
            return insertResult;
        }
    }


    /**
     * An empty table gives an empty list, not null.
     */
    public static List<Territory> getAllTerritories(Context context){

        DBUser.crash_log_entry(context,"DBTerritory > getAllTerritories()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getReadableDatabase();
        String select_query="SELECT * FROM " + TABLE_NAME + " ORDER BY Name";

        List<Territory> territories=new ArrayList<>();

        Cursor cursor=db.rawQuery(select_query,null);
        while (cursor.moveToNext()) {
            String territory_name=cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified=cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created=cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            // Columns are looked up by name, so getColumnIndexOrThrow throws
            // IllegalArgumentException if the table lacks any of them.
            Territory territory = new Territory(cursor.getInt(cursor.getColumnIndexOrThrow("ID")),date_modified,date_created, territory_name);
            territories.add(territory);
        }

        if (cursor != null) {
            cursor.close();
        }

        return territories;
    }

    /**
     * Returns the same rows as getAllTerritories, but behind one placeholder Territory with ID 0
     * and null dates at index 0, so real territories start at index 1.
     */
    public static List<Territory> getAllTerritoriesWithDefault(Context context, int show_all){

        DBUser.crash_log_entry(context,"DBTerritory > getAllTerritoriesWithDefault()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getReadableDatabase();
        String select_query="SELECT * FROM " + TABLE_NAME + " ORDER BY Name";

        List<Territory> territories=new ArrayList<>();

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
        String label_market= prefs.getString("Label_Territory", "");
        // A stored label of zero or one character counts as absent and the property string is used
        // instead; a label of Region gives the select_a text, a space, then Region.
        if (label_market.length()>1){
            // Only a show_all of exactly 1 picks the all_groups text, whatever the label; any
            // other value builds a select prompt.
            if (show_all==1) {
                territories.add(new Territory(0, null, null, context.getString(R.string.all_groups)));
            }else{
                territories.add(new Territory(0, null, null, context.getString(R.string.select_a) + " " + label_market));
            }
        }else{
            if (show_all==1) {
                territories.add(new Territory(0, null, null, context.getString(R.string.all_groups)));
            }else{
                territories.add(new Territory(0, null, null, context.getString(R.string.select_a) + " " + context.getString(R.string.property)));
            }
        }

        Cursor cursor=db.rawQuery(select_query,null);
        while (cursor.moveToNext()) {
            String territory_name=cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified=cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created=cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            Territory territory = new Territory(cursor.getInt(cursor.getColumnIndexOrThrow("ID")),date_modified,date_created, territory_name);
            territories.add(territory);
        }

        if (cursor != null) {
            cursor.close();
        }

        return territories;
    }

    /**
     * Applies the territories in list order through updateOrInsert; an empty list writes nothing,
     * and a null list throws NullPointerException at the loop.
     */
    public static void syncTerritory(Context context, List<Territory> territories){

        DBUser.crash_log_entry(context,"DBTerritory > syncTerritory()");

        for (Territory territory: territories){
            updateOrInsert(context,territory);
        }

    }

    /**
     * When no row has this ID the result is a placeholder with ID 0 and empty strings rather than
     * null, so callers detect a miss by checking for ID 0.
     */
    public static Territory getTerritory(Context context,int territory_id){

        DBUser.crash_log_entry(context,"DBTerritory > getTerritory()");

        DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
        SQLiteDatabase db=db_connection.getReadableDatabase();
        String select_query="SELECT * FROM " + TABLE_NAME + " WHERE ID = '" + territory_id + "'";

        Territory territory=new Territory(0,"","","");

        Cursor cursor=db.rawQuery(select_query,null);
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            String territory_name=cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified=cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created=cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            territory = new Territory(cursor.getInt(cursor.getColumnIndexOrThrow("ID")),date_modified,date_created, territory_name);
        }

        if (cursor != null) {
            cursor.close();
        }

        return territory;
    }


}
