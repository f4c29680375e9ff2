/*
 * Creates, upgrades and hands out one shared SQLite helper for the Vehicle_Scanner database.
 * Android calls onCreate the first time the database is opened: it runs each CREATE TABLE string
 * from DatabaseHelper, then add_indexes, then seeds default preferences. onUpgrade runs when the
 * stored version is below DATABASE_VERSION and either alters one table in place or drops every
 * table and calls onCreate again. Callers get the shared object through getInstance, and
 * DatabaseHelper's static routines reach the database the same way.
 */
package com.wellera.vehiclescanner.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DatabaseConnection extends SQLiteOpenHelper {
	/**
	 * Process-wide instance built lazily by getInstance; it stays null until the first call.
	 */
	private static DatabaseConnection sInstance;

	private static final String DATABASE_NAME = "Vehicle_Scanner";
	
		//When you bump this ensure you setup the DB upgrade steps in onUpgrade
	private static final int DATABASE_VERSION = 29;
	/**
	 * Only an upgrade whose oldVersion equals this value takes the in-place ALTER path in
	 * onUpgrade; every other older version loses all tables.
	 */
	private static final int LAST_PUBLIC_VERSION = 28;	//set whenever the public version is updated
	/**
	 * Kept because onCreate and onUpgrade must reach SharedPreferences; getInstance passes the
	 * application context here.
	 */
	private Context context;

	private DatabaseConnection(Context context) {
		// A null cursor factory gives default cursors; the version passed here decides when the
		// framework calls onCreate or onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseHelper.VEHICLE_TABLE_CREATE);
		database.execSQL(DatabaseHelper.VEHICLE_INSPECTION_TABLE_CREATE);
		database.execSQL(DatabaseHelper.TEMP_VEHICLE_INSPECTION_TABLE_CREATE);
		
		database.execSQL(DatabaseHelper.USERS_TABLE_CREATE);
		database.execSQL(DatabaseHelper.MAKES_TABLE_CREATE);
		database.execSQL(DatabaseHelper.MODELS_TABLE_CREATE);
		database.execSQL(DatabaseHelper.TERRITORIES_TABLE_CREATE);
		database.execSQL(DatabaseHelper.BUILDINGS_TABLE_CREATE);
		database.execSQL(DatabaseHelper.FLOORS_TABLE_CREATE);
		database.execSQL(DatabaseHelper.NextServiceType_TABLE_CREATE);
		database.execSQL(DatabaseHelper.Photos_TABLE_CREATE);
		database.execSQL(DatabaseHelper.Equipment_MFGs_TABLE_CREATE);
		database.execSQL(DatabaseHelper.Equipment_Cause_Codes_TABLE_CREATE);
		database.execSQL(DatabaseHelper.PROJECTS_TABLE_CREATE);
		// Must come after the CREATE TABLE statements, because each index names a table that has
		// to exist already.
		add_indexes(database);
		
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Seeds defaults so later reads find set values; because the reset branch of onUpgrade
		// calls onCreate, a wiped database also puts these settings back to the values below.
		editor.putLong("last_Equipment_FK", 0);
		editor.putInt("Disable_GPS", 0);
		editor.putInt("Show_Shortcuts", 1);
		editor.putInt("Auto_Sync", 0);
		
		editor.putInt("Hide_Notes", 0);
		editor.putInt("Hide_Service_Required", 0);
		editor.putInt("Expand_More_Options", 0);
		editor.putInt("Show_Long_Descriptions", 1);
		editor.putInt("Show_Services", 1);
		editor.putInt("Inspection_Interval_Percent", 50);
		
		
		// commit writes synchronously, so the defaults are stored before opening the database
		// finishes.
		editor.commit();
	}

	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		
			//Upgrading from 28 only adds the photo date column; any other upgrade wipes and recreates the DB
if ( oldVersion == LAST_PUBLIC_VERSION && newVersion > oldVersion )
{
			// Example: a device on version 28 opening with version 29 takes this path and keeps
			// its rows; one on version 27 drops everything instead.
			database.execSQL("ALTER TABLE Photos ADD COLUMN Date_Taken DATETIME DEFAULT NULL");
}
else
{
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.VEHICLE_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.VEHICLE_INSPECTION_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.TEMP_VEHICLE_INSPECTION_TABLE_NAME);
		
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.USERS_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.MAKES_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.MODELS_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.TERRITORIES_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.BUILDINGS_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.FLOORS_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.NextServiceType_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.Photos_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.Equipment_MFGs_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.Equipment_Cause_Codes_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + DatabaseHelper.PROJECTS_TABLE_NAME);
		// Rebuilds tables, indexes and default preferences, so all local rows are gone after this
		// branch.
		onCreate(database);
}
		// Set on both branches, so other code can tell an upgrade happened; last_Equipment_FK is
		// zeroed here even after onCreate has already zeroed it on the reset path.
		editor.putInt("DB_Upgrade_Reset", 1);
		editor.putLong("last_Equipment_FK", 0);
		editor.commit();
	}
	
    /**
     * Called only from onCreate; plain CREATE INDEX without IF NOT EXISTS throws if an index of
     * the same name already exists.
     */
    public void add_indexes(SQLiteDatabase database)
    {
		database.execSQL("CREATE INDEX idx_vehicles_1 ON vehicle(ID)");
		database.execSQL("CREATE INDEX idx_vehicles_2 ON vehicle(barcode)");
		database.execSQL("CREATE INDEX idx_vehicles_3 ON vehicle(Model_FK)");
		database.execSQL("CREATE INDEX idx_vehicles_4 ON vehicle(Floor_FK)");
		database.execSQL("CREATE INDEX idx_vehicles_5 ON vehicle(Project_FK)");
		database.execSQL("CREATE INDEX idx_inspections_1 ON vehicle_inspection(id)");
		database.execSQL("CREATE INDEX idx_inspections_2 ON vehicle_inspection(Equipment_FK)");
		database.execSQL("CREATE INDEX idx_inspections_3 ON vehicle_inspection(vehicle_barcode)");
		database.execSQL("CREATE INDEX idx_inspections2_1 ON temp_vehicle_inspection(id)");
		database.execSQL("CREATE INDEX idx_inspections2_2 ON temp_vehicle_inspection(Equipment_FK)");
		database.execSQL("CREATE INDEX idx_inspections2_3 ON vehicle_inspection(vehicle_barcode)");
		
		database.execSQL("CREATE INDEX idx_makes_1 ON Makes(ID)");
		
		database.execSQL("CREATE INDEX idx_models_1 ON Models(ID)");
		database.execSQL("CREATE INDEX idx_models_2 ON Models(Make_FK)");
		
		database.execSQL("CREATE INDEX idx_projects_1 ON Projects(ID)");
		
		database.execSQL("CREATE INDEX idx_territories_1 ON Territories(ID)");
		database.execSQL("CREATE INDEX idx_buildings_1 ON Buildings(ID)");
		database.execSQL("CREATE INDEX idx_buildings_2 ON Buildings(Territory_FK)");
		database.execSQL("CREATE INDEX idx_floors_1 ON Floors(ID)");
		database.execSQL("CREATE INDEX idx_floors_2 ON Floors(Building_FK)");
    }
    
	/**
	 * getReadableDatabase can open the database first if it is closed; the next
	 * getReadableDatabase or getWritableDatabase call opens it again.
	 */
	public void closeDB() {
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
	
	/**
	 * Later calls ignore their context argument and return the first instance.
	 */
	public static DatabaseConnection getInstance(Context context) { 
        if (sInstance == null) { 
            sInstance = new DatabaseConnection(context.getApplicationContext()); 
        } 
        return sInstance; 
    } 

}
