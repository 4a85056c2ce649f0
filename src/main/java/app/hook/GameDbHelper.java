/*
 * Opens an SQLite database, by default plugingame.db at version 1, through SQLiteOpenHelper
 * without creating any tables or upgrading the schema.
 */
package app.hook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GameDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "plugingame.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase database;

    public GameDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public GameDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    public GameDbHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so database stays null on later
        // opens, and close then only closes the helper's connection.
        this.database = db;
    }

    /**
     * Version changes leave the schema untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void close() {
        // Closes the handle kept in onCreate, then the helper's own connection.
        SQLiteDatabase db = this.database;
        if (db != null) {
            db.close();
        }
        super.close();
    }
}
