/*
 * Holds one inspection of a scanned item and converts it to and from the server's JSON. The long
 * constructor fills every field except user_id through its setters. writeJSON sends a chosen
 * subset of fields, and readJSON takes back a different, smaller subset. Fields outside those
 * subsets live only in this object and its constructors.
 */
package com.wellera.vehiclescanner.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleInspection {
    private static final String TAG = "NFC-INSP";

    public String getNearby_Barcode() {
        return Nearby_Barcode;
    }

    public void setNearby_Barcode(String nearby_barcode) {
        this.Nearby_Barcode = nearby_barcode;
    }

    public String getDate_Scanned() {
        return Date_Scanned;
    }

    private int id;

    public void setDate_Scanned(String date_Scanned) {
        this.Date_Scanned = date_Scanned;
    }

    private String Nearby_Barcode;
    private Double GPS_Lat;
    private Double GPS_Long;
    private int Equipment_Type_FK;
    /**
     * Stored as a long, matching the long vehicle ID, and read with getLong in readJSON.
     */
    private long Equipment_FK;
    private int Random_ID;
    private String Equipment_Cause_Code_FK;
    private String Date_Scanned;
    private int Permission_Level;

    public String getDynamic_Answers() {
        return Dynamic_Answers;
    }

    public void setDynamic_Answers(String dynamic_answers) {
        this.Dynamic_Answers = dynamic_answers;
    }

    private String Dynamic_Answers;

    /**
     * Set by its setter and the long constructor only; neither JSON method reads or writes it.
     */
    public int getCascade_Master() {
        return Cascade_Master;
    }

    public void setCascade_Master(int cascade_master) {
        this.Cascade_Master = cascade_master;
    }

    private int Cascade_Master;

    public int getEquipment_Type_FK() {
        return Equipment_Type_FK;
    }

    public void setEquipment_Type_FK(int equipment_type_FK) {
        this.Equipment_Type_FK = equipment_type_FK;
    }

    public long getEquipment_FK() {
        return Equipment_FK;
    }

    public void setEquipment_FK(long equipment_FK) {
        this.Equipment_FK = equipment_FK;
    }

    public int getRandom_ID() {
        return Random_ID;
    }

    public void setRandom_ID(int random_ID) {
        this.Random_ID = random_ID;
    }

    public String getEquipment_Cause_Code_FK() {
        return Equipment_Cause_Code_FK;
    }

    public void setEquipment_Cause_Code_FK(String equipment_Cause_Code_FK) {
        this.Equipment_Cause_Code_FK = equipment_Cause_Code_FK;
    }

    public int getPermission_Level() {
        return Permission_Level;
    }

    public void setPermission_Level(int permission_level) {
        this.Permission_Level = permission_level;
    }

    public Double getGPS_Lat() {
        return GPS_Lat;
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate_synced() {
        return date_synced;
    }

    public void setDate_synced(String date_synced) {
        this.date_synced = date_synced;
    }

    /**
     * Never written by writeJSON or read by readJSON; only the constructors and the setter fill
     * it.
     */
    private String date_synced;

    public String getVehicle_barcode() {
        return vehicle_barcode;
    }

    public void setVehicle_barcode(String vehicle_barcode) {
        this.vehicle_barcode = vehicle_barcode;
    }

    private String vehicle_barcode;
    private String notes;
    private int status;
    /**
     * No constructor takes this value; it changes only through setUser_Id or readJSON, and is 0
     * otherwise.
     */
    private int user_id;

    public VehicleInspection() {
    }

    @Deprecated
    public VehicleInspection(String vehicle_barcode, String notes, int status, int permission_level) {
        setVehicle_barcode(vehicle_barcode);
        setNotes(notes);
        setStatus(status);
        setPermission_Level(permission_level);
    }

    @Deprecated
    public VehicleInspection(String date_synced, String vehicle_barcode, String notes, int status, int permission_level) {
        setDate_synced(date_synced);
        setVehicle_barcode(vehicle_barcode);
        setNotes(notes);
        setStatus(status);
        setPermission_Level(permission_level);
    }

    /**
     * Sets every field except user_id. date_modified is taken as the twelfth argument but set
     * after Date_Scanned.
     */
    public VehicleInspection(int id, String date_synced, String vehicle_barcode, String nearby_barcode, String notes, int status, int permission_level,
                             int Equipment_Type_FK, long Equipment_FK, int Cascade_Master, String Equipment_Cause_Code, String date_modified, String date_scanned,
                             int RandomID, String Dynamic_Answers, Double GPS_Lat, Double GPS_Long) {
        setId(id);
        setDate_synced(date_synced);
        setVehicle_barcode(vehicle_barcode);
        setNearby_Barcode(nearby_barcode);
        setNotes(notes);
        setStatus(status);
        setPermission_Level(permission_level);
        setEquipment_Type_FK(Equipment_Type_FK);
        setEquipment_FK(Equipment_FK);
        setCascade_Master(Cascade_Master);
        setRandom_ID(RandomID);
        setEquipment_Cause_Code_FK(Equipment_Cause_Code);
        setDate_Scanned(date_scanned);

        setDate_modified(date_modified);
        setDynamic_Answers(Dynamic_Answers);
        setGPS_Lat(GPS_Lat);
        setGPS_Long(GPS_Long);

    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUser_Id() {
        return user_id;
    }

    public void setUser_Id(int user_id) {
        this.user_id = user_id;
    }

    public void setDate_modified(String date_modified) {
        this.date_modified = date_modified;
    }

    public String getDate_modified() {
        return date_modified;
    }

    private String date_modified;

    /**
     * The method to send inspection data to the server. This method writes the inspection's data into a JSON object and returns it.
     **/
    public JSONObject writeJSON() {
        // id, Nearby_Barcode, Cascade_Master and date_synced are not sent. Android's JSONObject
        // drops a key whose value is null, so unset strings or GPS values are left out.
        JSONObject json = new JSONObject();

        try {
            json.put("Date_Modified", getDate_modified());
            json.put("Date_Scanned", getDate_Scanned());
            json.put("Vehicle_Barcode", getVehicle_barcode());
            json.put("Notes", getNotes());
            json.put("Status", getStatus());
            json.put("User_Id", getUser_Id());
            json.put("Permission_Level", getPermission_Level());
            json.put("Equipment_Type_FK", getEquipment_Type_FK());
            json.put("Equipment_FK", getEquipment_FK());
            json.put("Equipment_Cause_Code_FK", getEquipment_Cause_Code_FK());
            json.put("Random_ID", getRandom_ID());
            json.put("Dynamic_Answers", getDynamic_Answers());
            json.put("GPS_Lat", getGPS_Lat());
            json.put("GPS_Long", getGPS_Long());
        } catch (JSONException e) {
            // Keys put before a failure stay in the returned object; the exception is only
            // printed.
            e.printStackTrace();
        }

        return json;
    }


    /**
     * The method to read a JSON object from server into this vehicle inspection.
     **/
    public boolean readJSON(JSONObject json) {
        // The server id arrives under "Id", unlike the "ID" key used for vehicles. Keys are read
        // in order, and the first missing or mistyped one returns false, leaving later fields
        // unchanged. GPS, Date_Scanned, Random_ID and the other unlisted fields are never touched
        // here.
        try {
            // The id is read as an int with getInt, while Equipment_FK on the next line is read as
            // a long.
            setId(json.getInt("Id"));
            setEquipment_FK(json.getLong("Equipment_FK"));
            setNotes(json.getString("Notes"));
            setDate_modified(json.getString("Date_Modified"));
            setStatus(json.getInt("Status"));
            setVehicle_barcode(json.getString("Vehicle_Barcode"));
            setUser_Id(json.getInt("User_Id"));
            setPermission_Level(json.getInt("Permission_Level"));
            // A JSON null here comes back from getString as the text "null", not as a Java null.
            setDynamic_Answers(json.getString("Dynamic_Answers"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The method to write the inspections in the `List<VehicleInspection>` into a JSON array string.
     **/
    public static String writeJSON(List<VehicleInspection> vehicleInspections){

        // Serializes each inspection in list order; an empty list gives "[]".
        JSONArray array = new JSONArray();

        for (VehicleInspection inspection : vehicleInspections) {
            array.put(inspection.writeJSON());
        }

        return array.toString();
    }
}
