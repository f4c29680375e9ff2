/*
 * Static helpers over the inspection tables of a local SQLite database. The count and list methods
 * first resolve a scanned item, by ID or barcode, to its floor, model, Make, territory or project.
 * They then collect the vehicles in that scope that have an inspection interval. For each one they
 * ask whether vehicle_inspection or temp_vehicle_inspection holds a report inside the window built
 * by get_interval, and return the result as counts or as an HTML list capped at display_limit
 * entries. Several methods create, empty, fill and drop session temp tables whose names are shared
 * between methods. The remaining methods insert reports into either table, read back every row of
 * temp_vehicle_inspection, pick the newest report for one item, or delete stored reports.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.wellera.vehiclescanner.model.Model;
import com.wellera.vehiclescanner.model.VehicleInspection;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static members; each method fetches the shared connection from
 * DatabaseConnection.getInstance(context), so no state lives between calls apart from the two
 * static fields and any temp table left on the connection.
 */
public class DBVehicleInspection 
{
	/**
	 * Caps how many entries the list methods write into their HTML. Each method keeps counting
	 * past the cap, so its header shows the full total while only the first 50 unchecked items are
	 * written out.
	 */
	private static int display_limit = 50;
	/**
	 * Appended to every list header. It is public and not final, so other code can change the text
	 * every list method shows.
	 */
	public static String tip_text = "<br><br>Tip: scan a tag with this window open, and it will reappear";
	
	/**
	 * Returns a sentence with two counts for the scanned item's floor and Make. The first counts
	 * items with a matching report whose status is not 4. The second counts items with no matching
	 * report, plus items whose first matching row has a status other than 4. The model argument is
	 * used only when equipment_id is above zero, as an extra filter on that lookup.
	 */
	public static String countLocationsChecked(Context context, String barcode, int model, long equipment_id) // enables counting remaining equipment items
	{
		// Passes the method name to DBUser.crash_log_entry before any database work; every method
		// here except three of the insert and read methods begins the same way.
		DBUser.crash_log_entry(context,"DBVehicleInspection > countLocationsChecked()");
		
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	    
	    String query = "";
	    String[] query_args = null;
	    int Floor_FK = 0;
	    int Model_FK = 0;
	    // An ID above zero is used in place of the barcode. That branch also requires the row's
	    // Model_FK to equal model, so a mismatch finds no row and leaves Floor_FK and Model_FK at
	    // 0.
	    if (equipment_id > 0)
	    query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE ID = '" + equipment_id + "' AND Model_FK = '" + model + "'";
	    else // otherwise look up by barcode
	    {
	    query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE barcode=?";
	    query_args = new String[] { String.valueOf(barcode) };
	    }
	    	// When no vehicle matches, Floor_FK and Model_FK stay 0, the Make lookups below run
	    	// against ID 0, and Make_Name normally stays empty.
	    	Cursor item_cursor = database.rawQuery(query,query_args); // get Floor and Model of the item
		    if (item_cursor.moveToFirst()) 
		    {
		    		Floor_FK = item_cursor.getInt(item_cursor.getColumnIndexOrThrow("Floor_FK"));
		    		Model_FK = item_cursor.getInt(item_cursor.getColumnIndexOrThrow("Model_FK"));
		    }
		    item_cursor.close();
	    
		    // Two steps, from model to Make_FK and from Make_FK to its Name, because the vehicle
		    // row holds only the model key.
		    query = "SELECT Make_FK FROM Models WHERE ID='" + Model_FK + "'";
		    Cursor make_cursor = database.rawQuery(query,null); // get Make of gun
			int Make_FK = 0;
		    if (make_cursor.moveToFirst()) 
		    {
			    Make_FK = make_cursor.getInt(make_cursor.getColumnIndexOrThrow("Make_FK"));
		    }
		    make_cursor.close();
			
		    query = "SELECT Name FROM Makes WHERE ID='" + Make_FK + "'";
		    Cursor make_name_cursor = database.rawQuery(query,null); // get name of Make
		    String Make_Name = "";
		    if (make_name_cursor.moveToFirst()) 
		    {
		    Make_Name = make_name_cursor.getString(make_name_cursor.getColumnIndexOrThrow("Name"));
		    }
		    make_name_cursor.close();
			 
			String equipment_barcode = "";
			
			// WHERE 0 copies the column layout of vehicle_inspection without any rows. IF NOT
			// EXISTS plus the DELETE below make a table left over from an earlier call start
			// empty. getLatestVehicleInspection uses the same name, so the two must not run
			// interleaved on one connection.
			database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp_vehicle_inspection AS SELECT * FROM vehicle_inspection WHERE 0");
			database.execSQL("DELETE FROM sqltemp_vehicle_inspection");
			// Narrows stored reports to vehicles on the scanned item's floor, so each per-item
			// lookup in the loop reads this smaller copy instead of the whole vehicle_inspection
			// table.
			database.execSQL("INSERT INTO sqltemp_vehicle_inspection SELECT * FROM vehicle_inspection WHERE Equipment_FK IN (SELECT ID FROM vehicle WHERE Floor_FK='" + Floor_FK + "')");

			database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp_Models AS SELECT * FROM Models WHERE 0");
			database.execSQL("DELETE FROM sqltemp_Models");
			// Holds every model of the scanned item's Make; the candidate query below uses it as
			// its Make filter.
			database.execSQL("INSERT INTO sqltemp_Models SELECT * FROM Models WHERE Make_FK='" + Make_FK + "'");

            // Rows with ID 0 pass whatever their intervals are. Every other row needs at least one
            // interval above 0. There is no ORDER BY, so the row order only affects how often
            // get_interval is re-run, not the counts.
            query = "SELECT ID, barcode, Hours_Between_Check, Days_Between_Check FROM vehicle WHERE (ID = 0 OR Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Floor_FK='" + Floor_FK + "' AND Model_FK IN (SELECT ID FROM sqltemp_Models)";
			Cursor cursor = database.rawQuery(query,null);
		    
			int checked = 0;
			int remaining = 0;
		    int previousHours = -1;
		    int previousDays = 0;
		    String sql_interval = "";

		    while (cursor.moveToNext())
		    {
				equipment_barcode = cursor.getString(cursor.getColumnIndexOrThrow("barcode"));
				// Overwrites the equipment_id parameter. From here on it is the current row's ID
				// and decides between matching by Equipment_FK and matching by barcode.
				equipment_id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
				int tempHours = cursor.getInt(cursor.getColumnIndexOrThrow("Hours_Between_Check"));
			    int tempDays = cursor.getInt(cursor.getColumnIndexOrThrow("Days_Between_Check"));
			    // get_interval runs again only when the interval pair differs from the previous
			    // row's. Rows sharing an interval therefore reuse one condition with one "now".
			    // previousHours starts at -1, so the first row always triggers it, even one
			    // without an interval.
			    if(previousHours != tempHours || previousDays != tempDays)
			    {
			    	// Each call builds a fresh "now", so rows processed later in a long loop can
			    	// be judged against a slightly later time than earlier rows.
			    	sql_interval = get_interval(context, tempDays, tempHours);
			    	previousDays = tempDays;
			    	previousHours = tempHours;
			    }
			    
			    // UNION merges matches from the floor copy and from the whole
			    // temp_vehicle_inspection table, with the same interval condition on both halves.
			    // The barcode branch needs the barcode bound twice, once per placeholder, which
			    // the args line does.
			    if (equipment_id > 0)
			    query = "SELECT vehicle_barcode, status FROM sqltemp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval
			    		+ " UNION " 
			    		+ " SELECT vehicle_barcode, status FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
			    else // otherwise look up by barcode
			    query = "SELECT vehicle_barcode, status FROM sqltemp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval
			    		+ " UNION " 
			    		+ " SELECT vehicle_barcode, status FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;
			    String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
			    Cursor inspection_cursor = database.rawQuery(query,inspection_args);
			   
			    // Only the first row of the UNION is read, so when several reports match, the
			    // status comes from whichever row SQLite returns first.
			    if (inspection_cursor.moveToFirst()) // if a matching report exists
			    {
			    	int status = inspection_cursor.getInt(inspection_cursor.getColumnIndexOrThrow("status"));
			    	
			    	if (status != 4) // status of 4 means set due. (have to check for this or else "set due" items will be displayed as having been checked)
			    	remaining = remaining + 1;
			    	else
			    	checked = checked - 1;
			    }
				
				// Runs for every candidate row. Worked: a row whose first match has status 2 adds
				// 1 to remaining and 1 to checked. A status 4 match subtracts 1 and then adds 1,
				// netting 0. No match adds 1 to checked only. So rows A (status 2), B (status 4)
				// and C (no match) give remaining 1 and checked 2.
				checked = checked + 1;
			    
				inspection_cursor.close();
		    }
		    cursor.close();
		    
		    // Both temp tables are dropped only on a normal return. If an exception leaves the
		    // method early, the DELETE at the start of the next call empties the leftover tables
		    // before reuse.
		    database.execSQL("DROP TABLE IF EXISTS sqltemp_vehicle_inspection");
		    database.execSQL("DROP TABLE IF EXISTS sqltemp_Models");
		    
			// Counts come first, then the Make name between two string resources, e.g. "1
			// <remaining_toast1> 2 <Make> <remaining_toast2>".
			return remaining + " " + context.getString(R.string.remaining_toast1) + " " + checked + " " + Make_Name + " " + context.getString(R.string.remaining_toast2);
	}

