package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wellera.vehiclescanner.model.EquipmentMFG;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the Equipment_MFGs table. Rows created on the device carry Not_Synced = 1
 * until they are pushed.
 */
public class DBEquipmentMFGs {
    private static String TABLE_NAME = "Equipment_MFGs";


    /**
     *
     * This method will return the ID of the manufacturer with the given name in the given group,
     * inserting it as not synced if it does not exist yet
     *
     * @param context       The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                context = getApplicationContext();
     * @param name          This is the name of the manufacturer
     * @param equipment_group_fk        This is the equipment group fk of the manufacturer
     */

    public static long getOrCreateEquipment_MFG(Context context, String name, int equipment_group_fk) {
        long result_id = 0;
        // An empty name skips both the lookup and the insert, so the method returns 0.
        if (!name.equals(null) && !name.equals("") && !name.isEmpty() ) {
            SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
            // The lookup matches both name and group, so the same name in two groups gives two
            // separate rows.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE Name = ? AND Equipment_Group_FK = ?", new String[]{name, String.valueOf(equipment_group_fk)});
            // If several rows match, only the first row's ID is returned.
            if (cursor.moveToNext()) {
                result_id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            } else {
                ContentValues values = new ContentValues();
                values.put("Equipment_Group_FK", equipment_group_fk);
                values.put("Name", name);
                // Not_Synced = 1 is what makes getPushableEquipmentMFGs pick this row up.
                values.put("Not_Synced", 1);
                // insert returns the new row ID, or -1 if the insert fails; that -1 is passed
                // straight back to the caller.
                result_id = db.insert(TABLE_NAME, null, values);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result_id;
    }

    /**
     *
     * This method will insert a new equipment manufacturer
     *
     * @param context           The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                    context = getApplicationContext();
     * @param equipment_mfg     This is an object of the EquipmentMFG Model
     */

    public static long createEquipment_MFG(Context context, EquipmentMFG equipment_mfg) {
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Equipment_Group_FK", equipment_mfg.getEquipment_Group_FK());
        values.put("Name", equipment_mfg.getName());
        // Rows added here are stored as already synced (0), so getPushableEquipmentMFGs does not
        // return them.
        values.put("Not_Synced", 0);
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     *
     * This method will return a list of all the Equipment Makes by group fk
     *
     * @param context               The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                        context = getApplicationContext();
     * @param equipment_group_fk    This is the equipment group fk
     */
    public static List<EquipmentMFG> getEquipmentMFGs(Context context, int equipment_group_fk){
        DBUser.crash_log_entry(context, "DBEquipmentMFG > getEquipmentMFGs()");
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getReadableDatabase();
        String QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE Equipment_Group_FK = '"+equipment_group_fk+"' ORDER BY Name";

        List<EquipmentMFG> equipment_mfgs = new ArrayList<>();
        // Position 0 is a placeholder with ID 0. getEquipmentMFGSpinnerPosition counts database
        // rows from 1 because of this entry.
        equipment_mfgs.add(new EquipmentMFG(0,equipment_group_fk,context.getString(R.string.select_a)
                + " " + context.getString(R.string.mfg)));

        Cursor cursor = db.rawQuery(QUERY, null);

        // The filter and ORDER BY Name must stay the same as in getEquipmentMFGSpinnerPosition so
        // the positions line up. For example, rows C, A, B give [select, A, B, C, add], and B is
        // at position 2.
        while (cursor.moveToNext()) {
            // Read value from which column from the row we are at.
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            equipment_mfgs.add(new EquipmentMFG(id, equipment_group_fk, name));
        }
        if(cursor!= null){
            cursor.close();
        }

        // The "add" entry has ID -1 and always comes last, after every database row, so callers
        // can tell it apart by its ID.
        equipment_mfgs.add(new EquipmentMFG(-1,equipment_group_fk,context.getString(R.string.add_mfg)));

        return equipment_mfgs;
    }

    /**
     *
     * This method will return a list of all the Equipment Makes that are not synced yet
     *
     * @param context               The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                        context = getApplicationContext();
     */
    public static List<EquipmentMFG> getPushableEquipmentMFGs(Context context){
        DBUser.crash_log_entry(context, "DBEquipmentMFG > getPushableEquipmentMFGs()");
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getReadableDatabase();
        // Only rows inserted through getOrCreateEquipment_MFG have this flag set.
        String QUERY = "SELECT * FROM " + TABLE_NAME + " WHERE Not_Synced = 1";

        List<EquipmentMFG> equipment_mfgs = new ArrayList<>();

        Cursor cursor = db.rawQuery(QUERY, null);

        while (cursor.moveToNext()) {
            // Read value from which column from the row we are at.
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            int equipment_group_fk = cursor.getInt(cursor.getColumnIndexOrThrow("Equipment_Group_FK"));
            equipment_mfgs.add(new EquipmentMFG(id, equipment_group_fk, name));
        }
        if(cursor!= null){
            cursor.close();
        }

        return equipment_mfgs;
    }

    /**
     *
     * This method will look up the row of the passed params then return its spinner position
     * (1-based, as position 0 is the "select" entry), or 0 if no row matches
     *
     * @param context               The Application Context. Needed to initialize the SQLiteOpenHelper or called by:
                                        context = getApplicationContext();
     * @param n_Name                This is the name of the manufacturer
     * @param equipment_group_fk    This is the equipment group fk
     */
    public static int getEquipmentMFGSpinnerPosition(Context context, String n_Name, int equipment_group_fk) {

        DBUser.crash_log_entry(context, "DBEquipmentMFG > getEquipmentMFGSpinnerPosition()");
        SQLiteDatabase db = DatabaseConnection.getInstance(context).getReadableDatabase();
        // This must match the query in getEquipmentMFGs, or the returned position points at the
        // wrong spinner entry.
        String QUERY = "SELECT * FROM "+ TABLE_NAME + " WHERE Equipment_Group_FK = '"+equipment_group_fk+"' ORDER BY Name";

        // index is incremented before the compare, so the first row counts as 1. Returning 0 when
        // nothing matches selects the placeholder.
        int index = 0;
        int position = 0;
        Cursor cursor = db.rawQuery(QUERY, null);

        while (cursor.moveToNext()) {
            index = index + 1;
            // Read value from which column from the row we are at.
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

            // The last matching row wins
            if (name.equals(n_Name)) {
                position = index;
            }
        }

        if(cursor != null){
            cursor.close();
        }

        return position;
    }
}
