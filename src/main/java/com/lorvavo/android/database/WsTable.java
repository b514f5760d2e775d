package com.lorvavo.android.database;

import android.database.Cursor;

import java.util.Date;

/**
 * Base class for database table records.
 */
public abstract class WsTable {
	public static final String KEY_ROWID = "rowid";
	/**
	 * -1 marks a record not yet inserted. Author's Dehydrate treats any rowid below 1 as needing
	 * an insert.
	 */
	public long mRowid = -1;
	public boolean mHydrated;
	public boolean mDirty;

	public WsTable() {
		mRowid = -1;
	}

	/**
	 * Get int value from cursor
	 * 
	 * @param cursor
	 * @param index
	 * @param defVal
	 * @return
	 */
	public int getInt(Cursor cursor, int index, int defVal) {
		// Only update if valid data
		int iValue = defVal;
		// Any cursor error, such as a bad index or no current row, is swallowed and defVal is
		// returned instead.
		try {
			if (cursor.isNull(index) == false) {
				iValue = cursor.getInt(index);
			}
		} catch (Exception e) {
		}

		return iValue;
	}

	/**
	 * Get String value from cursor
	 * 
	 * @param cursor
	 * @param index
	 * @param defVal
	 * @return
	 */
	public String getString(Cursor cursor, int index, String defVal) {
		// Only update if valid data
		String strVal = defVal;
		try {
			if (cursor.isNull(index) == false) {
				strVal = cursor.getString(index);
			}
		} catch (Exception e) {
		}

		return strVal;
	}

	/**
	 * Date utilized for DB
	 * 
	 * @param date
	 * @return
	 */
	public long getDateTime(Date date) {
		// A null date is stored as 0, and getDBDate reads 0 back as null, so null round-trips. A
		// date at exactly epoch 0 also comes back as null.
		if (date == null) {
			// Return NULL for database
			return 0;
		}
		return date.getTime();
	}

	/**
	 * Get date / time value from cursor
	 * 
	 * @param cursor
	 * @param index
	 * @return
	 */
	public Date getDBDate(Cursor cursor, int index) {

		// Only update if valid data
		Date val = null;
		try {
			if (cursor.isNull(index) == false) {
				long time = cursor.getLong(index);
				if (time == 0) {
					val = null;
				} else {
					val = new Date(time);
				}
			}
		} catch (Exception e) {
			val = null;
		}

		return val;
	}

	public abstract boolean Insert();

	public abstract boolean Dehydrate();

	public abstract boolean Hydrate();

	public abstract boolean Delete();
}
