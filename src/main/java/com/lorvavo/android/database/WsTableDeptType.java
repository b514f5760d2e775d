package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Stores one depttype row that links a department id, a job type and a value named DT_TRANGRP,
 * addressed by SQLite rowid through WsAndroidDbAdapter.mDb. Insert fills mRowid, and Hydrate,
 * Dehydrate and Delete each select their row with a "rowid=N" clause built from it.
 */
public class WsTableDeptType extends WsTable {
	private static final String TABLE_NAME = "depttype";
	public int mDT_DEPTID = 0;
	public int mDT_JOBTYPE = 0;
	public int mDT_TRANGRP = 0;

	// Table specific constants
	private static final String DT_DEPTID = "DT_DEPTID";
	private static final String DT_JOBTYPE = "DT_JOBTYPE";
	private static final String DT_TRANGRP = "DT_TRANGRP";

	public boolean Insert() {
		try {
			ContentValues values = new ContentValues();
			values.put(DT_DEPTID, mDT_DEPTID);
			values.put(DT_JOBTYPE, mDT_JOBTYPE);
			values.put(DT_TRANGRP, mDT_TRANGRP);
			// On insert failure mRowid becomes -1 and Insert returns false.
			mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, values);
			if (mRowid == -1)
				return false;
			mDirty = false;
			mHydrated = true;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean Dehydrate() {
		try {
			ContentValues values = new ContentValues();
			values.put(DT_DEPTID, mDT_DEPTID);
			values.put(DT_JOBTYPE, mDT_JOBTYPE);
			values.put(DT_TRANGRP, mDT_TRANGRP);
			// This only updates. A record that was never inserted has mRowid -1, matches no row
			// and returns false.
			int rVal = WsAndroidDbAdapter.mDb.update(TABLE_NAME, values,
					KEY_ROWID + "=" + mRowid, null);
			mDirty = false;
			mHydrated = true;
			return (rVal > 0);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean Hydrate() {
		try {
			Cursor cursor = WsAndroidDbAdapter.mDb.query(true, TABLE_NAME,
					new String[] { DT_DEPTID, DT_JOBTYPE, DT_TRANGRP },
					KEY_ROWID + "=" + mRowid, null, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				// Columns are read by their position in the projection above, so the indexes must
				// follow its order. Missing or NULL values become -1.
				mDT_DEPTID = getInt(cursor, 0, -1);
				mDT_JOBTYPE = getInt(cursor, 1, -1);
				mDT_TRANGRP = getInt(cursor, 2, -1);

				cursor.close();
			}
			mDirty = false;
			mHydrated = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean Delete() {
		try {
			int rVal = WsAndroidDbAdapter.mDb.delete(TABLE_NAME, KEY_ROWID
					+ "=" + mRowid, null);
			// A zero count means no row had this rowid, and that is reported as false, the same as
			// a caught error.
			if (rVal > 0) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

}
