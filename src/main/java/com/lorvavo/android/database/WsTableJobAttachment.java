/*
 * Maps one row of the attachment table, linked to a job through JOBID, to fields and back. Insert
 * stores the new rowid in mRowid. Hydrate and Delete act on the row at mRowid. Dehydrate updates
 * it, or inserts when no row exists yet. Each operation logs any exception under the "lorvavo" tag
 * and returns false.
 */
package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

public class WsTableJobAttachment extends WsTable{
    private static final String TABLE_NAME = "attachment";

    private static final String JOBID = "JOBID";
    private static final String ATTACHTYPE = "ATTACHTYPE";
    private static final String FILEEXT = "FILEEXT";
    private static final String NOTE = "NOTE";


    private static final String TAG = "lorvavo";


    /**
     * Holds the job id that links this attachment to its job, written to the JOBID column.
     */
    public int mJobID=0;
    public int mAttachType = 0;
    public String mFileExt;
    public String mNote;
   

    public WsTableJobAttachment() {
    }

    @Override
    public boolean Insert() {
        try {
            ContentValues initialValues = new ContentValues();

            initialValues.put(JOBID, mJobID);
            initialValues.put(ATTACHTYPE, mAttachType);
            initialValues.put(FILEEXT, mFileExt);
            initialValues.put(NOTE, mNote);

            // insert returns -1 without throwing when the row cannot be added, so mRowid can be -1;
            // this then returns false.
            mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, initialValues);
            if (mRowid == -1) return false;

            mDirty = false;
            mHydrated = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean Dehydrate() {
        // An mRowid below 1 means no saved row exists yet, for example 0 on a new object or -1
        // after a failed insert, so this inserts instead of updating.
        if (mRowid < 1) return Insert();

        try {
            boolean result = false;

            ContentValues initialValues = new ContentValues();

            initialValues.put(JOBID, mJobID);
            initialValues.put(ATTACHTYPE, mAttachType);
            initialValues.put(FILEEXT, mFileExt);
            initialValues.put(NOTE, mNote);

            // Returns true only when the update changed at least one row; the flags below are set
            // either way.
            result = WsAndroidDbAdapter.mDb.update(TABLE_NAME, initialValues, "rowid=" + mRowid, null) > 0;

            mDirty = false;
            mHydrated = true;
            return result;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean Hydrate() {
        try {

            // The column order JOBID, ATTACHTYPE, FILEEXT, NOTE is the index order 0 to 3 read
            // below. A null cursor leaves the fields unchanged but still returns true.
            Cursor c = WsAndroidDbAdapter.mDb.query(true, TABLE_NAME, new String[] {JOBID, ATTACHTYPE, FILEEXT, NOTE, },
                    "rowid=" + mRowid , null, null, null, null,
                    null);

            if (c != null) {
                c.moveToFirst();
                mJobID = getInt(c,0,-1);
                mAttachType = getInt(c,1,-1);
                mFileExt = getString(c,2, "");
                mNote = getString(c,3, "");
                c.close();
            }

            mDirty = false;
            mHydrated = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    @Override
    public boolean Delete() {
        boolean result = false;

        try {
            // Returns true when at least one row was deleted; mRowid keeps its value afterwards.
            int r = WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid , null);
            if (r > 0) result = true;
        }catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

}
