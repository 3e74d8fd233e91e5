/*
 * Creates and opens the app's single SQLite file through one shared helper instance. onCreate runs
 * each CREATE statement when the file does not exist yet. TABLES names the same tables, so
 * cleanAllDatabase can empty them without dropping them, and a new table needs an entry in both
 * arrays.
 */
package com.torlaren.hzt.yuan.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlaren.hzt.yuan.HztApp;

/**
 * The app's database: one table per entity.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "hzt.db";
    private static final int VERSION = 1;
    /**
     * Must name every table in CREATE, or cleanAllDatabase leaves that table's rows in place.
     */
    private static final String[] TABLES = {"account", "profile", "users", "schools", "classes",
            "students", "chats", "chat_entries", "chat_extras", "forums", "dictionary"};
    /**
     * Text primary keys let the DAOs' replace calls overwrite rows with the same id; chat_extras
     * has no key, so its rows are removed by matching chat id and type.
     */
    private static final String[] CREATE = {
            "CREATE TABLE account (userid TEXT PRIMARY KEY, token TEXT, status INTEGER, account_string TEXT)",
            "CREATE TABLE profile (id TEXT PRIMARY KEY, json TEXT)",
            "CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, icon TEXT, gender INTEGER, role TEXT, school_id TEXT)",
            "CREATE TABLE schools (id TEXT PRIMARY KEY, user_id TEXT)",
            "CREATE TABLE classes (id TEXT PRIMARY KEY, name TEXT, user_id TEXT, school_id TEXT, mine INTEGER)",
            "CREATE TABLE students (id TEXT PRIMARY KEY, name TEXT, letter TEXT, class_id TEXT, parents TEXT)",
            "CREATE TABLE chats (id TEXT PRIMARY KEY, type INTEGER, name TEXT, owner_id TEXT, show_name INTEGER, category TEXT, members TEXT)",
            "CREATE TABLE chat_entries (id TEXT PRIMARY KEY, chat_id TEXT, user_id TEXT, type INTEGER, create_at INTEGER)",
            "CREATE TABLE chat_extras (chat_id TEXT, type INTEGER, value TEXT)",
            "CREATE TABLE forums (id TEXT PRIMARY KEY, name TEXT, icon TEXT, description TEXT, owner_id TEXT, members TEXT)",
            "CREATE TABLE dictionary (name TEXT PRIMARY KEY, value INTEGER)",
    };
    private static DatabaseHelper instance;

    private DatabaseHelper() {
        super(HztApp.context, NAME, null, VERSION);
    }

    /**
     * synchronized so that two threads calling at the same time get one shared instance.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE) {
            // Statements run in array order, once, on a new database file.
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Deletes the rows of every table.
     */
    public static void cleanAllDatabase(SQLiteDatabase db) {
        for (String table : TABLES) {
            // Deletes the rows but keeps the tables, so the schema and version stay.
            db.delete(table, null, null);
        }
    }
}
