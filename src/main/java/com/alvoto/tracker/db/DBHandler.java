/*
 * Stores battery and signal readings taken around calls, plus a headphone-usage counter, in a
 * SQLite database named safe_phone. It can also copy the raw database file to the app's external
 * files directory. Every query method opens its own connection, runs one statement and closes the
 * connection before returning, so callers hold no connection between calls. The backup copies the
 * file on disk directly, without opening a connection.
 */
package com.alvoto.tracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DBHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on installs that already have the
     * database; new installs get onCreate only.
     */
    public final static int DB_VERSION = 2;
    public final static String DB_NAME = "safe_phone";

    Context mContext;


    public DBHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        mContext = context;
    }


    private static final String DB_PATH = "/data/data/com.alvoto.tracker/databases/";

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Creates the whole current schema at once; a fresh install at version 2 runs only this
        // method, so headphone_usage must be created here as well as in onUpgrade.
        String query = ("CREATE TABLE `voicecall_vs_battery` (\n" +
                "`id`INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "`battery_level`REAL\n" +
                ")");
        db.execSQL(query);

        query = ("CREATE TABLE `voicecall_vs_signal` (\n" +
                "`id`INTEGER,\n" +
                "`signal_strength`REAL,\n" +
                "PRIMARY KEY(id)\n" +
                ")");
        db.execSQL(query);

        query = ("CREATE TABLE IF NOT EXISTS `headphone_usage` (\n" +
                "`id`INTEGER PRIMARY KEY AUTOINCREMENT\n"+
                ")");
        db.execSQL(query);



    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Brings an older database up to date by adding headphone_usage; IF NOT EXISTS makes the
        // statement harmless when the table is already present.
        if(newVersion>oldVersion){
            String query = ("CREATE TABLE IF NOT EXISTS `headphone_usage` (\n" +
                    "`id`INTEGER PRIMARY KEY AUTOINCREMENT\n"+
                    ")");
            db.execSQL(query);
        }
    }

    public long getHeadphoneusage(){
        long count= 0;
        SQLiteDatabase database = this.getReadableDatabase();
        // COUNT always returns exactly one row, which is 0 on an empty table; each recordHeadPhone
        // call adds one row, so this is the number of recorded uses.
        Cursor cursor = database.rawQuery("select count(id) from headphone_usage", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            count= cursor.getInt(0);
        }
        cursor.close();
        database.close();

        return count;
    }

    public void recordHeadPhone(){
        SQLiteDatabase database = this.getWritableDatabase();
        // Inserting null into the INTEGER PRIMARY KEY lets SQLite assign the next id, so each call
        // adds exactly one row.
        String query= "insert into headphone_usage values (null)";
        database.execSQL(query);
        database.close();
    }

    public void getAnyREcord(){
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from voicecall_vs_signal", null);
        cursor.moveToNext();
        cursor.close();
        database.close();
    }



    /**
     * The keys in cv must match the voicecall_vs_signal column names; the row id that insert
     * returns, or -1 on failure, is discarded.
     */
    public void createSignalValue(ContentValues cv){
        SQLiteDatabase database = this.getWritableDatabase();
        database.insert("voicecall_vs_signal", null, cv);
        database.close();
    }

    public float getAvgSignal(){
        float signalStrength = 0;
        SQLiteDatabase database = this.getReadableDatabase();
        // AVG always returns one row, so the getCount check always passes; over an empty table
        // that row holds SQL NULL rather than a number.
        Cursor cursor = database.rawQuery("select AVG(signal_strength) from voicecall_vs_signal", null);
        cursor.moveToNext();
        if (cursor.getCount() > 0) {
            signalStrength = cursor.getFloat(0);
        }
        cursor.close();
        database.close();

        return signalStrength;
    }

    public float getAvgBattery(){
        float batteryLevel = 0;
            SQLiteDatabase database = this.getReadableDatabase();
        // The same single-row aggregate as getAvgSignal, computed over the battery_level column.
        Cursor cursor = database.rawQuery("select AVG(battery_level) from voicecall_vs_battery", null);
        cursor.moveToNext();
        if (cursor.getCount() > 0) {
            batteryLevel = cursor.getFloat(0);
        }
        cursor.close();
        database.close();

        return batteryLevel;
    }

    public void createBatteryValue(ContentValues cv){
        SQLiteDatabase database = this.getWritableDatabase();
        database.insert("voicecall_vs_battery", null, cv);
        database.close();
    }


    public void getDatabaseBackedUp() {
        try {
            // The backup goes into the app-specific external directory, and only if that directory
            // is available and writable; otherwise nothing happens.
            File sd = mContext.getExternalFilesDir(null);

            if (sd != null && sd.canWrite()) {
                String backupDBPath = "safephone.db";
                File currentDB = mContext.getDatabasePath(DBHandler.DB_NAME);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    // The copy is byte-for-byte and overwrites any earlier safephone.db; any I/O
                    // failure is only printed, so callers cannot tell whether the backup
                    // succeeded.
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                }
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
    }


}
