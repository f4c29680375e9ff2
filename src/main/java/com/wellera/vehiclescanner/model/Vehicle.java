/*
 * Holds one piece of equipment as the app keeps it locally and exchanges it with the server.
 * Values arrive either through the long constructor or through readJSON from a server object. The
 * constructor runs each value through its setter, so the two service date strings are parsed into
 * Calendars on the way in. writeJSON and its static list form turn objects back into JSON for
 * upload. Dynamic_Values carries JSON array text of Field/Value entries; get_dynamic_value
 * searches it, and getFull_Description appends its filled answers to the description when a shared
 * preference asks for long descriptions.
 */
package com.wellera.vehiclescanner.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellera.vehiclescanner.database.DatabaseHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {
    private long ID;
    private String barcode;

    public String getNearby_Barcode() {
        return Nearby_Barcode;
    }

    public void setNearby_Barcode(String nearby_Barcode) {
        Nearby_Barcode = nearby_Barcode;
    }

    /**
     * Set only by its setter and the long constructor; neither readJSON nor writeJSON reads or
     * writes it.
     */
    private String Nearby_Barcode;
    /**
     * Travels under the JSON key "Equipment_Project_FK" in both readJSON and writeJSON, not under
     * its own name.
     */
    private int Project_FK;

    public int getProject_FK() { return Project_FK;
    }

    public void setProject_FK(int project_FK) {
        this.Project_FK = project_FK;
    }

    /**
     * Both check intervals are read from the server in readJSON but are not part of the JSON that
     * writeJSON builds.
     */
    private int Days_Between_Check;
    private int Hours_Between_Check;

    public int getDays_Between_Check() {
        return Days_Between_Check;
    }

    public void setDays_Between_Check(int days_Between_Check) {
        this.Days_Between_Check = days_Between_Check;
    }

    public int getHours_Between_Check() {
        return Hours_Between_Check;
    }

    public void setHours_Between_Check(int hours_Between_Check) {
        this.Hours_Between_Check = hours_Between_Check;
    }

    public long getID() {
        return ID;
    }

    public void setID(long id) {
        this.ID = id;
    }

    public String getBarcode() {
        return barcode;
    }
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    private String description;
    public String getDescription() { return description; }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds the description, then adds one ", answer" per dynamic field with a filled value, in
     * array order. For example, description "Truck" with Dynamic_Values
     * [{"Field":"Color","Value":"Red"},{"Field":"Size","Value":""}] gives "Truck, Red" when the
     * setting is on, and plain "Truck" when it is off.
     */
    public String getFull_Description(Context context) {
        String sFullDescription = description;

        // add every dynamic input field if option is active
        SharedPreferences options_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to 0, so long descriptions appear only when a stored value is
        // exactly 1.
        int iSetting = options_preferences.getInt("Show_Long_Descriptions", 0);

        if ( iSetting == 1 ) {
            try {

                // The literal text "null" is treated like an empty list, because org.json's
                // getString returns "null" for a JSON null value and readJSON stores whatever
                // getString gives.
                if ( !Dynamic_Values.isEmpty() && !Dynamic_Values.equals("null") ) {
                    JSONArray dynamic;
                    dynamic = new JSONArray(Dynamic_Values);
                    for (int i = 0; i < dynamic.length(); i++) {
                        JSONObject jItem = dynamic.getJSONObject(i);
                        String name = jItem.getString("Field");
                        // Each name is looked up again through get_dynamic_value, which reparses
                        // the array and returns the first entry with that name. If two entries
                        // share a name, the first one's value is appended twice.
                        String sAnswer = get_dynamic_value(name);
                        // only add something if field was filled
                        if (!sAnswer.isEmpty() && !sAnswer.equals("null"))
                            sFullDescription = sFullDescription + ", " + sAnswer;
                    }
                }

            } catch (JSONException e) {
                // A parse error stops the loop, and the description built up to that point is
                // still returned.
                e.printStackTrace();
            }
        }

        return sFullDescription;
    }

    /**
     * Parses Dynamic_Values and scans it from the start, returning the "Value" of the first entry
     * whose "Field" equals the argument exactly. It returns "" when nothing matches, when the text
     * is empty or "null", or when parsing fails.
     */
    public String get_dynamic_value(String field)
    {
        String value = "";

        try {

            // isEmpty is called before any other check, so Dynamic_Values must be non-null here;
            // only the empty and "null" texts mean no values.
            if ( !Dynamic_Values.isEmpty() && ! Dynamic_Values.equals("null") ) {
                JSONArray dynamic;
                dynamic = new JSONArray(Dynamic_Values);
                for (int i = 0; i < dynamic.length(); i++) {
                    JSONObject jItem = dynamic.getJSONObject(i);
                    String name = jItem.getString("Field");
                    if (name.equals(field)) {
                        // An entry with a matching Field but no Value key throws, is caught below,
                        // and yields "".
                        return jItem.getString("Value");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public String getEquipment_MFG_FK() { return Equipment_MFG_FK; }

    public void setEquipment_MFG_FK(String equipment_MFG_FK) {
        this.Equipment_MFG_FK = equipment_MFG_FK;
    }

    public String getDynamic_Questions() { return Dynamic_Questions; }

    public void setDynamic_Questions(String dynamic_Questions) {
        this.Dynamic_Questions = dynamic_Questions;
    }

    public String getDynamic_Values() {
        return Dynamic_Values;
    }

    public void setDynamic_Values(String dynamic_Values) {
        this.Dynamic_Values = dynamic_Values;
    }

    public Double getGPS_Lat() { return GPS_Lat;
    }

    public void setGPS_Lat(Double GPS_Lat) {
        this.GPS_Lat = GPS_Lat;
    }

    public Double getGPS_Long() {
        return GPS_Long;
    }

    public void setGPS_Long(Double GPS_Long) {
        this.GPS_Long = GPS_Long;
    }

    public String getAdditional_Text() {
        return Additional_Text;
    }

    public void setAdditional_Text(String additional_Text) {
        this.Additional_Text = additional_Text;
    }

    private String Additional_Text;
    private String Equipment_MFG_FK;
    private String Dynamic_Questions;
    /**
     * Holds the JSON array text that get_dynamic_value and getFull_Description parse on every
     * call. Nothing is cached, so a change through the setter takes effect on the next lookup.
     */
    private String Dynamic_Values;
    private Double GPS_Lat;
    private Double GPS_Long;

    public String getDate_synced() {
        return date_synced;
    }

    public void setDate_synced(String date_synced) {
        this.date_synced = date_synced;
    }

    public String getDate_modified() {
        return date_modified;
    }

    public void setDate_modified(String date_modified) {
        this.date_modified = date_modified;
    }

    /**
     * Both dates are kept as plain strings and sent as given, unlike the service dates, which are
     * held as Calendars.
     */
    private String date_synced;
    private String date_modified;

    // fields fetched from server, not sent by app
    public String getHelp_check_list() {
        return help_check_list;
    }

    public void setHelp_check_list(String help_check_list) {
        this.help_check_list = help_check_list;
    }

    public int getHelp_Launch() {
        return help_launch;
    }

    public void setHelp_Launch(int help_launch) {
        this.help_launch = help_launch;
    }

    public String getHelp_notes() {
        return help_notes;
    }

    public void setHelp_notes(String help_notes) {
        this.help_notes = help_notes;
    }

    private String help_check_list;
    private int help_launch;
    private String help_notes;


    public int getModel_FK() {
        return Model_FK;
    }

    public void setModel_FK(int model_FK) {
        this.Model_FK = model_FK;
    }

    public int getFloor_FK() {
        return Floor_FK;
    }

    public void setFloor_FK(int floor_FK) {
        this.Floor_FK = floor_FK;
    }

    private int Model_FK;
    private int Floor_FK;

    public Calendar getNext_Service_Date() {
        return Next_Service_Date;
    }

    /**
     * Always replaces the stored Calendar with a new one. If DATE_FORMAT cannot parse the text,
     * the exception is printed and the calendar keeps the time of the call.
     */
    public void setNext_Service_Date(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(DatabaseHelper.DATE_FORMAT.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.Next_Service_Date = calendar;
    }

    /**
     * Unlike the string form, this updates the existing Calendar in place, so a caller holding the
     * object from the getter sees the change. Calendar months are zero-based (0 is January), and
     * the time-of-day fields keep whatever the calendar already had.
     */
    public void setNext_Service_Date(int year, int month, int day) {
        if (Next_Service_Date == null) Next_Service_Date = Calendar.getInstance();
        Next_Service_Date.set(year, month, day);
    }

    private Calendar Next_Service_Date;

    public Calendar getNext_Service_Date2() {
        return Next_Service_Date2;
    }

    /**
     * Parses the second service date the same way as setNext_Service_Date(String), falling back to
     * the current time if parsing fails.
     */
    public void setNext_Service_Date2(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(DatabaseHelper.DATE_FORMAT.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.Next_Service_Date2 = calendar;
    }

    /**
     * Updates the second service date in place, creating it only when it is still null, with the
     * same zero-based month.
     */
    public void setNext_Service_Date2(int year, int month, int day) {
        if (Next_Service_Date2 == null) Next_Service_Date2 = Calendar.getInstance();
        Next_Service_Date2.set(year, month, day);
    }

    private Calendar Next_Service_Date2;

    public int getYear() {
        return Year;
    }

    public void setYear(int year) {
        Year = year;
    }

    private int Year;

    public int getNext_Service_Type_FK() {
        return Next_Service_Type_FK;
    }

    public void setNext_Service_Type_FK(int next_Service_Type_FK) {
        Next_Service_Type_FK = next_Service_Type_FK;
    }
    private int Next_Service_Type_FK;

    public int getNext_Service_Type_FK2() { return Next_Service_Type_FK2; }

    public void setNext_Service_Type_FK2(int next_Service_Type_FK) {
        Next_Service_Type_FK2 = next_Service_Type_FK;
    }
    private int Next_Service_Type_FK2;

    public Vehicle() {
    }

    /**
     * Sets only the listed fields. ID stays 0 and Next_Service_Date2 stays null, so both service
     * dates are not set as writeJSON expects.
     */
    @Deprecated
    public Vehicle(String barcode, int model_fk, String description, int floor, String next_service_date, int year) {
        setBarcode(barcode);
        setModel_FK(model_fk);
        setFloor_FK(floor);
        setDescription(description);
        setNext_Service_Date(next_service_date);
        setYear(year);
    }

    @Deprecated
    public Vehicle(String barcode, int model_fk, String description, String date_modified, int floor, String next_service_date, int year) {
        setBarcode(barcode);
        setModel_FK(model_fk);
        setFloor_FK(floor);
        setDescription(description);
        setDate_modified(date_modified);
        setNext_Service_Date(next_service_date);
        setYear(year);
    }

    /**
     * Every argument goes through its setter, so the two date strings are parsed here and the
     * other values are stored as given.
     */
    public Vehicle(long ID, String barcode, String description, String additional_text, String Equipment_MFG_FK, int Model_FK, int year, int floor_FK, String next_service_date, String next_service_date2,
                   String help_check_list, int help_launch, String help_notes, String date_modified, String date_synced, int Next_Service_Type_FK, int Next_Service_Type_FK2, int Project_FK,
                   String nearby_barcode, int days_between, int hours_between, String dynamic_questions, String dynamic_values, Double GPS_Lat, Double GPS_Long) {
        setID(ID);
        setBarcode(barcode);
        setDescription(description);
        setAdditional_Text(additional_text);
        setEquipment_MFG_FK(Equipment_MFG_FK);
        setModel_FK(Model_FK);
        setYear(year);
        setFloor_FK(floor_FK);
        setNext_Service_Date(next_service_date);
        setNext_Service_Date2(next_service_date2);
        setHelp_check_list(help_check_list);
        setHelp_Launch(help_launch);
        setHelp_notes(help_notes);
        setDate_modified(date_modified);
        setDate_synced(date_synced);
        setNext_Service_Type_FK(Next_Service_Type_FK);
        setNext_Service_Type_FK2(Next_Service_Type_FK2);
        setProject_FK(Project_FK);
        setNearby_Barcode(nearby_barcode);
        setDays_Between_Check(days_between);
        setHours_Between_Check(hours_between);
        setDynamic_Questions(dynamic_questions);
        setDynamic_Values(dynamic_values);
        setGPS_Lat(GPS_Lat);
        setGPS_Long(GPS_Long);
    }

    /**
    * The method to send vehicle data to the server. This method writes the vehicle's data into a JSON object and returns it.
    **/
    public JSONObject writeJSON() {
        // Nearby_Barcode, date_synced, the help fields and the check intervals are not written. In
        // Android's JSONObject, putting a null value removes the key, so unset strings or GPS
        // values leave their keys out.
        JSONObject json = new JSONObject();

        try {
            json.put("ID", getID());
            json.put("Barcode", getBarcode());
            json.put("Equipment_Project_FK", getProject_FK());
            json.put("Model_FK", getModel_FK());
            json.put("Floor_FK", getFloor_FK());
            json.put("Description", getDescription());
            json.put("Additional_Text", getAdditional_Text());
            json.put("Equipment_MFG_FK", getEquipment_MFG_FK());
            json.put("Date_Modified", getDate_modified());
            // Both service dates are formatted without a null check, so each must be set before
            // this is called. A JSONException is printed, and whatever was put before it is still
            // returned.
            json.put("Next_Service_Date", DatabaseHelper.DATE_FORMAT.format(getNext_Service_Date().getTime()));
            json.put("Next_Service_Type_FK", getNext_Service_Type_FK());
            json.put("Next_Service_Date2", DatabaseHelper.DATE_FORMAT.format(getNext_Service_Date2().getTime()));
            json.put("Next_Service_Type_FK2", getNext_Service_Type_FK2());
            json.put("Year", getYear());
            json.put("Dynamic_Values", getDynamic_Values());
            json.put("Dynamic_Questions", getDynamic_Questions());
            json.put("GPS_Lat", getGPS_Lat());
            json.put("GPS_Long", getGPS_Long());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The method to read a JSON object from server into this vehicle.
     **/
    public boolean readJSON(JSONObject json) {
        // Keys are read in order, and the first missing or mistyped key jumps to the catch.
        // Earlier fields then hold server values while later ones keep what the object had before,
        // and any Exception returns false.
        try {
            setID(json.getLong("ID"));
            setBarcode(json.getString("Barcode"));
            setDescription(json.getString("Description"));
            setAdditional_Text(json.getString("Additional_Text"));
            setEquipment_MFG_FK(json.getString("Equipment_MFG_FK"));
            setDate_modified(json.getString("Date_Modified"));
            // The sync date is set to a fixed text rather than to a value from the server object.
            setDate_synced("2018-01-01");
            setProject_FK(json.getInt("Equipment_Project_FK"));
            setModel_FK(json.getInt("Model_FK"));
            setFloor_FK(json.getInt("Floor_FK"));
            setHelp_check_list(json.getString("Help_Check_List"));
            setHelp_Launch(json.getInt("Help_Launch"));
            setHelp_notes(json.getString("Help_Notes"));

            setNext_Service_Date(json.getString("Next_Service_Date"));
            setNext_Service_Type_FK(json.getInt("Next_Service_Type_FK"));
            setNext_Service_Date2(json.getString("Next_Service_Date2"));
            setNext_Service_Type_FK2(json.getInt("Next_Service_Type_FK2"));
            setDays_Between_Check(json.getInt("Days_Between_Check"));
            setHours_Between_Check(json.getInt("Hours_Between_Check"));
            setYear(json.getInt("Year"));
            setDynamic_Questions(json.getString("Dynamic_Questions"));
            setDynamic_Values(json.getString("Dynamic_Values"));
            // GPS is not read from the server; both coordinates are reset to 0 on every successful
            // pass to this point.
            setGPS_Lat(0D);
            setGPS_Long(0D);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The method to write the vehicles in the `List<Vehicle>` into a JSON array string.
     **/
    public static String writeJSON(List<Vehicle> vehicles) {
        // Serializes each vehicle in list order through the instance writeJSON. An empty list
        // gives "[]".
        JSONArray array = new JSONArray();

        for (Vehicle vehicle : vehicles) {
            array.put(vehicle.writeJSON());
        }

        return array.toString();
    }
}
