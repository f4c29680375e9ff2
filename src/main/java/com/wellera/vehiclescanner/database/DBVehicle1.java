/*
 * Reads and edits rows of the local SQLite vehicle table and the inspection and photo rows linked
 * to it, always through the database returned by DatabaseConnection.getInstance. The list builder
 * copies matching vehicles into a temporary table and prunes it by location, search text, project
 * and not-in-use status. It then joins model names and prefixes each label with an emoji when a
 * recent inspection exists. The update methods rewrite one vehicle found by barcode, stamp
 * date_modified with the current local time and reset date_synced. SwapLocations and JoinLocations
 * exchange or copy floor locations between two barcodes; the swap also translates models and next
 * service types to the other vehicle's make. Every method except getEmojiByUnicode logs its own
 * name through DBUser.crash_log_entry before touching the database.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.NextServiceType;
import com.wellera.vehiclescanner.model.Vehicle;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields and only static methods, so callers need no instance and no call order between
 * methods is required.
 */
public class DBVehicle1 {

	/**
	 * Builds the vehicle list for display. A location, make, model or project FK of 0 or less
	 * turns that filter off. show_not_in_use == 0 hides vehicles that have a not-in-use inspection. The
	 * result is a header entry plus up to 100 vehicles, or an empty list when nothing matches.
	 */
	public static List<Vehicle1> getAllVehicle1sWithDefault(Context context, String general_filter, int territory_FK,
			int building_FK, int floor_FK, int make_FK, int model_FK, int project_FK, int show_not_in_use, int period_index) {
		
		// A period_index of 0 keeps this default of 1 hour, and the later inspection query uses
		// the value as '-N hours'.
		int hours_ago = 1;
	    DBUser.crash_log_entry(context, "DBVehicle1 > getAllVehicle1sWithDefault()");
		
		//map the selected period index to a number of hours:
		if (period_index != 0) {
			// Each level sets the next value before testing whether the index goes past it. For
			// index 2 the value becomes 2, then 3, and the test period_index != 2 fails, so the
			// result is 3 hours. Index 4 ends at 8 the same way.
			hours_ago = 2;
			if (period_index != 1) {
				hours_ago = 3;
				if (period_index != 2) {
					hours_ago = 4;
					if (period_index != 3) {
						hours_ago = 8;
						if (period_index != 4) {
							// At most one of these equality checks can match, so their order does
							// not matter. An index of 21 or -1 matches none of them and falls
							// through to the 1000000 case below.
							if (period_index == 5) { hours_ago = 24; }
							if (period_index == 6) { hours_ago = 48; }
							if (period_index == 7) { hours_ago = 72; }
							if (period_index == 8) { hours_ago = 96; }
							if (period_index == 9) { hours_ago = 120; }
							if (period_index == 10) { hours_ago = 168; }
							if (period_index == 11) { hours_ago = 336; }
							if (period_index == 12) { hours_ago = 504; }
							if (period_index == 13) { hours_ago = 720; }
							if (period_index == 14) { hours_ago = 1440; }
							if (period_index == 15) { hours_ago = 2160; }
							if (period_index == 16) { hours_ago = 4380; }
							if (period_index == 17) { hours_ago = 8760; }
							if (period_index == 18) { hours_ago = 17520; }
							if (period_index == 19) { hours_ago = 43800; }			
							if (period_index == 20) { hours_ago = 87600; }
							//any other index = forever:
							if (period_index < 0 || period_index > 20) { hours_ago = 1000000; }	
						}//end if
					}//end if
				}//end if
			}//end if
		}//end if		
		
	  // Filled by the model/make branch further down and run only after the inspection temp table
	  // is built.
	  String selectQuery = ""; 
	  
	  DatabaseConnection connection = DatabaseConnection.getInstance(context);
	  SQLiteDatabase db = connection.getReadableDatabase();

      	// WHERE 0 copies only the vehicle table's columns, with no rows. The DELETE empties a
      	// table left over from an earlier call that did not reach the DROP statements at the end.
      	db.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp_vehicle AS SELECT * FROM vehicle WHERE 0");
      	db.execSQL("DELETE FROM sqltemp_vehicle");


      	// The most specific location wins: a floor first, then all floors of a building, then all
      	// floors of all buildings in a territory. With none of them positive, every vehicle is
      	// copied.
      	String selectVehicle = "";
      	
      	//first create proper sequence of Vehicles we want to show:
      	if (floor_FK > 0) {
      		selectVehicle = "INSERT INTO sqltemp_vehicle SELECT * FROM vehicle WHERE Floor_FK='" + floor_FK + "'";
      	} else {
      		if (building_FK > 0) {
      			selectVehicle = "INSERT INTO sqltemp_vehicle SELECT * FROM vehicle WHERE Floor_FK IN (SELECT ID FROM Floors WHERE Building_FK='" + building_FK + "') ";
      		} else {
      			if (territory_FK > 0) {
      				selectVehicle = "INSERT INTO sqltemp_vehicle SELECT * FROM vehicle WHERE Floor_FK IN (SELECT ID FROM Floors WHERE Building_FK IN (SELECT ID FROM Buildings WHERE Territory_FK='" + territory_FK + "')) ";
      			} else {
      				selectVehicle = "INSERT INTO sqltemp_vehicle SELECT * FROM vehicle";
      			}
      		}
      	}//end if
      	
		//and now execute the query:
		db.execSQL(selectVehicle);
        
      	//apply filters:
	  	//filter on searchfield:
      	if (!general_filter.isEmpty()) {         
			// Keeps only rows whose description, Additional_Text or Dynamic_Values contains the
			// text as a substring. The text is bound as a parameter, but any % or _ it contains
			// still acts as a LIKE wildcard. general_filter must not be null, since isEmpty is
			// called on it.
			db.delete("sqltemp_vehicle", "ID NOT IN (SELECT ID FROM sqltemp_vehicle WHERE description LIKE ? OR Additional_Text LIKE ? OR Dynamic_Values LIKE ? )", new String[]{"%" + general_filter + "%", "%" + general_filter + "%", "%" + general_filter + "%"});
      	}//end if
	  	
			// Removes vehicles of other projects. A row whose Project_FK is NULL makes the !=
			// comparison NULL, so SQL does not delete it.
			if (project_FK > 0) {
				String deleteVehicle = "DELETE FROM sqltemp_vehicle WHERE Project_FK  != '" + project_FK + "'";
				db.execSQL(deleteVehicle);
			}//end if
      	
      	//Check if user wants to see ALL or those not "in use":
	  	if (show_not_in_use == 0) {
	
			// Collects status-4 inspections of the vehicles still in the temp table, from any
			// date, since the period window is applied only later to a separate table. Vehicles
			// with such an inspection are then deleted from the results.
			db.execSQL("CREATE TEMP TABLE IF NOT EXISTS inspections_notinuse AS SELECT * FROM vehicle_inspection WHERE 0");
			db.execSQL("DELETE FROM inspections_notinuse");
			//put all inspections not in use into inspections_notinuse
			String insert_notinuse = "INSERT INTO inspections_notinuse SELECT * FROM vehicle_inspection WHERE status = 4 AND Equipment_FK IN (SELECT ID FROM sqltemp_vehicle)";
			db.execSQL(insert_notinuse);
			//and now remove these from our main results table:
			String delete_notinuse = "DELETE FROM sqltemp_vehicle WHERE ID IN (SELECT Equipment_FK FROM inspections_notinuse)";
			db.execSQL(delete_notinuse);
			//drop unneeded table again:
			db.execSQL("DROP TABLE IF EXISTS inspections_notinuse");
		
      	}//end if
	  	
	  	// A model filter overrides a make filter, and a make matches through Models.Make_FK. Each
	  	// of the three queries INNER JOINs Models, so a vehicle whose Model_FK has no Models row
	  	// never appears. Rows are sorted by Model_FK, then description, and capped at 100.
	  	if (model_FK > 0) {
	  		
			selectQuery = "SELECT sqltemp_vehicle.description, sqltemp_vehicle.barcode"
					+ ", Models.Name, sqltemp_vehicle.Model_FK, sqltemp_vehicle.Dynamic_Values, sqltemp_vehicle.ID " 
					+ "FROM sqltemp_vehicle INNER JOIN Models ON sqltemp_vehicle.Model_FK = Models.ID "
					+ "WHERE sqltemp_vehicle.Model_FK  = '" + model_FK + "' " 
					+ "ORDER BY sqltemp_vehicle.Model_FK, sqltemp_vehicle.description LIMIT 100";
			
	  	} else {
	  		if (make_FK > 0) {
	  			
	  			selectQuery = "SELECT sqltemp_vehicle.description, sqltemp_vehicle.barcode"
						+ ", Models.Name, sqltemp_vehicle.Model_FK, sqltemp_vehicle.Dynamic_Values, sqltemp_vehicle.ID " 
						+ "FROM sqltemp_vehicle INNER JOIN Models ON sqltemp_vehicle.Model_FK = Models.ID "
						+ "WHERE sqltemp_vehicle.Model_FK IN (SELECT ID FROM Models WHERE Make_FK = '"+ make_FK +"') " 
						+ "ORDER BY sqltemp_vehicle.Model_FK, sqltemp_vehicle.description LIMIT 100";
				
		  		} else {
		  				
	  			selectQuery = "SELECT sqltemp_vehicle.description, sqltemp_vehicle.barcode"
							+ ", Models.Name, sqltemp_vehicle.Model_FK, sqltemp_vehicle.Dynamic_Values, sqltemp_vehicle.ID "
							+ "FROM sqltemp_vehicle INNER JOIN Models ON sqltemp_vehicle.Model_FK = Models.ID "
							+ "ORDER BY sqltemp_vehicle.Model_FK, sqltemp_vehicle.description LIMIT 100";
	  			
	  		}//end if
	  	}//end if

	  	
		// Built before the loop because every row's inspection check below reads this table.
		db.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp_vehicle_inspection AS SELECT * FROM vehicle_inspection WHERE 0");
		db.execSQL("DELETE FROM sqltemp_vehicle_inspection");
		// Formatted in the device's local time. datetime() subtracts the hours without changing
		// the time zone, and the > comparison is a text comparison with date_modified. With
		// hours_ago = 24, only inspections modified within the last day are copied.
		String date_range = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
	      String select_vehicle_inspection = "INSERT INTO sqltemp_vehicle_inspection SELECT * FROM vehicle_inspection WHERE date_modified > datetime('"+ date_range +"', '-" + hours_ago + " hours')";
	      db.execSQL(select_vehicle_inspection);	  	
		 
		 //Create final array of Objects to be returned
        List<Vehicle1> vehicle1s = new ArrayList<Vehicle1>();
        // Header row with ID 0 and an empty barcode, labelled with the search_results string. It
        // is removed again further down if no vehicle row follows it.
        vehicle1s.add(new Vehicle1(0, "", context.getString(R.string.search_results), 0));     
        
        Vehicle vehicle;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            // ID, barcode and Model_FK go into the returned Vehicle1. The Vehicle object is filled
            // only so getFull_Description can build the display text.
            long ID = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
            String barcode = cursor.getString(cursor.getColumnIndexOrThrow("barcode"));
            int Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
            // String we may need for Vehicles but not Vehicle1s:
            String Dynamic_Values = cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Values"));
            
            //create new Vehicle object for list
            vehicle = new Vehicle();
            vehicle.setID(cursor.getLong(cursor.getColumnIndexOrThrow("ID")));
            vehicle.setBarcode(cursor.getString(cursor.getColumnIndexOrThrow("barcode")));
            vehicle.setModel_FK(cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK")));
            vehicle.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            vehicle.setDynamic_Values(cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Values")));
            String modelName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            
             
            
            // The label reads "<model name> - <full description>" before the inspection marker is
            // prepended.
            String array_string = modelName +" - "+ vehicle.getFull_Description(context);
            
            
          //Check to see if there is any recent inspection for this Vehicle:
    		String selectVehicleInspectionQuery1 = ""; 
    		String[] selectVehicleInspectionArgs1 = null;
			
    		// A vehicle with a positive ID is matched on Equipment_FK, otherwise on its barcode
    		// through bound arguments. UNION adds rows from temp_vehicle_inspection, which is
    		// queried with no date window, so any row there also counts as recent.
    		if (ID > 0){
    		
		  		selectVehicleInspectionQuery1 = "SELECT vehicle_barcode, status FROM sqltemp_vehicle_inspection"
					+ " WHERE Equipment_FK = '" + ID + "' UNION " 
					+ " SELECT vehicle_barcode, status FROM temp_vehicle_inspection"
	        		+ " WHERE Equipment_FK = '" + ID + "'";
    		
    		} else {  		
			
		  		selectVehicleInspectionQuery1 = "SELECT vehicle_barcode, status FROM sqltemp_vehicle_inspection"
							+ " WHERE vehicle_barcode = ? UNION " 
							+ " SELECT vehicle_barcode, status FROM temp_vehicle_inspection"
		        			+ " WHERE vehicle_barcode = ?";    	
		  		selectVehicleInspectionArgs1 = new String[]{String.valueOf(barcode), String.valueOf(barcode)};
		        		
    		}//end if
    		
    		Cursor cursorVehicleInspection1 = db.rawQuery(selectVehicleInspectionQuery1, selectVehicleInspectionArgs1);	    	
	    	
	    	
        	// Any row at all marks the vehicle; the status value is not looked at.
        	if (cursorVehicleInspection1.moveToFirst()) {
        		
        		array_string = getEmojiByUnicode(0x00002705) + " " + array_string;
	    		
	    	} else {
	    		
	    		// Five spaces stand in for the emoji so labels with and without a marker start at
	    		// roughly the same place.
	    		array_string = "     " + array_string;
	    		
	    	}//end if       	
        	
        	//close temp cursor
        	cursorVehicleInspection1.close();

            
            Vehicle1 this_vehicle1 = new Vehicle1(ID, barcode, array_string, Model_FK);
            vehicle1s.add(this_vehicle1);

        }
        
        //if resultset is still the same size as before (with section header)
        //then clear it entirely:
        if (vehicle1s.size() == 1) {
        	// Only the header is present, so callers get an empty list rather than a lone heading.
        	vehicle1s.clear();
        }
        if (cursor != null) {
            cursor.close();
        }
        
        //drop temp tables (else it won't be recreated on next pass):
      	db.execSQL("DROP TABLE IF EXISTS sqltemp_vehicle");
      	// inspections_notinuse was already dropped inside its own branch, so only these two
      	// remain.
      	db.execSQL("DROP TABLE IF EXISTS sqltemp_vehicle_inspection");        
        
      	//return the array
        return vehicle1s;
	}
	
	/**
	 * Character.toChars returns a surrogate pair for code points above 0xFFFF and throws
	 * IllegalArgumentException for an invalid code point.
	 */
	public static String getEmojiByUnicode(int unicode){
		return new String(Character.toChars(unicode));
	}
	
	/**
	 * Renames a barcode in the vehicle table and in the three tables that refer to vehicles by
	 * barcode, so inspections and photos stay attached. Only the vehicle row gets a new
	 * date_modified and a null date_synced. The result is 1 whether or not any row matched.
	 */
	public static int updateBarCode(Context context, String old_barcode, String new_barcode) {
	      
	      DBUser.crash_log_entry(context, "DBVehicle1 > updateBarCode()");
		
		int return_value= 1;
		
	      DatabaseConnection connection = DatabaseConnection.getInstance(context);
	      SQLiteDatabase db = connection.getReadableDatabase();
	      String vehicleUpdate = "UPDATE vehicle SET date_synced = null, date_modified = '"+ android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString() +"', barcode = ? WHERE barcode = ?";
	      db.execSQL(vehicleUpdate, new Object[]{new_barcode, old_barcode});
	      db.execSQL("UPDATE vehicle_inspection SET vehicle_barcode = ? WHERE vehicle_barcode = ?", new Object[]{new_barcode, old_barcode});
	      db.execSQL("UPDATE temp_vehicle_inspection SET vehicle_barcode = ? WHERE vehicle_barcode = ?", new Object[]{new_barcode, old_barcode});
	      db.execSQL("UPDATE Photos SET vehicle_barcode = ? WHERE vehicle_barcode = ?", new Object[]{new_barcode, old_barcode});
	
	      return return_value;
	}//end updateBarCode()	

	/**
	 * project_FK is concatenated into the SQL while the barcode is bound. The method returns 1
	 * even when no vehicle has that barcode.
	 */
	public static int updateProjectFK(Context context, String barcode, int project_FK) {
	      
	      DBUser.crash_log_entry(context, "DBVehicle1 > updateProject_FK()");
		
		int return_value= 1;
		
	      DatabaseConnection connection = DatabaseConnection.getInstance(context);
	      SQLiteDatabase db = connection.getReadableDatabase();
	      db.execSQL("UPDATE vehicle SET date_synced = null, date_modified = '"+ android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString() +"', Project_FK = '" + project_FK + "' WHERE barcode = ?", new Object[]{barcode});

	      return return_value;
	}//end updateProjectFK()	

	
	/**
	 * Moves one vehicle to another floor. Like updateProjectFK, it returns 1 even when the barcode
	 * matches no row.
	 */
	public static int updateFloorFK(Context context, String barcode, int floor_FK) {
	      
	      DBUser.crash_log_entry(context, "DBVehicle1 > updateFloorFK()");
		
		int return_value= 1;
		
	      DatabaseConnection connection = DatabaseConnection.getInstance(context);
	      SQLiteDatabase db = connection.getReadableDatabase();
	      db.execSQL("UPDATE vehicle SET date_synced = null, date_modified = '"+ android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString() +"', Floor_FK = '" + floor_FK + "' WHERE barcode = ?", new Object[]{barcode});

	      return return_value;
	}//end updateFloorFK()	

	

	/**
	 * Returns 0 without touching the database for an empty description, and 1 after the update
	 * otherwise. A null description throws on isEmpty.
	 */
	public static int updateDescription(Context context, String barcode, String description) {
	      
	      DBUser.crash_log_entry(context, "DBVehicle1 > updateDescription()");
		
	      if (!description.isEmpty()) {
	    	  
	    	  	int return_value= 1;	  
		
		      DatabaseConnection connection = DatabaseConnection.getInstance(context);
		      SQLiteDatabase db = connection.getReadableDatabase();
		      db.execSQL("UPDATE vehicle SET date_synced = null, date_modified = '"+ android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString() +"', Description = ? WHERE barcode = ?", new Object[]{description, barcode});
	
		      return return_value;
		      
	      } else {
	    	  
	    	  	int return_value= 0;	  
	    	  	
	    	  	return return_value;
	      }//end if
	}//end updateDescription()	
	
	
	
	/**
	 * Returns 1 when at least one vehicle row has this barcode, otherwise 0.
	 */
	public static int BarCode_exists(Context context, String barcode) {
	  
		DBUser.crash_log_entry(context, "DBVehicle1 > BarCode_exists()");
	  	
	  	int return_value= 0;
	  	
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = connection.getReadableDatabase(); 		
		
		String selectQuery = "SELECT * FROM vehicle WHERE barcode = ?";
	
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode)});
          if (cursor.moveToFirst()) {
        	  return_value = 1;
          }
          if (cursor != null) {
          	cursor.close();
          }
			
		return return_value;
	}//end BarCode_exists()		

	/**
	 * Exchanges description, floor and project between two vehicles, and translates each one's
	 * model and next service types to the other's make. Returns 1 on success, 2 for differing
	 * models without permission level 2, 3 or 4 when a translated model is missing, and 5 to 8
	 * when a translated service type is missing. It returns 0 when either vehicle is missing or
	 * has no floor. A toast is shown for each failure, and a later service failure overwrites an
	 * earlier code: if services 5 and 7 both fail, 7 is returned.
	 */
	public static int SwapLocations(Context context, String barcode1, String barcode2) {
	      
      DBUser.crash_log_entry(context, "DBVehicle1 > SwapLocations()");

      int return_value= 0;	//error
      
      DatabaseConnection connection = DatabaseConnection.getInstance(context);
      SQLiteDatabase db = connection.getReadableDatabase();
      String date_now = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
      
      //get current user:
      SharedPreferences default_settings = PreferenceManager.getDefaultSharedPreferences(context);
      int user_id = default_settings.getInt("user_id", 0);
      // A level of 2 lets vehicles of different models swap, with their models translated.
      int highest_permission_level = default_settings.getInt("highest_permission_level", 0);
      
      //declare variables:
      Model Model1_old = new Model();
      Model Model2_old = new Model();

      // These defaults stay at 0 when a barcode has no row, and a zero floor blocks the update
      // further down.
      int Floor_FK1_old = 0;
      int Model_FK1_old = 0; 
      int Model_FK1_new = 0; 
      int Project_FK1_old = 0;
      int Next_Service_Type_FK1 = 0;
      int Next_Service_Type2_FK1 = 0;
      String Description1_old = "";      
      
      int Floor_FK2_old = 0;
      int Model_FK2_old = 0;
      int Model_FK2_new = 0; 
      int Project_FK2_old = 0;
      int Next_Service_Type_FK2 = 0;
      int Next_Service_Type2_FK2 = 0;
      String Description2_old = "";      
      
      NextServiceType Next_Service_Type_old1 = new NextServiceType();
      NextServiceType Next_Service_Type2_old1 = new NextServiceType();
      NextServiceType Next_Service_Type_old2 = new NextServiceType();
      NextServiceType Next_Service_Type2_old2 = new NextServiceType();
	  NextServiceType Next_Service_Type_new;
      
 
    	  
    	  //Vehicle 1
          //check if barcode1 is current (see if below select statement returns a result, if not then it does not exist)
          String selectQuery = "SELECT description, Floor_FK, Model_FK, Project_FK, Next_Service_Type_FK, Next_Service_Type_FK2 "
          		+ "FROM vehicle WHERE barcode = ?";
          
          Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode1)});
          if (cursor.moveToFirst()) {
        	  
        	Floor_FK1_old = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
        	Model_FK1_old = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
        	Project_FK1_old = cursor.getInt(cursor.getColumnIndexOrThrow("Project_FK"));
        	Next_Service_Type_FK1 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK"));
        	Next_Service_Type2_FK1 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK2"));
        	Description1_old = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        	  
      		//close temp cursor
      		cursor.close();

        }//end if
          
    	  
      	//Vehicle 2
        selectQuery = "SELECT description, Floor_FK, Model_FK, Project_FK, Next_Service_Type_FK, Next_Service_Type_FK2 "
        		+ "FROM vehicle WHERE barcode = ?";
  		cursor.close();
  		cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode2)});
      	if (cursor.moveToFirst()) {
      		
    		Floor_FK2_old = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
    		Model_FK2_old = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
    		Project_FK2_old = cursor.getInt(cursor.getColumnIndexOrThrow("Project_FK"));
    		Next_Service_Type_FK2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK"));
    		Next_Service_Type2_FK2 = cursor.getInt(cursor.getColumnIndexOrThrow("Next_Service_Type_FK2"));
    		Description2_old = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    		
    		//close temp cursor
    		cursor.close();
    		
    	}//end if
      	

      	
      		// Example: models 5 and 7 at permission level 1 stop here with code 2. If barcode1 has
      		// model 0, or no row, this check is skipped.
      		if (Model_FK2_old != Model_FK1_old && Model_FK1_old > 0 && highest_permission_level != 2) {
      			
          		Toast.makeText(context, context.getString(R.string.not_same_type) , Toast.LENGTH_LONG).show();
          		return_value = 2;
      		
      		} else {
      		
				//both barcodes have a location:
			  	if (Floor_FK1_old > 0 && Floor_FK2_old > 0) {
		
			    		//validate for linked fields
			    		int validate_OK = 1;
			    		// The same model, or barcode1 with no model, takes the else branch, and
			    		// both models stay unchanged.
			    		if (Model_FK2_old != Model_FK1_old && Model_FK1_old > 0) {

							//since both barcode's are of a different model AND barcode 1 is of an active model
							//then we need to load both Models from the Models db table:
							int ID = Model_FK1_old;
			    			Model1_old = DBModel.getModel(context, ID);
							ID = Model_FK2_old;
			    			Model2_old = DBModel.getModel(context, ID);

		    				//look up a model with the same name at the other manufacturer
		    				//(0 when it does not exist there):
							int Make_FK_temp = Model2_old.getMake_FK();
				    		// Each vehicle keeps its model name but moves to the other vehicle's
				    		// make. If barcode1 has model "X" under make A and barcode2 is under
				    		// make B, barcode1 gets the model named "X" under make B.
				    		Model_FK1_new = DBModel.getModelForSwap(context, Make_FK_temp, Model1_old.getName());
							Make_FK_temp = Model1_old.getMake_FK();
				    		Model_FK2_new = DBModel.getModelForSwap(context, Make_FK_temp, Model2_old.getName());
	    					
				    		// When the first translation fails, the code is 3 and the second
				    		// translation's result is not checked. Code 4 is reached only when the
				    		// first translation succeeded.
				    		if (Model_FK1_new == 0) {
				    			
				    			validate_OK = 0;
				          		Toast.makeText(context, context.getString(R.string.no_type1) + " '" + Model1_old.getName() + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();
				          		return_value = 3; //type for first location not found
				    			
				    		} else {
				    			
				    			if (Model_FK2_new == 0) {
				    				
				    				validate_OK = 0;
				            		Toast.makeText(context, context.getString(R.string.no_type1) + " '" + Model2_old.getName() + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();
				              		return_value= 4; //type for second location not found
				    				
				    			}//end if
				    		}//end if				    		

				    		// Each positive service FK is replaced by the service with the same
				    		// name under that vehicle's new model, through getServiceForSwap. A
				    		// result of 0 fails validation. If either model translation failed,
				    		// these blocks are skipped. A service FK of 0 or less is kept as it
				    		// is.
				    		Next_Service_Type_new = null;
							
				    		if (Next_Service_Type_FK1 > 0 && Model_FK1_new != 0 && Model_FK2_new != 0) {

				    			Next_Service_Type_new = DBNextServiceType.getNextServiceType(context, Next_Service_Type_FK1);
								String Next_Service_Type_new_name = Next_Service_Type_new.getName();
				    			int Next_Service_Type_new_FK = DBNextServiceType.getServiceForSwap(context, Model_FK1_new, Next_Service_Type_new_name);
				    			Next_Service_Type_FK1 = Next_Service_Type_new_FK;
				    			
				        		if (Next_Service_Type_FK1 == 0) {
				        			
				            		Toast.makeText(context, context.getString(R.string.no_type3) + " '" + Next_Service_Type_new_name + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();		
				              		return_value = 5; //next service type value one for first location not found
				              		validate_OK = 0;
				        		}//end if
				        		
				        		Next_Service_Type_new = null;
				    		}//end if
				    		
				    	
				    		// The same translation for barcode1's second next service type, also
				    		// under Model_FK1_new.
				    		if (Next_Service_Type2_FK1 > 0 && Model_FK1_new != 0 && Model_FK2_new != 0) {
				    			
				    			Next_Service_Type_new = DBNextServiceType.getNextServiceType(context, Next_Service_Type2_FK1);
								String Next_Service_Type_new_name = Next_Service_Type_new.getName();
				    			int Next_Service_Type_new_FK = DBNextServiceType.getServiceForSwap(context, Model_FK1_new, Next_Service_Type_new_name);
				    			Next_Service_Type2_FK1 = Next_Service_Type_new_FK;
				    			
				        		if (Next_Service_Type2_FK1 == 0) {
				        			
				            		Toast.makeText(context, context.getString(R.string.no_type3) + " '" + Next_Service_Type_new_name + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();				            		
				              		return_value = 6; //next service type value two for first location not found
				              		validate_OK = 0;
				        		}//end if										
				        		
				        		Next_Service_Type_new = null;
				    		}//end if
				    		
				    	
				    		// barcode2's service types are translated under Model_FK2_new, its
				    		// model after the swap.
				    		if (Next_Service_Type_FK2 > 0 && Model_FK1_new != 0 && Model_FK2_new != 0) {
				    			
				    			Next_Service_Type_new = DBNextServiceType.getNextServiceType(context, Next_Service_Type_FK2);
								String Next_Service_Type_new_name = Next_Service_Type_new.getName();
				    			int Next_Service_Type_new_FK = DBNextServiceType.getServiceForSwap(context, Model_FK2_new, Next_Service_Type_new_name);
				    			Next_Service_Type_FK2 = Next_Service_Type_new_FK;
				        		if (Next_Service_Type_FK2 == 0) {
				        			
				            		Toast.makeText(context, context.getString(R.string.no_type3) + " '" + Next_Service_Type_new_name + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();		
				              		return_value = 7; //next service type value one for second location not found
				              		validate_OK = 0;
				        		}//end if
				        		
				        		Next_Service_Type_new = null;				        		
				    		}//end if
	
				    		
				    		if (Next_Service_Type2_FK2 > 0 && Model_FK1_new != 0 && Model_FK2_new != 0) {
				    			
				    			Next_Service_Type_new = DBNextServiceType.getNextServiceType(context, Next_Service_Type2_FK2);
								String Next_Service_Type_new_name = Next_Service_Type_new.getName();
				    			int Next_Service_Type_new_FK = DBNextServiceType.getServiceForSwap(context, Model_FK2_new, Next_Service_Type_new_name);
				    			Next_Service_Type2_FK2 = Next_Service_Type_new_FK;
				        		if (Next_Service_Type2_FK2 == 0) {			        		
				            		Toast.makeText(context, context.getString(R.string.no_type3) + " '" + Next_Service_Type_new_name + "' " + context.getString(R.string.no_type2), Toast.LENGTH_LONG).show();		
				              		return_value = 8; //next service type value two for second location not found
				              		validate_OK = 0;
				        		}//end if	
				        		
				        		Next_Service_Type_new = null;
				    		}//end if
			    		} else {
			    			//models stay as they are:
			    			Model_FK1_new = Model_FK1_old;
			    			Model_FK2_new = Model_FK2_old;
			    		}//end if
			        		
			        		
			    		// Nothing is written unless every check passed, so a failed check leaves
			    		// both rows untouched.
			    		if (validate_OK == 1){
			
			    				/////////////////////////////////////
			    				//				do the update!		
			    				
					  			//prepare key for vehicle 1
							  	String strFilter = "barcode = ?";
								// barcode1 receives barcode2's description, floor and project,
								// plus its own translated model and service types. date_synced
								// gets a fixed old date here instead of the null used by the other
								// update methods.
								ContentValues cv = new ContentValues();    
								cv.put("date_synced", "1990-01-01");
								cv.put("date_modified", date_now);
								cv.put("Next_Service_Type_FK", Next_Service_Type_FK1);
								cv.put("Next_Service_Type_FK2", Next_Service_Type2_FK1);							
								cv.put("description", Description2_old);
								cv.put("Model_FK", Model_FK1_new);
								cv.put("Floor_FK", Floor_FK2_old);
						        cv.put("Project_FK", Project_FK2_old);
								
								String[] args = new String[]{barcode1};					
								db.update("vehicle", cv, strFilter, args);   			
			                    
			                    //prepare key for vehicle 2
							  	strFilter = "barcode = ?";
								// The mirror of the first update: barcode2 takes barcode1's former
								// description, floor and project.
								cv = new ContentValues();    
								cv.put("date_synced", "1990-01-01");		//must reupload
								cv.put("date_modified", date_now);
								cv.put("Next_Service_Type_FK", Next_Service_Type_FK2);
								cv.put("Next_Service_Type_FK2", Next_Service_Type2_FK2);
								cv.put("description", Description1_old);
								cv.put("Model_FK", Model_FK2_new);
								cv.put("Floor_FK", Floor_FK1_old);
						        cv.put("Project_FK", Project_FK1_old);
								
								args = new String[]{barcode2};					
								db.update("vehicle", cv, strFilter, args);
										        		
						        return_value= 1;	//ok
								
			    		}//end if	
		  			}//end if

      		}//end if       		
        
          //close temp cursor
  		  cursor.close();
        
          if (cursor != null) {
          	cursor.close();
          }

      
      return return_value;
      
}//end SwapLocations()	

	/**
	 * Moves barcode2 onto barcode1's floor; barcode1 itself is not changed. Returns 1 only when
	 * both barcodes exist with a positive Floor_FK, and 0 otherwise.
	 */
	public static int JoinLocations(Context context, String barcode1, String barcode2) {
	      
	      DBUser.crash_log_entry(context, "DBVehicle1 > JoinLocations()");
		
		int return_value= 0;
		
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase db = connection.getReadableDatabase();
		
	      String date_now = android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
	      
	      //get Floor_FK for first barcode
	      int Floor_FK1 = 0;
	      int Floor_FK2 = 0;
	      String selectQuery = "SELECT Floor_FK FROM vehicle WHERE barcode = ?";

	      Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode1)});
        if (cursor.moveToFirst()) {
      	  Floor_FK1 = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
      	  cursor.close();
        }

        selectQuery = "SELECT Floor_FK FROM vehicle WHERE barcode = ?";
	      cursor.close();
	      cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode2)});
        if (cursor.moveToFirst()) {
          Floor_FK2 = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
          cursor.close();
        }

      	// A missing barcode leaves its floor at 0, so nothing is written in that case.
      	if (Floor_FK1 > 0 && Floor_FK2 > 0) {
	      
	      // Only Floor_FK changes. Description, model and project of barcode2 are left as they
	      // are, unlike in SwapLocations.
	      String vehicleUpdate = "UPDATE vehicle SET date_synced = null, date_modified = '"+ date_now +"', Floor_FK = '" + Floor_FK1 + "' WHERE barcode = ?";
	      db.execSQL(vehicleUpdate, new Object[]{barcode2});
	      
	      return_value= 1;	//ok
      	}//end if      
	
        if (cursor != null) {
        	cursor.close();
        }
	      
	return return_value;
}//end JoinLocations()		
	
}//end DBVehicle1 class
