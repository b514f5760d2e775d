package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Table trangrpm in database to hold the links between transcription operators and groups
 * 
 *
 */
public class WsTableTranGrpm extends WsTable {

	// Define database table name
	private static final String TABLE_NAME = "trangrpm";
    
	// Define database column names
	private static final String TGM_GROUP = "TGM_GROUP";	// group ID
	private static final String TGM_TRANID = "TGM_TRANID";	// tran id
	 
    
    // Define public properties that cooresponds to database column names
	public int	 mTGM_GROUP;
	public int	 mTGM_TRANID;
	 
	  		    
    /**
     * Use this method to create a new record for the group membership
     */
    public boolean Insert()
    {
        try
        {
            // Start inserting a new record
            // Create a data object and insert the data
            ContentValues myRecord = new ContentValues();
            myRecord.put(TGM_GROUP, mTGM_GROUP); 
            myRecord.put(TGM_TRANID, mTGM_TRANID); 

            // Keep the returned rowid, because Hydrate, Dehydrate and Delete locate the row by it.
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
            // Something is wrong, eat the exception and return false to indicate our unhappiness
            return false;
        }
    }
	   
	/**
	 * Call this to insert the data from the in memory objects to the database
	 * @return true for everything ok, otherwise false
	 */
	public boolean Dehydrate()
	{
		// Writes both ids over the row at mRowid and returns false when no row has that rowid.
		try {
			
			
			// Create a data object with the data
			ContentValues myRecord = new ContentValues();
            myRecord.put(TGM_GROUP, mTGM_GROUP); 
            myRecord.put(TGM_TRANID, mTGM_TRANID); 
			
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
		try 
		{
			
			// The order of this projection sets the indices read below: 0 group, 1 operator id.
			Cursor myCursor = WsAndroidDbAdapter.mDb.query(true, TABLE_NAME,
							new String[] {TGM_GROUP, TGM_TRANID},
							"rowid=" + mRowid, null,
							null, null, null, null);
			
			// With a null cursor both ids keep their current values, and true is still returned.
			if (myCursor != null)
			{
				// Move to the first element in the cursor
				myCursor.moveToFirst();
	
		        // Fill out the data object with the WsTableTrangrpm
	        	mTGM_GROUP = getInt(myCursor, 0, -1);
	        	mTGM_TRANID = getInt(myCursor, 1, -1);
	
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
	 * Use this method to delete the group membership
	 * @return true for success
	 */
	public boolean Delete()
	{
		try
		{
			// True only when a row with this rowid existed and was removed.
			return (WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

}
