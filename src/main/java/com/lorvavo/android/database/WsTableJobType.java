package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Table jobtype in database to hold all the job types that are setup on the server
 *
 */
public final class WsTableJobType extends WsTable {
	
	// Define database table name
	private static final String TABLE_NAME = "jobtype";
    
	// Define database column names
    private static final String JT_ID = "JT_ID";
    private static final String JT_DESC = "JT_DESC";
    private static final String JT_UDESC0 = "JT_UDESC0";
    private static final String JT_UDESC1 = "JT_UDESC1";
    private static final String JT_UDESC2 = "JT_UDESC2";
    private static final String JT_UDESC3 = "JT_UDESC3";
    private static final String JT_UDESC4 = "JT_UDESC4";
    private static final String JT_UTYPE0 = "JT_UTYPE0";
    private static final String JT_UTYPE1 = "JT_UTYPE1";
    private static final String JT_UTYPE2 = "JT_UTYPE2";
    private static final String JT_UTYPE3 = "JT_UTYPE3";
    private static final String JT_UTYPE4 = "JT_UTYPE4";
    private static final String JT_ULEN0 = "JT_ULEN0";
    private static final String JT_ULEN1 = "JT_ULEN1";
    private static final String JT_ULEN2 = "JT_ULEN2";
    private static final String JT_ULEN3 = "JT_ULEN3";
    private static final String JT_ULEN4 = "JT_ULEN4";
    private static final String JT_UMASK0 = "JT_UMASK0";
    private static final String JT_UMASK1 = "JT_UMASK1";
    private static final String JT_UMASK2 = "JT_UMASK2";
    private static final String JT_UMASK3 = "JT_UMASK3";
    private static final String JT_UMASK4 = "JT_UMASK4";
    private static final String JT_REVIEWF = "JT_REVIEWF";

    
    // Define public properties that cooresponds to database column names
    public int mJobTypeID = 0;
    public String mJobTypeDesc;
    
    public int mReviewF = 0;
    /**
     * There are five user field slots, and the same index in each array describes the same field.
     */
    public String[] mUserDesc = new String[5];
    public String[] mUserType = new String[5];
    public String[] mUserMask = new String[5];
    public int[] mUserLength = new int[5];
    /**
     * True only when the second user description is non-empty. Hydrate and Dehydrate recompute it
     * from mUserDesc[1].
     */
    public boolean mTwoUserFields = true;

    
    
	@Override
	public String toString() {
		// Returns null until a description is set or loaded.
		return mJobTypeDesc;
	}
	
