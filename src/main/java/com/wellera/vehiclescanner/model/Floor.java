/*
 * Holds a floor that links to a building through Building_FK, with a name, a sort position and two
 * date strings. The six-argument constructor sets every field. readJSON fills only ID, Name,
 * Building_FK and Sort. Those same four fields are the ones that equals and hashCode use, so the
 * two methods stay consistent with each other.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class Floor {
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

    public int getBuilding_FK() {
        return Building_FK;
    }

    public void setBuilding_FK(int building_FK) {
        this.Building_FK = building_FK;
    }

    private int Building_FK;

    /**
     * Leaves Name null and the ints at zero. Name must be set before equals or hashCode is called.
     */
    public Floor(){}

    /**
     * sort is the last parameter and comes after building_fk. This order differs from the order
     * the fields are declared in.
     */
    public Floor(int id, String date_modified, String date_created, String name, int building_fk, int sort){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
        this.setBuilding_FK(building_fk);
        this.setSort(sort);
    }

    /**
     * Date fields are never read from JSON. A missing or non-integer key stops the reads at that
     * point. The exception is printed and false returned, and the later fields stay unchanged.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
            this.setBuilding_FK(jsonObj.getInt("Building_FK"));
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
        if(!(anObject instanceof Floor)) return false;
        Floor other = (Floor)anObject;
        if((getID() == other.getID())
            && (getName().equals(other.getName()))
            && (getBuilding_FK() == other.getBuilding_FK())
            && (getSort() == other.getSort())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Folds ID, the Name hash, Building_FK and Sort with the multiplier 31, then ID again.
        // Floors that are equal share all of these values, so their hashes match.
        int result = 1;
        result = 31 * result + ID;
        result = 31 * result + getName().hashCode();
        result = 31 * result + getBuilding_FK();
        result = 31 * result + getSort();
        result = 31 * result + ID;
        return result;
    }

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        this.Sort = sort;
    }

    private int Sort;
}
