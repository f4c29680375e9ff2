/*
 * Reads and writes the Buildings table through the shared DatabaseConnection instance, mapping its
 * rows to and from Building objects. syncBuildings passes each building from a list to
 * updateOrInsert, which inserts a new ID or overwrites the existing row. The list readers return
 * one territory's buildings ordered by Name. getAllBuildingsWithDefault puts a placeholder entry
 * with ID 0 ahead of them for selection lists. getBuilding returns a blank Building with ID 0 when
 * no row matches.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.model.Building;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBBuilding 
{
/**
 * Every query and write in this class targets this table name.
 */
private static String TABLE_NAME = "Buildings";
	
	/**
	 * Plain insert returning the new row id, or -1 if the insert fails; unlike updateOrInsert, an
	 * existing ID is not overwritten.
	 */
	public static long createBuildings(Context context, Building building) 
	{
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getWritableDatabase();

	    ContentValues values = new ContentValues();
	    values.put("ID", building.getID());
		values.put("Date_Modified", building.getDate_Modified());
		values.put("Date_Created", building.getDate_Created());
		values.put("Name", building.getName());
		values.put("Territory_FK", building.getTerritory_FK());
		
		long id = db.insert(TABLE_NAME, null, values);

	    return id;
	}
	
	/**
	 * Returns the new row id when the insert succeeds, otherwise the number of rows the update
	 * changed; 0 means no row had that ID.
	 */
	public static int updateOrInsert(Context context, Building building)
	{
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
		    
		SQLiteDatabase db = db_connection.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("ID", building.getID());
		values.put("Name", building.getName());
		values.put("Date_Created", building.getDate_Created());
		values.put("Date_Modified", building.getDate_Modified());
		values.put("Territory_FK", building.getTerritory_FK());
		
		// Try to insert the row, returns -1 if the row already exists.
		// The last parameter CONFLICT_IGNORE means if there is a conflict the insert is skipped 
		// and the original row is retained
		int id = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

		// If the row already exists then update the row instead
		if(id == -1)
		{
		    // The update rewrites every column, ID included, with the incoming values, so any
		    // local edits to that row are replaced.
		    id = db.update(TABLE_NAME, values, "ID = ?", new String[] { String.valueOf(building.getID()) });
		}
		
		return id;
	}
	
	public static List<Building> getAllBuildings(Context context, int territory_fk) 
	{
		DBUser.crash_log_entry(context,"DBBuilding > getAllBuildings()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    // An unknown territory yields no rows and so an empty list.
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE Territory_FK = '"+ territory_fk +"' ORDER BY Name";
	    
		List<Building> entries = new ArrayList<Building>();
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) 
	    {
	    	String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
			String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
			int territory_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Territory_FK"));
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			// The Building constructor takes id, Date_Modified, Date_Created, Name, Territory_FK
			// in that order, which differs from the column order used in the writers.
			Building NewBuilding = new Building(id, date_modified, date_created, name, territory_FK);
			
	        entries.add(NewBuilding);
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }

	    return entries;
	}
	
	/**
	 * Same query as getAllBuildings, but with one placeholder with ID 0 first. When showAll is 1,
	 * the placeholder is the all_groups string. Otherwise it is select_a, a space, and then either
	 * the Label_Building preference or the building string. For example, with the preference set
	 * to "Site" the placeholder becomes select_a followed by " Site".
	 */
	public static List<Building> getAllBuildingsWithDefault(Context context, int territory_fk, int showAll) 
	{
		DBUser.crash_log_entry(context,"DBBuilding > getAllBuildingsWithDefault()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE Territory_FK = '"+ territory_fk +"' ORDER BY Name";
	    
		List<Building> entries = new ArrayList<Building>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String label = prefs.getString("Label_Building", "");
		
		// A label of zero or one character is treated as unset and the built-in building string is
		// used instead.
		if (label.length()>1)
		{
			if (showAll==1)
			{
				entries.add(new Building(0, null, null, context.getString(R.string.all_groups), 0));
			}
			else
			{
				entries.add(new Building(0, null, null, context.getString(R.string.select_a)+" "+label, 0));
			}
		}
		else
		{
			if (showAll==1)
			{
				entries.add(new Building(0, null, null, context.getString(R.string.all_groups), 0));
			}
			else
			{
				entries.add(new Building(0, null, null, context.getString(R.string.select_a)+" "+context.getString(R.string.building), 0));
			}
			
		}
		
		
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) 
	    {
	    	String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
			String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
			int territory_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Territory_FK"));
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			Building NewBuilding = new Building(id, date_modified, date_created, name, territory_FK);
			
	        entries.add(NewBuilding);
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }
	    
	    // only the default entry: no buildings for this territory
	    if (entries.size()==1)
	    {
	    	// Callers therefore get an empty list rather than a lone placeholder, and can test
	    	// isEmpty() to detect a territory with no buildings.
	    	entries.clear();
	    }

	    return entries;
	}
	
	/**
	 * Each entry is written on its own without a surrounding transaction, so rows processed before
	 * an exception stay written.
	 */
	public static void syncBuildings(Context context, List<Building> entries)
	{
		DBUser.crash_log_entry(context,"DBBuilding > syncBuildings()");
		
		for(Building building : entries)
		{
		  	updateOrInsert(context, building);
		}
		
	}
	
	/**
	 * Returns the matching row, or a blank Building with ID 0 and empty strings, so callers get an
	 * object rather than null.
	 */
	public static Building getBuilding(Context context, int id) 
	{
		DBUser.crash_log_entry(context,"DBBuilding > getBuilding()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE ID = '"+ id +"'";
	    
		Building building = new Building(0, "", "", "", 0);
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    // Only the first matching row is used.
	    if (cursor.moveToNext()) 
	    {
	    	String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
			String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
			int territory_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Territory_FK"));
			int b_id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			building = new Building(b_id, date_modified, date_created, name, territory_FK);
			
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }

	    return building;
	}
}
