/*
 * Holds an equipment manufacturer with a name and an equipment group key, and converts it to and
 * from JSON. writeJSON writes only Name and Equipment_Group_FK, and readJSON reads back the same
 * two keys, so ID is neither written nor read. The static overload calls the instance writeJSON on
 * each list element in order and joins the results into one JSON array string.
 */
package com.wellera.vehiclescanner.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentMFG {

    /**
     * This is a boxed Integer, so it stays null until set. The deprecated no-argument constructor
     * leaves both ID and Equipment_Group_FK null.
     */
    private Integer ID;

    public Integer getID() {
        return ID;
    }

    public void setID(Integer id) {
        this.ID = id;
    }

    public Integer getEquipment_Group_FK() {
        return Equipment_Group_FK;
    }

    public void setEquipment_Group_FK(Integer equipment_Group_FK) {
        this.Equipment_Group_FK = equipment_Group_FK;
    }

    private Integer Equipment_Group_FK;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    private String Name;

    public String toString(){
        return this.getName();
    }

    @Deprecated
    public EquipmentMFG(){}

    public EquipmentMFG(int id, int equipment_Group_FK, String name){
        this.setEquipment_Group_FK(equipment_Group_FK);
        this.setName(name);
        this.setID(id);
    }

    /**
     * In org.json, putting a null value removes the key, so a null Name or group is left out of
     * the result instead of being written as null. A JSONException is printed, and the object
     * built so far is returned.
     */
    public JSONObject writeJSON(){
        JSONObject jsonMFG = new JSONObject();
        try {
            jsonMFG.put("Name", this.getName());
            jsonMFG.put("Equipment_Group_FK", this.getEquipment_Group_FK());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonMFG;
    }

    /**
     * An empty list yields "[]". A null list throws from the for-each loop.
     */
    static public String writeJSON(List<EquipmentMFG> equipMFGs){
        JSONArray equipMFGsJSON = new JSONArray();
        for (EquipmentMFG equipMFG: equipMFGs) {
            equipMFGsJSON.put(equipMFG.writeJSON());
        }
        return equipMFGsJSON.toString();
    }

    /**
     * ID is not read, so an object filled this way keeps whatever ID it already had. A missing key
     * returns false.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setEquipment_Group_FK(jsonObj.getInt("Equipment_Group_FK"));
            this.setName(jsonObj.getString("Name"));
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
