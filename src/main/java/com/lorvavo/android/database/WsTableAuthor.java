/*
 * Maps one row of the Author table to public fields and moves it to and from the shared database
 * handle in WsAndroidDbAdapter. Rows are found by SQLite rowid, held in mRowid, which is -1 until
 * Insert succeeds or a caller sets it. Hydrate reads the row for that rowid, Dehydrate writes the
 * fields back, and Dehydrate falls back to Insert while no rowid is known.
 */
package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

public final class WsTableAuthor extends WsTable {
	private static final String TABLE_NAME = "Author";
	public int mAID;
	public String mSeccode;
	public String mSurname;
	public String mFname;
	public String mTitle;
	public int mDept;
	
    // Table specific constants
	private static final String A_ID = "A_ID";
    private static final String A_SECCODE = "A_SECCODE";
    private static final String A_SURNAME = "A_SURNAME";
    private static final String A_FNAME = "A_FNAME";
    private static final String A_TITLE = "A_TITLE";
    private static final String A_DEPT = "A_DEPT";

	public boolean Insert( ) {
		try {
			// A null title becomes an empty string before the first insert, so the stored column
			// holds "" rather than NULL.
			if( mTitle == null ) {
				mTitle = "";
			}
			ContentValues values = new ContentValues();
			values.put(A_ID, mAID);
			values.put(A_SECCODE, mSeccode);
			values.put(A_SURNAME, mSurname);
			values.put(A_FNAME, mFname);
			values.put(A_TITLE, mTitle);
			values.put(A_DEPT, mDept);
			// SQLiteDatabase.insert returns -1 rather than throwing on failure. mRowid then stays
			// below 1, Insert returns false, and the next Dehydrate attempts another insert.
			mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, values);
			if( mRowid == -1 )
				return false;
			mDirty = false;
			mHydrated = true;
		} catch (Exception e) {
			return false;
		}
		return true;
	}	

	public boolean Dehydrate( ) {
		// A rowid below 1, including the initial -1, means the record was never stored, so it is
		// inserted instead of updated.
		if( mRowid < 1 ) {
			return Insert( );
		}
	    try {
	        ContentValues values = new ContentValues();
	        values.put(A_ID, mAID);
	        values.put(A_SECCODE, mSeccode);
	        values.put(A_SURNAME, mSurname);
	        values.put(A_FNAME, mFname);
	        values.put(A_TITLE, mTitle);
	        values.put(A_DEPT, mDept);
	        // The where clause reads, for example, "rowid=12". update returns the count of changed
	        // rows, so false means no row had that rowid.
	        int rVal = WsAndroidDbAdapter.mDb.update(TABLE_NAME, values, KEY_ROWID + "=" + mRowid, null);
	        mDirty = false;
			mHydrated = true;
	        return (rVal > 0);
	    } catch (Exception e) {
	        return false;
	    }
	}
	
	public boolean Hydrate( ) {
	    try {
	        Cursor cursor =
	                WsAndroidDbAdapter.mDb.query(true, TABLE_NAME, new String[] {
	                	A_ID, A_SECCODE, A_SURNAME, A_FNAME, A_TITLE, A_DEPT }, KEY_ROWID + "=" + mRowid, null,
	                        null, null, null, null);
	        if (cursor != null) {
	            cursor.moveToFirst();

				// If no row matches, the cursor has no current row. The getters catch the read
				// error and return their defaults (-1 or ""), and Hydrate still returns true.
				mAID = getInt( cursor, 0, -1 );
				mSeccode = getString( cursor, 1, "" );
				mSurname = getString( cursor, 2, "" );
				mFname = getString( cursor, 3, "" );
				mTitle = getString( cursor, 4, "" );
				mDept = getInt( cursor, 5, -1 );
	            
	            cursor.close();
	        }
	        mDirty = false;
			mHydrated = true;
	        return true;
	    } catch (Exception e) {
	    	return false;
	    }
	}

    public boolean Delete( ) {
    	try {
    		int rVal = WsAndroidDbAdapter.mDb.delete( TABLE_NAME, KEY_ROWID + "=" + mRowid, null );
    		if( rVal > 0 ) {
    			return true;
    		}
    	} catch (Exception e) {
    		
    	}
    	return false;
    }

}
