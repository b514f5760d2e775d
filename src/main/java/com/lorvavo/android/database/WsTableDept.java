package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Holds one row of the dept table, a numeric id and a description, and reads, writes and removes
 * it by SQLite rowid through WsAndroidDbAdapter.mDb. Unlike the author record, Dehydrate here only
 * updates, so a new record must go through Insert first.
 */
public final class WsTableDept extends WsTable {
	private static final String TABLE_NAME = "dept";
    public int mDeptID = 0;
	public String mDeptDesc;

    // Table specific constants
    private static final String D_ID = "D_ID";
    private static final String D_DESC = "D_DESC";
    
    @Override
    public String toString() {
    	// The string form is the description alone, which is null until it is set or hydrated.
    	return mDeptDesc;
    }
    
	public boolean Insert( ) {
		try {
			ContentValues values = new ContentValues();
			values.put(D_ID, mDeptID);
			values.put(D_DESC, mDeptDesc);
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
	    try {
	        ContentValues values = new ContentValues();
	        values.put(D_ID, mDeptID);
	        values.put(D_DESC, mDeptDesc);
	        // While mRowid is still -1 no row matches, update returns 0 and Dehydrate returns
	        // false. mDirty is cleared in either case.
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
	                	D_ID, D_DESC, }, KEY_ROWID + "=" + mRowid, null,
	                        null, null, null, null);
	        if (cursor != null) {
	            cursor.moveToFirst();

	            mDeptID = getInt( cursor, 0, -1 );
	            mDeptDesc = getString( cursor, 1, "" );
	            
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
    		// Returns true only when at least one row with this rowid was removed. Database errors
    		// are caught and also give false.
    		int rVal = WsAndroidDbAdapter.mDb.delete( TABLE_NAME, KEY_ROWID + "=" + mRowid, null );
    		if( rVal > 0 ) {
    			return true;
    		}
    	} catch (Exception e) {
    		
    	}
    	return false;
    }

}
