/*
 * Holds the local schema as pairs of table-name and CREATE TABLE strings, plus static routines
 * that empty tables. DatabaseConnection runs the CREATE strings in onCreate and builds DROP
 * statements from the names in onUpgrade, so a table added here has to be added in both places
 * and, if it needs indexes, in add_indexes. cleanUpPreSync empties Equipment_MFGs, cleanUpSync
 * empties temp_vehicle_inspection and removes vehicles with a Nearby_Barcode above zero, and
 * deleteAll empties every table, sparing users that match a given server_id. Each routine takes
 * its database from the DatabaseConnection singleton.
 */
package com.wellera.vehiclescanner.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Has no instance state; every member is static, so it is used without construction.
 */
public class DatabaseHelper {
	public static final String VEHICLE_TABLE_NAME = "vehicle";
	/**
	 * ID is not declared a primary key, so the schema allows duplicate IDs. SQLite does not
	 * enforce CHAR lengths, so these sizes only document what is expected.
	 */
	public static final String VEHICLE_TABLE_CREATE =
			"CREATE TABLE " + VEHICLE_TABLE_NAME + "( "
			+ "ID BIGINT NOT NULL,"
			+ "date_synced DATETIME DEFAULT NULL,"
			+ "date_modified DATETIME DEFAULT NULL,"
			+ "barcode CHAR(30),"
			+ "Nearby_Barcode CHAR(20)," 		//vehicles with Nearby_Barcode > 0 are deleted in cleanUpSync so that they dont linger around
			+ "Model_FK INT, "
			+ "Equipment_MFG_FK CHAR(200), "
			+ "Floor_FK INT, "
			+ "Project_FK INT, "
			+ "Next_Service_Type_FK INT, "
			+ "Next_Service_Date DATE DEFAULT NULL, "
			+ "Next_Service_Type_FK2 INT, "
			+ "Next_Service_Date2 DATE DEFAULT NULL, "
			+ "Year INT, "
			+ "help_check_list CHAR(400), "
			+ "help_launch INT, "
			+ "help_notes CHAR(400), "
			+ "Days_Between_Check INT, "
			+ "Hours_Between_Check INT, "
			+ "Additional_Text CHAR(200), "
			+ "description CHAR(200), "
			+ "Dynamic_Questions CHAR(5000), "
			+ "Dynamic_Questions_PL2 CHAR(5000), "
			+ "Dynamic_Values CHAR(2000), "
			+ "GPS_Lat DOUBLE, "
			+ "GPS_Long DOUBLE "
			+ ");";
	public static final String VEHICLE_INSPECTION_TABLE_NAME= "vehicle_inspection";
	/**
	 * user_id, Permission_Level and status are NOT NULL with no default, so every insert must
	 * supply them or it fails.
	 */
	public static final String VEHICLE_INSPECTION_TABLE_CREATE =
			"CREATE TABLE " + VEHICLE_INSPECTION_TABLE_NAME + "( "
			+ "id BIGINT NOT NULL, "
			+ "date_synced DATETIME DEFAULT NULL, "
			+ "date_modified DATETIME DEFAULT NULL, "
			+ "vehicle_barcode CHAR(30), "
			+ "Equipment_FK BIGINT, "
			+ "Nearby_Barcode CHAR(20), "
			+ "notes  CHAR(200), "
			+ "Dynamic_Answers CHAR(5000), "
			+ "user_id INT NOT NULL, "
			+ "Permission_Level INT NOT NULL, "
			+ "status INT NOT NULL "
			+ ");";
	
	public static final String TEMP_VEHICLE_INSPECTION_TABLE_NAME= "temp_vehicle_inspection";
	/**
	 * The id here is assigned locally by AUTOINCREMENT, unlike vehicle_inspection, whose id must
	 * be supplied.
	 */
	public static final String TEMP_VEHICLE_INSPECTION_TABLE_CREATE =
			"CREATE TABLE " + TEMP_VEHICLE_INSPECTION_TABLE_NAME + "( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "date_synced DATETIME DEFAULT NULL, "
			+ "date_modified DATETIME DEFAULT NULL, "
			+ "Date_Scanned DATETIME DEFAULT NULL, "
			+ "vehicle_barcode CHAR(30), "
			+ "Nearby_Barcode CHAR(20), "
			+ "Equipment_FK BIGINT, "
			+ "Equipment_Type_FK INT, "
			+ "notes  CHAR(200), "
			+ "user_id INT NOT NULL, "
			+ "Permission_Level INT NOT NULL, "
			+ "Cascade_Master INT DEFAULT 0, "
			+ "Equipment_Cause_Code_FK CHAR(400), "
			+ "Random_ID INT DEFAULT 0, "
			+ "status INT NOT NULL, "
			+ "Dynamic_Answers CHAR(5000), "
			+ "GPS_Lat DOUBLE, "
			+ "GPS_Long DOUBLE "
			+ ");";

