/*
 * Mirrors the Projects table. updateOrInsert stores a Project keyed on ID,
 * getAllProjectsWithDefault lists every project by Sort behind a placeholder entry, and getProject
 * fetches one by ID. Each method gets its own handle from DatabaseConnection, and the readers
 * close their cursors before returning.
 */
package com.wellera.vehiclescanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellera.vehiclescanner.model.Project;
import com.rapidevac.nfc.R;

import java.util.ArrayList;
import java.util.List;

public class DBProject {

    private static String TABLE_NAME = "Projects";

    /**
     * Inserts with CONFLICT_IGNORE, and when that returns -1 it overwrites the row with the same
     * ID. It returns the new row ID after an insert, or the count of updated rows after an update,
     * and writes no crash log entry.
     */
    public static int updateOrInsert(Context context, Project project){

        // Gets the data repository in write mode
        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("ID", project.getID());
        values.put("Name", project.getName());
        values.put("Date_Created", project.getDate_Created());
        values.put("Date_Modified", project.getDate_Modified());
        values.put("Sort", project.getSort());
        int insert_value = (int) db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if(insert_value == -1) {
            String whereClause = "ID = ?";
            String[] whereArgs = { String.valueOf(project.getID()) };

            return db.update(TABLE_NAME, values, whereClause, whereArgs);
        }
        return insert_value;
    }

    /**
     * Lists all projects, with no filter, ordered by Sort. They follow an ID-0 placeholder
     * labelled all_groups when view_setting is 1 and a select-a-project prompt for any other
     * value. Unlike the model list, the placeholder is kept when the table is empty, so the result
     * always has at least one element.
     */
    public static List<Project> getAllProjectsWithDefault(Context context, int view_setting) {

        DBUser.crash_log_entry(context, "DBProject > getAllProjectsWithDefault()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY Sort ";

        List<Project> projects = new ArrayList<>();

        if(view_setting == 1){
            projects.add(new Project(0, null, null,context.getString(R.string.all_groups), 0));
        }else {
            projects.add(new Project(0, null, null,context.getString(R.string.select_a) + " " + context.getString(R.string.project), 0));
        }

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {

            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));

            // The constructor order is ID, Date_Modified, Date_Created, Name, Sort, which differs
            // from the column order in updateOrInsert.
            projects.add(new Project(ID, date_modified, date_created, name, sort));
        }
        if (cursor != null) {
            cursor.close();
        }

        return projects;
    }

    /**
     * Returns the project with this ID, or a blank Project with ID 0, empty strings and Sort 0
     * when none matches, never null.
     */
    public static Project getProject(Context context, int id){

        DBUser.crash_log_entry(context, "DBProject > getProject()");

        SQLiteOpenHelper databaseHelper = DatabaseConnection.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ID = '" + id + "'";
        Project project = new Project(0, "", "", "", 0);

        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String date_modified = cursor.getString(cursor.getColumnIndexOrThrow("Date_Modified"));
            String date_created = cursor.getString(cursor.getColumnIndexOrThrow("Date_Created"));
            int ID = cursor.getInt(cursor.getColumnIndexOrThrow("ID"));
            int sort = cursor.getInt(cursor.getColumnIndexOrThrow("Sort"));

            project = new Project(ID, date_modified, date_created, name, sort);
        }

        if (cursor != null) {

            cursor.close();
        }
        return project;
    }

}
