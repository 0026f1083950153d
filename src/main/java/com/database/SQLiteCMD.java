/*
 * Stores and reads Wi-Fi style device entries (SSID, password, auth type) in a "device" table
 * through the helper class SQLite. The constructor replaces the static helper, so every instance
 * uses the helper of the most recently created one. Most methods open a database from that helper,
 * run one query or change, and then close the helper. The two update methods instead keep a local
 * handle and leave the helper open.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SQLiteCMD {

	private static final String TAG = "SQLite CMD";
	private static SQLite sqlHelper;
	private static SQLiteDatabase db;

	public SQLiteCMD(Context ctx) {
		sqlHelper = new SQLite(ctx);
	}

	/**
	 * Changes the SSID of every row whose password equals pwd. Returns true whenever no exception
	 * is thrown, even if no row matched, because the update count is not checked.
	 */
	public boolean updateSsid(String pwd, String ssid) {
		boolean result;
		try {
			ContentValues newSSID = new ContentValues();
			newSSID.put("DeviceSSID", ssid);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			db.update("device", newSSID, "DevicePwd=?",
					new String[] { String.valueOf(pwd) });
			result = true;
		} catch (Exception e) {
			Log.d(TAG, "Updata Exception =" + e.toString());
			result = false;
		}
		return result;
	}

	/**
	 * Mirror of updateSsid: rows are matched by SSID and their password is replaced.
	 */
	public boolean updatePwd(String ssid, String pwd) {
		boolean result;
		try {
			ContentValues newPwd = new ContentValues();
			newPwd.put("DevicePwd", pwd);
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			db.update("device", newPwd, "DeviceSSID=?",
					new String[] { String.valueOf(ssid) });
			result = true;
		} catch (Exception e) {
			Log.d(TAG, "Updata Exception =" + e.toString());
			result = false;
		}
		return result;
	}

	public String[] getColumnName() {
		db = sqlHelper.getReadableDatabase();
		Cursor mcursor = db.rawQuery("SELECT * FROM device", null);
		String[] result = mcursor.getColumnNames();
		mcursor.close();
		sqlHelper.close();
		return result;
	}

	/**
	 * Despite the parameter name, rows are matched on DeviceSSID; returns true only if at least
	 * one row was deleted.
	 */
	public boolean deleteRowInDeviceName(String DeviceName) {
		boolean result = false;
		db = sqlHelper.getWritableDatabase();
		if (db.delete("device", "DeviceSSID=?",
				new String[] { String.valueOf(DeviceName) }) > 0) {
			result = true;
		}
		sqlHelper.close();
		return result;
	}

	public void clearAllTable() {
		db = sqlHelper.getWritableDatabase();
		db.delete("device", null, null);
		sqlHelper.close();
	}

	public void savaDevice(String deviceSSID, String DevicePwd, int AuthType) {
		db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("DeviceSSID", deviceSSID);
		cv.put("DevicePwd", DevicePwd);
		cv.put("DeviceAuthType", AuthType);
		db.insert("device", null, cv);
		sqlHelper.close();
	}

	public int getCount() {
		int result = 0;
		db = sqlHelper.getReadableDatabase();
		Cursor mcursor = db.rawQuery("SELECT * FROM device", null);
		result = mcursor.getCount();
		mcursor.close();
		sqlHelper.close();
		return result;
	}

	/**
	 * Reads the column at position index from every row in query order; an empty table yields an
	 * empty array.
	 */
	public String[] getAllColumnInIndex(int index) {
		String results[] = null;

		db = sqlHelper.getReadableDatabase();
		Cursor mcursor = db.rawQuery("SELECT * FROM device", null);
		mcursor.moveToFirst();
		int size = mcursor.getCount();
		results = new String[size];

		for (int i = 0; i < size; i++) {
			results[i] = mcursor.getString(index);
			mcursor.moveToNext();
		}

		mcursor.close();
		sqlHelper.close();
		return results;
	}

	public String[] getAllRowsInIndex(int index) {
		String result[] = new String[2];

		db = sqlHelper.getReadableDatabase();
		Cursor mcursor = db.rawQuery("SELECT * FROM device", null);
		// The cursor starts before the first row, so moving by index + 1 lands on row index; for
		// example, index 0 moves by 1 onto the first row.
		mcursor.move(index + 1);
		result[0] = mcursor.getString(1);// SSID
		result[1] = mcursor.getString(2);// PWD
		mcursor.close();
		sqlHelper.close();
		return result;
	}

	public String mSearch(String ColumnName, String Pwd, String SearchColumn) {
		String str = "";
		db = sqlHelper.getReadableDatabase();
		// ColumnName is placed into the selection text as given, while Pwd is bound as its
		// argument. Only the first matching row is read, and an empty string is returned when
		// nothing matches.
		Cursor mCursor = db.query("device", new String[] {
				"_ID", "DeviceSSID", "DevicePwd",
				"DeviceAuthType" }, ColumnName + "=?",
				new String[] { String.valueOf(Pwd) }, null, null, null, null);
		if (mCursor.getCount() != 0) {
			mCursor.moveToFirst();
			str = mCursor.getString(mCursor.getColumnIndex(SearchColumn));
		}
		mCursor.close();
		sqlHelper.close();
		return str;
	}
}