	public static final String USERS_TABLE_NAME = "users";
	/**
	 * server_id and Require_2FA are NOT NULL with no default; deleteAll matches users by
	 * server_id.
	 */
	public static final String USERS_TABLE_CREATE =
			"CREATE TABLE "+ USERS_TABLE_NAME + " ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "email CHAR(100),"
			+ "password CHAR(200), "
			+ "server_id INTEGER NOT NULL, "
			+ "Require_2FA INTEGER NOT NULL, "
			+ "Permission_Level INTEGER DEFAULT 0"
			+ ");";

	public static final String MAKES_TABLE_NAME = "Makes";
	public static final String MAKES_TABLE_CREATE =
			"CREATE TABLE "+ MAKES_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Name CHAR(200) NOT NULL, "
			+ "Sort INT DEFAULT 0"
			+ ");";
			
	/**
	 * Make_FK is NOT NULL and indexed in add_indexes (idx_models_2), so models are looked up by
	 * make.
	 */
	public static final String MODELS_TABLE_NAME = "Models";
	public static final String MODELS_TABLE_CREATE =
			"CREATE TABLE "+ MODELS_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Make_FK INTEGER NOT NULL, "
			+ "Name CHAR(200) NOT NULL, "
			+ "Lite_Mode INTEGER, "
			+ "Cascade_Master INT DEFAULT 0, "
			+ "Sort INT DEFAULT 0, "
			+ "Require_Questions INT DEFAULT 0, "
			+ "Require_Service1 INT DEFAULT 0, "
			+ "Require_Service2 INT DEFAULT 0, "
			+ "Dynamic_Questions CHAR(2000), "
			+ "Dynamic_Questions_PL2 CHAR(5000), "
			+ "Dynamic_Fields CHAR(2000), "
			+ "Next_Service_Type_FK INT, "
			+ "Next_Service_Interval INT, "
			+ "Next_Service_Type_FK2 INT, "
			+ "Next_Service_Interval2 INT "
			+ ");";
			
	public static final String TERRITORIES_TABLE_NAME = "Territories";
	public static final String TERRITORIES_TABLE_CREATE =
			"CREATE TABLE "+ TERRITORIES_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Name CHAR(200) NOT NULL "
			+ ");";
			
	/**
	 * Territory_FK is NOT NULL and indexed in add_indexes, as Building_FK is for Floors below.
	 */
	public static final String BUILDINGS_TABLE_NAME = "Buildings";
	public static final String BUILDINGS_TABLE_CREATE =
			"CREATE TABLE "+ BUILDINGS_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Territory_FK INTEGER NOT NULL, "
			+ "Name CHAR(200) NOT NULL "
			+ ");";
			
	public static final String FLOORS_TABLE_NAME = "Floors";
	public static final String FLOORS_TABLE_CREATE =
			"CREATE TABLE "+ FLOORS_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Building_FK INTEGER NOT NULL, "
			+ "Name CHAR(200) NOT NULL, "
			+ "Sort INT DEFAULT 0"
			+ ");";
			
	public static final String NextServiceType_TABLE_NAME = "Next_Service_Type";
	public static final String NextServiceType_TABLE_CREATE =
			"CREATE TABLE "+ NextServiceType_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL,"
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Model_FK INTEGER NOT NULL, "
			+ "Name CHAR(200) NOT NULL "
			+ ");";
	
	/**
	 * Date_Taken is also the column onUpgrade adds with ALTER TABLE for version-28 databases, so
	 * this definition and that statement have to match.
	 */
	public static final String Photos_TABLE_NAME = "Photos";
	public static final String Photos_TABLE_CREATE =
			"CREATE TABLE "+ Photos_TABLE_NAME + "( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "vehicle_barcode CHAR(30), "
			+ "Date_Taken DATETIME DEFAULT NULL, "
			+ "Random_ID INT NOT NULL, "
			+ "path CHAR(200)"
			+ ");";
	
