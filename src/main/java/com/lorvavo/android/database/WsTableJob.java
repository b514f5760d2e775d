/*
 * Maps one row of the job table to public fields and back, and answers questions that depend on
 * the job's job type, department and settings. Insert writes a new row and stores its rowid in
 * mRowid. Hydrate, Dehydrate and Delete then read, update and remove that same row by mRowid, so
 * Insert or an assigned mRowid must come first. CheckDeptJobtypeTranValid corrects department, job
 * type and transcription type against lookup tables and settings, then saves through Dehydrate.
 * The review field, user-field count, mandatory-field and key-field checks look up the job type
 * row on each call; mTwoUserFields is the only job-type value kept on the object, and
 * UpdateTwoUserFields refreshes it.
 */
package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.util.WsConvert;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class WsTableJob extends WsTable {
    private static final String TABLE_NAME = "job";

    public int mUploadRetCode;

    public JobUploadPercentage mJobUploadPercentage = null;
    /**
     * Atomic so one thread can set the percentage while another reads it, without locking;
     * SetUploadPercentage also logs each value it sets.
     */
    private final AtomicInteger mUploadPercentage = new AtomicInteger(0);
    public AtomicBoolean mUploading = new AtomicBoolean(false);

    public void SetUploadPercentage(int value) {
        mUploadPercentage.set(value);
        Log.i("lorvavo", "SetUploadPercentage:" + value);
    }

    public int GetUploadPercentage() {
        return mUploadPercentage.get();
    }

    public int mLocalStatus;
    public int mJobStatus;
    public int mJobNumber;
    public int mAuthor;
    public int mTrans;
    public int mDept;
    /**
     * Private so that changes go through setNewJobType, which keeps mTwoUserFields in step with
     * the job type.
     */
    private int mJobType;
    public int mPriority;
    public int mLength;

    /**
     * Five slots: index q is stored in column J_USER(q+1), and the job type's mUserDesc[q]
     * describes slot q.
     */
    public String[] mUsers = new String[5];
    public String mNotes = null;
    public String mSource = "9";
    public Date mCRDate = null;
    public Date mCLDate = null;
    public Date mREDate = null;
    public Date mTRDate = null;
    public Date mCODate = null;
    public Date mSTDate = null;

    public int mAttachments = 0;
    public String mSRtext = null;
    public int mSRStatus = 0;

    public String mAuthorName = null;
    public boolean mChecked = false;


    /**
     * Not stored in the table; it is derived from the job type row by UpdateTwoUserFields.
     */
    public boolean mTwoUserFields = false;

    public int mWavFileType = WsGlobal.WS_AUDIO_FILE_TYPE_NONE;

    // Attachments
    public ArrayList<WsTableJobAttachment> mJobAttachments = new ArrayList<WsTableJobAttachment>();


    private static final String J_LOCALSTATUS = "J_LOCALSTATUS";
    private static final String J_STATUS = "J_STATUS";
    private static final String J_JNUMBER = "J_JNUMBER";
    private static final String J_AUTHOR = "J_AUTHOR";
    private static final String J_TRANS = "J_TRANS";
    private static final String J_DEPT = "J_DEPT";
    private static final String J_JOBTYPE = "J_JOBTYPE";
    private static final String J_PRIORITY = "J_PRIORITY";
    private static final String J_LENGTH = "J_LENGTH";
    private static final String J_USER1 = "J_USER1";
    private static final String J_USER2 = "J_USER2";
    private static final String J_USER3 = "J_USER3";
    private static final String J_USER4 = "J_USER4";
    private static final String J_USER5 = "J_USER5";
    private static final String J_NOTES = "J_NOTES";
    private static final String J_SOURCE = "J_SOURCE";

    // created
    private static final String J_CRDATE = "J_CRDATE";
    // closed
    private static final String J_CLDATE = "J_CLDATE";
    // returned
    private static final String J_REDATE = "J_REDATE";
    // transcribed
    private static final String J_TRDATE = "J_TRDATE";
    // completed
    private static final String J_CODATE = "J_CODATE";
    // number of attachments
    private static final String J_ATTACHMENTS = "J_ATTACHMENTS";
    // sent to server
    private static final String J_STDATE = "J_STDATE";
    private static final String J_SRTEXT = "J_SRTEXT";
    private static final String J_SRSTATUS = "J_SRSTATUS";


    /**
     * Writes every column, including the creation date, which Dehydrate never changes afterwards,
     * so the value in mCRDate at insert time is the one kept.
     */
    public boolean Insert() {

        try {
            ContentValues initialValues = new ContentValues();

            initialValues.put(J_LOCALSTATUS, mLocalStatus);
            initialValues.put(J_STATUS, mJobStatus);
            initialValues.put(J_JNUMBER, mJobNumber);
            initialValues.put(J_AUTHOR, mAuthor);
            initialValues.put(J_TRANS, mTrans);
            initialValues.put(J_DEPT, mDept);
            initialValues.put(J_JOBTYPE, mJobType);
            initialValues.put(J_PRIORITY, mPriority);
            initialValues.put(J_LENGTH, mLength);

            initialValues.put(J_USER1, mUsers[0]);
            initialValues.put(J_USER2, mUsers[1]);
            initialValues.put(J_USER3, mUsers[2]);
            initialValues.put(J_USER4, mUsers[3]);
            initialValues.put(J_USER5, mUsers[4]);

            initialValues.put(J_NOTES, mNotes);
            initialValues.put(J_SOURCE, mSource);
            initialValues.put(J_CRDATE, getDateTime(mCRDate));
            initialValues.put(J_CLDATE, getDateTime(mCLDate));
            initialValues.put(J_REDATE, getDateTime(mREDate));
            initialValues.put(J_TRDATE, getDateTime(mTRDate));
            initialValues.put(J_CODATE, getDateTime(mCODate));
            initialValues.put(J_ATTACHMENTS, mAttachments);
            initialValues.put(J_STDATE, getDateTime(mSTDate));
            initialValues.put(J_SRTEXT, mSRtext);
            initialValues.put(J_SRSTATUS, mSRStatus);

            // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added,
            // so mRowid is -1 in that case and this method returns false.
            mRowid = WsAndroidDbAdapter.mDb.insert(TABLE_NAME, null, initialValues);
            if (mRowid == -1)
                return false;

            // A freshly inserted row matches the fields exactly, so the object counts as loaded
            // and unchanged.
            mDirty = false;
            mHydrated = true;

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates the row at mRowid with all columns except J_CRDATE and returns true only when at
     * least one row changed. It does not insert, so with no saved row (mRowid never set by Insert)
     * it returns false. Any exception also returns false.
     */
    public boolean Dehydrate() {

        try {
            boolean result = false;

            ContentValues args = new ContentValues();

            args.put(J_LOCALSTATUS, mLocalStatus);
            args.put(J_STATUS, mJobStatus);
            args.put(J_JNUMBER, mJobNumber);
            args.put(J_AUTHOR, mAuthor);
            args.put(J_TRANS, mTrans);
            args.put(J_DEPT, mDept);
            args.put(J_JOBTYPE, mJobType);
            args.put(J_PRIORITY, mPriority);
            args.put(J_LENGTH, mLength);


            args.put(J_USER1, mUsers[0]);
            args.put(J_USER2, mUsers[1]);
            args.put(J_USER3, mUsers[2]);
            args.put(J_USER4, mUsers[3]);
            args.put(J_USER5, mUsers[4]);

            args.put(J_NOTES, mNotes);
            args.put(J_SOURCE, mSource);
            // the creation date is never updated
            args.put(J_CLDATE, getDateTime(mCLDate));
            args.put(J_REDATE, getDateTime(mREDate));
            args.put(J_TRDATE, getDateTime(mTRDate));
            args.put(J_CODATE, getDateTime(mCODate));

            args.put(J_ATTACHMENTS, mAttachments);
            args.put(J_STDATE, getDateTime(mSTDate));
            args.put(J_SRTEXT, mSRtext);
            args.put(J_SRSTATUS, mSRStatus);

            // The where clause is built from the numeric mRowid, so the update touches at most the
            // single row with that rowid.
            result = (WsAndroidDbAdapter.mDb.update(TABLE_NAME, args, "rowid=" + mRowid, null) > 0);
            // The flags are set even when the update matched no row; only the return value reports
            // that case.
            mDirty = false;
            mHydrated = true;
            return result;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Department is fixed first because the job type list is fetched for that department, and the
     * transcription type is then checked against both. Example: mDept 7 with no department row
     * while departments may change makes mDept the default department setting, parsed with -1 as
     * fallback; then if mJobType is not among the job types for that department, it becomes the
     * default job type setting.
     */
    public void CheckDeptJobtypeTranValid() {
        int tmpDept = 0, tmpJType = 0, tmptran = 0;
        boolean changed = false;

        WsTableDept wstableDept = null;
        ArrayList<WsTableJobType> arrJobType = null;


        //DEPT
        if (WsAndroidDbAdapter.canChangeDept()) {
            wstableDept = WsAndroidDbAdapter.getWsTableDept(mDept);
            if (wstableDept == null) {
                // default department setting
                mDept = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT).mSettingValue, -1);
                changed = true;
            }
        } else {
            // forced department setting
            tmpDept = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_DEPT).mSettingValue, -1);
            if (mDept != tmpDept) {
                mDept = tmpDept;
                changed = true;
            }
        }

        //Job Type
        if (WsAndroidDbAdapter.canChangeJobType()) {
            // Select job type from the value in the dept drop down
            arrJobType = WsAndroidDbAdapter.getJobTypesForDept(mDept);


            boolean foundOK = false;
            // The loop does not stop at the first match; foundOK only records whether any job type
            // of the department has this id.
            for (int c = 0; c < arrJobType.size(); c++) {
                if (arrJobType.get(c).mJobTypeID == this.mJobType) {
                    foundOK = true;
                }
            }


            // fall back to the default job type from the settings table
            if (!foundOK) {
                mJobType = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE).mSettingValue, -1);
                changed = true;
            }
        } else {
            // forced job type setting
            tmpJType = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE).mSettingValue, -1);
            if (this.mJobType != tmpJType) {
                this.mJobType = tmpJType;
                changed = true;
            }
        }

        //Transcription Type
        tmptran = WsAndroidDbAdapter.GetValidTranForDeptJobType(this.mTrans, mDept, getJobType());
        if (tmptran != mTrans) {
            mTrans = tmptran;
            changed = true;
        }
        //this will save the new dept,jobtype,transtype
        if (changed) {
            // The job type may have changed, so mTwoUserFields is refreshed before the save;
            // nothing is written when no value changed.
            UpdateTwoUserFields();
            Dehydrate();
        }
    }

    /**
     * Loads the row at mRowid. The column list order is the index order used by the getInt,
     * getString and getDBDate calls below, so adding or moving a column means renumbering every
     * index after it. Returns true even when the query gives a null cursor, leaving the fields
     * untouched; any exception returns false.
     */
    public boolean Hydrate() {
        try {

            Cursor jobCursor = WsAndroidDbAdapter.mDb.query(true, TABLE_NAME,
                    new String[]{J_LOCALSTATUS,        //0
                            J_STATUS,                 //1

                            J_JNUMBER,                //2
                            J_AUTHOR,                 //3

                            J_TRANS,                  //4
                            J_DEPT,                   //5

                            J_JOBTYPE,                //6
                            J_PRIORITY,               //7

                            J_LENGTH,                 //8

                            J_USER1,                  //9
                            J_USER2,                  //10
                            J_USER3,                  //11
                            J_USER4,                  //12
                            J_USER5,                  //13

                            J_NOTES,                  //14
                            J_SOURCE,                 //15

                            J_CRDATE,                 //16
                            J_CLDATE,                 //17
                            J_REDATE,                 //18
                            J_TRDATE,                 //19
                            J_CODATE,                 //20
                            J_ATTACHMENTS,            //21

                            J_STDATE,                 //22
                            J_SRTEXT,                 //23
                            J_SRSTATUS,               //24
                    }, "rowid=" + mRowid, null,
                    null, null, null, null);

            if (jobCursor != null) {
                jobCursor.moveToFirst();

                // Integer columns pass -1 as the fallback to getInt, except attachments and server
                // status, which pass 0.
                mLocalStatus = getInt(jobCursor, 0, -1);        //0
                mJobStatus = getInt(jobCursor, 1, -1);          //1

                mJobNumber = getInt(jobCursor, 2, -1);          //2
                mAuthor = getInt(jobCursor, 3, -1);             //3

                mTrans = getInt(jobCursor, 4, -1);              //4
                mDept = getInt(jobCursor, 5, -1);               //5

                mJobType = getInt(jobCursor, 6, -1);            //6
                mPriority = getInt(jobCursor, 7, -1);           //7

                mLength = getInt(jobCursor, 8, -1);             //8

                // Reads columns 9 to 13 into mUsers[0] to mUsers[4], with "" as the fallback
                // string.
                for (int user_counter = 0; user_counter < 5; user_counter++) {
                    mUsers[user_counter] = getString(jobCursor, 9 + user_counter, "");//9
                }

                mNotes = getString(jobCursor, 14, "");          //14
                mSource = getString(jobCursor, 15, "");         //15

                mCRDate = getDBDate(jobCursor, 16);             //16
                mCLDate = getDBDate(jobCursor, 17);             //17
                mREDate = getDBDate(jobCursor, 18);             //18
                mTRDate = getDBDate(jobCursor, 19);             //19
                mCODate = getDBDate(jobCursor, 20);             //20

                mAttachments = getInt(jobCursor, 21, 0);        //21

                mSTDate = getDBDate(jobCursor, 22);             //22
                mSRtext = getString(jobCursor, 23, "");         //23
                mSRStatus = getInt(jobCursor, 24, 0);           //24

                jobCursor.close();
            }

            mDirty = false;
            mHydrated = true;
            // mTwoUserFields is not a column, so it is recomputed from the loaded job type.
            UpdateTwoUserFields();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Removes the row at mRowid and returns true when at least one row was deleted; errors are
     * swallowed and give false. mRowid and the fields are left as they were.
     */
    @Override
    public boolean Delete() {
        boolean result = false;

        try {
            int r = WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null);
            if (r > 0)
                result = true;
        } catch (Exception e) {
        }

        return result;
    }

    public void UpdateTwoUserFields() {
        // Reset first so that a job type with no table row leaves the flag false.
        this.mTwoUserFields = false;

        WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(mJobType);
        if (jobType != null)
            mTwoUserFields = jobType.mTwoUserFields;
    }

    /**
     * Sets the job type and recomputes mTwoUserFields; assigning the value directly would leave
     * the flag stale.
     */
    public void setNewJobType(int jobType) {
        this.mJobType = jobType;
        UpdateTwoUserFields();
    }

    public int getJobType() {
        return this.mJobType;
    }

    /*
    *   isReadOnly
    *   true if the job can no longer be edited
    * */
    public boolean isReadOnly() {
        // A job that has a job number greater than zero is read-only whatever its local status;
        // otherwise only the draft status is editable. Example: mJobNumber 0 and draft status
        // gives false, mJobNumber 0 and any other status gives true.
        if (mJobNumber > 0)
            return true;

        if (mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
            return false;

        return true;
    }

    public String J_REVIEW() {
        // the job type decides which user field holds the review value
        WsTableJobType jType = WsAndroidDbAdapter.getWsTableJobType(mJobType);
        if (jType == null)
            return mUsers[0];

        // mReviewF 2 to 5 selects mUsers[1] to mUsers[4]; any other value, such as 0 or 1, falls
        // through to mUsers[0]. Example: mReviewF 3 returns mUsers[2].
        switch (jType.mReviewF) {
            case 2:
                return mUsers[1];
            case 3:
                return mUsers[2];
            case 4:
                return mUsers[3];
            case 5:
                return mUsers[4];
        }
        return mUsers[0];
    }


    /**
     * Counts the job type's user field descriptions that are at least two characters long; null,
     * empty and one-character descriptions do not count, and a missing job type gives 0. Example:
     * descriptions "", "A", "Ref", null, "Patient" give 2.
     */
    public int NumberOfUDF() {
        int result = 0;
        WsTableJobType jType = WsAndroidDbAdapter.getWsTableJobType(getJobType());
        if (jType != null) {
            for (int q = 0; q < 5; q++) {
                if (jType.mUserDesc[q] != null)
                    if (jType.mUserDesc[q].length() > 1)
                        result++;
            }
        }
        return result;

    }

    public boolean KeyFieldRecording() {
        int jobTypeReviewF = 0;
        int keyfieldSetting = 0;

        // voice recognition setting
        keyfieldSetting = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW).mSettingValue, 1);
        // Both the system setting and the job type's mReviewF must be non-zero for this to return
        // true. Either one being 0, or a missing job type, returns false.
        WsTableJobType jType = WsAndroidDbAdapter.getWsTableJobType(getJobType());
        if (jType != null)
            jobTypeReviewF = jType.mReviewF;

        if (keyfieldSetting == 0)
            return false;

        if (jobTypeReviewF == 0)
            return false;

        return true;
    }

    /**
     * A user field is mandatory when its job type description is at least two characters long;
     * returns false as soon as such a field's value is null or empty. A missing job type, or any
     * exception (which is logged), gives true.
     */
    public boolean CanSendJobWithUDFMandatory() {
        try {
            WsTableJobType jType = WsAndroidDbAdapter.getWsTableJobType(getJobType());
            if (jType != null) {
                for (int q = 0; q < 5; q++) {
                    if (jType.mUserDesc[q] != null)
                        if (jType.mUserDesc[q].length() > 1)
                            if (mUsers[q] == null)
                                return false;
                            else if (mUsers[q].length() < 1)
                                return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.i("lorvavo", e.getMessage());
        }
        return true;
    }


    /**
     * Only notes, user values, the loaded attachment list and the recorded length count as
     * content; dates, department, job type and statuses do not. The attachment list is only filled
     * by LoadFileAttachments, so an unloaded list counts as empty.
     */
    public boolean IsEmpty() {
        try {
            if (mNotes != null)
                if (mNotes.length() > 0)
                    return false;

            for (int q = 0; q < 5; q++) {
                if (mUsers[q] != null)
                    if (mUsers[q].length() > 0)
                        return false;
            }
            if (mJobAttachments.size() > 0)
                return false;


            if (mLength > 0)
                return false;

            return true;
        } catch (Exception e) {

        }
        return true;
    }

    public void LoadFileAttachments() {
        // The list is cleared first so that repeated calls do not add the same attachments twice.
        mJobAttachments.clear();
        if (mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_NONE)
            WsAndroidApplication.mWsStorage.getJobWavFile(this);

        // This reads mWavFileType after the storage call above, so attachments are loaded from the
        // database only when the type is WWC at this point.
        if (mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_WWC)
            WsAndroidDbAdapter.LoadJobAttachments(this, mJobAttachments);

    }

}
