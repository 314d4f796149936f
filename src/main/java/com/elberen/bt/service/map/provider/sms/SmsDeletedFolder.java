/*
 * Keeps a private SQLite copy of SMS rows in a table named sms whose columns mirror the platform
 * SMS store, so messages in a deleted folder can be listed and looked up by id.
 * openDeletedFolderDatabase must run first: it creates the directory, the database file and the
 * table, and sets the shared mDB handle. Every other method checks mDB and returns false or null
 * while it is unset. Each write runs in its own transaction, committed only when the insert or
 * delete reports success, and returned cursors belong to the caller.
 */
package com.elberen.bt.service.map.provider.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;

/**
 * File: SmsDeletedFolder.java
 * <br/>
 * Description: This class manages the MAP sms deleted folder using an SQLite Database. 
 *
 */

public class SmsDeletedFolder {
    private static final String TAG = "SmsDeletedFolder";
	private static final String DB_NAME = "SmsDeletedFolder";
    private static final String DB_PATH = "/data/data/com.elberen.bt.app.system/map/";
    /**
     * IF NOT EXISTS lets this statement run on every open without touching an existing table or
     * its rows; _id is the primary key, so adding an id that is already stored fails.
     */
    private static final String DATABASE_SMS_CREATE = "CREATE TABLE IF NOT EXISTS sms (" +
    											"_id INTEGER PRIMARY KEY," +
    											"thread_id INTEGER," +
    											"address TEXT," +
    											"person INTEGER," +
    											"date INTEGER," +
    											"protocol INTEGER," +
    											"read INTEGER DEFAULT 0," +
    											"status INTEGER DEFAULT -1," + // a TP-Status value
    											// or -1 if it
    											// has not been set
    											"type INTEGER," +
    											"reply_path_present INTEGER," +
    											"subject TEXT," +
    											"body TEXT," +
    											"service_center TEXT," +
    											"locked INTEGER DEFAULT 0" +
    											");";
	
	/* database objects */
	SQLiteDatabase mDB = null;
	
	public SmsDeletedFolder() {
		Log.d(TAG, "SmsDeletedFolder");
	}
	
    public boolean openDeletedFolderDatabase() {
    	Log.d(TAG, "SmsDeletedFolder::openDeletedFolderDatabase");
        boolean fRet = false;

    	File dbDirectory = new File(DB_PATH);
		if (!dbDirectory.exists()) {
			// A failed mkdirs is only logged; opening the database in the missing directory then
			// throws, which is caught below and leads to a false return.
			if (!dbDirectory.mkdirs()) {
				Log.e(TAG,
						"******Cannot create Database directory: "
								+ dbDirectory.getAbsolutePath());
			}
		}

        try {
        	// CREATE_IF_NECESSARY creates the file on first use; the result depends only on
        	// whether a handle was obtained, since any SQLiteException is caught and logged.
        	mDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
        	mDB.execSQL(DATABASE_SMS_CREATE);
        } catch (SQLiteException e) {
			Log.e(TAG, e.toString());
        }
        
        if (null != mDB) {
        	Log.d(TAG, "Created deleted folder database successfully.");
        	fRet = true;
        }
        return fRet;
	}
    
    public void closeDeletedFolderDatabase() {
    	Log.d(TAG, "SmsDeletedFolder::closeDeletedFolderDatabase");
    	// Does nothing when open never obtained a handle.
    	if (null != mDB)
    		mDB.close();
	}
    
    /**
     * Copies all fourteen arguments into one row keyed by id; returns false when no database is
     * open or when insert reports -1, for example because the id already exists.
     */
    public boolean addItem(int id, int thread_id, String address, int person,
    		long date, int protocol, int read, int status, int type,
    		int reply_path_present, String subject, String body,
    		String service_center, int locked) {
    	Log.d(TAG, "SmsDeletedFolder::addItem");
    	boolean fRet = true;
    	if (null != mDB) {
    		ContentValues values = new ContentValues();
    	    values.put("_id", id);
    	    values.put("thread_id", thread_id);
    	    values.put("address", address);
    	    values.put("person", person);
    	    values.put("date", date);
    	    values.put("protocol", protocol);
    	    values.put("read", read);
    	    values.put("status", status);
    	    values.put("type", type);
    	    values.put("reply_path_present", reply_path_present);
    	    values.put("subject", subject);
    	    values.put("body", body);
    	    values.put("service_center", service_center);
    	    values.put("locked", locked);
    	    
    	    mDB.beginTransaction();
            if (mDB.insert("sms", "", values) < 0) {
            	fRet = false;
                Log.e(TAG, "Error inserting row in deleted folder" + values.toString());
            }
            else {
	        	// Only marking the transaction successful commits it; without this endTransaction
	        	// rolls the insert back.
	        	mDB.setTransactionSuccessful();
				Log.d(TAG, "Successfully added row in deleted folder");
            }
            mDB.endTransaction();
    	}
    	else {
    		fRet = false;
    	}
		return fRet;
	}
    
    public boolean deleteItem(int id) {
    	Log.d(TAG, "SmsDeletedFolder::deleteItem");
        boolean fRet = true;
        if (null != mDB) {
            mDB.beginTransaction();
            // Deleting zero rows, such as for an id that was never added, counts as failure and
            // the transaction is ended without commit.
            if (mDB.delete("sms", BaseColumns._ID + "=?", new String[]{String.valueOf(id)}) == 0)     {
    			Log.d(TAG, "SmsDeletedFolder::deleteItem failed id = " + id);
            	fRet = false;
            }
            else {
            	Log.d(TAG, "SmsDeletedFolder::deleteItem successful id = " + id);
                mDB.setTransactionSuccessful();
            }
            mDB.endTransaction();
    	}
    	else {
    		fRet = false;
    	}
		return fRet;
	}
    
    public Cursor getAllItems() {
    	Log.d(TAG, "SmsDeletedFolder::getAllItems");
    	// Returns every stored row; null means no database is open.
    	return null == mDB ? null : mDB.query("sms", null, null, null, null, null, null);
	}
    
    public Cursor getAllItemsGreaterThan(int id) {
    	Log.d(TAG, "SmsDeletedFolder::getAllItemsGreaterThan");
    	// Returns rows whose _id is above the given one, e.g. 10 yields 11, 12 and later ids.
    	return null == mDB ? null : mDB.query("sms", null, BaseColumns._ID + ">?", new String[]{String.valueOf(id)}, null, null, null, null);
	}
    
    public Cursor getItemById(int id) {
    	Log.d(TAG, "SmsDeletedFolder::getItemById");
		// At most one row, since _id is the primary key; an empty cursor means the id is not
		// stored.
		return null == mDB ? null : mDB.query("sms", null, BaseColumns._ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
	}
}
