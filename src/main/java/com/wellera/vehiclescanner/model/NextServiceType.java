/*
 * Holds a named service type that links to a model through Model_FK, together with two date
 * strings. An object is filled by the constructor or by readJSON, which reads ID, Name and
 * Model_FK. Those same three fields decide equals and hashCode, and toString returns the name.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class NextServiceType {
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

    public int getModel_FK() {
        return Model_FK;
    }

    public void setModel_FK(int model_FK) {
        this.Model_FK = model_FK;
    }

    private int Model_FK;

    /**
     * Leaves Name null, so Name must be set before equals or hashCode is called.
     */
    public NextServiceType(){}

    /**
     * The dates are stored exactly as the given strings.
     */
    public NextServiceType(int id, String date_modified, String date_created, String name, int model_fk){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
        this.setModel_FK(model_fk);
    }

    /**
     * Only ID, Name and Model_FK are read, and the dates are untouched. Failures are printed and
     * return false, leaving any fields set before the failure in place.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
            this.setModel_FK(jsonObj.getInt("Model_FK"));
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
        if(!(anObject instanceof NextServiceType)) return false;
        NextServiceType other = (NextServiceType)anObject;
        if((getID() == other.getID())
            && (getName().equals(other.getName()))
            && (getModel_FK() == other.getModel_FK())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Example: ID 4, name hash 7 and Model_FK 2 give 35, then 1092, then 33854, then 1049478
        // after ID is added a second time.
        int result = 1;
        result = 31 * result + this.ID;
        result = 31 * result + this.getName().hashCode();
        result = 31 * result + this.getModel_FK();
        result = 31 * result + this.ID;
        return result;
    }
}