	public static final String Equipment_MFGs_TABLE_NAME = "Equipment_MFGs";
	/**
	 * Its ID is generated locally by AUTOINCREMENT, unlike the other lookup tables, whose ID must
	 * be supplied; Not_Synced defaults to 0.
	 */
	public static final String Equipment_MFGs_TABLE_CREATE =
			"CREATE TABLE "+ Equipment_MFGs_TABLE_NAME + " ( "
			+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Equipment_Group_FK INTEGER DEFAULT 0, "
			+ "Not_Synced INTEGER DEFAULT 0, "
			+ "Name CHAR(200) NOT NULL"
			+ ");";
			
	public static final String Equipment_Cause_Codes_TABLE_NAME = "Equipment_Cause_Codes";
	public static final String Equipment_Cause_Codes_TABLE_CREATE =
			"CREATE TABLE "+ Equipment_Cause_Codes_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Equipment_Group_FK INTEGER DEFAULT 0, "
			+ "Sort INTEGER DEFAULT 0, "
			+ "Name CHAR(200) NOT NULL"
			+ ");";
			
	public static final String PROJECTS_TABLE_NAME = "Projects";
	public static final String PROJECTS_TABLE_CREATE =
			"CREATE TABLE "+ PROJECTS_TABLE_NAME + " ( "
			+ "ID INTEGER NOT NULL, "
			+ "Date_Modified DATETIME DEFAULT NULL, "
			+ "Date_Created DATETIME DEFAULT NULL, "
			+ "Name CHAR(200) NOT NULL, "
			+ "Sort INT DEFAULT 0"
			+ ");";
							
	/**
	 * The pattern gives a four-digit year, then a zero-padded month and day joined by hyphens,
	 * using the default locale and time zone.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	

/*
 * Clears temp_vehicle_inspection and removes vehicles where Nearby_Barcode > 0 - vehicle_inspection is not reset
 */
	public static void cleanUpSync(Context context)
	{
		SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
		// A null where-clause removes every row, but SQLite keeps the AUTOINCREMENT counter, so
		// new ids continue after the highest one used.
		db.delete(TEMP_VEHICLE_INSPECTION_TABLE_NAME, null, null);		//we TRUNCATE this table
		// Rows whose Nearby_Barcode is NULL are kept, because NULL > 0 is never true.
		db.delete(VEHICLE_TABLE_NAME, DatabaseHelper.VEHICLE_TABLE_NAME + ".Nearby_Barcode > 0", null);
	}
	
	public static void cleanUpPreSync(Context context)
	{
		// Removes every row, including those with Not_Synced set, so the table stays empty until
		// something refills it.
		DatabaseConnection.getInstance(context).getWritableDatabase().delete(Equipment_MFGs_TABLE_NAME, null, null);	//the server's answer holds every MFG, the device's new ones included
	}

/*
 * Truncates all tables, keeping only the users with the given server_id when it is > 0
 */
	public static void deleteAll(Context context, int server_id) {
		// Logs the call before anything is deleted, so the entry exists even if a delete below
		// throws.
		DBUser.crash_log_entry(context, "DatabaseHelper > deleteAll()");
		SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
		// Example: server_id 5 deletes users whose server_id is not 5 and keeps that account; 0 or
		// a negative value removes all users.
		if ( server_id > 0 )
			db.delete(USERS_TABLE_NAME, "server_id !=?", new String[] {String.valueOf(server_id)});	//purge all users except the given server_id
		else
			db.delete(USERS_TABLE_NAME, null, null);
		// Tables are emptied rather than dropped, so schema and indexes remain; no foreign keys
		// are declared, so the order of deletes does not matter.
		db.delete(VEHICLE_TABLE_NAME, null, null);
		db.delete(TEMP_VEHICLE_INSPECTION_TABLE_NAME, null, null);
		db.delete(VEHICLE_INSPECTION_TABLE_NAME, null, null);
		db.delete(MAKES_TABLE_NAME, null, null);
		db.delete(MODELS_TABLE_NAME, null, null);
		db.delete(TERRITORIES_TABLE_NAME, null, null);
		db.delete(NextServiceType_TABLE_NAME, null, null);
		db.delete(BUILDINGS_TABLE_NAME, null, null);
		db.delete(FLOORS_TABLE_NAME, null, null);
		
		// Only the rows are removed; the files named in path are not touched here.
		db.delete(Photos_TABLE_NAME, null, null);
		db.delete(Equipment_MFGs_TABLE_NAME, null, null);
		db.delete(Equipment_Cause_Codes_TABLE_NAME, null, null);
		db.delete(PROJECTS_TABLE_NAME, null, null);
	}

}
