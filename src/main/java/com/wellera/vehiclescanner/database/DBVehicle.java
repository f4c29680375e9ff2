/*
 * Stores and reads vehicle records in the app's SQLite `vehicle` table, converting between rows
 * and `Vehicle` objects. Vehicles are found by barcode, often narrowed by `Model_FK`, and in one
 * path by row ID. Lookups fall back to looser matches and return a `Vehicle` filled with defaults
 * when nothing matches. `createOrUpdateVehicle` joins the pieces: it calls `getVehicleWithID`,
 * then picks `createVehicle` or `updateVehicle` depending on whether the result has a floor.
 * `getPushableVehicles` selects rows not yet synced, a set of small getters each read one column,
 * and `check_if_reset_needed` tests whether a vehicle's foreign keys still resolve against their
 * lookup tables.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.wellera.vehiclescanner.model.Vehicle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no state. Each method gets its database handle from `DatabaseConnection.getInstance` on
 * every call, so callers only need a `Context`, and methods that query close every cursor they
 * open before returning normally.
 */
public class DBVehicle {
	
	/**
	 * Inserts one row built from every persisted `Vehicle` field and returns the rowid from
	 * `SQLiteDatabase.insert`, which is -1 when the insert fails.
	 */
	public static long createVehicle(Context i_context, Vehicle i_vehicle) {
		long rowId;
		DBUser.crash_log_entry(i_context, "DBVehicle > createVehicle()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		// The caller's ID is written explicitly rather than left for SQLite to assign, so an ID
		// already present in the table can make the insert fail and return -1.
		initialValues.put("ID", i_vehicle.getID());
		initialValues.put("barcode", i_vehicle.getBarcode());
		initialValues.put("Nearby_Barcode", i_vehicle.getNearby_Barcode());
		initialValues.put("Model_FK", i_vehicle.getModel_FK());
		initialValues.put("Project_FK", i_vehicle.getProject_FK());
		initialValues.put("Floor_FK", i_vehicle.getFloor_FK());
		initialValues.put("Next_Service_Type_FK", i_vehicle.getNext_Service_Type_FK());
		initialValues.put("Next_Service_Type_FK2", i_vehicle.getNext_Service_Type_FK2());
		initialValues.put("description", i_vehicle.getDescription());
		initialValues.put("Additional_Text", i_vehicle.getAdditional_Text());
		initialValues.put("Equipment_MFG_FK", i_vehicle.getEquipment_MFG_FK());
		initialValues.put("date_synced", i_vehicle.getDate_synced());
		initialValues.put("date_modified", i_vehicle.getDate_modified());
		initialValues.put("help_check_list", i_vehicle.getHelp_check_list());
		initialValues.put("help_notes", i_vehicle.getHelp_notes());
		initialValues.put("Year", i_vehicle.getYear());
		initialValues.put("help_launch", i_vehicle.getHelp_Launch());
		// Both next-service dates go through `DatabaseHelper.DATE_FORMAT` via `getTime()`, so the
		// two date getters must return non-null objects or this line throws before anything is
		// inserted.
		initialValues.put("Next_Service_Date", DatabaseHelper.DATE_FORMAT.format(i_vehicle.getNext_Service_Date().getTime()));
		initialValues.put("Next_Service_Date2", DatabaseHelper.DATE_FORMAT.format(i_vehicle.getNext_Service_Date2().getTime()));
		initialValues.put("Days_Between_Check", i_vehicle.getDays_Between_Check());
		initialValues.put("Hours_Between_Check", i_vehicle.getHours_Between_Check());
		initialValues.put("Dynamic_Questions", i_vehicle.getDynamic_Questions());
		initialValues.put("Dynamic_Values", i_vehicle.getDynamic_Values());
		initialValues.put("GPS_Lat", i_vehicle.getGPS_Lat());
		initialValues.put("GPS_Long", i_vehicle.getGPS_Long());
		rowId = db_vehicle.insert("vehicle", null, initialValues);
		return rowId;
	}
	
	/**
	 * Reports whether a barcode is shared by more than one row, for example the same barcode
	 * stored under two different `Model_FK` values. Zero or one matching row gives false.
	 */
	public static boolean multi_use(Context i_context, String i_Barcode){
		boolean multi_use_result = false;
		DBUser.crash_log_entry(i_context, "DBVehicle > multi_use()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		String cursor_query = "SELECT * FROM vehicle WHERE barcode = ?";
		// `String.valueOf` turns a null barcode into the text "null", so a null argument matches
		// only rows whose barcode is literally that text.
		Cursor vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
		int row_cnt = 0;
		// Counts by stepping through the cursor rather than reading `getCount`; the result is the
		// same number of rows.
		while (vehicle_cursor.moveToNext()) {
			row_cnt++;
		}
		if (row_cnt > 1) {
			multi_use_result = true;
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return multi_use_result;
	}
	
	/**
	 * Returns the first row for a barcode, preferring the row with the given model. If there is
	 * none, it returns a `Vehicle` whose barcode is the argument and whose other fields hold the
	 * defaults set below.
	 */
	public static Vehicle getVehicle(Context i_context, String i_Barcode, int i_Model_FK) {
		Cursor oCursor = null;
		Cursor vehicle_cursor = null;
		DBUser.crash_log_entry(i_context, "DBVehicle > getVehicle()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		// A model filter is tried only when `i_Model_FK` is positive. An empty result is closed at
		// once so that only one cursor stays open.
		if (i_Model_FK > 0) {
			String cursor_query = "SELECT * FROM vehicle WHERE barcode = ? AND Model_FK = '" + i_Model_FK + "'";
			oCursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
			if (oCursor.getCount() != 0) {
				vehicle_cursor = oCursor;
			} else {
				oCursor.close();
			}
		}
		// Falls back to barcode only. With barcode X, model 5 and only a row for model 3, the
		// model-3 row is returned, so callers cannot assume the returned `Model_FK` equals the one
		// requested.
		if (vehicle_cursor == null) {
			String cursor_query = "SELECT * FROM vehicle WHERE barcode = ?";
			vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
		}
		// Defaults are set first so that a miss returns zeros and empty strings instead of unset
		// fields. On a hit, every one of them is overwritten.
		Vehicle vehicle = new Vehicle();
		vehicle.setID(0);
		vehicle.setBarcode("");
		vehicle.setNearby_Barcode("");
		vehicle.setProject_FK(0);
		vehicle.setModel_FK(0);
		vehicle.setFloor_FK(0);
		vehicle.setNext_Service_Type_FK(0);
		vehicle.setNext_Service_Type_FK2(0);
		vehicle.setDescription("");
		vehicle.setAdditional_Text("");
		vehicle.setEquipment_MFG_FK("");
		vehicle.setDate_synced("");
		vehicle.setDate_modified("");
		vehicle.setHelp_check_list("");
		vehicle.setHelp_Launch(0);
		vehicle.setHelp_notes("");
		vehicle.setNext_Service_Date("");
		vehicle.setNext_Service_Date2("");
		vehicle.setYear(0);
		vehicle.setDays_Between_Check(0);
		vehicle.setHours_Between_Check(0);
		vehicle.setDynamic_Questions("");
		vehicle.setDynamic_Values("");
		vehicle.setGPS_Lat(0.0);
		vehicle.setGPS_Long(0.0);
		// Only the first row is read. When several rows match, which one comes first is not fixed
		// by the query because it has no ORDER BY.
		if (vehicle_cursor.moveToFirst()) {
			long id = vehicle_cursor.getLong(vehicle_cursor.getColumnIndexOrThrow("ID"));
			// Text columns that are NULL in the table come back as null here and replace the
			// empty-string defaults.
			String barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("barcode"));
			String nearby_barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Nearby_Barcode"));			
			int project_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Project_FK"));
			int model_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Model_FK"));
			int floor_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Floor_FK"));
			int next_service_type_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK"));
			int next_service_type_fk2 = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK2"));
			String description = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("description"));
			String additional_text = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Additional_Text"));
			String equipment_mfg_fk = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Equipment_MFG_FK"));
			String date_synced = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("date_synced"));
			String date_modified = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("date_modified"));
			String help_check_list = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_check_list"));
			int help_launch = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("help_launch"));
			String help_notes = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_notes"));
			String next_service_date = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date"));
			String next_service_date2 = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date2"));				
			int Year = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Year"));
			int Days_Between_Check = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Days_Between_Check"));
			int Hours_Between_Check = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Hours_Between_Check"));
			String Dynamic_Questions = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Questions"));
			String Dynamic_Values = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Values"));	
			double GPS_Lat = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Lat"));
			double GPS_Long = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Long"));
			vehicle.setID(id);
			vehicle.setBarcode(barcode);
			vehicle.setNearby_Barcode(nearby_barcode);
			vehicle.setProject_FK(project_fk);
			vehicle.setModel_FK(model_fk);
			vehicle.setFloor_FK(floor_fk);
			vehicle.setNext_Service_Type_FK(next_service_type_fk);
			vehicle.setNext_Service_Type_FK2(next_service_type_fk2);
			vehicle.setDescription(description);
			vehicle.setAdditional_Text(additional_text);
			vehicle.setEquipment_MFG_FK(equipment_mfg_fk);
			vehicle.setDate_synced(date_synced);
			vehicle.setDate_modified(date_modified);
			vehicle.setHelp_check_list(help_check_list);
			vehicle.setHelp_Launch(help_launch);
			vehicle.setHelp_notes(help_notes);
			vehicle.setNext_Service_Date(next_service_date);
			vehicle.setNext_Service_Date2(next_service_date2);
			vehicle.setYear(Year);
			vehicle.setDays_Between_Check(Days_Between_Check);
			vehicle.setHours_Between_Check(Hours_Between_Check);
			vehicle.setDynamic_Questions(Dynamic_Questions);
			vehicle.setDynamic_Values(Dynamic_Values);
			vehicle.setGPS_Lat(GPS_Lat);
			vehicle.setGPS_Long(GPS_Long);
			
		} else {
			// On a miss the requested barcode is kept, so the caller can still tell which vehicle
			// was asked for, while ID and `Floor_FK` stay 0.
			vehicle.setBarcode(i_Barcode);
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}

