/*
 * Opens device.db at version 1 and creates the device table on the first open; onUpgrade changes
 * nothing.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The saved cameras: table device, columns in the order SQLiteCMD reads them. */
public class SQLite extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "device.db";
	private static final int DATABASE_VERSION = 1;

	public SQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps a deleted row's _ID from being handed out again.
		db.execSQL("CREATE TABLE device (_ID INTEGER PRIMARY KEY AUTOINCREMENT, DeviceSSID TEXT, DevicePwd TEXT, DeviceAuthType INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