	/**
	 * Use this method to create a new record for the internal rowid, could also insert template data
	 */
	public boolean Insert()
	{
		try
		{
			// Start inserting a new record
			ContentValues args = new ContentValues();
			args.put(JT_ID, mJobTypeID); 
			args.put(JT_DESC, mJobTypeDesc); 
			args.put(JT_UDESC0, mUserDesc[0]); 
			args.put(JT_UDESC1, mUserDesc[1]); 
			args.put(JT_UDESC2, mUserDesc[2]); 
			args.put(JT_UDESC3, mUserDesc[3]); 
			args.put(JT_UDESC4, mUserDesc[4]); 
			args.put(JT_UTYPE0, mUserType[0]); 
			args.put(JT_UTYPE1, mUserType[1]); 
			args.put(JT_UTYPE2, mUserType[2]); 
			args.put(JT_UTYPE3, mUserType[3]); 
			args.put(JT_UTYPE4, mUserType[4]); 
			args.put(JT_ULEN0, mUserLength[0]); 
			args.put(JT_ULEN1, mUserLength[1]); 
			args.put(JT_ULEN2, mUserLength[2]); 
			args.put(JT_ULEN3, mUserLength[3]); 
			args.put(JT_ULEN4, mUserLength[4]); 
			args.put(JT_UMASK0, mUserMask[0]); 
			args.put(JT_UMASK1, mUserMask[1]); 
			args.put(JT_UMASK2, mUserMask[2]); 
			args.put(JT_UMASK3, mUserMask[3]); 
			args.put(JT_UMASK4, mUserMask[4]); 
			args.put(JT_REVIEWF, mReviewF);
			
			// The returned rowid is what Hydrate, Dehydrate and Delete later use to find this row.
			mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, args);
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
		try {
			
			boolean bUpdated = false;
			
			// Fill out the job type record
			ContentValues args = new ContentValues();
			args.put(JT_ID, mJobTypeID); 
			args.put(JT_DESC, mJobTypeDesc); 
			args.put(JT_UDESC0, mUserDesc[0]); 
			args.put(JT_UDESC1, mUserDesc[1]); 
			args.put(JT_UDESC2, mUserDesc[2]); 
			args.put(JT_UDESC3, mUserDesc[3]); 
			args.put(JT_UDESC4, mUserDesc[4]); 
			args.put(JT_UTYPE0, mUserType[0]); 
			args.put(JT_UTYPE1, mUserType[1]); 
			args.put(JT_UTYPE2, mUserType[2]); 
			args.put(JT_UTYPE3, mUserType[3]); 
			args.put(JT_UTYPE4, mUserType[4]); 
			args.put(JT_ULEN0, mUserLength[0]); 
			args.put(JT_ULEN1, mUserLength[1]); 
			args.put(JT_ULEN2, mUserLength[2]); 
			args.put(JT_ULEN3, mUserLength[3]); 
			args.put(JT_ULEN4, mUserLength[4]); 
			args.put(JT_UMASK0, mUserMask[0]); 
			args.put(JT_UMASK1, mUserMask[1]); 
			args.put(JT_UMASK2, mUserMask[2]); 
			args.put(JT_UMASK3, mUserMask[3]); 
			args.put(JT_UMASK4, mUserMask[4]); 
			args.put(JT_REVIEWF, mReviewF);

			
			// Matches by rowid, so mRowid must come from Insert or an earlier load. The result is
			// false when no row matched.
			bUpdated = WsAndroidDbAdapter.mDb.update(TABLE_NAME, args, "rowid=" + mRowid, null) > 0;
			
			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
 			
 			// A null and an empty second description both count as no second user field.
 			if (mUserDesc[1] == null)
 			{
 				mTwoUserFields = false;
 			}
 			else
 			{
 				if (mUserDesc[1].length() > 0)
 				{
 					mTwoUserFields = true;
 				}
 				else
 				{
 					mTwoUserFields = false;
 				}
 			}
			
			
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
		try {
			
			// The order of this projection sets the indices read below: 0 id, 1 description, 2-6
			// descriptions, 7-11 types, 12-16 lengths, 17-21 masks, 22 review flag. Reordering it
			// shifts every read.
			Cursor myCursor = 
				WsAndroidDbAdapter.mDb.query(true, TABLE_NAME, 
						new String[] {JT_ID, JT_DESC, JT_UDESC0, JT_UDESC1, JT_UDESC2, JT_UDESC3, JT_UDESC4, JT_UTYPE0, JT_UTYPE1, 
						JT_UTYPE2, JT_UTYPE3, JT_UTYPE4, JT_ULEN0, JT_ULEN1, JT_ULEN2, JT_ULEN3, 
						JT_ULEN4, JT_UMASK0, JT_UMASK1, JT_UMASK2, JT_UMASK3, JT_UMASK4, JT_REVIEWF},
								"rowid=" + mRowid, null,
								null, null, null, null);
			
			// With a null cursor the fields keep their current values, and the method still
			// returns true.
			if (myCursor != null)
			{
				// Move to the first element in the cursor
				myCursor.moveToFirst();

				mJobTypeID = getInt(myCursor, 0, -1);
				mJobTypeDesc = getString(myCursor, 1, "");
				
				// Hydrate reads the columns by position, so index i of every user array is one
				// field. For example, mUserLength[3] comes from column 3 + 12 = 15, which is
				// JT_ULEN3.
				for (int i=0; i<5; i++)
				{
					mUserDesc[i] = getString(myCursor, i+2, "");
				}
				for (int i=0; i<5; i++)
				{
					mUserType[i] = getString(myCursor, i+7, "");
				}
				for (int i=0; i<5; i++)
				{
					mUserLength[i] = getInt(myCursor, i+12, -1);
				}
				for (int i=0; i<5; i++)
				{
					mUserMask[i] = getString(myCursor, i+17, "");
				}
				mReviewF = getInt(myCursor, 22, 0);
				
				myCursor.close();

			}

			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
 			
 			if (mUserDesc[1] == null)
 			{
 				mTwoUserFields = false;
 			}
 			else
 			{
 				if (mUserDesc[1].length() > 0)
 				{
 					mTwoUserFields = true;
 				}
 				else
 				{
 					mTwoUserFields = false;
 				}
 			}
 			
			return true;
			
		} 
		catch (Exception e) 
		{
			return false;
		}
	}

	
	
	/**
	 * Use this method to delete the database item
	 * @return true for success
	 */
	public boolean Delete()
	{
		try {
			
			return (WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
			
		} 
		catch (Exception ex) 
		{
			return false;
		}
	}
	
	
	
	//
	// Helper functions
	//
	
	
	public int getNumberOfUserFields()
	{
		// Counts the leading non-empty descriptions and stops at the first null or empty one, so
		// {"A", "B", "", "C", "D"} gives 2.
		for (int i=0; i<5; i++)
		{
			if (mUserDesc[i] == null)
			{
				return i;
			}
			
			if (mUserDesc[i].length() < 1)
			{
				return i;
			}
		}
		
		// Reached only when all five descriptions are non-empty.
		return 5;
	}
	
}
