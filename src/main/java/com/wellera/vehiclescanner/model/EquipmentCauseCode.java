/*
 * Holds a cause code that belongs to an equipment group, with a name and a sort position. An
 * object is built either from constructor arguments or from a JSON object through readJSON. All
 * four fields are read from JSON and all four take part in equals and hashCode, so two codes match
 * only when ID, Name, group and Sort all agree.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class EquipmentCauseCode {
    private int ID;

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    private String Name;

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        this.Sort = sort;
    }

    private int Sort;

    public int getEquipment_Group_FK() {
        return Equipment_Group_FK;
    }

    public void setEquipment_Group_FK(int equipment_Group_FK) {
        this.Equipment_Group_FK = equipment_Group_FK;
    }

    private int Equipment_Group_FK;

    /**
     * Leaves Name null and the ints at zero. Name must be filled before equals or hashCode,
     * because both call methods on it.
     */
    public EquipmentCauseCode(){
    }

    public EquipmentCauseCode(int id, String name, int equipment_Group_FK, int sort){
        this.setID(id);
        this.setName(name);
        this.setEquipment_Group_FK(equipment_Group_FK);
        this.setSort(sort);
    }

    /**
     * Keys must match the JSON field names exactly, case included. On any failure the trace is
     * printed, the object is left partly filled and false is returned.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
            this.setEquipment_Group_FK(jsonObj.getInt("Equipment_Group_FK"));
            this.setSort(jsonObj.getInt("Sort"));
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String toString(){
        return this.getName();
    }

    @Override
    public boolean equals(Object anObject){
        if(anObject == null)  return false;
        if(anObject == this) return true;
        if(!(anObject instanceof EquipmentCauseCode)) return false;
        EquipmentCauseCode other = (EquipmentCauseCode)anObject;
        if((getID() == other.getID())
           && (getName().equals(other.getName()))
           && (getEquipment_Group_FK() == other.getEquipment_Group_FK())
           && (getSort() == other.getSort())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Folds ID, Name, group and Sort, then ID again. Example: ID 1, name hash 0, group 2 and
        // Sort 3 give 32, then 992, then 30754, then 953377, then 29554688.
        int result = 1;
        result = 31 * result + this.ID;
        result = 31 * result + this.getName().hashCode();
        result = 31 * result + this.getEquipment_Group_FK();
        result = 31 * result + this.getSort();
        result = 31 * result + this.ID;
        return result;
    }
}
