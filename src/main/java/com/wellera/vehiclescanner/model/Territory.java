/*
 * Holds a territory with an ID, a name and two date strings. readJSON fills only ID and Name, and
 * equality and hashing are based on exactly those two fields. toString returns the name.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class Territory {
    private int ID;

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

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    private String Name;

    /**
     * Leaves Name null, so Name must be set before equals or hashCode is called.
     */
    public Territory(){}

    /**
     * Every argument, including both dates, is stored as given. A later readJSON call does not
     * change the dates.
     */
    public Territory(int id, String date_modified, String date_created, String name){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
    }

    /**
     * A missing key is printed and returns false, leaving ID set if it was read first.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getDate_Created() {
        return Date_Created;
    }

    public void setDate_Created(String date_Created) {
        this.Date_Created = date_Created;
    }

    private String Date_Created;

    public String toString(){
        return this.getName();
    }

    @Override
    public boolean equals(Object anObject){
        if(anObject == null)  return false;
        if(anObject == this) return true;
        if(!(anObject instanceof Territory)) return false;
        Territory other = (Territory)anObject;
        if((getID() == other.getID()) && (getName().equals(other.getName()))){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Folds ID, the Name hash, then ID again. Example: ID 2 and name hash 0 give 33, then
        // 1023, then 31715.
        int result = 1;
        result = 31 * result + ID;
        result = 31 * result + getName().hashCode();
        result = 31 * result + ID;
        return result;
    }
}
