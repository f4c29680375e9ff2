/*
 * Holds one model record that links to a make through Make_FK. It has two pairs of next-service
 * type keys and intervals, three Require_ integer values, Lite_Mode and Cascade_Master integers,
 * and two dynamic-content strings. The seventeen-argument constructor sets every field. readJSON
 * fills all of them except the two dates and Cascade_Master. equals compares ID, Name, Make_FK,
 * Lite_Mode and Sort, and hashCode uses a subset of those, so equal models always produce equal
 * hashes.
 */
package com.wellera.vehiclescanner.model;

import org.json.JSONObject;

public class Model {

    private int ID;

    public int getID() {
        return ID;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public int getNext_Service_Type_FK() {
        return Next_Service_Type_FK;
    }

    public void setNext_Service_Type_FK(int next_Service_Type_FK) {
        Next_Service_Type_FK = next_Service_Type_FK;
    }

    public int getNext_Service_Interval() {
        return Next_Service_Interval;
    }

    public void setNext_Service_Interval(int next_Service_Interval) {
        Next_Service_Interval = next_Service_Interval;
    }

    public int getNext_Service_Type_FK2() {
        return Next_Service_Type_FK2;
    }

    public void setNext_Service_Type_FK2(int next_Service_Type_FK2) {
        Next_Service_Type_FK2 = next_Service_Type_FK2;
    }

    public int getNext_Service_Interval2() {
        return Next_Service_Interval2;
    }

    public void setNext_Service_Interval2(int next_Service_Interval2) {
        Next_Service_Interval2 = next_Service_Interval2;
    }

    public int getRequire_Questions() {
        return Require_Questions;
    }

    public void setRequire_Questions(int require_Questions) {
        Require_Questions = require_Questions;
    }

    public int getRequire_Service1() {
        return Require_Service1;
    }

    public void setRequire_Service1(int require_Service1) {
        Require_Service1 = require_Service1;
    }

    public int getRequire_Service2() {
        return Require_Service2;
    }

    public void setRequire_Service2(int require_Service2) {
        Require_Service2 = require_Service2;
    }

    /**
     * These seven ints stay 0 after the no-argument constructor until a setter or readJSON fills
     * them. None of them affects equals or hashCode.
     */
    private int Next_Service_Type_FK;
    private int Next_Service_Interval;
    private int Next_Service_Type_FK2;
    private int Next_Service_Interval2;
    private int Require_Questions;
    private int Require_Service1;
    private int Require_Service2;

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        this.Sort = sort;
    }

    private int Sort;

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

    public String getDynamic_Fields() {
        return Dynamic_Fields;
    }

    public void setDynamic_Fields(String dynamic_Fields) {
        Dynamic_Fields = dynamic_Fields;
    }

    private String Dynamic_Fields;

    public String getDynamic_Questions() {
        return Dynamic_Questions;
    }

    public void setDynamic_Questions(String dynamic_Questions) {
        Dynamic_Questions = dynamic_Questions;
    }

    private String Dynamic_Questions;

    public int getLite_Mode() {
        return Lite_Mode;
    }

    public void setLite_Mode(int lite_Mode) {
        Lite_Mode = lite_Mode;
    }

    private int Lite_Mode;

    public int getCascade_Master() {
        return Cascade_Master;
    }

    public void setCascade_Master(int cascade_Master) {
        Cascade_Master = cascade_Master;
    }

    /**
     * Only the constructor or this setter changes this value. readJSON leaves it untouched, so
     * reloading a model from JSON keeps the old value.
     */
    private int Cascade_Master;

    public int getMake_FK() {
        return Make_FK;
    }

    public void setMake_FK(int make_FK) {
        Make_FK = make_FK;
    }

    private int Make_FK;

    public String getDate_Created() {
        return Date_Created;
    }

    public void setDate_Created(String date_Created) {
        Date_Created = date_Created;
    }

    private String Date_Created;

    /**
     * Every int starts at 0 and every string at null. Name must be set before equals or hashCode,
     * because both call methods on it.
     */
    public Model(){}

    /**
     * The last seven parameters have the same names as fields and shadow them inside the body, so
     * each setter receives the argument, not the current field value. Note that sort comes before
     * lite_mode, and dynamic_questions comes before dynamic_fields, which is the reverse of the
     * order readJSON uses. Swapping two same-typed arguments compiles without error.
     */
    public Model(int id, String date_modified, String date_created, String name, int make_fk,
                 int sort, int lite_mode, int cascade_master, String dynamic_questions, String dynamic_fields,
                 int Next_Service_Type_FK, int Next_Service_Interval, int Next_Service_Type_FK2,
                 int Next_Service_Interval2, int Require_Questions, int Require_Service1, int Require_Service2){
        this.setID(id);
        this.setDate_Modified(date_modified);
        this.setDate_Created(date_created);
        this.setName(name);
        this.setMake_FK(make_fk);
        this.setLite_Mode(lite_mode);
        this.setCascade_Master(cascade_master);
        this.setSort(sort);
        this.setDynamic_Questions(dynamic_questions);
        this.setDynamic_Fields(dynamic_fields);
        this.setNext_Service_Type_FK(Next_Service_Type_FK);
        this.setNext_Service_Interval(Next_Service_Interval);
        this.setNext_Service_Type_FK2(Next_Service_Type_FK2);
        this.setNext_Service_Interval2(Next_Service_Interval2);
        this.setRequire_Questions(Require_Questions);
        this.setRequire_Service1(Require_Service1);
        this.setRequire_Service2(Require_Service2);
    }

    /**
     * Cascade_Master and the dates are never read. Fourteen keys are read in order, and the first
     * missing or mistyped one aborts the rest. The exception is printed and false returned, as the
     * model can end up half updated. Dynamic_Fields and Dynamic_Questions are stored as raw strings.
     */
    public boolean readJSON(JSONObject jsonObj){
        try {
            this.setID(jsonObj.getInt("ID"));
            this.setName(jsonObj.getString("Name"));
            this.setMake_FK(jsonObj.getInt("Make_FK"));
            this.setLite_Mode(jsonObj.getInt("Lite_Mode"));
            this.setDynamic_Fields(jsonObj.getString("Dynamic_Fields"));
            this.setDynamic_Questions(jsonObj.getString("Dynamic_Questions"));
            this.setNext_Service_Type_FK(jsonObj.getInt("Next_Service_Type_FK"));
            this.setNext_Service_Interval(jsonObj.getInt("Next_Service_Interval"));
            this.setNext_Service_Type_FK2(jsonObj.getInt("Next_Service_Type_FK2"));
            this.setNext_Service_Interval2(jsonObj.getInt("Next_Service_Interval2"));
            this.setRequire_Questions(jsonObj.getInt("Require_Questions"));
            this.setRequire_Service1(jsonObj.getInt("Require_Service1"));
            this.setRequire_Service2(jsonObj.getInt("Require_Service2"));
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
        if(!(anObject instanceof Model)) return false;
        Model model = (Model)anObject;
        if((getID() == model.getID()) && (getName().equals(model.getName())) &&
            (getMake_FK() == model.getMake_FK()) && (getLite_Mode() == model.getLite_Mode() &&
            (getSort() == model.getSort()))){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Uses ID, Name, Make_FK and Sort but not Lite_Mode. Equal models agree on all four, so
        // their hashes still match, and models that differ only in Lite_Mode share a hash.
        int result = 1;
        result = 31 * result + ID;
        result = 31 * result + getName().hashCode();
        result = 31 * result + getMake_FK();
        result = 31 * result + getSort();
        result = 31 * result + ID;
        return result;
    }
}