	/**
	 * Builds a SQL condition that is true for a report newer than the scaled interval before now,
	 * or for any report of status 4. Days take priority: when tempDays is at least 1, tempHours is
	 * ignored. Worked: tempDays 2 at 80 percent gives 2*24*80/100 = 3840/100 = 38 hours after
	 * integer division. tempDays 0 and tempHours 3 at 50 percent give 3*60*50/100 = 90 minutes.
	 */
	public static String get_interval(Context context, int tempDays, int tempHours)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > get_interval()");
	    
	    // now is device local time formatted as text in SQLite's datetime layout. datetime(now,
	    // '-N hours') therefore shifts it with no time-zone change, and the result is compared as
	    // text with date_modified, which must be stored in the same yyyy-MM-dd HH:mm:ss form.
	    CharSequence now = DateFormat.format("yyyy-MM-dd HH:mm:ss",new Date());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default of 0 the interval becomes 0, the window collapses to now itself, and
		// only reports dated after now or reports with status 4 match.
		int percentage = settings.getInt("Inspection_Interval_Percent", 0);
		String sql_interval = "";
		if(tempDays >= 1)
		{
			// Values above 100 percent widen the window; for example, 1 day at 150 percent gives
			// 36 hours.
			int interval_hours = (tempDays * 24 * percentage)/100; // interval in hours, scaled by the configured percentage
		    sql_interval = "(date_modified > datetime('" + now + "', '-" + interval_hours + " hours') OR status = 4)";
		}
		else
		{
		    // Minutes keep precision for short intervals. Worked: 1 hour at 50 percent gives
		    // 60*50/100 = 30 minutes, where a count in hours would truncate to 0.
		    int interval_minutes = (tempHours * 60 * percentage)/100; // interval in minutes, scaled by the configured percentage
		    sql_interval = "(date_modified > datetime('" + now + "', '-" + interval_minutes + " minutes') OR status = 4)";
		}
		return sql_interval;
	}
	/**
	 * Returns HTML listing the items on the scanned item's floor, of the same Make, that have no
	 * report inside their interval in either inspection table. Items with both intervals at 0 are
	 * excluded by the candidate query. An empty barcode returns the please-scan prompt even when
	 * equipment_id is set, and a null barcode throws on the equals call.
	 */
	public static String listLocationsChecked3(Context context, String barcode, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked3()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	  
	    String sql_interval = "";
		String equipment_barcode = "";
		String query = "";
		String[] query_args = null;
		String display_text = "";
		   if (barcode.equals("")) // nothing scanned yet
		    return "<big><font color='#00000'>" + context.getString(R.string.please_scan) + ".</font></big>";
	    
		   int Floor_FK = 0;
		   int Model_FK = 0;
		   // Unlike countLocationsChecked, the ID lookup here does not filter on the model. If no
		   // vehicle is found, the floor and Make stay 0 and the list is built for ID 0.
		   if (equipment_id > 0)
		   query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE ID = '" + equipment_id + "'";
		   else
		   {
		   query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE barcode=?";
		   query_args = new String[] { barcode };
		   }
		    Cursor cursor = database.rawQuery(query,query_args);
			 if (cursor.moveToFirst()) 
			 {
				    Floor_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
				    Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
			 }
			 cursor.close();
			 
			 	// The floor name appears only in the final header or all-checked sentence, not in
			 	// the entries.
			 	query = "SELECT Name FROM Floors WHERE ID='" + Floor_FK + "'";
			    Cursor floor_cursor = database.rawQuery(query,null);
				String Floor_Name = "";
				if (floor_cursor.moveToFirst()) 
				{
				     Floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
				}
				floor_cursor.close();
				
			    int Make_FK = 0;
			    query = "SELECT Make_FK FROM Models WHERE ID='" + Model_FK + "'";
			    Cursor make_cursor = database.rawQuery(query,null);
				if (make_cursor.moveToFirst()) 
				{
					Make_FK = make_cursor.getInt(make_cursor.getColumnIndexOrThrow("Make_FK"));
				}
				make_cursor.close();

			    query = "SELECT Name FROM Makes WHERE ID='" + Make_FK + "'";
				Cursor make_name_cursor = database.rawQuery(query,null);
				String Make_Name = "";
				if (make_name_cursor.moveToFirst()) 
				{
					Make_Name = make_name_cursor.getString(make_name_cursor.getColumnIndexOrThrow("Name"));
				}
				make_name_cursor.close();

				// ORDER BY date_modified puts the least recently modified vehicles first, so those
				// are the ones written when more than display_limit items are unchecked.
				query = "SELECT Model_FK, ID, description, barcode, Hours_Between_Check, Days_Between_Check FROM vehicle WHERE " 
				+ "(Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Floor_FK='" + Floor_FK + "' "
				+ "AND Model_FK IN (SELECT ID FROM Models WHERE Make_FK='" + Make_FK + "') ORDER BY date_modified";

				Cursor vehicle_cursor = database.rawQuery(query,null);
				       
			    // Starting the pair at 0/0 still triggers get_interval on the first row, because
			    // the candidate query only returns rows with at least one interval above 0.
			    int previousHours = 0;
			    int previousDays = 0;
				int count = 0;
				while (vehicle_cursor.moveToNext())
			    {
					String description = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("description"));
					equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
					equipment_id = vehicle_cursor.getLong(vehicle_cursor.getColumnIndexOrThrow("ID"));
					int tempHours = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Hours_Between_Check"));
					int tempDays = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Days_Between_Check"));
					if(previousHours != tempHours || previousDays != tempDays)
					{
						sql_interval = get_interval(context, tempDays, tempHours);
						previousDays = tempDays;
						previousHours = tempHours;
					}
					// Vehicles with an ID above zero are matched by Equipment_FK, the others by
					// barcode bound twice. Unlike countLocationsChecked, this reads
					// vehicle_inspection directly, with no floor copy.
					if (equipment_id > 0)
					query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval 
							+ " UNION " 
							+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
					else // otherwise look up by barcode
					query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval 
					+ " UNION " 
					+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;

					String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
					Cursor inspection_cursor = database.rawQuery(query,inspection_args);
			    	// Only existence is tested. A status 4 report satisfies the interval condition
			    	// at any age, so an item with one is left off the list.
			    	if(!inspection_cursor.moveToFirst()) // if not yet checked
					{  
					    // count keeps rising past the cap so the header can report the true number
					    // of unchecked items.
					    if (count < display_limit) // cap the number of listed items
					    {
							int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
							// DBModel.getModel and DBVehicle.getVehicle run per written entry, so
							// only the first display_limit unchecked items pay for these extra
							// lookups.
							Model ItemModel = DBModel.getModel(context, equipment_model_fk);
					    String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    display_text = display_text + " <br><br><big><font color='#00000'>" + ItemModel.getName() + " - " + full_description + "</font></big>";
					    }
					    count = count + 1;
					}
				    inspection_cursor.close();
			    } // end of while loop over equipment items
				vehicle_cursor.close();

				// Worked: 0 unchecked gives the all-checked sentence naming the floor and Make. 12
				// gives a grey header with 12 and the tip, followed by the 12 entries. 70 gives
				// the header with 70, the first 50 entries, then the too_many_locations note. The
				// note also appears at exactly 50, when every entry is still written.
				if (count == 0) // if all equipment of this Make on this floor has been checked
				display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations1) + " " + Floor_Name + " " + context.getString(R.string.for1) + " " + Make_Name + " " + context.getString(R.string.have_been_checked) + ".</font></big>";
				else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations1) + " " + Floor_Name + " " + context.getString(R.string.for1) + " " + Make_Name + "" + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
				else
				display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations1) + " " + Floor_Name + " " + context.getString(R.string.for1) + " " + Make_Name + "" + tip_text + ": </font></big></i>" + display_text; 

		return display_text;
	}
	
	/**
	 * Like listLocationsChecked3, but covering every Make on the scanned item's floor. It walks
	 * all models ordered by Make and name, writes each model's unchecked items under an orange
	 * Make heading, and shares one count and one cap across all Makes.
	 */
	public static String listLocationsChecked2(Context context, String barcode, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked2()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	  
		 String sql_interval = "";
		 String equipment_barcode = "";
		 String query = "";
		 String[] query_args = null;
		 String display_text = "";
		 // Holds the Make of the most recently found unchecked item and starts at 0. It changes
		 // only when such an item is found, which delays each Make heading until that Make has an
		 // entry to show.
		 int current_make = 0;
		 String Make_Name = "";
		
		 if (barcode.equals("")) // nothing scanned yet
		    return "<big><font color='#00000'>" + context.getString(R.string.please_scan) + ".</font></big>";
	    
		 int Floor_FK = 0;
		 int Model_FK = 0;
		 if (equipment_id > 0)
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE ID = '" + equipment_id + "'";
		 else
		 {
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE barcode=?";
		 query_args = new String[] { barcode };
		 }
		 Cursor cursor = database.rawQuery(query,query_args);
 	    if (cursor.moveToFirst()) 
 	    {
		     Floor_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
		     Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
 	    }
 	    cursor.close();
 	    
		 String Floor_Name = "";
		 query = "SELECT Name FROM Floors WHERE ID='" + Floor_FK + "'";
		 Cursor floor_cursor = database.rawQuery(query,null);
	 	    if (floor_cursor.moveToFirst()) 
	 	    {
			     Floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
	 	    }
	 	 floor_cursor.close();
	 	    
			// global copy of equipment table, for this floor only
		 database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp1_vehicle AS SELECT * FROM vehicle WHERE 0");
		 // sqltemp1_vehicle is the same name the other list methods use. Each of them clears it on
		 // entry and drops it before returning.
		 database.execSQL("DELETE FROM sqltemp1_vehicle");
		 
		     // The floor copy keeps every vehicle on the floor; the interval filter is applied per
		     // model inside the loop.
		     database.execSQL("INSERT INTO sqltemp1_vehicle SELECT * FROM vehicle WHERE Floor_FK='" + Floor_FK + "'");
		 
			// Every model in the database is visited, including models with no vehicles on this
			// floor. Ordering by Make_FK keeps each Make's models together, so a Make forms one
			// run and gets at most one heading.
			query = "SELECT ID, Make_FK FROM Models ORDER BY Make_FK, Name";
		    Cursor model_cursor = database.rawQuery(query,null);
		    
		    
		    int previousHours = 0;
		    int previousDays = 0;
			int count = 0;
		    while (model_cursor.moveToNext())
		    {
		        int Model_ID = model_cursor.getInt(model_cursor.getColumnIndexOrThrow("ID")); // ID from Models table
		        int Make_FK = model_cursor.getInt(model_cursor.getColumnIndexOrThrow("Make_FK"));
		        
		        // The name lookup re-runs for each model of a Make until one of its items is found
		        // unchecked, since current_make only changes then. The else branch blanks
		        // Make_Name so that a missing Make row does not carry the previous name forward.
		        if(current_make != Make_FK)
				{
					query = "SELECT Name FROM Makes WHERE ID='" + Make_FK + "'";
					Cursor make_name_cursor = database.rawQuery(query,null);
					if (make_name_cursor.moveToFirst()) 
					{
						Make_Name = make_name_cursor.getString(make_name_cursor.getColumnIndexOrThrow("Name"));
					}
					else
						Make_Name = "";
					make_name_cursor.close();
				}
		        
		        // Within each model, the least recently modified vehicles come first; across
		        // models the order follows Make_FK and then model name.
		        query = "SELECT Model_FK, ID, description, barcode, Hours_Between_Check, Days_Between_Check FROM sqltemp1_vehicle WHERE " 
						+ "(Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Model_FK = '" + Model_ID + "' " 
						+ "ORDER BY date_modified"; 
		        
			    Cursor vehicle_cursor = database.rawQuery(query,null);
			    
			    while (vehicle_cursor.moveToNext())
				{
					String description = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("description"));
					equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
					equipment_id = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("ID"));
					int tempHours = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Hours_Between_Check"));
					int tempDays = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Days_Between_Check"));
					// The pair is kept across models, so a condition built while walking an
					// earlier model is reused when the next row has the same intervals.
					if(previousHours != tempHours || previousDays != tempDays)
					{
						sql_interval = get_interval(context, tempDays, tempHours);
						previousHours = tempHours;
						previousDays = tempDays;
					}
					if (equipment_id > 0)
					query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval 
							+ " UNION " 
							+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
					else // otherwise look up by barcode
					query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval 
					+ " UNION " 
					+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;

					String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
					Cursor inspection_cursor = database.rawQuery(query,inspection_args);
			    	if(!inspection_cursor.moveToFirst()) // if not yet checked
					{  
					    if (count < display_limit) // cap the number of listed items
					    {
					    	// A heading is written when an entry's Make differs from the previous
					    	// unchecked item's Make. Worked: unchecked items of Makes 2, 2 and 5
					    	// give heading 2, two entries, heading 5, one entry.
					    	if (current_make == Make_FK)
					    	{ } 	// don't print the Make of the gun until at least 1 non-checked gun of that Make is found
					    	else
					    	display_text = display_text + " <br><br><br><big><big><font color='#F58720'>" + Make_Name + "</big></big><font color='#F58720'></font>";
			
					    	int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
							Model ItemModel = DBModel.getModel(context, equipment_model_fk);
					    String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    display_text = display_text + " <br><br><big><font color='#00000'>" + ItemModel.getName() + " - " + full_description + "</font></big>";
					    }
					    count = count + 1;
					    // Updated even past the cap, where it only affects heading decisions for
					    // entries that are no longer written.
					    current_make = Make_FK;
					}
				    inspection_cursor.close();
			    } // end of while loop over equipment items
				vehicle_cursor.close();
			    		       
		    } // end of while loop over Models
		    model_cursor.close();
		    
		    database.execSQL("DROP TABLE IF EXISTS sqltemp1_vehicle");
		    
		    // The messages here name only the floor, since this list spans all Makes.
		    if (count == 0) // if ALL equipment on this floor has been checked
			display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations1) + " " + Floor_Name + " " + context.getString(R.string.have_been_checked) + ".</font></big>";
			else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations1) + " " + Floor_Name + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
            else
			display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations1) + " " + Floor_Name + tip_text + ": </font></big></i>" + display_text; 
	
		return display_text;
	}
	
	
	/**
	 * Lists every vehicle with an interval, in all buildings and floors, that has no
	 * vehicle_inspection report passing the fixed date_modified filter and no
	 * temp_vehicle_inspection row at all. It takes no scanned item, so there is no please-scan
	 * branch. Output is grouped under building and floor headings, with the same cap and header
	 * rules as the other lists.
	 */
	public static String listLocationsChecked5(Context context)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked5()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
		 String equipment_barcode = "";
		 String query = "";
		 String inspection_query = "";
		 String display_text = "";
		 // current_building1 spans the whole call. The per-building current_floor1 is reset for
		 // each building. Both hold the location of the last unchecked item found and decide when
		 // a heading is written.
		 int current_building1 = 0;
		 int count = 0;
		
	    // List of items which have no inspection at all; inspection intervals are not taken into account here
	    
			// copy of the equipment table, limited to items with an inspection interval
		 database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp1_vehicle AS SELECT * FROM vehicle WHERE 0");
		 database.execSQL("DELETE FROM sqltemp1_vehicle");
		     // Rows are inserted in date_modified order. The per-floor SELECT below has no ORDER
		     // BY of its own.
		     database.execSQL("INSERT INTO sqltemp1_vehicle SELECT * FROM vehicle WHERE (Hours_Between_Check > 0 OR Days_Between_Check > 0) ORDER BY date_modified");

		     String building_Name = "";
		     String floor_Name = "";
		     // Buildings come back in no set order; floors within each building follow their Sort
		     // column.
		     query = "SELECT ID, Name FROM Buildings";
		     Cursor building_cursor = database.rawQuery(query,null);
		     while (building_cursor.moveToNext())
		     {
			    int Building_ID = building_cursor.getInt(building_cursor.getColumnIndexOrThrow("ID"));
			    building_Name = building_cursor.getString(building_cursor.getColumnIndexOrThrow("Name"));
			    int current_floor1 = 0;
		     	
		    	query = "SELECT ID, Name FROM Floors WHERE Building_FK='" + Building_ID + "' ORDER BY Sort";
		     	Cursor floor_cursor = database.rawQuery(query,null);
		     	while (floor_cursor.moveToNext())
		     	{
		     		int Floor_ID = floor_cursor.getInt(floor_cursor.getColumnIndexOrThrow("ID"));
		     		floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
		     		
		     		query = "SELECT * FROM sqltemp1_vehicle WHERE Floor_FK='" + Floor_ID + "'";
		     		Cursor vehicle_cursor = database.rawQuery(query,null);
		     		while (vehicle_cursor.moveToNext())
		     		{
		     			equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
		     			// The ID is read with getInt and widened to long.
		     			long equipment_id = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("ID"));
		     			
		     			// The temp_vehicle_inspection half has no date filter, so any row there
		     			// for the item counts as a match and keeps it off the list.
		     			if (equipment_id > 0)
		     	   inspection_query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND date_modified > '1997-01*01 00:00:00'" 
					    		+ " UNION " 
					    		+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "'";
		     			else // otherwise look up by barcode
		     	   inspection_query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND date_modified > '1997-01*01 00:00:00'" 
					    		+ " UNION " 
					    		+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ?";
		     			String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
				    Cursor inspection_cursor = database.rawQuery(inspection_query,inspection_args);
				   
					if (!inspection_cursor.moveToFirst()) // if a matching inspection was NOT found
					{
						 if (count < display_limit) // cap the number of listed items
					        {
						 // Worked: two unchecked items on floor 3 of building A, then one on floor
						 // 1 of building B, give heading A, Floor 3, two entries, then heading B,
						 // Floor 1, one entry. Headings are only written while count is under the
						 // cap.
						 if(current_building1 != Building_ID)
						 display_text = display_text + " <br><br><br><big><big><b><font color='#00000'>" + building_Name + "</font></big></big></b>";
						 
						 if(current_floor1 != Floor_ID)
					    display_text = display_text + " <br><br><br><big><big><font color='#F58720'>Floor " + floor_Name + "</big></big><font color='#F58720'></font>";
						 
						 int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
							Model ItemModel = DBModel.getModel(context, equipment_model_fk);
					    String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    display_text = display_text + " <br><br><big><font color='#00000'>" + ItemModel.getName() + " - " + full_description + "</font></big>";
					    }
					    count = count + 1;
					    current_building1 = Building_ID;
					    current_floor1 = Floor_ID;
					}
			      inspection_cursor.close();
		     		} // end of while loop over equipment items
		     		vehicle_cursor.close();
		     		
		     		
		     	} // end of while loop, asking for Floor_ID
		     	floor_cursor.close();
		     		
		     } // end of while loop over buildings
		     building_cursor.close();
		    
		    database.execSQL("DROP TABLE IF EXISTS sqltemp1_vehicle");
		    // The wording about manually set-due items is fixed English text placed between the
		    // string resources, so it is not localised.
		    if (count == 0) // if all listed equipment has been checked
		    display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations3) + " items which were manually 'set-due' " + context.getString(R.string.have_been_checked) + ".</font></big>";
			else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " items which were manually 'set-due'" + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
			else
			display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " items which were manually 'set-due'" + tip_text + ": </font></big></i>" + display_text; 
	
		return display_text;
	}
	
	
	/**
	 * Lists the unchecked items of the scanned item's Make across every building in the territory
	 * that contains the scanned item's floor. Entries are grouped under building and floor
	 * headings, using the same interval test as listLocationsChecked3.
	 */
	public static String listLocationsChecked1(Context context, String barcode, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked1()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	  
		 String sql_interval = "";
		 String equipment_barcode = "";
		 String query = "";
		 String[] query_args = null;
		 String display_text = "";
		 String Make_Name = "";
		 int current_building1 = 0;
		 int previousHours = 0;
		 int previousDays = 0;
		 int count = 0;
		 
		 if (barcode.equals("")) // nothing scanned yet
		    return "<big><font color='#00000'>" + context.getString(R.string.please_scan) + ".</font></big>";
	    
		 int Floor_FK = 0;
		 int Model_FK = 0;
		 if (equipment_id > 0)
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE ID = '" + equipment_id + "'";
		 else
		 {
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE barcode=?";
		 query_args = new String[] { barcode };
		 }
		 Cursor cursor = database.rawQuery(query,query_args);
 	    if (cursor.moveToFirst()) 
 	    {
		     Floor_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
		     Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
 	    }
 	    cursor.close();
 	    
 	    // get ID of parent territory
 		int territoryID = 0;
 		// The territory is reached from the floor through Buildings. If nothing matches,
 		// territoryID stays 0 and the building query below looks for Territory_FK 0.
 		query = "SELECT ID, Name FROM Territories WHERE ID IN (SELECT Territory_FK FROM Buildings WHERE ID IN (SELECT Building_FK FROM Floors WHERE ID = '" + Floor_FK + "'))";
 		Cursor cursorT = database.rawQuery(query,null);
 		if (cursorT.moveToFirst()) 
 		{
 			territoryID = cursorT.getInt(cursorT.getColumnIndexOrThrow("ID"));
 		}
 		cursorT.close();

 		int Make_FK = 0;
 		// Reads the Make's name and ID in one query by going through the model's Make_FK.
 		query = "SELECT Name, ID FROM Makes WHERE ID IN (SELECT Make_FK FROM Models WHERE ID='" + Model_FK + "')";
 		cursor = database.rawQuery(query,null);
 		if (cursor.moveToFirst()) 
 		{
 			Make_Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
 			Make_FK = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
 		}
 		cursor.close();
		 
			// copy of the equipment of this Make that has an inspection interval
		 database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp1_vehicle AS SELECT * FROM vehicle WHERE 0");
		 database.execSQL("DELETE FROM sqltemp1_vehicle");
		     // The copy holds this Make's interval-bearing vehicles from the whole database. The
		     // building and floor loops then only read floors inside the territory, so vehicles
		     // elsewhere are never examined.
		     database.execSQL("INSERT INTO sqltemp1_vehicle SELECT * FROM vehicle WHERE (Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Model_FK IN (SELECT ID FROM Models WHERE Make_FK='" + Make_FK + "') ORDER BY date_modified");

		     String building_Name = "";
		     String floor_Name = "";
		     int Building_ID = 0;
		     int tempHours = 0;
		     int tempDays = 0;
		     // Only buildings of the resolved territory are walked. Floors come in Sort order
		     // within each building.
		     query = "SELECT ID, Name FROM Buildings WHERE Territory_FK='" + territoryID + "'";
		     Cursor building_cursor = database.rawQuery(query,null);
		     while (building_cursor.moveToNext())
		     {
		     	Building_ID = building_cursor.getInt(building_cursor.getColumnIndexOrThrow("ID"));
			    building_Name = building_cursor.getString(building_cursor.getColumnIndexOrThrow("Name"));
			    int current_floor1 = 0;
	
			    query = "SELECT ID, Name FROM Floors WHERE Building_FK='" + Building_ID + "' ORDER BY Sort";
		     	Cursor floor_cursor = database.rawQuery(query,null);
		     	while (floor_cursor.moveToNext())
		     	{
		     		int Floor_ID = floor_cursor.getInt(floor_cursor.getColumnIndexOrThrow("ID"));
		     		floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
		     		
		     		query = "SELECT * FROM sqltemp1_vehicle WHERE Floor_FK='" + Floor_ID + "'";
		     		Cursor vehicle_cursor = database.rawQuery(query,null);
		     		while (vehicle_cursor.moveToNext())
		     		{
		     			String description = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("description"));
		     			equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
		     			equipment_id = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("ID"));
		     			tempHours = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Hours_Between_Check"));
				        tempDays = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Days_Between_Check"));
				        // The interval pair persists across floors and buildings, so a condition
				        // is rebuilt only when a row's intervals differ from the previous row's.
				        if(previousHours != tempHours || previousDays != tempDays)
				        {
				        	sql_interval = get_interval(context, tempDays, tempHours);
				        	previousDays = tempDays;
					        previousHours = tempHours;
				        }
			    
				        if (equipment_id > 0)
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval 
				        		+ " UNION " 
							    + " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
				        else // otherwise look up by barcode
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval 
					    		+ " UNION " 
					    		+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;
					    String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
					    Cursor inspection_cursor = database.rawQuery(query,inspection_args);
	
					    // As in the other lists, a status 4 report inside the condition counts as
					    // a match, so that item is not listed.
					    if (!inspection_cursor.moveToFirst()) // if a matching inspection was NOT found
					    {
						    if (count < display_limit) // cap the number of listed items
							{
							if(current_building1 != Building_ID)
							display_text = display_text + " <br><br><br><big><big><b><font color='#00000'>" + building_Name + "</font></big></big></b>";
							
							if(current_floor1 != Floor_ID)
						    display_text = display_text + " <br><br><br><big><big><font color='#F58720'>Floor " + floor_Name + "</big></big><font color='#F58720'></font>";
							 
					    	int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
							Model ItemModel = DBModel.getModel(context, equipment_model_fk);
					    String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    display_text = display_text + " <br><br><big><font color='#00000'>" + ItemModel.getName() + " - " + full_description + "</font></big>";
					    }
					    count = count + 1;
					    current_building1 = Building_ID;
					    current_floor1 = Floor_ID;
					}
				      inspection_cursor.close();
		     		} // end of while loop over equipment items
		     		vehicle_cursor.close();
		     		
		     		
		     	} // end of while loop, asking for Floor_ID
		     	floor_cursor.close();
		     	
		    
		     } // end of while loop over buildings
		     building_cursor.close();
		    
		    database.execSQL("DROP TABLE IF EXISTS sqltemp1_vehicle");
		    // Worked: 5 unchecked items give a header reading 5, the remaining_locations3 text and
		    // the Make name, then the tip and five entries under their headings.
		    if (count == 0) // if all equipment of this Make has been checked
			display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations3) + " " + Make_Name + " " + context.getString(R.string.have_been_checked) + ".</font></big>";
			else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Make_Name + "" + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
			else
			display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Make_Name + "" + tip_text + ": </font></big></i>" + display_text; 
	
		return display_text;
	}
	
	
	
	/**
	 * Lists the unchecked items of the scanned item's exact model across every building in the
	 * scanned item's territory, grouped by building and floor. The header names the Make and
	 * model.
	 */
	public static String listLocationsChecked4(Context context, String barcode, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked4()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	  
		 String sql_interval = "";
		 String equipment_barcode = "";
		 String query = "";
		 String[] query_args = null;
		 String display_text = "";
		 int current_building1 = 0;
		 int previousHours = 0;
		 int previousDays = 0;
		 String Model_Name = "";
		 
		 if (barcode.equals("")) // nothing scanned yet
		    	return "<big><font color='#00000'>" + context.getString(R.string.please_scan) + ".</font></big>";
	    
		 int Floor_FK = 0;
		 int Model_FK = 0;
		 if (equipment_id > 0)
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE ID = '" + equipment_id + "'";
		 else
		 {
		 query = "SELECT Floor_FK, Model_FK FROM vehicle WHERE barcode=?";
		 query_args = new String[] { barcode };
		 }
		 Cursor cursor = database.rawQuery(query,query_args);
 	    if (cursor.moveToFirst()) 
 	    {
		     Floor_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
		     Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
 	    }
 	    cursor.close();
 	    
 	    // get ID of parent territory
 		int territoryID = 0;
 		query = "SELECT ID, Name FROM Territories WHERE ID IN (SELECT Territory_FK FROM Buildings WHERE ID IN (SELECT Building_FK FROM Floors WHERE ID = '" + Floor_FK + "'))";
 		Cursor cursorT = database.rawQuery(query,null);
 		if (cursorT.moveToFirst()) 
 		{
 			territoryID = cursorT.getInt(cursorT.getColumnIndexOrThrow("ID"));
 		}
 		cursorT.close();
 
 		// Model_Name first holds the bare model name; the next query prefixes it with the Make.
 		query = "SELECT Name FROM Models WHERE ID='" + Model_FK + "'";
 		cursor = database.rawQuery(query,null);
 		if (cursor.moveToFirst()) 
 		{
 			Model_Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
 		}
 		cursor.close();
 		
 		
 		query = "SELECT Name FROM Makes WHERE ID IN (SELECT Make_FK FROM Models WHERE ID='" + Model_FK + "')";
 		cursor = database.rawQuery(query,null);
 		if (cursor.moveToFirst()) 
 		{
 			// When the Make is found, Model_Name becomes the Make name, a dash, then the model
 			// name, so Make X and model Y give "X - Y". Without a Make it stays the bare model
 			// name.
 			Model_Name = cursor.getString(cursor.getColumnIndexOrThrow("Name")) + " - " + Model_Name;
 		}
 		cursor.close();
 
	
			// copy of the equipment of this Model that has an inspection interval
		 database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp1_vehicle AS SELECT * FROM vehicle WHERE 0");
		 database.execSQL("DELETE FROM sqltemp1_vehicle");
		 // The copy is limited to the one Model_FK, so every entry below shares the model named in
		 // the header.
		 database.execSQL("INSERT INTO sqltemp1_vehicle SELECT * FROM vehicle WHERE (Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Model_FK" + " ='" + Model_FK + "' ORDER BY date_modified");

		     String building_Name = "";
		     String floor_Name = "";
		     int Building_ID = 0;
		     int tempHours = 0;
		     int tempDays = 0;
		     int count = 0;
		     query = "SELECT ID, Name FROM Buildings WHERE Territory_FK='" + territoryID + "'";
		     Cursor building_cursor = database.rawQuery(query,null);
		     while (building_cursor.moveToNext())
		     {
		     	Building_ID = building_cursor.getInt(building_cursor.getColumnIndexOrThrow("ID"));
			    building_Name = building_cursor.getString(building_cursor.getColumnIndexOrThrow("Name"));
			    int current_floor1 = 0;
	
			    query = "SELECT ID, Name FROM Floors WHERE Building_FK='" + Building_ID + "' ORDER BY Sort";
		     	Cursor floor_cursor = database.rawQuery(query,null);
		     	while (floor_cursor.moveToNext())
		     	{
		     		int Floor_ID = floor_cursor.getInt(floor_cursor.getColumnIndexOrThrow("ID"));
		     		floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
		     		
		     		query = "SELECT * FROM sqltemp1_vehicle WHERE Floor_FK='" + Floor_ID + "'";
		     		Cursor vehicle_cursor = database.rawQuery(query,null);
		     		while (vehicle_cursor.moveToNext())
		     		{
		     			String description = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("description"));
		     			equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
		     			equipment_id = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("ID"));
		     			tempHours = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Hours_Between_Check"));
				        tempDays = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Days_Between_Check"));
				        // As in the other lists, the first row always rebuilds the condition,
				        // because the copy holds only rows with an interval above 0.
				        if(previousHours != tempHours || previousDays != tempDays)
				        {
				        	sql_interval = get_interval(context, tempDays, tempHours);
				        	previousDays = tempDays;
					        previousHours = tempHours;
				        }
			    
				        if (equipment_id > 0)
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval 
				        		+ " UNION " 
							    + " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
				        else // otherwise look up by barcode
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval 
					    		+ " UNION " 
					    		+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;
					    String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
					    Cursor inspection_cursor = database.rawQuery(query,inspection_args);
	
					    if (!inspection_cursor.moveToFirst()) // if a matching report was NOT found
					    {
						    if (count < display_limit) // cap the number of listed items
						    {
						    if(current_building1 != Building_ID)
						    display_text = display_text + " <br><br><br><big><big><b><font color='#00000'>" + building_Name + "</font></big></big></b>";
						    
						    if(current_floor1 != Floor_ID)
						    display_text = display_text + " <br><br><br><big><big><font color='#F58720'>Floor " + floor_Name + "</big></big><font color='#F58720'></font>";
					    	
					    	int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
					    	String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    	// Entries omit the model name, since the header already carries it;
					    	// the other lists prefix each entry with it.
					    	display_text = display_text + " <br><br><big><font color='#00000'>" + full_description + "</font></big>";
					    }
					    count = count + 1;
					    current_building1 = Building_ID;
					    current_floor1 = Floor_ID;
					}
				      inspection_cursor.close();
		     		} // end of while loop over equipment items
		     		vehicle_cursor.close();
		     		
		     		
		     	} // end of while loop, asking for Floor_ID
		     	floor_cursor.close();
		     	
		    
		     } // end of while loop over buildings
		     building_cursor.close();
		    
		    database.execSQL("DROP TABLE IF EXISTS sqltemp1_vehicle");
		    // Worked: 0 unchecked gives the all-checked sentence with the "Make - model" text. 60
		    // gives the header with 60, the first 50 entries and the too_many_locations note.
		    if (count == 0) // if all equipment of this Model has been checked
			display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations3) + " " + Model_Name + " " + context.getString(R.string.have_been_checked) + ".</font></big>";
			else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Model_Name + "" + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
			else
			display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Model_Name + "" + tip_text + ": </font></big></i>" + display_text; 
	
		return display_text;
	}
	
	
	
	/**
	 * Lists the unchecked items that share the scanned item's project, across every building in
	 * the scanned item's territory, grouped by building and floor headings.
	 */
	public static String listLocationsChecked6(Context context, String barcode, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > listLocationsChecked6()");
	    
	    SQLiteDatabase database = DatabaseConnection.getInstance(context).getReadableDatabase();
	  
		 String sql_interval = "";
		 String equipment_barcode = "";
		 String query = "";
		 String[] query_args = null;
		 String display_text = "";
		 int current_building1 = 0;
		 int previousHours = 0;
		 int previousDays = 0;
		 int count = 0;
		 String Project_Name = "";
		 
		 if (barcode.equals("")) // nothing scanned yet
		    return "<big><font color='#00000'>" + context.getString(R.string.please_scan) + ".</font></big>";
	    
		 int Floor_FK = 0;
		 int Model_FK = 0;
		 int Project_FK = 0;
		 // Project_FK is read alongside the floor and model; a scanned item without a stored
		 // project gives 0 here.
		 if (equipment_id > 0)
		 query = "SELECT Floor_FK, Model_FK, Project_FK FROM vehicle WHERE ID = '" + equipment_id + "'";
		 else
		 {
		 query = "SELECT Floor_FK, Model_FK, Project_FK FROM vehicle WHERE barcode=?";
		 query_args = new String[] { barcode };
		 }
		 Cursor cursor = database.rawQuery(query,query_args);
 	    if (cursor.moveToFirst()) 
 	    {
		     Floor_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Floor_FK"));
		     Model_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Model_FK"));
		     Project_FK = cursor.getInt(cursor.getColumnIndexOrThrow("Project_FK"));
 	    }
 	    cursor.close();
 	    
 	    // get ID of parent territory
 		int territoryID = 0;
 		query = "SELECT ID, Name FROM Territories WHERE ID IN (SELECT Territory_FK FROM Buildings WHERE ID IN (SELECT Building_FK FROM Floors WHERE ID = '" + Floor_FK + "'))";
 		Cursor cursorT = database.rawQuery(query,null);
 		if (cursorT.moveToFirst()) 
 		{
 			territoryID = cursorT.getInt(cursorT.getColumnIndexOrThrow("ID"));
 		}
 		cursorT.close();

 		// The name is empty when no Projects row has this ID, including when Project_FK is 0.
 		query = "SELECT Name, ID FROM Projects WHERE ID ='" + Project_FK + "'";
 		cursor = database.rawQuery(query,null);
 		if (cursor.moveToFirst()) 
 		{
 			Project_Name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
 		}
 		cursor.close();
		 
			// copy of the equipment of this project that has an inspection interval
		 database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp1_vehicle AS SELECT * FROM vehicle WHERE 0");
		 database.execSQL("DELETE FROM sqltemp1_vehicle");
		     // Project_FK > 0 makes the copy empty when the scanned item has project 0. The count
		     // then stays 0 and the remaining_project message below is shown instead of the
		     // all-checked sentence.
		     database.execSQL("INSERT INTO sqltemp1_vehicle SELECT * FROM vehicle WHERE (Hours_Between_Check > 0 OR Days_Between_Check > 0) AND Project_FK > 0 AND Project_FK ='" + Project_FK + "' ORDER BY date_modified");

		     String building_Name = "";
		     String floor_Name = "";
		     int Building_ID = 0;
		     int tempHours = 0;
		     int tempDays = 0;
		     query = "SELECT ID, Name FROM Buildings WHERE Territory_FK='" + territoryID + "'";
		     Cursor building_cursor = database.rawQuery(query,null);
		     while (building_cursor.moveToNext())
		     {
		     	Building_ID = building_cursor.getInt(building_cursor.getColumnIndexOrThrow("ID"));
			    building_Name = building_cursor.getString(building_cursor.getColumnIndexOrThrow("Name"));
			    int current_floor1 = 0;
	
			    query = "SELECT ID, Name FROM Floors WHERE Building_FK='" + Building_ID + "' ORDER BY Sort";
		     	Cursor floor_cursor = database.rawQuery(query,null);
		     	while (floor_cursor.moveToNext())
		     	{
		     		int Floor_ID = floor_cursor.getInt(floor_cursor.getColumnIndexOrThrow("ID"));
		     		floor_Name = floor_cursor.getString(floor_cursor.getColumnIndexOrThrow("Name"));
		     		
		     		query = "SELECT * FROM sqltemp1_vehicle WHERE Floor_FK='" + Floor_ID + "'";
		     		Cursor vehicle_cursor = database.rawQuery(query,null);
		     		while (vehicle_cursor.moveToNext())
		     		{
		     			String description = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("description"));
		     			equipment_barcode = vehicle_cursor.getString(vehicle_cursor.getColumnIndexOrThrow("barcode"));
		     			equipment_id = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("ID"));
		     			tempHours = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Hours_Between_Check"));
				        tempDays = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Days_Between_Check"));
				        // The interval pair persists across floors and buildings, as in the other
				        // territory lists.
				        if(previousHours != tempHours || previousDays != tempDays)
				        {
				        	sql_interval = get_interval(context, tempDays, tempHours);
				        	previousDays = tempDays;
					        previousHours = tempHours;
				        }
			    
				        if (equipment_id > 0)
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval 
				        		+ " UNION " 
							    + " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' AND " + sql_interval;
				        else // otherwise look up by barcode
				        query = "SELECT vehicle_barcode FROM vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval 
					    		+ " UNION " 
					    		+ " SELECT vehicle_barcode FROM temp_vehicle_inspection WHERE vehicle_barcode = ? AND " + sql_interval;
					    String[] inspection_args = (equipment_id > 0) ? null : new String[] { equipment_barcode, equipment_barcode };
					    Cursor inspection_cursor = database.rawQuery(query,inspection_args);
	
					    // Items with a report inside their window, or with any status 4 report,
					    // are skipped.
					    if (!inspection_cursor.moveToFirst()) // if a matching report was NOT found
					    {
						    if (count < display_limit) // cap the number of listed items
						    {
						 if(current_building1 != Building_ID)
						    display_text = display_text + " <br><br><br><big><big><b><font color='#00000'>" + building_Name + "</font></big></big></b>";
						 
						 if(current_floor1 != Floor_ID)
						    display_text = display_text + " <br><br><br><big><big><font color='#F58720'>Floor " + floor_Name + "</big></big><font color='#F58720'></font>";
					    	
					    	int equipment_model_fk = vehicle_cursor.getInt(vehicle_cursor.getColumnIndexOrThrow("Model_FK"));
							Model ItemModel = DBModel.getModel(context, equipment_model_fk);
					    	String full_description = DBVehicle.getVehicle(context, equipment_barcode, equipment_model_fk).getFull_Description(context);
					    	display_text = display_text + " <br><br><big><font color='#00000'>" + ItemModel.getName() + " - " + full_description + "</font></big>";
					    }
					    count = count + 1;
					    current_building1 = Building_ID;
					    current_floor1 = Floor_ID;
					}
				      inspection_cursor.close();
		     		} // end of while loop over equipment items
		     		vehicle_cursor.close();
		     	} // end of while loop, asking for Floor_ID
		     	floor_cursor.close();
		    
		     } // end of while loop over buildings
		     building_cursor.close();
		    
		    database.execSQL("DROP TABLE IF EXISTS sqltemp1_vehicle");
		    // Worked: project 0 gives the remaining_project text alone. A nonzero project with
		    // nothing unchecked gives the all-checked sentence naming the project.
		    if (count == 0) // if all equipment of this project has been checked
		    {
		    if (Project_FK == 0)
		    display_text = "<big><font color='#00000'>" + context.getString(R.string.remaining_project) + "</font></big>";
            else
		    display_text = "<big><font color='#00000'>" + context.getString(R.string.all_locations3) + " " + Project_Name + " " + context.getString(R.string.have_been_checked) +  ".</font></big>";
		    }
		    else if (count >= display_limit)
        		display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Project_Name + "" + tip_text + ": </font></big></i>" + display_text + "<br><br><br>" + context.getString(R.string.too_many_locations);
			else
				display_text = "<i><big><font color='#A6A6A6'>" + count + " " + context.getString(R.string.remaining_locations3) + " " + Project_Name + "" + tip_text + ": </font></big></i>" + display_text; 
	
		return display_text;
	}
	
	
	
	
	
	// Inserts an inspection into the vehicle_inspection table

	public static long createVehicleInspection(Context context, VehicleInspection vehicleInspection) {
		// Unlike the temp insert, this writes only the columns below. Nearby_Barcode, date_synced,
		// user_id and Permission_Level are written as 0 and notes as empty, whatever the
		// VehicleInspection holds.
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getWritableDatabase();
		
		ContentValues values = new ContentValues();

		//specifies values for each column 
		values.put("date_modified",vehicleInspection.getDate_modified());
		// The caller's id is written explicitly instead of being left for SQLite to assign.
		values.put("id",vehicleInspection.getId());
		values.put("vehicle_barcode",vehicleInspection.getVehicle_barcode());
		values.put("Nearby_Barcode",0);
		values.put("Equipment_FK",vehicleInspection.getEquipment_FK());
		values.put("date_synced",0);
		values.put("notes","");
		// Status and Dynamic_Answers come from the object. A stored status of 4 later matches
		// every interval condition built by get_interval, whatever its age.
		values.put("status", vehicleInspection.getStatus());
		values.put("Dynamic_Answers", vehicleInspection.getDynamic_Answers());
		values.put("user_id", 0);
		values.put("Permission_Level", 0);
		//creates the database entry
		long inspection_id = database.insert("vehicle_inspection",null,values);

		
		// SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails, so callers
		// need to check for -1.
		return inspection_id;
	}
	
	/**
	 * Returns how many rows temp_vehicle_inspection holds. These are the same rows
	 * getPushableVehicleInspections returns.
	 */
	public static int countReportsNotSynced(Context context)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > countReportsNotSynced()");
	    
	    int count = 0;
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getReadableDatabase();
	    // count(*) always returns exactly one row, even for an empty table, so moveToFirst
	    // succeeds and the close inside the branch runs.
	    String query = "SELECT count(*) as total FROM temp_vehicle_inspection";
	    Cursor cursor = database.rawQuery(query,null);
		    if (cursor.moveToFirst()) 
		    {
		    int index = cursor.getColumnIndexOrThrow("total");
		    count = cursor.getInt(index);
			cursor.close();
		    }
		return count;
	}
	
	
	/**
	 * Copies every field of the VehicleInspection, including scan date, cause code and GPS, into
	 * temp_vehicle_inspection. These rows are what the interval checks union with
	 * vehicle_inspection and what getPushableVehicleInspections reads back.
	 */
	public static long createTempVehicleInspection(Context context, VehicleInspection vehicleInspection)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > createTempVehicleInspection()");
	    
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("vehicle_barcode", vehicleInspection.getVehicle_barcode());
		values.put("Nearby_Barcode", vehicleInspection.getNearby_Barcode());
		values.put("date_synced", vehicleInspection.getDate_synced());
		values.put("notes", vehicleInspection.getNotes());
		values.put("status", vehicleInspection.getStatus());
		values.put("date_modified", vehicleInspection.getDate_modified());
		values.put("Date_Scanned", vehicleInspection.getDate_Scanned());
		values.put("user_id", vehicleInspection.getUser_Id());
		values.put("Permission_Level", vehicleInspection.getPermission_Level());
		values.put("Equipment_Type_FK", vehicleInspection.getEquipment_Type_FK());
		values.put("Equipment_FK", vehicleInspection.getEquipment_FK());
		values.put("Cascade_Master", vehicleInspection.getCascade_Master());
		values.put("Equipment_Cause_Code_FK", vehicleInspection.getEquipment_Cause_Code_FK());
		values.put("Random_ID", vehicleInspection.getRandom_ID());
		values.put("Dynamic_Answers", vehicleInspection.getDynamic_Answers());
		values.put("GPS_Lat", vehicleInspection.getGPS_Lat());
		values.put("GPS_Long", vehicleInspection.getGPS_Long());

		// Returns the new row ID, or -1 when SQLiteDatabase.insert fails.
		return database.insert("temp_vehicle_inspection",null,values); 
	}
	
	
	/**
	 * Returns one VehicleInspection per row of temp_vehicle_inspection, in table scan order; an
	 * empty table gives an empty list. Nothing here removes the rows, so a second call returns
	 * them again.
	 */
	public static List<VehicleInspection> getPushableVehicleInspections(Context context) {
		List<VehicleInspection> vehicleInspections = new ArrayList<VehicleInspection>();
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getReadableDatabase();
		
		// WHERE 1 is true for every row, so this reads the whole table.
		String query = "SELECT * FROM temp_vehicle_inspection WHERE 1";
		Cursor cursor = database.rawQuery(query,null);
			    
		while (cursor.moveToNext()) 
		{
			VehicleInspection vehicleInspection = new VehicleInspection();
			vehicleInspection.setDate_modified(cursor.getString(cursor.getColumnIndexOrThrow("date_modified")));
            vehicleInspection.setDate_Scanned(cursor.getString(cursor.getColumnIndexOrThrow("Date_Scanned")));
            vehicleInspection.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            vehicleInspection.setNotes( cursor.getString(cursor.getColumnIndexOrThrow("notes")) );
            vehicleInspection.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")) );
            vehicleInspection.setVehicle_barcode( cursor.getString(cursor.getColumnIndexOrThrow("vehicle_barcode")));
            vehicleInspection.setNearby_Barcode(cursor.getString(cursor.getColumnIndexOrThrow("Nearby_Barcode")));
            vehicleInspection.setUser_Id(cursor.getInt(cursor.getColumnIndexOrThrow("user_id" )));
            vehicleInspection.setPermission_Level(cursor.getInt(cursor.getColumnIndexOrThrow("Permission_Level" )));
            vehicleInspection.setEquipment_Type_FK(cursor.getInt(cursor.getColumnIndexOrThrow("Equipment_Type_FK" )));
            // Equipment_FK is read as a long, matching the long equipment IDs the other methods
            // take.
            vehicleInspection.setEquipment_FK(cursor.getLong(cursor.getColumnIndexOrThrow("Equipment_FK" )));
            vehicleInspection.setCascade_Master(cursor.getInt(cursor.getColumnIndexOrThrow("Cascade_Master")));
            // The cause code is read as text, even though its column name ends in FK like the
            // integer keys.
            vehicleInspection.setEquipment_Cause_Code_FK(cursor.getString(cursor.getColumnIndexOrThrow("Equipment_Cause_Code_FK" )));
            vehicleInspection.setRandom_ID(cursor.getInt(cursor.getColumnIndexOrThrow("Random_ID" )));
            vehicleInspection.setDynamic_Answers(cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Answers")));
            // GPS values are read as doubles; the insert stores whatever the object held.
            vehicleInspection.setGPS_Lat(cursor.getDouble(cursor.getColumnIndexOrThrow("GPS_Lat")));
            vehicleInspection.setGPS_Long(cursor.getDouble(cursor.getColumnIndexOrThrow("GPS_Long")));
            vehicleInspections.add(vehicleInspection);
		}       
		if (cursor != null) {
		    cursor.close();
		}
								
		return vehicleInspections;
	}
	
	/**
	 * Returns the newest report for equipment_id across vehicle_inspection and
	 * temp_vehicle_inspection together. With no report in either table, the defaults set below
	 * come back, with a null date_modified and status 0.
	 */
	public static VehicleInspection getLatestVehicleInspection(Context context, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > getLatestVehicleInspection()");
	    
		VehicleInspection inspection = new VehicleInspection();
		// These defaults are what the caller sees when no row is found, since the loop below then
		// never runs.
		inspection.setDate_modified(null);
		inspection.setNotes("");
		inspection.setStatus(0);
		inspection.setUser_Id(0);
		inspection.setPermission_Level(0);
		inspection.setDynamic_Answers("");
		
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getReadableDatabase();
	
		// collect the newest report from each table, then take the newest of those
		database.execSQL("CREATE TEMP TABLE IF NOT EXISTS sqltemp_vehicle_inspection AS SELECT * FROM vehicle_inspection WHERE 0");
		database.execSQL("DELETE FROM sqltemp_vehicle_inspection");
		// Takes at most one row, the newest stored report for the item.
		database.execSQL("INSERT INTO sqltemp_vehicle_inspection SELECT * FROM vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' ORDER BY date_modified DESC LIMIT 1");
		// INSERT with SELECT fills columns by position, so these eleven columns must match the
		// count and order of vehicle_inspection's columns, which the temp table copied. A schema
		// change to either table has to keep this list in step.
		database.execSQL("INSERT INTO sqltemp_vehicle_inspection SELECT id, date_synced, date_modified, vehicle_barcode, Equipment_FK, Nearby_Barcode, notes, Dynamic_Answers, user_id, Permission_Level, status  FROM temp_vehicle_inspection WHERE Equipment_FK = '" + equipment_id + "' ORDER BY date_modified DESC LIMIT 1");
		
		// At most two rows exist here, one per source table. Ordering by date_modified as text
		// picks the later one, given the shared yyyy-MM-dd HH:mm:ss format.
		String query = "SELECT * FROM sqltemp_vehicle_inspection ORDER BY date_modified DESC LIMIT 1";
		Cursor cursor = database.rawQuery(query,null);
			    
		// LIMIT 1 means this loop body runs at most once.
		while (cursor.moveToNext()) 
		{
			inspection.setDate_modified(cursor.getString(cursor.getColumnIndexOrThrow("date_modified")));
            inspection.setNotes( cursor.getString(cursor.getColumnIndexOrThrow("notes")) );
            inspection.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")) );
            inspection.setUser_Id(cursor.getInt(cursor.getColumnIndexOrThrow("user_id" )));
            inspection.setPermission_Level(cursor.getInt(cursor.getColumnIndexOrThrow("Permission_Level" )));
            inspection.setDynamic_Answers(cursor.getString(cursor.getColumnIndexOrThrow("Dynamic_Answers")));
		}       
		if (cursor != null) {
		    cursor.close();
		}
		
		// Dropped on a normal return; the DELETE at the start empties a leftover table on the next
		// call.
		database.execSQL("DROP TABLE IF EXISTS sqltemp_vehicle_inspection");
		
		return inspection;
	}
	
	/**
	 * Removes every vehicle_inspection row for equipment_id. temp_vehicle_inspection is not
	 * touched, so pending reports for that item still count in the interval checks.
	 */
	public static void deletePastReports(Context context, long equipment_id)
	{
	    DBUser.crash_log_entry(context,"DBVehicleInspection > deletePastReports()");
	    
		DatabaseConnection connection = DatabaseConnection.getInstance(context);
		SQLiteDatabase database = connection.getWritableDatabase();
		
	// Worked: an equipment_id of 0 deletes every stored report whose Equipment_FK is 0, including
	// those written for items matched by barcode.
	database.delete("vehicle_inspection","Equipment_FK" + " = '" + equipment_id + "'",null);
	}
	
	
}
