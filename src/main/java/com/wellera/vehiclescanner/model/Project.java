/*
 * Holds one project record: an ID, a name, a sort position and two date strings. An object is
 * filled by the constructor or by readJSON, which reads only ID, Name and Sort. equals and
 * hashCode are based on those same three fields, and toString returns the name.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class Project {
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

    /**
     * Leaves Name null, so Name must be set before equals or hashCode is called.
     */
    public Project(){}

    /**
     * The dates are stored as the given strings, with no parsing.
     */
    public Project(int id, String date_modified, String date_created, String name, int sort){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
        this.setSort(sort);
    }

    /**
     * Dates are never read. ID, Name and Sort are read in order, and the first failure stops the
     * rest, is printed and returns false.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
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
        if(!(anObject instanceof Project)) return false;
        Project other = (Project)anObject;
        if((getID() == other.getID()) && (getName().equals(other.getName())) && (getSort() == other.getSort())){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Example: ID 1, name hash 5 and Sort 2 give 32, then 997, then 30909, then 958180 after
        // ID is added again.
        int result = 1;
        result = 31 * result + ID;
        result = 31 * result + getName().hashCode();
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
