package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Table trans in database to hold all the transcription operators that has a specified user's full name
 * 
 *
 */
public final class WsTableTrans extends WsTable {
	

	// Define database table name
	private static final String TABLE_NAME = "trans";
    
	// Define database column names
    private static final String T_ID = "T_ID";
    private static final String T_SURNAME = "T_SURNAME";
    private static final String T_FNAME = "T_FNAME";
    
    // Dictation system always has reserved rowid=0 user to represent it's own default setup
    public static final int TranSystemDefaultRowID = 0;

    // Define public properties that cooresponds to database column names
    public int mTID;
    public String mSurname;
    public String mFname;
    
    @Override
    public String toString()
    {
    	// An operator whose names were never set prints as "null null".
    	return mFname + " " + mSurname;
    }	  
    
	/**
	 * Use this method to create a new record for the transcription operator
	 */
	public boolean Insert()
	{
		// Insert never runs for row 0. The call reports success without writing and without
		// changing the dirty or hydrated flags.
		if (mRowid == TranSystemDefaultRowID)
		{
			// Illegal operation since 0 is always representing the system default
			// which is already stored in the database
			return true;
		}
		
		try 
		{
			
			// Start inserting a new record
			// Create a data object and insert the data
			ContentValues myRecord = new ContentValues();
			myRecord.put(T_ID, mTID);
			myRecord.put(T_SURNAME, mSurname);
			myRecord.put(T_FNAME, mFname);
			

			mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, myRecord);
			if (mRowid == -1)
				return false;
			
			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
			
			return true;

		}
		catch (Exception ex)
		{
			return false;
		}
		
	}
	   
	/**
	 * Call this to insert the data from the in memory objects to the database
	 * @return true for everything ok, otherwise false
	 */
	public boolean Dehydrate()
	{
		// The system default row is never overwritten from here, and true is returned without
		// saving.
		if (mRowid == TranSystemDefaultRowID)
		{
			// Illegal operation since 0 is always representing the system default
			// which is already stored in the database
			return true;
		}
		
		try {
			
			
			// Create a data object with the data
			ContentValues myRecord = new ContentValues();
			myRecord.put(T_ID, mTID);
			myRecord.put(T_SURNAME, mSurname);
			myRecord.put(T_FNAME, mFname);
			
			// Save the record
			boolean bUpdated = WsAndroidDbAdapter.mDb.update(TABLE_NAME, myRecord, "rowid=" + mRowid, null) > 0;
			
			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
 			
			return bUpdated;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	
	/**
	 * Call this to retrieve the data from the database to the in memory objects
	 * @return true for everything ok, otherwise false
	 */
	public boolean Hydrate()
	{
		
		// For row 0 the fields keep their in-memory values and the flags are not changed.
		if (mRowid == TranSystemDefaultRowID)
		{
			// Illegal operation since 0 is always representing the system default
			// which is already stored in the database.  Return true to treat it
			// as some kind of success at readthrough method
			return true;
		}
		
		try 
		{
			
			// The order of this projection sets the indices read below: 0 id, 1 surname, 2 first
			// name.
			Cursor myCursor = 
				WsAndroidDbAdapter.mDb.query(true, TABLE_NAME, new String[] {T_ID, T_SURNAME, T_FNAME},
								"rowid=" + mRowid, null,
								null, null, null, null);
			
			if (myCursor != null)
			{
				// Move to the first element in the cursor
				myCursor.moveToFirst();
	
		        // Fill out the data object with the WsTableTrans
				mTID = getInt(myCursor, 0, -1);
				mSurname = getString(myCursor, 1, "");
				mFname = getString(myCursor, 2, "");
	
				// Close the cursor and return
				myCursor.close();
			}
			
			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
			
			return true;

		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	
	
	/**
	 * Use this method to delete the item
	 * @return true for success
	 */
	public boolean Delete()
	{
		// Keeps the system default row in the table no matter what the caller asks.
		if (mRowid == TranSystemDefaultRowID)
		{
			// Illegal operation, we should never get here but limit the damage
			// if we did
			return true;
		}
		
		try 
		{
			return (WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
		} 
		catch (Exception ex) 
		{
			return false;
		}
	}
}
