/*
 * Holds one building record with an ID, a territory key (Territory_FK), a name and creation and
 * modification date strings that are stored as given. An object is filled either by the
 * five-argument constructor or by readJSON, which reads only the ID, the name and the territory
 * key. equals and hashCode both depend on ID, Name and Territory_FK, so Name must be set before
 * either of them is called.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class Building {
    private int ID;
    private int Territory_FK;

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public String getDate_Modified() {
        return Date_Modified;
    }

    public void setDate_Modified(String date_Modified) {
        Date_Modified = date_Modified;
    }

    private String Date_Modified;

    public String getDate_Created() {
        return Date_Created;
    }

    public void setDate_Created(String date_Created) {
        Date_Created = date_Created;
    }

    private String Date_Created;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    private String Name;

    @Deprecated
    public Building(){}

    /**
     * The dates are plain strings, and no format is checked or parsed here.
     */
    public Building(int id, String date_modified, String date_created, String name, int territory_fk){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
        this.setTerritory_FK(territory_fk);
    }

    /**
     * Only ID, Name and Territory_FK are read, and the dates are untouched. Any failure is printed
     * and returns false; fields set before the failing key keep their new values and later ones
     * keep their old values.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
            this.setTerritory_FK(jsonObj.getInt("Territory_FK"));
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public int getTerritory_FK() {
        return Territory_FK;
    }

    public void setTerritory_FK(int territory_FK) {
        this.Territory_FK = territory_FK;
    }

    /**
     * Returns Name alone, which may be null. Two buildings in different territories that share a
     * name therefore print the same.
     */
    public String toString(){
        return this.getName();
    }

    @Override
    public boolean equals(Object anObject){
        if(anObject == null)  return false;
        if(anObject == this) return true;
        if(!(anObject instanceof Building)) return false;
        Building other = (Building)anObject;
        if((getID() == other.getID())
            && (getName().equals(other.getName()))
            && (getTerritory_FK() == other.getTerritory_FK())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Uses a 31-multiplier fold over the same fields that equals compares, and adds ID a
        // second time at the end. Example: with ID 2, name hash h and Territory_FK 5, the result
        // is 983260 + 961·h, wrapping on int overflow.
        int result = 1;
        result = 31 * result + ID;
        result = 31 * result + getName().hashCode();
        result = 31 * result + getTerritory_FK();
        result = 31 * result + ID;
        return result;
    }
}
