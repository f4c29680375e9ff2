/*
 * Maps rows of the Equipment_Cause_Codes table (ID, Name, Equipment_Group_FK, Sort) to
 * EquipmentCauseCode objects through the shared DatabaseConnection. Codes are written with
 * createEquipmentCauseCode as a plain insert, or with updateOrInsert as insert-else-update. They
 * are read back per equipment group ordered by Sort. getAllCauseCodesWithDefault also returns rows
 * whose group is 0, after a placeholder entry with ID 0. isTableExists and countCauseCodes report
 * whether a table is present and how many codes are stored.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellera.vehiclescanner.model.EquipmentCauseCode;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBEquipmentCauseCode 
{
	/**
	 * Used by every method here except countCauseCodes, which names the table directly.
	 */
	private static String TABLE_NAME = "Equipment_Cause_Codes";
	
	/**
	 * Plain insert returning the new row id, or -1 on failure; an existing ID is left as it was.
	 */
	public static long createEquipmentCauseCode(Context context, EquipmentCauseCode equipmentCauseCode) 
	{
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getWritableDatabase();

	    ContentValues values = new ContentValues();
	    values.put("ID", equipmentCauseCode.getID());
		values.put("Name", equipmentCauseCode.getName());
		values.put("Equipment_Group_FK", equipmentCauseCode.getEquipment_Group_FK());
		values.put("Sort", equipmentCauseCode.getSort());
		
		long id = db.insert(TABLE_NAME, null, values);

	    return id;
	}
	
	/**
	 * Returns the inserted row id, or, when the ID already exists, the number of rows the update
	 * changed after every column was overwritten.
	 */
	public static int updateOrInsert(Context context, EquipmentCauseCode equipmentCauseCode)
	{
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
		    
		SQLiteDatabase db = db_connection.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("ID", equipmentCauseCode.getID());
		values.put("Name", equipmentCauseCode.getName());
		values.put("Equipment_Group_FK", equipmentCauseCode.getEquipment_Group_FK());
		values.put("Sort", equipmentCauseCode.getSort());
		
		// Try to insert the row, returns -1 if the row already exists.
		// The last parameter CONFLICT_IGNORE means if there is a conflict the insert is skipped 
		// and the original row is retained
		int id = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);

		// If the row already exists then update the row instead
		if(id == -1)
		{
		    id = db.update(TABLE_NAME, values, "ID = ?", new String[] { String.valueOf(equipmentCauseCode.getID()) });
		}
		
		return id;
	}
	
	/**
	 * Returns only rows of exactly this group, ordered by Sort, with no group-0 rows and no
	 * placeholder; an unknown group gives an empty list.
	 */
	public static List<EquipmentCauseCode> getAllCauseCodes(Context context, int equipment_group_FK) 
	{
		DBUser.crash_log_entry(context,"DBEquipmentCauseCode > getAllCauseCodes()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE Equipment_Group_FK = '"+ equipment_group_FK +"' ORDER BY Sort";
	    
		List<EquipmentCauseCode> entries = new ArrayList<EquipmentCauseCode>();
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) 
	    {
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			int fk = cursor.getInt(cursor.getColumnIndexOrThrow("Equipment_Group_FK"));
			int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
			
			EquipmentCauseCode NewCode = new EquipmentCauseCode(id, name, fk, sort);
			
	        entries.add(NewCode);
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }

	    return entries;
	}
	
	/**
	 * Looks the name up in sqlite_master with a bound parameter and returns true if any entry has
	 * that tbl_name. DISTINCT collapses several entries for one table. A null name becomes the
	 * string "null" through String.valueOf.
	 */
	public static boolean isTableExists(Context context, String tableName)
	{
		DBUser.crash_log_entry(context,"DBEquipmentCauseCode > isTableExists()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();
	    
	    String selectQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
	    
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(tableName) });

	    if(cursor!=null)
	    {
	        if(cursor.getCount()>0)
	        {
	            cursor.close();
	            return true;
	        }
	        cursor.close();
	    }
	    return false;
	}
	
	/**
	 * Counts by stepping through every row of the whole table, regardless of group; an empty table
	 * gives 0.
	 */
	public static int countCauseCodes(Context context)
	{
		DBUser.crash_log_entry(context,"DBEquipmentCauseCode > countCauseCodes()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();
	    
	    String selectQuery = "SELECT * FROM Equipment_Cause_Codes";
	    
		Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    int count = 0;
	    while (cursor.moveToNext()) 
	    {
	    	count = count + 1;
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }
	    return count;
	}
	
	public static List<EquipmentCauseCode> getAllCauseCodesWithDefault(Context context, int equipment_group_FK) 
	{
		DBUser.crash_log_entry(context,"DBEquipmentCauseCode > getAllCauseCodesWithDefault()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    // Group-0 rows are returned for every group and are ordered by Sort together with the
	    // requested group. For example, with group 5, rows whose group is 0 or 5 are mixed in one
	    // Sort order.
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE Equipment_Group_FK = 0 OR Equipment_Group_FK = '"+ equipment_group_FK +"' ORDER BY Sort";

	    List<EquipmentCauseCode> entries = new ArrayList<EquipmentCauseCode>();
		// The placeholder always stays first, even when no rows match; unlike the building list,
		// an otherwise empty result is not cleared.
		entries.add(new EquipmentCauseCode(0, context.getString(R.string.choose_cause_code), 0, 0));
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    while (cursor.moveToNext()) 
	    {
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			int equip_group_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Equipment_Group_FK"));
			int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
	    	
			EquipmentCauseCode NewCode = new EquipmentCauseCode(id, name, equip_group_FK, sort);
			
	        entries.add(NewCode);
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }

	    return entries;
	}
	
	/**
	 * Returns the matching code, or a blank code with ID 0, an empty name and zeros when no row
	 * has that ID.
	 */
	public static EquipmentCauseCode getEquipmentCauseCode(Context context, int id) 
	{
		DBUser.crash_log_entry(context,"DBEquipmentCauseCode > getEquipmentCauseCode()");
		
		DatabaseConnection db_connection = DatabaseConnection.getInstance(context);
	    
		SQLiteDatabase db = db_connection.getReadableDatabase();

	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE ID = '"+ id +"'";
	    
		EquipmentCauseCode code = new EquipmentCauseCode(0, "", 0, 0);
		
		Cursor cursor = db.rawQuery(selectQuery, null);

	    // Only the first matching row is read.
	    if (cursor.moveToNext()) 
	    {
	    	int cause_code_id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			int equip_group_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Equipment_Group_FK"));
			int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));
	    	
			code = new EquipmentCauseCode(cause_code_id, name, equip_group_FK, sort);
			
	    }
	    if ( cursor != null ) 
	    {  
	        cursor.close();  
	    }

	    return code;
	}
}