		return vehicle;
	}
	
	/**
	 * Tries three lookups in order: by row ID when `i_ID` is positive, then by barcode plus model
	 * when `i_Model_FK` is positive, then an empty cursor. Unlike `getVehicle` there is no
	 * barcode-only fallback, so barcode X with model 5 returns the defaults even if X is stored
	 * under model 3.
	 */
	public static Vehicle getVehicleWithID(Context i_context, String i_Barcode, int i_Model_FK, long i_ID) {
		Cursor oCursor = null;
		Cursor vehicle_cursor = null;
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		if (i_ID > 0) {
			// The ID is a long concatenated into the SQL text, so no bind argument is needed.
			// SQLite compares the quoted value against the ID column.
			String cursor_query = "SELECT * FROM vehicle WHERE ID = '" + i_ID + "'";
			oCursor = db_vehicle.rawQuery(cursor_query, null);
			if (oCursor.getCount() != 0) {
				vehicle_cursor = oCursor;
			} else {
				oCursor.close();
			}
		}
		// Runs only when the ID lookup was skipped or found nothing. A non-empty first cursor is
		// kept and this block never opens a second one.
		if (i_Model_FK > 0 && vehicle_cursor == null) {
			String cursor_query = "SELECT * FROM vehicle WHERE barcode = ? AND Model_FK = '" + i_Model_FK + "'";
			oCursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
			if (oCursor.getCount() != 0) {
				vehicle_cursor = oCursor;
			} else {
				oCursor.close();
			}
		}
		if (vehicle_cursor == null) {
			// nothing matched: use a query that yields an empty cursor so the defaults are returned
			String cursor_query = "SELECT * FROM vehicle WHERE barcode = 'impossible'";
			vehicle_cursor = db_vehicle.rawQuery(cursor_query, null);
		}
		// Uses the same defaults as `getVehicle`; `createOrUpdateVehicle` relies on the default
		// `Floor_FK` of 0 to recognise a miss.
		Vehicle vehicle = new Vehicle();
		vehicle.setID(0);
		vehicle.setBarcode("");
		vehicle.setNearby_Barcode("");
		vehicle.setProject_FK(0);
		vehicle.setModel_FK(0);
		vehicle.setFloor_FK(0);
		vehicle.setNext_Service_Type_FK(0);
		vehicle.setNext_Service_Type_FK2(0);
		vehicle.setDescription("");
		vehicle.setAdditional_Text("");
		vehicle.setEquipment_MFG_FK("");
		vehicle.setDate_synced("");
		vehicle.setDate_modified("");
		vehicle.setHelp_check_list("");
		vehicle.setHelp_Launch(0);
		vehicle.setHelp_notes("");
		vehicle.setNext_Service_Date("");
		vehicle.setNext_Service_Date2("");
		vehicle.setYear(0);
		vehicle.setDays_Between_Check(0);
		vehicle.setHours_Between_Check(0);
		vehicle.setDynamic_Questions("");
		vehicle.setDynamic_Values("");
		vehicle.setGPS_Lat(0.0);
		vehicle.setGPS_Long(0.0);
		// Reads only the first row. An ID match should give at most one row, but a
		// barcode-plus-model match can give several.
		if (vehicle_cursor.moveToFirst()) {
			long id = vehicle_cursor.getLong(vehicle_cursor.getColumnIndexOrThrow("ID"));
			String barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("barcode"));	
			String nearby_barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Nearby_Barcode"));			
			int project_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Project_FK"));
			int model_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Model_FK"));
			int floor_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Floor_FK"));
			int next_service_type_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK"));
			int next_service_type_fk2 = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK2"));
			String description = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("description"));
			String additional_text = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Additional_Text"));
			String equipment_mfg_fk = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Equipment_MFG_FK"));
			String date_synced = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("date_synced"));
			String date_modified = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("date_modified"));
			String help_check_list = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_check_list"));
			int help_launch = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("help_launch"));
			String help_notes = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_notes"));
			String next_service_date = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date"));
			String next_service_date2 = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date2"));				
			int Year = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Year"));
			int Days_Between_Check = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Days_Between_Check"));
			int Hours_Between_Check = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Hours_Between_Check"));
			String Dynamic_Questions = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Questions"));
			String Dynamic_Values = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Values"));	
			double GPS_Lat = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Lat"));
			double GPS_Long = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Long"));
			vehicle.setID(id);
			vehicle.setBarcode(barcode);
			vehicle.setNearby_Barcode(nearby_barcode);
			vehicle.setProject_FK(project_fk);
			vehicle.setModel_FK(model_fk);
			vehicle.setFloor_FK(floor_fk);
			vehicle.setNext_Service_Type_FK(next_service_type_fk);
			vehicle.setNext_Service_Type_FK2(next_service_type_fk2);
			vehicle.setDescription(description);
			vehicle.setAdditional_Text(additional_text);
			vehicle.setEquipment_MFG_FK(equipment_mfg_fk);
			vehicle.setDate_synced(date_synced);
			vehicle.setDate_modified(date_modified);
			vehicle.setHelp_check_list(help_check_list);
			vehicle.setHelp_Launch(help_launch);
			vehicle.setHelp_notes(help_notes);
			vehicle.setNext_Service_Date(next_service_date);
			vehicle.setNext_Service_Date2(next_service_date2);
			vehicle.setYear(Year);
			vehicle.setDays_Between_Check(Days_Between_Check);
			vehicle.setHours_Between_Check(Hours_Between_Check);
			vehicle.setDynamic_Questions(Dynamic_Questions);
			vehicle.setDynamic_Values(Dynamic_Values);
			vehicle.setGPS_Lat(GPS_Lat);
			vehicle.setGPS_Long(GPS_Long);
		} else {
			// On a miss the barcode argument is copied into the result, even when the lookup was
			// by ID.
			vehicle.setBarcode(i_Barcode);
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}

		return vehicle;
	}
	
	
	/**
	 * Writes every persisted field and returns how many rows changed, which is 0 when no step
	 * matched. The statement is issued on the handle returned by `getReadableDatabase`.
	 */
	public static int updateVehicle(Context i_context, Vehicle i_vehicle) {
		int vehicle_updated = 0;
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("ID", i_vehicle.getID());
		values.put("barcode", i_vehicle.getBarcode());
		values.put("Nearby_Barcode", i_vehicle.getNearby_Barcode());
		values.put("Project_FK", i_vehicle.getProject_FK());
		values.put("Model_FK", i_vehicle.getModel_FK());
		values.put("Floor_FK", i_vehicle.getFloor_FK());
		values.put("description", i_vehicle.getDescription());
		values.put("Additional_Text", i_vehicle.getAdditional_Text());
		values.put("Equipment_MFG_FK", i_vehicle.getEquipment_MFG_FK());
		values.put("date_synced", i_vehicle.getDate_synced());
		values.put("date_modified", i_vehicle.getDate_modified());
		values.put("help_check_list", i_vehicle.getHelp_check_list());
		values.put("help_launch", i_vehicle.getHelp_Launch());
		values.put("help_notes", i_vehicle.getHelp_notes());
		values.put("Next_Service_Type_FK", i_vehicle.getNext_Service_Type_FK());
		// As in `createVehicle`, both next-service dates must be non-null or formatting throws
		// before any update runs.
		values.put("Next_Service_Date", DatabaseHelper.DATE_FORMAT.format(i_vehicle.getNext_Service_Date().getTime()));
		values.put("Next_Service_Type_FK2", i_vehicle.getNext_Service_Type_FK2());
		values.put("Next_Service_Date2", DatabaseHelper.DATE_FORMAT.format(i_vehicle.getNext_Service_Date2().getTime()));
		values.put("Year", i_vehicle.getYear());
		values.put("Days_Between_Check", i_vehicle.getDays_Between_Check());
		values.put("Hours_Between_Check", i_vehicle.getHours_Between_Check());
		values.put("Dynamic_Questions", i_vehicle.getDynamic_Questions());
		values.put("Dynamic_Values", i_vehicle.getDynamic_Values());
		values.put("GPS_Lat", i_vehicle.getGPS_Lat());
		values.put("GPS_Long", i_vehicle.getGPS_Long());
		// Matches by ID only when the ID is above 100. An ID of 57 skips this step and goes
		// straight to the barcode-and-model match below.
		if (i_vehicle.getID() > 100) {
			vehicle_updated = db_vehicle.update("vehicle", values , "ID = ?", new String[] {String.valueOf(i_vehicle.getID())} );	
		}
		if (vehicle_updated == 0) {
			// Tried only when the previous step changed nothing. The model is bound as text
			// through `String.valueOf`.
			vehicle_updated = db_vehicle.update("vehicle", values , "barcode = ? AND Model_FK = ?", new String[] {i_vehicle.getBarcode(), String.valueOf(i_vehicle.getModel_FK())} );
		}
		if (vehicle_updated == 0) {
			// The last fallback rewrites every row that has this barcode, including rows of other
			// models, giving all of them this vehicle's values and its ID.
			vehicle_updated = db_vehicle.update("vehicle", values , "barcode = ?", new String[] {i_vehicle.getBarcode()} );
		}
		return vehicle_updated;
	}
	
	/**
	 * Builds a `Vehicle` for each row whose `date_synced` marks it as not yet synced, in cursor
	 * order. The list is empty when no row qualifies.
	 */
	public static List<Vehicle> getPushableVehicles(Context i_context){
		List<Vehicle> vehicle_list = new ArrayList<Vehicle>();
		Cursor vehicle_cursor = null;
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		String currentDate = (String) DateFormat
				.format("yyyy-MM-dd hh:mm:ss",
						new Date());
		// Treats four cases as unsynced: SQL NULL, the text 'null', the empty string, and any
		// value that sorts before the cutoff string. The last test is a text comparison, so it is
		// true for a value starting with "1" whatever follows.
		String cursor_query = "SELECT * FROM vehicle WHERE date_synced is null OR date_synced = 'null' OR date_synced = '' OR date_synced < '2000-01-01'" ;
		vehicle_cursor = db_vehicle.rawQuery(cursor_query, null);
		while (vehicle_cursor.moveToNext()) {
			long id = vehicle_cursor.getLong(vehicle_cursor.getColumnIndexOrThrow("ID"));
			String barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("barcode"));
			String description = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("description"));
			String additional_text = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Additional_Text"));
			String equipment_mfg_fk = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Equipment_MFG_FK"));	
			int model_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Model_FK"));	
			int year = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Year"));	
			int floor_ID = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Floor_FK"));	
			String next_service_date = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date"));			
			String next_service_date2 = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Date2"));			
			String date_modified = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("date_modified"));
			int next_service_type_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK"));	
			int next_service_type_fk2 = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Next_Service_Type_FK2"));			
			int project_fk = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("Project_FK"));
			String nearby_barcode = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Nearby_Barcode"));	
			// Days and hours between checks are passed as 0 instead of being read from their
			// columns, so the listed vehicles never carry the stored values.
			int days_between_check = 0;
			int hours_between_check = 0;
			String dynamic_questions = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Questions"));
			String dynamic_values = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("Dynamic_Values"));
			Double GPS_Lat = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Lat"));
			Double GPS_Long = vehicle_cursor.getDouble(vehicle_cursor
					.getColumnIndexOrThrow("GPS_Long"));
			// The positional constructor receives null or 0 literals in several slots, among them
			// the ones between `next_service_date2` and `date_modified` and the one after it.
			// Those fields are therefore unset on the listed vehicles whatever the row holds.
			Vehicle vehicle = new Vehicle(id, barcode, description, additional_text, equipment_mfg_fk, model_fk, year, floor_ID, 
					next_service_date, next_service_date2, null, 0, null, date_modified, null, next_service_type_fk, 
					next_service_type_fk2, project_fk, nearby_barcode, days_between_check, hours_between_check, dynamic_questions, dynamic_values
					, GPS_Lat, GPS_Long); 
			vehicle_list.add(vehicle);
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return vehicle_list;
	}
	
	/**
	 * Looks up the incoming vehicle with `getVehicleWithID` and inserts or updates it. With ID 0
	 * and model 0 both lookups are skipped, `Floor_FK` stays 0, and a new row is inserted even if
	 * the barcode already exists.
	 */
	public static void createOrUpdateVehicle(Context i_context, Vehicle i_vehicle){
		boolean add_new_vehicle = false;
		boolean update_vehicle = false;
		// `getVehicleWithID` always returns a new object, so the decision below depends only on
		// `Floor_FK`.
		Vehicle existing_vehicle = DBVehicle.getVehicleWithID(i_context, i_vehicle.getBarcode(), i_vehicle.getModel_FK(), i_vehicle.getID());
		// a stored vehicle always has a floor; the defaults returned for no match have Floor_FK 0
		if (existing_vehicle != null && existing_vehicle.getFloor_FK() > 0) {
			update_vehicle = true;
		} else {
			add_new_vehicle = true;
		}
		// The two lookups do not match alike. `getVehicleWithID` finds any positive ID, but
		// `updateVehicle` matches by ID only above 100, so a vehicle found as ID 50 is then
		// updated by barcode and model, or by barcode alone.
		if (add_new_vehicle) {
			DBVehicle.createVehicle(i_context, i_vehicle);
		} else if (update_vehicle) {
			DBVehicle.updateVehicle(i_context, i_vehicle);
		}
	}
	
	/**
	 * Returns `help_check_list` from the first row matching both barcode and model, with no
	 * barcode-only fallback. A missing row or a NULL column gives "".
	 */
	public static String getVehicleHelpCheckList(Context i_context, String i_Barcode, int i_Model_FK){
		String help_check_list = "";
		DBUser.crash_log_entry(i_context, "DBVehicle > getVehicleHelpCheckList()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		// The model is spliced into the SQL as a quoted literal, so a model of 0 matches only rows
		// stored with `Model_FK` 0.
		String cursor_query = "SELECT * FROM vehicle WHERE barcode = ? AND Model_FK = '" + String.valueOf(i_Model_FK) + "'";
		Cursor vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
		if (vehicle_cursor.moveToFirst()) {		
			help_check_list = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_check_list"));
		}
		// `getString` on a NULL column yields null, and this turns it into "" so callers can rely
		// on a non-null string.
		if (help_check_list == null) {
			help_check_list = "";
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return help_check_list;
	}
	
	/**
	 * Returns `help_launch` for the first row matching barcode and model, or 0 when no row
	 * matches. A NULL column is also read as 0 by `getInt`.
	 */
	public static int getVehicleHelp_Launch(Context i_context, String i_Barcode, int i_Model_FK){
		int help_launch = 0;
		DBUser.crash_log_entry(i_context, "DBVehicle > getVehicleHelp_Launch()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		String cursor_query = "SELECT help_launch FROM vehicle WHERE barcode = ? AND Model_FK = '" + String.valueOf(i_Model_FK) + "'";
		Cursor vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
		if (vehicle_cursor.moveToFirst()) {		
			help_launch = vehicle_cursor.getInt(vehicle_cursor
					.getColumnIndexOrThrow("help_launch"));
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return help_launch;
	}
	
	/**
	 * Returns `help_notes` for the first row matching barcode and model. A missing row or a NULL
	 * column gives "", the same as `getVehicleHelpCheckList`.
	 */
	public static String getVehicleHelp_Notes(Context i_context, String i_Barcode, int i_Model_FK){
		String help_notes = "";
		DBUser.crash_log_entry(i_context, "DBVehicle > getVehicleHelp_Notes()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		String cursor_query = "SELECT help_notes FROM vehicle WHERE barcode = ? AND Model_FK = '" + String.valueOf(i_Model_FK) + "'";
		Cursor vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_Barcode)});
		if (vehicle_cursor.moveToFirst()) {		
			help_notes = vehicle_cursor.getString(vehicle_cursor
					.getColumnIndexOrThrow("help_notes"));
		}
		if (help_notes == null) {
			help_notes = "";
		}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return help_notes;
	}
	
	/**
	 * Returns the floor of the first row with this barcode, ignoring model, so a barcode stored
	 * under several models gives whichever row the query returns first. With no row it returns 0.
	 */
	public static int getFloor_FK(Context i_context, String i_barcode){
		int floor_fk = 0;
		DBUser.crash_log_entry(i_context, "DBVehicle > getFloor_FK()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
		SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
		String cursor_query = "SELECT Floor_FK FROM vehicle WHERE barcode = ?";
		Cursor floor_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_barcode)});
		if (floor_cursor.moveToFirst()) {		
			floor_fk = floor_cursor.getInt(floor_cursor.getColumnIndexOrThrow("Floor_FK"));
		}
		if (floor_cursor != null) {
			floor_cursor.close();
		}
		return floor_fk;
	}
	
	/**
	 * Returns false only if a row exists for the barcode whose model is in `Models`, whose floor
	 * is in `Floors`, and whose project and next-service type are each 0 or present in `Projects`
	 * and `Next_Service_Type`. A missing row, or a row with `Floor_FK` 7 when `Floors` lacks ID 7,
	 * gives true.
	 */
	public static boolean check_if_reset_needed(Context i_context, String i_barcode, int i_model_fk){
		Cursor vehicle_cursor = null;
		boolean vehicle_reset_needed = true;
		DBUser.crash_log_entry(i_context, "DBVehicle > check_if_reset_needed()");
		DatabaseConnection oDatabaseConnection = DatabaseConnection.getInstance(i_context);
    	SQLiteDatabase db_vehicle = oDatabaseConnection.getReadableDatabase();
    	// Zero is accepted for project and next-service type but not for model or floor, so a row
    	// with `Floor_FK` 0 always counts as needing a reset. `Next_Service_Type_FK2` is not
    	// checked.
    	String cursor_query = "SELECT Model_FK, Floor_FK, Project_FK FROM vehicle WHERE Model_FK IN (SELECT ID FROM Models) AND Floor_FK IN (SELECT ID FROM Floors) AND (Project_FK = 0 OR Project_FK IN (SELECT ID FROM Projects)) AND (Next_Service_Type_FK = 0 OR Next_Service_Type_FK IN (SELECT ID FROM Next_Service_Type)) AND barcode = ?";
    	if (i_model_fk > 0) {
	    	// A positive model adds an exact `Model_FK` filter. With model 0 any model of the
	    	// barcode can satisfy the check.
	    	cursor_query = "SELECT Model_FK, Floor_FK, Project_FK FROM vehicle WHERE Model_FK = '" + String.valueOf(i_model_fk) + "' AND Model_FK IN (SELECT ID FROM Models) AND Floor_FK IN (SELECT ID FROM Floors) AND (Project_FK = 0 OR Project_FK IN (SELECT ID FROM Projects)) AND (Next_Service_Type_FK = 0 OR Next_Service_Type_FK IN (SELECT ID FROM Next_Service_Type)) AND barcode = ?";	    		
    	}
    	vehicle_cursor = db_vehicle.rawQuery(cursor_query, new String[] {String.valueOf(i_barcode)});
    	// The cursor is used only as an existence test; the selected columns are never read.
    	if (vehicle_cursor.moveToFirst()) {
    		vehicle_reset_needed = false;
    	}
		if (vehicle_cursor != null) {
			vehicle_cursor.close();
		}
		return vehicle_reset_needed;
	}
}
