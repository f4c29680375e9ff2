/*
 * Holds a light record of just an ID, bar code, description and model key, with toString returning
 * the description. The static new_tag_number method builds a tag string from the clock and the
 * scanner ID stored in shared preferences.
 */
package com.wellera.vehiclescanner.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Vehicle1 {
    private long ID;
    private String BarCode;
    private String Description;
    private int Model_FK;

    public long getID() {
        return ID;
    }

    public void setID(long id) {
        this.ID = id;
    }

    public String getBarCode() {
        return BarCode;
    }
    public void setBarCode(String barcode) {
        this.BarCode = barcode;
    }
    public String getDescription() { return Description; }

    public void setDescription(String description) {
        this.Description = description;
    }

    public int getModel_FK() {
        return Model_FK;
    }

    public void setModel_FK(int model_FK) {
        this.Model_FK = model_FK;
    }


    @Override
    public String toString() {
        // Returns null if no description was set.
        return getDescription();
    }

    public Vehicle1() {
    }

    public Vehicle1(long ID, String barcode, String description, int model_FK) {
        setID(ID);
        setBarCode(barcode);
        setDescription(description);
        setModel_FK(model_FK);
    }

    /**
     * Appends the scanner ID, zero-padded to nine digits, to the current time in whole seconds.
     * For example, scanner 42 gives the seconds count followed by "000000042", and an unset
     * preference gives nine zeros. Two calls from the same scanner within one second produce the
     * same tag.
     */
    public static String new_tag_number(Context context){
        // uses system time and scanner ID to create a unique tag number
        SharedPreferences options_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int my_scanner_id = options_preferences.getInt("Scanner_FK", 0);

        String scanner_id = String.format(Locale.US, "%09d", my_scanner_id);
        String tag_number = String.valueOf(System.currentTimeMillis() / 1000);
        tag_number += scanner_id;

        return tag_number;
    }

}
