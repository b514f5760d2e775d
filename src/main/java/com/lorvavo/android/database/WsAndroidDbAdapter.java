/*
 * Keeps one static SQLite connection and in-memory copies of the lookup tables, settings and job
 * queues for the whole app. open() builds the helper, which creates the schema and sample rows on
 * first run, then seeds any missing setting rows, adds schema parts an older database lacks, and
 * loads every table into the static lists through LoadDBRecords. Other code then reads settings
 * and lookups from those lists rather than querying, and moves job objects between the draft,
 * outbox, sent and search lists, mostly under a shared ReentrantLock. Helpers also delete a job's
 * files on disk, pick valid department, job type and typist ids from the cached rows, clamp
 * numeric settings, and encrypt strings with DES or AES.
 */
package com.lorvavo.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.storage.WsStorage;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android.view.WsNewJobAdapter;
import com.lorvavo.android.webservice.WsPPCServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Database access object that manages all database tables in Android device
//
public class WsAndroidDbAdapter
{
	
	/**
	 * Static, so every adapter instance and every static method shares the connection that the
	 * last open() set; the static Load and query methods read through it, so open() must run
	 * before any of them.
	 */
	public static SQLiteDatabase mDb;
	private static final String TAG = "lorvavo";
	private static final String DATABASE_NAME = "lorvavo.rdb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
	 * time the database is opened.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * In-memory copies of the lookup tables. Each Load method clears its list before refilling it,
	 * and the getters hand out these same list objects, so callers see later reloads and any
	 * change a caller makes is seen by all.
	 */
	private static final ArrayList<WsTableDept>  m_dept = new ArrayList<WsTableDept>();
	private static final ArrayList<WsTableDeptType>  m_depttype = new ArrayList<WsTableDeptType>();
	private static final ArrayList<WsTableJobType>  m_jobtype = new ArrayList<WsTableJobType>();
	private static final ArrayList<WsTableSetting>  m_setting = new ArrayList<WsTableSetting>();
	private static final ArrayList<WsTableTrans>  m_trans = new ArrayList<WsTableTrans>();
	/**
	 * Filled only by setTranOfDeptJobType_old, which clears it before refilling.
	 */
	private static final ArrayList<WsTableTrans>  m_transofDeptJobType = new ArrayList<WsTableTrans>();
	private static final ArrayList<WsTableTranGrpm>  m_trangrpm = new ArrayList<WsTableTranGrpm>();
	
	/**
	 * LoadJob fills the draft, outbox and sent lists from the job table, newest first; the search
	 * list is only filled when a job is moved there with the server status or by code that uses
	 * getJobSearch.
	 */
	private static final ArrayList<WsTableJob>  m_jobDraft = new ArrayList<WsTableJob>();
	private static final ArrayList<WsTableJob>  m_jobOutbox = new ArrayList<WsTableJob>();
	private static final ArrayList<WsTableJob>  m_jobSent = new ArrayList<WsTableJob>();
	private static final ArrayList<WsTableJob>  m_jobSearch = new ArrayList<WsTableJob>();
	private static final ArrayList<String> m_searchCriteria = new ArrayList<String>();
	
	private static final ArrayList<WsTableJob>  m_jobServer = new ArrayList<WsTableJob>();
	/**
	 * Placeholder job whose rowid LoadDBRecords sets to WS_JOB_EMPTY_ROWID;
	 * UpdateJobStatusQueue_cur drops a trailing entry with that rowid and DeleteJob ignores any
	 * job carrying it.
	 */
	private static final WsTableJob m_emptyJob = new WsTableJob(); 
	/**
	 * Created lazily by getTranSystemDefault and then reused for the life of the process.
	 */
	private static WsTableTrans m_tranSystemDefault = null;



	public static WsNewJobAdapter m_draftJobAdapter = null;
	public static WsNewJobAdapter m_outboxJobAdapter = null;
	public static WsNewJobAdapter m_sentJobAdapter = null;
	public static WsNewJobAdapter m_searchJobAdapter = null;
	
	// whether the key field is enforced for recording, loaded from setting 77
	public static AtomicBoolean mKeyfieldForRecording = new AtomicBoolean(true); 

		
	/**
	 * Reentrant, so a thread that already holds it can lock it again; each GetDBLock needs a
	 * matching ReleaseDBLock, which the callers here place in finally blocks so early returns
	 * still unlock.
	 */
	private static final Lock m_dbLock = new ReentrantLock();

	
	// cached current dept / job type
	public static volatile int m_currentDeptID = -1;
	/**
	 * Both ids are volatile so a write on one thread is seen by readers on others; m_currentDeptID
	 * is written by setDefaultDept and setTranOfDeptJobType_old, m_currentJobTypeID only by
	 * setTranOfDeptJobType_old.
	 */
	public static volatile int m_currentJobTypeID = -1;

	
	/**
	 * SQLiteOpenHelper subclass that opens lorvavo.rdb and runs onCreate only when the file has no
	 * schema yet, or onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
	
		DatabaseHelper(Context context) 
		{
			// SQLiteOpenHelper opens nothing here; the file is opened or created on the first
			// getWritableDatabase call in open().
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	
		// Method is called during creation of the database
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// Tables must exist before the sample rows can be inserted, so the order of these two
			// calls matters.
			CreateDatabase(db);
			InsertDefaultRecords(db);
		}
	
	
		// Method is called during an upgrade of the database, e.g. if you increase
		// the database version
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
					
			Log.w(TAG, "Upgrading database from version " + oldVersion + "" + newVersion);
			// notes is not one of the tables CreateDatabase makes, so this drop only affects
			// databases that carry such a table.
			db.execSQL("DROP TABLE IF EXISTS notes");
			// the tables and their rows stay; open() adds what version 1 lacks (CheckDBStructureValid)
		}
		
		
		/**
		 * Each table declares its own column named rowid as INTEGER PRIMARY KEY AUTOINCREMENT,
		 * which in SQLite becomes an alias of the built-in rowid; the Load methods select this
		 * rowid and pass it to the row objects. Declared types such as NVARCHAR2(50) and REAL(50)
		 * only set SQLite column affinity, so the sizes are not enforced.
		 */
		public void CreateDatabase(SQLiteDatabase db)
		{
			
			
			// Create tables
			
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE [Author] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[A_ID] INTEGER NOT NULL,");
			sb.append("[A_SECCODE] NVARCHAR2(50),");
			sb.append("[A_SURNAME] NVARCHAR2(50),");
			sb.append("[A_FNAME] VARCHAR2(50),");
			sb.append("[A_TITLE] NVARCHAR2(50),");
			sb.append("[A_DEPT] INTEGER");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
						
			sb = new StringBuilder();
			sb.append("CREATE TABLE [dept] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[D_ID] INTEGER NOT NULL,");
			sb.append("[D_DESC] NVARCHAR2(100)");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
		
			sb = new StringBuilder();
			sb.append("CREATE TABLE [depttype] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[DT_DEPTID] INTEGER NOT NULL,");
			sb.append("[DT_JOBTYPE] INTEGER NOT NULL,");
			sb.append("[DT_TRANGRP] INTEGER");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
			// J_SRSTATUS is the last job column; databases created before it existed get it from
			// CheckDBStructureValid on the next open.
			sb = new StringBuilder();
			sb.append("CREATE TABLE job (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[J_LOCALSTATUS] INTEGER,");
			sb.append("[J_STATUS] INTEGER,");
			sb.append("[J_JNUMBER] INTEGER,");
			sb.append("[J_AUTHOR] INTEGER,");
			sb.append("[J_TRANS] INTEGER,");
			sb.append("[J_DEPT] INTEGER,");
			sb.append("[J_JOBTYPE] INTEGER,");
			sb.append("[J_PRIORITY] INTEGER,");
			sb.append("[J_LENGTH] INTEGER DEFAULT NULL,");
			sb.append("[J_USER1] NVARCHAR2(256),");
			sb.append("[J_USER2] Varchar(256) DEFAULT NULL,");
			sb.append("[J_USER3] NVARCHAR2(256),");
			sb.append("[J_USER4] NVARCHAR2(256),");
			sb.append("[J_USER5] NVARCHAR2(256),");
			sb.append("[J_NOTES] NVARCHAR2(254),");
			sb.append("[J_SOURCE] NVARCHAR2(1),");
			// The five date columns are declared REAL, so whatever representation the job row
			// object writes is stored with real affinity.
			sb.append("[J_CRDATE] REAL(50),");
			sb.append("[J_CLDATE] REAL(50),");
			sb.append("[J_REDATE] REAL(50),");
			sb.append("[J_TRDATE] REAL(50),");
			sb.append("[J_CODATE] REAL(50),");
			sb.append("[J_ATTACHMENTS] INTEGER,");
			sb.append("[J_STDATE] REAL(50),");
			sb.append("[J_SRTEXT] TEXT,");
			sb.append("[J_SRSTATUS] INTEGER");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			// Job types carry five user-defined field slots numbered 0 to 4, each with a
			// description, type, length and mask column.
			sb.append("CREATE TABLE [jobtype] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[JT_ID] INTEGER NOT NULL,");
			sb.append("[JT_DESC] NVARCHAR2(50),");
			sb.append("[JT_UDESC0] NVARCHAR2(50),");
			sb.append("[JT_UDESC1] NVARCHAR2(50),");
			sb.append("[JT_UDESC2] NVARCHAR2(50),");
			sb.append("[JT_UDESC3] NVARCHAR2(50),");
			sb.append("[JT_UDESC4] NVARCHAR2(50),");
			sb.append("[JT_UTYPE0] NVARCHAR2(1),");
			sb.append("[JT_UTYPE1] NVARCHAR2(1),");
			sb.append("[JT_UTYPE2] NVARCHAR2(1),");
			sb.append("[JT_UTYPE3] NVARCHAR2(1),");
			sb.append("[JT_UTYPE4] NVARCHAR2(1),");
			sb.append("[JT_ULEN0] INTEGER,");
			sb.append("[JT_ULEN1] INTEGER,");
			sb.append("[JT_ULEN2] INTEGER,");
			sb.append("[JT_ULEN3] INTEGER,");
			sb.append("[JT_ULEN4] INTEGER,");
			sb.append("[JT_UMASK0] NVARCHAR2(256),");
			sb.append("[JT_UMASK1] NVARCHAR2(256),");
			sb.append("[JT_UMASK2] NVARCHAR2(256),");
			sb.append("[JT_UMASK3] NVARCHAR2(256),");
			sb.append("[JT_UMASK4] NVARCHAR2(256),");
			sb.append("[JT_REVIEWF] INTEGER");
			sb.append(")");
				
			db.execSQL(sb.toString());
			
								
			sb = new StringBuilder();
			sb.append("CREATE TABLE [setting] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[S_ID] INTEGER NOT NULL,");
			sb.append("[settingValue] NVARCHAR2(300)");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
			

			
			sb = new StringBuilder();
			sb.append("CREATE TABLE [trans] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[T_ID] INTEGER NOT NULL,");
			sb.append("[T_SURNAME] NVARCHAR2(50),");
			sb.append("[T_FNAME] NVARCHAR2(50)");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
			
			sb = new StringBuilder();
			sb.append("CREATE TABLE [trangrpm] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[TGM_GROUP] INTEGER NOT NULL,");
			sb.append("[TGM_TRANID] INTEGER NOT NULL");
			sb.append(")");
			
			db.execSQL(sb.toString());
			
			sb = new StringBuilder();
			// CheckDBStructureValid creates an identical attachment table on databases that lack
			// it, so any change here must be made there too.
			sb.append("CREATE TABLE [attachment] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[JOBID] INTEGER NOT NULL,");
			sb.append("[ATTACHTYPE] INTEGER NOT NULL,");
			sb.append("[FILEEXT] NVARCHAR2(10) NOT NULL,");
			sb.append("[NOTE] NVARCHAR2(100)");
			sb.append(")");
			
			db.execSQL(sb.toString());

		}
		
		/**
		 * One ContentValues is reused for all rows and cleared before each new row, so a column
		 * from one insert never leaks into the next. Values are put as strings and SQLite converts
		 * them by column affinity, so "1" lands in an INTEGER column as 1.
		 */
		public void InsertDefaultRecords(SQLiteDatabase db)
		{		
			// Insert default data
			ContentValues values = new ContentValues();

			// Department 1 matches the default department setting seeded by
			// CheckSettingTableValid.
			values.put("D_ID", "1");
			values.put("D_DESC", "Sample department");		
			db.insert("dept", null, values);
			
			values.clear();
			values.put("JT_ID", "1");
			values.put("JT_DESC", "Sample job type 1");
			values.put("JT_UDESC0", "Account number");	
			values.put("JT_UTYPE0", "");
			values.put("JT_ULEN0", "16");
			// A mask of sixteen X characters goes with the length of 16 set just above.
			values.put("JT_UMASK0", "XXXXXXXXXXXXXXXX");
			values.put("JT_REVIEWF", "1");
			
			db.insert("jobtype", null, values);


			values.clear();
			values.put("JT_ID", "2");
			values.put("JT_DESC", "Sample job type 2");
			values.put("JT_UDESC0", "Account number");	
			values.put("JT_UTYPE0", "");
			values.put("JT_ULEN0", "16");
			values.put("JT_UMASK0", "XXXXXXXXXXXXXXXX");

			values.put("JT_UDESC1", "Name & Address");	
			values.put("JT_UTYPE1", "");
			values.put("JT_ULEN1", "16");
			values.put("JT_UMASK1", "XXXXXXXXXXXXXXXX");
			values.put("JT_REVIEWF", "1");
			
			db.insert("jobtype", null, values);

			values.clear();
			// Author id 1000 and security code 0000 match the author id and password defaults
			// seeded in CheckSettingTableValid.
			values.put("A_ID", "1000");
			values.put("A_SECCODE", "0000");
			values.put("A_SURNAME", "Author");
			values.put("A_FNAME", "Sample");
			values.put("A_TITLE", "");
			values.put("A_DEPT", "1");

			// The table was created as Author; SQLite matches table names without regard to case,
			// so this insert reaches it.
			db.insert("author", null, values);

			
			values.clear();
			values.put("T_ID", "3000");
			values.put("T_SURNAME", "Typist");
			values.put("T_FNAME", "Sample");

			db.insert("trans", null, values);


			values.clear();
			// Links department 1 to job type 1 with transcriber group 1; getJobTypesForDept and
			// the typist lookups read these links.
			values.put("DT_DEPTID", "1");
			values.put("DT_JOBTYPE", "1");
			values.put("DT_TRANGRP", "1");
			db.insert("depttype", null, values);	
					
			
			values.clear();
			values.put("DT_DEPTID", "1");
			values.put("DT_JOBTYPE", "2");
			values.put("DT_TRANGRP", "1");
			db.insert("depttype", null, values);	
		}
	}
	
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	
	
	/**
	 * Only keeps the context; no database work happens until open().
	 */
	public WsAndroidDbAdapter(Context ctx)
	{
		this.mCtx = ctx;
	}
	
	// Open database connection
	public WsAndroidDbAdapter open() throws SQLException
	{
		// getWritableDatabase is what triggers onCreate or onUpgrade, so the schema exists before
		// the setting checks below run.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();

		// Settings must be seeded before loading, because LoadDBRecords and
		// ResetDefaultDeptJobType read setting rows and dereference them without null checks.
		CheckSettingTableValid();
		LoadDBRecords();
		
		return this;
	}
	
	// Close database connection
	public void close()
	{
		// Closes the helper's connection; the static mDb still refers to it afterwards.
		mDbHelper.close();
	}
	

	
	/**
	 * Inserts a setting only when no row with that S_ID exists, so values a user or server already
	 * changed survive every open. The query returns -1 both when the row is missing and when it
	 * fails, and either case leads to an insert.
	 */
	private void InsertSettingValues(ContentValues values, int settingIndex, String sValue)
	{
		String sIndex = Integer.toString(settingIndex);
		int iRowid = execSQLScalarInt("select rowid from setting where S_ID = "+sIndex, -1);
		if (iRowid == -1)
		{
			
			values.clear();
			values.put("S_ID", sIndex);
			values.put("settingValue", sValue);
			
			mDb.insert("setting", null, values);
		}
	}
	
	
	// Load initial values to setting table
	public void CheckSettingTableValid()
	{

		// Check setting records existence
		// If not exist, insert into the database
		ContentValues values = new ContentValues();
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_DEPT,"1");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_JOBTYPE,"1");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_TYPIST,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_LANGUAGE,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE,"2");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_CONFIRM_DELETE,"1");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_BLUETOOTH,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_RECORDING_QUALITY,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING,"0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION,"1");
		
		// maximum number of sent jobs kept
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS,Integer.toString( WsGlobal.WS_NUMBER_JOB_SENT_DEFAULT));
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_PROFILING, "0");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING, "1");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_AUTHOR_NAME,"Sample Author");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_AUTHOR_ID, "1000");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_PASSWORD, "0000");
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_URL, "http://webserver/wsppcserver");
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION, Integer.toString( WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY));	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS, Integer.toString( WsGlobal.WS_NUMBER_JOB_SEARCH_DEFAULT));	
		
		// restrictive setting field 
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_CHANGE_DEPT, "1");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_CHANGE_JOBTYPE, "1");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_DEPT, "1");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE, "1");	

		// These three start empty; getWsTableSettingPrefTypist and
		// getWsTableSettingAlternateTypist turn an empty value into 0.
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_PREF_TYPIST, "");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST, "");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_CHANGE_TYPIST, "");	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT, "0");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_SCREEN_TIMEOUT, "0");	
		// Seeded as "0", which LoadDBRecords turns into mKeyfieldForRecording being false.
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW, "0");	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_RECORDING_QUALITY, String.valueOf(0));	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_UDFMandatory, "0");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_AudioRecordingAppendOnly, "0");	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_DISABLE_ATTACHMENT, "0");	
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_CAMERA_ONLY, "0");	
		
		// server version
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_SERVER_INTERNAL_VERSION, "3.7.0.0");	

		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE, "0");	
		
		InsertSettingValues(values, WsGlobal.WS_SETTING_ID_MDM_SERVERURL, "");	
		
		// now check the table structure
		CheckDBStructureValid();
		
	}

	
	// return true if column exists in table
	private Boolean checkTableWithColoumn(String tableName, String column) 
	{
		Cursor cur = null;
		try
		{
			
			boolean bDidExist = false;
			String checkString = "PRAGMA table_info(" + tableName + ")";
			
			cur = mDb.rawQuery(checkString, null);
			
			
			if (cur == null)
			{
				return false;
			}
			
			if (cur.getCount() == 0)
			{
				return false;
			}
			
			int nColumnName = -1;
			
			// Go thru all records looking for a match
			while (cur.moveToNext())
			{
				// Check array for correct column
				if (nColumnName == -1)
				{
					// The column holding column names is found by header text among the first four
					// result columns and then reused for every later row.
					for (int i = 0; i < 4; i++)
					{
						String sName = cur.getColumnName(i);
						if (sName.equalsIgnoreCase("name"))
						{
							nColumnName = i;
							break;
						}
					}
				}
				
				if (nColumnName == -1)
				{
					bDidExist = false;
					break;
				}
				
				// If column name matches
				if (!cur.isNull(nColumnName) && (cur.getString(nColumnName).equalsIgnoreCase(column)))
				{
					bDidExist = true;
					break;
				}
			}
			
			return bDidExist;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
			return false;
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
	}
	

	
	// add a column to a table, CreateType 0 = NVARCHAR2, 2 = REAL, otherwise INTEGER
	private void addTableWithColoumn(String tableName, String column, int CreateType, int CreateSize)
	{
		String addString = String.format("ALTER TABLE %s ADD %s NVARCHAR2(%d)", tableName, column, CreateSize);
		
		switch (CreateType)
		{
		case 0:
			addString = String.format("ALTER TABLE %s ADD %s NVARCHAR2(%d)", tableName, column, CreateSize);
			break;
		case 2:
			addString = String.format("ALTER TABLE %s ADD %s REAL(%d)", tableName, column, CreateSize);
			break;
			
		default:
			addString = String.format("ALTER TABLE %s ADD %s INTEGER default 0", tableName, column);
			break;
		}
		
		
		// SQLite fills the new column of existing rows with the default, so older jobs get 0 for
		// an INTEGER column added this way.
		mDb.execSQL(addString);
	}
	
	/**
	 * Brings a database created by an earlier schema up to date on each open: adds the job status
	 * column if absent and creates the attachment table when no ATTACHTYPE column is found. Each
	 * check is independent, so either can run alone.
	 */
	private void CheckDBStructureValid()
	{
		if(!checkTableWithColoumn("job", "J_SRSTATUS"))
		{
			Log.i(TAG, "check job table::J_SRSTATUS non - exists, add it ");
			addTableWithColoumn("job", "J_SRSTATUS", 1, 0);
		}
		
		if(!checkTableWithColoumn("attachment", "ATTACHTYPE"))
		{
			// can't find it, create now 
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE [attachment] (");
			sb.append("[rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
			sb.append("[JOBID] INTEGER NOT NULL,");
			sb.append("[ATTACHTYPE] INTEGER NOT NULL,");
			sb.append("[FILEEXT] NVARCHAR2(10) NOT NULL,");
			sb.append("[NOTE] NVARCHAR2(100)");
			sb.append(")");
			
			mDb.execSQL(sb.toString());
			
		}
		
	}
	

	
	// execute scalar SQL and return string response
	public String execSQLScalarString(String sQuery, String sDefaultValue)
	{   
	    Cursor cur = null;
		try
		{
			
			cur = mDb.rawQuery(sQuery, null);
			
			if (cur == null)
			{
				return sDefaultValue;
			}
			
			if (cur.getCount() == 0)
			{
				return sDefaultValue;
			}
			
			cur.moveToFirst();
			if (cur.isNull(0))
			{
				return null;
			}
			
			return cur.getString(0);
			

		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, "Could not perform with query: " + sQuery, exe);
			return sDefaultValue;
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
		
	    
	 
	}
	


	// Execute sql query and return integer response
	public int execSQLScalarInt(String sQuery, int iDefaultValue)
	{
		
		Cursor cur = null;
		
		try
		{
			
			cur = mDb.rawQuery(sQuery, null);
			
			if (cur == null)
			{
				return iDefaultValue;
			}
			
			if (cur.getCount() == 0)
			{
				return iDefaultValue;
			}
			
			cur.moveToFirst();
			if (cur.isNull(0))
			{
				return 0;
			}
			
			return cur.getInt(0);
			
		}
		catch (Exception exe)
		{
			Log.e(TAG, "Could not perform with query: " + sQuery, exe);
			return iDefaultValue;
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}	
	}
	

	
	/**
	 * Returns the shared list itself, so callers see every later reload.
	 */
	public static ArrayList<WsTableDept> getDept()
	{
		return m_dept;
	}
	
	// move the job from the queue of its current status to the queue of the new status
	public static void UpdateJobStatusQueue_cur(WsTableJob oldJob, int newStatus)
	{
		try
		{
			GetDBLock();
			
			if (oldJob == null)
			{
				return;
			}
		
			if (oldJob.mLocalStatus == newStatus)
			{
				return;
			}
			
			int oldStatus = oldJob.mLocalStatus;
		
			ArrayList<WsTableJob> newQueue = null;
			ArrayList<WsTableJob> oldQueue = null;
			WsTableJob lastJob = null; 
		
		
			switch(newStatus)
			{
			case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
				newQueue = m_jobDraft;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
				newQueue = m_jobOutbox;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
				newQueue = m_jobSent;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SERVER:
				newQueue = m_jobSearch;
				break;
			default:
				break;
			}
		
			if (newQueue == null)
			{
				return;
			}
			
			// The status is set before Dehydrate so the saved row carries the new status.
			oldJob.mLocalStatus = newStatus;
			// save it into database 
			oldJob.Dehydrate();
		
			
			// insert to the new queue now 
			newQueue.add(0, oldJob);
			
			// remove last placeholder job (rowid -1000)
			
			lastJob = newQueue.get(newQueue.size() - 1);
			// The queue cannot be empty here because the job was just added, so reading the last
			// element is always in range.
			if ((lastJob != null) && (lastJob.mRowid == WsGlobal.WS_JOB_EMPTY_ROWID))
			{
				newQueue.remove(newQueue.size() - 1);
			}
		
		
			// remove from old queue 
			switch(oldStatus)
			{
			case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
				oldQueue = m_jobDraft;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
				oldQueue = m_jobOutbox;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
				oldQueue = m_jobSent;
				break;		
			default:
				break;
			}
		
			if (oldQueue == null)
			{
				return;
			}
			
			oldQueue.remove(oldJob);
			
		}
		
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			ReleaseDBLock();
		}
	
	}
	
	
	// this is a pure queue update, just remove from old queue
	public static void RemoveJobFromQueue(ArrayList<WsTableJob> oldQueue, WsTableJob removeJob)
	{
		int foundIndex = -1;
		
		for (int i = 0; i < oldQueue.size(); i++)
		{
			WsTableJob tempJob = oldQueue.get(i);
			if (tempJob.mRowid == removeJob.mRowid)
			{
				foundIndex = i;
				break;
			}
		}
		
		if (foundIndex != -1)
		{
			oldQueue.remove(foundIndex);
		}
	}
	
	/**
	 * Moves a job to the queue for newStatus under the lock, removing it by rowid from every other
	 * queue and adding it at the front only when no job with that rowid is already there, so
	 * repeated calls never duplicate it. The row is saved for every status except the server
	 * status. With a status that has no queue the job is saved, removed from all four queues and
	 * added to none.
	 */
	public static void UpdateJobStatusQueue(WsTableJob oldJob, int newStatus)
	{
		try
		{
			
			GetDBLock();
			
			if (oldJob == null)
			{
				return;
			}
			
			
			oldJob.mLocalStatus = newStatus;
			
			// save it into database 
			if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_SERVER)
			{
				oldJob.Dehydrate();
			}
			
			ArrayList<WsTableJob> newQueue = null;
			
			// clean progress bar here 
			if (oldJob.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_SENT)
			{
				// Sent jobs lose their upload progress holder; LoadJob gives one only to outbox
				// jobs.
				oldJob.mJobUploadPercentage = null;
			}
			
			if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
			{
				
				RemoveJobFromQueue(m_jobDraft, oldJob);
			}
			if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX)
			{
				RemoveJobFromQueue(m_jobOutbox, oldJob);
			}
			if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_SENT)
			{
				RemoveJobFromQueue(m_jobSent, oldJob);
			}		
			if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_SERVER)
			{
				RemoveJobFromQueue(m_jobSearch, oldJob);
			}
			
			
			// find new queue now
			switch (newStatus)
			{
			case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
				newQueue = m_jobDraft;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
				newQueue = m_jobOutbox;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
				newQueue = m_jobSent;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SERVER:
				newQueue = m_jobSearch;
				break;
			default:
				break;
			}
			
			if (newQueue == null)
			{
				return;
			}
			
			int foundIndex = -1;
			
			for (int i = 0; i < newQueue.size(); i++)
			{
				WsTableJob tempJob = newQueue.get(i);
				if (tempJob.mRowid == oldJob.mRowid)
				{
					foundIndex = i;
					break;
				}
			}
			
			if (foundIndex == -1)
			{
				// Index 0 keeps newest first, matching LoadJob's descending rowid order.
				newQueue.add(0, oldJob);
			}
			
			return;
			
		}
		
		
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			ReleaseDBLock();
		}
	}
		
	// clean related movie and photo files assocated to job if it apply, it is called before delete job from database
	public static void DeleteJobAllFiles(WsTableJob oldJob)
	{
		
		if (oldJob == null)
		{
			return;
		}
		
		
		if (oldJob.mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_NONE)
		{
			// Called only for its effect on the job; the returned file is discarded, and
			// DeleteJobPhotoFiles branches on mWavFileType afterwards.
			WsAndroidApplication.mWsStorage.getJobWavFile(oldJob);
		}
		
		// delete photos
		DeleteJobPhotoFiles(oldJob);
		
		DeleteJobAttachFile(oldJob);
	
		DeleteJobUploadInfoFiles(oldJob);
		
		// check and delete job files if it apply 
		try
		{
			File f = WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(oldJob);
			
			if (f != null && f.isFile())
			{
				f.delete();
			}
			f = null;
			
			f = WsAndroidApplication.mWsStorage.getJobWavFile(oldJob);
			
			if (f != null && f.isFile())
			{
				f.delete();
			}
			
			f = null;
			
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	// delete attach zip file if it apply
	public static void DeleteJobAttachFile(WsTableJob oldJob)
	{
		try
		{
			
			File f = WsAndroidApplication.mWsStorage.getJobZipFileName(oldJob);
			
			if (f != null && f.isFile())
			{
				f.delete();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	// clean related photo - taken files associated to job if it apply, it is called before delete job from database
	public static void DeleteJobPhotoFiles(WsTableJob oldJob)
	{
		
		
		
		
		// check and delete job attachments if it apply
		try
		{
			WsStorage storageMgr = WsAndroidApplication.mWsStorage;
			File f = null;
			
			// resolve the wav file type first
			if (oldJob.mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_NONE)
			{
				f = storageMgr.getJobWavFile(oldJob);
			}
			
			if (oldJob.mWavFileType != WsGlobal.WS_AUDIO_FILE_TYPE_WWC)
			{
				// delete photo files of each page
				int jobId = (int) oldJob.mRowid;
				// Photo file names are keyed on the rowid narrowed to int.
				for (int pageIndex = 0; pageIndex < WsStorage.MAX_PHOTO_COUNT_PER_JOB; pageIndex++)
				{
					f = storageMgr.getJobPhotoFileName(jobId, pageIndex);
					if (f != null && f.isFile())
					{
						f.delete();
					}
					
					f = null;
				}
				
			}
			else
			{
				storageMgr.getJobWavFile(oldJob).getParentFile();
				
				// delete each file attachment of the job
				oldJob.LoadFileAttachments();
				
				// Attachments come from LoadFileAttachments just above, so the list reflects the
				// database at this moment.
				Iterator<WsTableJobAttachment> itr = oldJob.mJobAttachments.iterator();
				
				while (itr.hasNext())
				{
					WsTableJobAttachment ja = itr.next();
					
					f = storageMgr.getJobAttachFileName(oldJob, ja);
					
					if (f != null && f.isFile())
					{
						f.delete();
					}
				}
			}
			
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}

	
	// clean related upload info files associated to job if it apply, it is called before delete job from database
	public static void DeleteJobUploadInfoFiles(WsTableJob oldJob)
	{ 
		
		
		try
		{
			WsStorage storageMgr = WsAndroidApplication.mWsStorage;
			
			File ff = storageMgr.getJobUploadInfoFile(oldJob);
			
			if (ff != null)
			{
				if (ff.isFile())
				{
					ff.delete();
				}
			}
			
			ff = storageMgr.getJobUploadInfoAttachFile(oldJob);
			
			if (ff != null)
			{
				if (ff.isFile())
				{
					ff.delete();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Removes a job completely: files first, then its row, then the object from the queue of its
	 * current status and from the search queue. Null jobs and the placeholder are ignored. It
	 * takes no lock itself, so a caller that needs consistency with other queue changes must hold
	 * GetDBLock. ArrayList.remove leaves a queue unchanged when the job is not in it.
	 */
	public static void DeleteJob(WsTableJob job)
	{
		
		if (job == null)
		{
			return;
		}
		if (job.mRowid == WsGlobal.WS_JOB_EMPTY_ROWID)
		{
			return;
		}
		
		try
		{
			
			// really delete files
			DeleteJobAllFiles(job);
			job.Delete();
			
			// also need to remove from the corresponding queue of job
			
			ArrayList<WsTableJob> queue = null;
			
			switch (job.mLocalStatus)
			{
			case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
				queue = m_jobDraft;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
				queue = m_jobOutbox;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
				queue = m_jobSent;
				break;
			case WsGlobal.WS_JOB_LOCAL_STATUS_SERVER:
				queue = m_jobSearch;
				break;
			default:
				break;
			}
			
			if (queue != null)
			{
				queue.remove(job);
			}
			
			// also need to remove from search queue if apply
			m_jobSearch.remove(job);
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
	}
	
	public static ArrayList<WsTableDeptType> getDeptType()
	{
		return m_depttype;
	}

	public static ArrayList<WsTableJobType> getJobType()
	{
		return m_jobtype;
	}
	
	public static ArrayList<WsTableSetting> getSetting()
	{
		return m_setting;
	}
	
	/**
	 * Linear scan of the cached settings returning the first row whose mSID matches, or null. Many
	 * callers dereference the result directly and rely on CheckSettingTableValid having seeded
	 * every id and LoadSetting having loaded it.
	 */
	public static WsTableSetting getWsTableSetting(int idxSetting)
	{
		try
		{
			for (int i = 0; i < m_setting.size(); i++)
			{
				WsTableSetting option = m_setting.get(i);
				if (option.mSID == idxSetting)
				{
					return option;
				}
			}
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		
		return null;
	}
	
	/**
	 * Returns true only when the stored server version compares equal to or above the version in
	 * the call; a missing setting or any exception gives false.
	 */
	public static boolean CanUploadJobWithoutAudio()
	{
		try
		{
			
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_INTERNAL_VERSION);
		
			if (ssv == null)
			{
				return false;
			}
			
			// supported as from server version 4.5.0.0
			if(WsPPCServer.compareVersion(ssv.mSettingValue, "4.5.0.0") >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
	
	// UDF is mandatory field
	public static boolean JobNeedUDFMandatory()
	{
		try
		{
			boolean bNeedUDFMandatory = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_UDFMandatory);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bNeedUDFMandatory = true;
				}
			}
			return bNeedUDFMandatory;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
		
	// Disable attachment feature
	public static boolean DisableAttachment()
	{
		try
		{
			boolean bDisableAttachment = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_DISABLE_ATTACHMENT);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bDisableAttachment = true;
				}
			}
			return bDisableAttachment;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Same "1"-only rule; the seeded "0" gives false.
	 */
	public static boolean CameraAttachmentOnly()
	{
		try
		{
			boolean bCameraAttachmentOnly = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_CAMERA_ONLY);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bCameraAttachmentOnly = true;
				}
			}
			return bCameraAttachmentOnly;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}	
	
	/**
	 * Same "1"-only rule; the seeded "0" gives false.
	 */
	public static boolean RecordingAppendOnly()
	{
		try
		{
			boolean bRecordingAppendOnly = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_AudioRecordingAppendOnly);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bRecordingAppendOnly = true;
				}
			}
			return bRecordingAppendOnly;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
		
	// Enable confirmation on delete Job
	public static boolean confirmDeleteJob()
	{
		try
		{
			boolean bUseDeleteJobConfirm = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_DELETE);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bUseDeleteJobConfirm = true;
				}
			}
			return bUseDeleteJobConfirm;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
	
	// Enable confirmation on end job
	public static boolean confirmEndJob()
	{
		try
		{
			boolean bUseEndJobConfirm = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bUseEndJobConfirm = true;
				}
			}
			return bUseEndJobConfirm;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Same "1"-only rule; seeded as "1", so beeping is on by default.
	 */
	public static boolean BeepForRecording()
	{
		try
		{
			boolean bBeepForRecording = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING);
			
			if(ssv != null)
			{
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bBeepForRecording = true;
				}
			}
			return bBeepForRecording;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;		
	}
	
	
	// Enable background recording
	public static boolean BackgroundRecording()
	{
		try
		{
			boolean bEnableBackgroundRecording = false;
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING);
			
			if(ssv != null)
			{
				
				if (ssv.mSettingValue != null && ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					bEnableBackgroundRecording = true;
				}
			}
			return bEnableBackgroundRecording;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}
	
	
	
	
	// mute notification unless the setting is present and not "1"
	public static boolean MuteNotification()
	{
		WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION);
		
		if(ssv != null)
		{
			if (ssv.mSettingValue == null)
			{
				return true;
			}
			else 
			{
				if  (ssv.mSettingValue.compareToIgnoreCase("1") == 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		else
		{
			return true;
		}
	}
	
	// return default alternate typist
	public static int getWsTableSettingAlternateTypist() 
	{
		WsTableSetting ssv = null;
		String str_value;
		try 
		{
			ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST);
			
			str_value = ssv.mSettingValue;
			if (str_value != null && str_value.length() > 0) 
			{
				return Integer.parseInt(str_value);
			}
			else 
			{
				return 0;
			}
		} 
		catch (Exception exe) 
		{
			Log.e(TAG, exe.getMessage());
			return 0;
		}
		
	}
	
	// return default preferred typist
	public static int getWsTableSettingPrefTypist() 
	{
		WsTableSetting ssv = null;
		String str_value;
		try 
		{
			ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_PREF_TYPIST);
			
			str_value = ssv.mSettingValue;
			if (str_value != null && str_value.length() > 0) 
			{
				return Integer.parseInt(str_value);
			}
			else 
			{
				return 0;
			}
		} 
		catch (Exception exe) 
		{
			Log.e(TAG, exe.getMessage());
			return 0;
		}
		
	}

	/**
	 * Parses the profiling setting and returns it only when it equals one of the three profiling
	 * constants; any other number, a parse failure or a missing setting gives 0.
	 */
	public static int getWsTableSettingProfiling()
	{
		int iValue = 0;
		
		try
		{
			
			WsTableSetting ssv = getWsTableSetting(WsGlobal.WS_SETTING_ID_PROFILING);
			iValue = Integer.parseInt(ssv.mSettingValue);
						
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
			return 0;
		}
		
		switch(iValue)
		{
		case WsGlobal.WS_PROFILING_NONE:
		case WsGlobal.WS_PROFILING_PRIOR_RECORDING:
		case WsGlobal.WS_PROFILING_AFTER_RECORDING:
			return iValue;
			
		default:
			return 0;
		}
	}
	
	
	
	/**
	 * Returns the cached department with that id, or null when none matches.
	 */
	public static WsTableDept getWsTableDept(int iDeptID)
	{
		try
		{
			for (int i = 0; i < m_dept.size(); i++)
			{
				WsTableDept dept = m_dept.get(i);
				if (dept.mDeptID == iDeptID)
				{
					
					return dept;
					
				}

			}
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return null;

	}
	
	// returns the first job type if the id is not found
	public static WsTableJobType getWsTableJobType(int iJobTypeID)
	{
		try
		{
			for (int i = 0; i < m_jobtype.size(); i++)
			{
				WsTableJobType jobtype = m_jobtype.get(i);
				if (jobtype.mJobTypeID == iJobTypeID)
				{
					return jobtype;
				}
			}
			
			return m_jobtype.get(0);
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
			return null;
		}
	}
	
	/**
	 * Matches on mTID, the typist id, not on rowid; returns null when absent.
	 */
	public static WsTableTrans getWsTableTrans(int iTransID)
	{
		try
		{
			for (int i = 0; i < m_trans.size(); i++)
			{
				WsTableTrans trans = m_trans.get(i);
				if (trans.mTID == iTransID)
				{
					return trans;
				}
			}
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Both department and job type must match; returns null when no link row exists, which the
	 * typist methods treat as a case of their own.
	 */
	public static WsTableDeptType getWsTableDeptType(int iDeptID, int iJobTypeID)
	{
		try
		{
			for (int i = 0; i < m_depttype.size(); i++)
			{
				WsTableDeptType deptType = m_depttype.get(i);
				if (deptType.mDT_DEPTID == iDeptID && deptType.mDT_JOBTYPE == iJobTypeID)
				{
					return deptType;
				}
				
			}
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return null;
	}
	


	// copy the mobile screen timeout setting (1011) to the local screen timeout setting (108)
	public static void updateScreenTimeoutSettings()
	{
	
		try 
		{
			WsTableSetting mobileSetting = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_SCREEN_TIMEOUT);
			
			int timeIndex = Integer.parseInt(mobileSetting.mSettingValue);
			
			if (timeIndex == 0) 
			{
				// no change
				return;
			}
			

			WsTableSetting lorvavoSetting = getWsTableSetting(WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT);
			
			lorvavoSetting.mSettingValue = mobileSetting.mSettingValue;
			
			lorvavoSetting.Dehydrate();
		
			WsAndroidApplication.mScreenLogonTimeOut.set(getScreenTimeout());
			
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}			
	}
	
	// return screen timeout in minutes 
	public static int getScreenTimeout()
	{
		
		int iLogonTimeOut = 0;
		
		try
		{
			WsTableSetting lt = getWsTableSetting(WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT);
			
			
			int timeIndex = Integer.parseInt(lt.mSettingValue);
			switch (timeIndex)
			{
			case 1:
				iLogonTimeOut = 5;
				break;
			case 2:
				iLogonTimeOut = 10;
				break;
			case 3:
				iLogonTimeOut = 15;
				break;
			case 4:
				iLogonTimeOut = 30;
				break;
			case 5:
				iLogonTimeOut = 60;
				break;
			default:
				iLogonTimeOut = 0;
				break;
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return iLogonTimeOut;
	}
	
	
	
	public static ArrayList<WsTableTrans> getAllTrans()
	{
		return m_trans;
	}
	
	public static ArrayList<WsTableTrans> getTransOfDeptJobType()
	{
		return m_transofDeptJobType;
	}
	
	
	public static ArrayList<WsTableTranGrpm> getTrangrpm()
	{
		return m_trangrpm;
	}
	
	
	public static ArrayList<WsTableJob> getJobDraft()
	{
		return m_jobDraft;
	}
	
	/**
	 * The object is built with only rowid and names set and is never added to m_trans, so
	 * getWsTableTrans will not find it by id.
	 */
	public static WsTableTrans getTranSystemDefault()
	{
		if (m_tranSystemDefault == null)
		{
			m_tranSystemDefault = new WsTableTrans();
			m_tranSystemDefault.mRowid = WsTableTrans.TranSystemDefaultRowID;
			m_tranSystemDefault.mFname = "System"; 
			m_tranSystemDefault.mSurname = "Default";
		}
		
		return m_tranSystemDefault;
	}
	
	
	public static ArrayList<WsTableJob> getJobOutbox()
	{
		return m_jobOutbox;
	}
	
	public static ArrayList<WsTableJob> getJobSent()
	{
		return m_jobSent;
	}
	
	public static ArrayList<WsTableJob> getJobSearch()
	{
		return m_jobSearch;
	}
	
	public static ArrayList<String> getSearchCriteria()
	{
		return m_searchCriteria;
	}
	
	public static ArrayList<WsTableJob> getJobServer()
	{
		return m_jobServer;
	}
	
	
	/**
	 * Reloads departments ordered by D_ID. Each row object gets its rowid before Hydrate reads it.
	 * When two rows share a D_ID, the one the cursor returns first is kept and the other is
	 * deleted from the database, so after a load each department id appears once. An error stops
	 * the load with the rows read so far kept.
	 */
	public static void LoadDept()
	{
		Cursor cur = null;
		
		m_dept.clear();
		
		try
		{
			
			cur = mDb.rawQuery("select rowid from dept order by D_ID", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableDept d = new WsTableDept();
				d.mRowid = rowid;
				d.Hydrate();
				
				// sometimes there is key violation, this time, d_id is dup. we will check in memory whether we can load it
				boolean bHasDuplicate = false;
				
				for (int i = 0; i < m_dept.size(); i++)
				{
					if (m_dept.get(i).mDeptID == d.mDeptID)
					{
						bHasDuplicate = true;
						break;
					}
				}
				
				if (bHasDuplicate)
				{
					d.Delete();
				}
				else
				{
					m_dept.add(d);
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * Same reload and de-duplication as LoadDept, keyed on the typist id mTID and ordered by T_ID;
	 * later rows with an id already loaded are deleted from the table.
	 */
	public static void LoadTrans()
	{
		Cursor cur = null;
		
		try
		{
			
			m_trans.clear();
			
			cur = mDb.rawQuery("select rowid from trans order by T_ID", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableTrans trans = new WsTableTrans();
				trans.mRowid = rowid;
				trans.Hydrate();
				
				// sometimes there is key violation, this time, t_id is dup. we will check in memory whether we can load it
				boolean bHasDuplicate = false;
				
				for (int i = 0; i < m_trans.size(); i++)
				{
					if (m_trans.get(i).mTID == trans.mTID)
					{
						bHasDuplicate = true;
						break;
					}
				}
				
				if (bHasDuplicate)
				{
					trans.Delete();
				}
				else
				{
					m_trans.add(trans);
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * Duplicates here are rows with the same group and typist pair; a typist may still belong to
	 * several groups. The query has no ORDER BY, so which copy survives follows SQLite's row
	 * order.
	 */
	public static void LoadTrangrpm()
	{
		Cursor cur = null;
		
		try
		{
			
			m_trangrpm.clear();
			
			cur = mDb.rawQuery("select rowid from trangrpm", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableTranGrpm trangrpm = new WsTableTranGrpm();
				trangrpm.mRowid = rowid;
				trangrpm.Hydrate();
				
				// sometimes there is key violation, this time, the record is dup. we will check in memory whether we can load it
				boolean bHasDuplicate = false;
				
				for (int i = 0; i < m_trangrpm.size(); i++)
				{
					WsTableTranGrpm trangrpm1 = m_trangrpm.get(i);
					if (trangrpm1.mTGM_GROUP == trangrpm.mTGM_GROUP && trangrpm1.mTGM_TRANID == trangrpm.mTGM_TRANID)
					{
						bHasDuplicate = true;
						break;
					}
				}
				
				if (bHasDuplicate)
				{
					trangrpm.Delete();
				}
				else
				{
					m_trangrpm.add(trangrpm);
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * A duplicate is a second row for the same department and job type, even if its transcriber
	 * group differs, so only the first group per pair survives and getWsTableDeptType can return a
	 * single answer.
	 */
	public static void LoadDeptType()
	{
		Cursor cur = null;
		
		try
		{
			
			m_depttype.clear();
			
			cur = mDb.rawQuery("select rowid from depttype", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableDeptType depttype = new WsTableDeptType();
				depttype.mRowid = rowid;
				depttype.Hydrate();
				
				// sometimes there is key violation, this time, the record is dup. we will check in memory whether we can load it
				boolean bHasDuplicate = false;
				
				for (int i = 0; i < m_depttype.size(); i++)
				{
					WsTableDeptType depttype1 = m_depttype.get(i);
					if (depttype1.mDT_DEPTID == depttype.mDT_DEPTID && depttype1.mDT_JOBTYPE == depttype.mDT_JOBTYPE)
					{
						bHasDuplicate = true;
						break;
					}
				}
				
				if (bHasDuplicate)
				{
					depttype.Delete();
				}
				else
				{
					m_depttype.add(depttype);
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * De-duplicates on the job type id; getValidJobType and getWsTableJobType fall back to the
	 * first entry of this list, which follows SQLite's row order since the query has no ORDER BY.
	 */
	public static void LoadJobType()
	{
		Cursor cur = null;
		
		try
		{
			
			m_jobtype.clear();
		
			cur = mDb.rawQuery("select rowid from jobtype", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableJobType jobtype = new WsTableJobType();
				jobtype.mRowid = rowid;
				jobtype.Hydrate();
				
				// sometimes there is key violation, this time, jt_id is dup. we will check in memory whether we can load it
				boolean bHasDuplicate = false;
				
				for (int i = 0; i < m_jobtype.size(); i++)
				{
					WsTableJobType jobtype1 = m_jobtype.get(i);
					if (jobtype1.mJobTypeID == jobtype.mJobTypeID)
					{
						bHasDuplicate = true;
						break;
					}
				}
				
				if (bHasDuplicate)
				{
					jobtype.Delete();
				}
				else
				{
					m_jobtype.add(jobtype);
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	
	/**
	 * Loads settings ordered by S_ID, deleting from the database any row IsValidRecord rejects.
	 * LoadDisplayValue runs on each kept row before it is added to the cache.
	 */
	public static void LoadSetting()
	{
		Cursor cur = null;
		
		try
		{
			
			m_setting.clear();
			
			cur = mDb.rawQuery("select rowid from setting order by S_ID", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
					
				WsTableSetting setting = new WsTableSetting();
				setting.mRowid = rowid;
				setting.Hydrate();
				
				// let me delete invalid or 0 setting id
				if (setting.IsValidRecord())
				{
					setting.LoadDisplayValue();
					m_setting.add(setting);
				}
				else
				{
					setting.Delete();
					setting = null;
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * Sorts every job row into the outbox, sent or draft list; statuses other than outbox and
	 * sent, including the server status, land in drafts. Rows come newest first, so when the sent
	 * count passes the max-sent setting the oldest sent jobs are deleted with their files.
	 * Example: limit 20 and 25 sent rows keeps the newest 20 and deletes 5. A limit of 0 keeps
	 * them all. A missing or non-numeric limit throws before the query and leaves the lists
	 * unfilled. The lists are not cleared here; LoadDBRecords does that first.
	 */
	private void LoadJob()
	{
		Cursor cur = null;
		
		try
		{
			
			WsTableSetting setting = null;
			int nMaxSentJobNumber = 0;
			String settingValue;
			
			setting = getWsTableSetting(WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS);
			settingValue = setting.mSettingValue;
			nMaxSentJobNumber = Integer.parseInt(settingValue);
			
			cur = mDb.rawQuery("select rowid from job order by rowid desc", null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			int iSentJobNumber = 0;
			
			
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
				
				
				
				WsTableJob job = new WsTableJob();
				
				job.mRowid = rowid;
				job.Hydrate();
				
				// this step is to check transcriber is still exist in local sqlite database
				job.CheckDeptJobtypeTranValid();
			
				
				
				switch (job.mLocalStatus)
				{
				
				case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
					m_jobOutbox.add(job);
					
					// this progress is for queue
					job.mJobUploadPercentage = new JobUploadPercentage();
					job.mJobUploadPercentage.LoadUploadedInfo(job);
					
					break;
				case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
					
					++iSentJobNumber;
					
					if (nMaxSentJobNumber != 0 && iSentJobNumber > nMaxSentJobNumber)
					{
						// we will delete job which is more than nMaxSentJobNumber
						DeleteJobAllFiles(job);
						job.Delete();
					}
					else
					{
						m_jobSent.add(job);
					}	
					
					break;
				case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
				default:
					m_jobDraft.add(job);
					break;
				}
				
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}
	}
	

	/**
	 * Clears the given list, then fills it with the job's attachment rows in rowid order; on an
	 * error the list keeps whatever was read before the failure. The job id is narrowed to int for
	 * the query.
	 */
	public static void LoadJobAttachments(WsTableJob job, ArrayList<WsTableJobAttachment> jobAttachment)
	{
		Cursor cur = null;
		
		jobAttachment.clear();

		try
		{			
			String strSql = String.format("select rowid from attachment where JOBID = %d order by rowid", 
								(int)job.mRowid);
			
			cur = mDb.rawQuery(strSql, null);
			
			if (cur == null)
			{
				return;
			}
			
			if (cur.getCount() == 0)
			{
				return;
			}
			
			while (cur.moveToNext())
			{
				int rowid = cur.getInt(0);
				
				
				
				WsTableJobAttachment ja = new WsTableJobAttachment();
				
				ja.mRowid = rowid;
				ja.Hydrate();
				jobAttachment.add(ja);
				
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		finally
		{
			if (cur != null)
			{
				cur.close();
				cur = null;
			}
		}

	}
	
	
	/**
	 * Finds a job by job number, looking in drafts, then outbox, then sent, and returns the first
	 * match; the search list is not searched. New jobs from createNewJob have job number 0, so
	 * asking for 0 returns the first such job.
	 */
	public static WsTableJob getExistingJob(int jobnumber)
	{
	
		try
		{
			
			// look for job in all possible queues 
			
			// Draft jobs
			for (int i = 0; i < m_jobDraft.size(); i++)
			{
				WsTableJob job = m_jobDraft.get(i);
				if (job.mJobNumber == jobnumber)
				{
					return job;
				}
			}
			
			// Outbox jobs
			for (int i = 0; i < m_jobOutbox.size(); i++)
			{
			
				WsTableJob job = m_jobOutbox.get(i);
				if (job.mJobNumber == jobnumber)
				{
					return job;
				}
			}
			
			// Sent jobs
			for (int i = 0; i < m_jobSent.size(); i++)
			{
				WsTableJob job = m_jobSent.get(i);
				if (job.mJobNumber == jobnumber)
				{
					return job;
				}
			}
			
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
			
		}	
		
		return null;
	}	
	
	
	
	
	// Load all db records to application 
	public void LoadDBRecords()
	{
		m_emptyJob.mRowid = WsGlobal.WS_JOB_EMPTY_ROWID;
		
		m_jobDraft.clear();
		m_jobOutbox.clear();
		m_jobSent.clear();
		m_jobSearch.clear();

		LoadDept();
		LoadJobType();
		LoadDeptType();
		LoadTrans();
		LoadTrangrpm();
		
		LoadSetting();
		
		// An unreadable key field value falls back to 1, turning the key field on; the seeded "0"
		// turns it off.
		int iKeyRecord = WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW).mSettingValue, 1);
		
		mKeyfieldForRecording.set(iKeyRecord == 1);
		
		ResetDefaultDeptJobType();
		
		LoadJob();
		
		WsAndroidApplication.mScreenLogonTimeOut.set(getScreenTimeout());
	}
	
	
	
	// make sure the default department and job type are valid
	private static void ResetDefaultDeptJobType()
	{
		WsTableSetting settingValue  =  getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
		
		int valueDeptId = WsConvert.parseInt(settingValue.mSettingValue,	-1); 
		settingValue.mSettingValue =  String.valueOf(getValidDept(valueDeptId));
		settingValue.Dehydrate();
		
		settingValue  =  getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
		settingValue.mSettingValue = String.valueOf(getValidJobType(WsConvert.parseInt(settingValue.mSettingValue, -1)));
		settingValue.Dehydrate();
	}
	
	// create a new job item
	public WsTableJob createNewJob()
	{
		WsTableJob job = null;
		
		try
		{
			
			GetDBLock();
			
			
			job = new WsTableJob();
			
			// let me initialize job date & time now
			job.mCRDate = Calendar.getInstance().getTime();
			
			job.mLocalStatus = WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT;
			job.mJobStatus = 0;
			job.mJobNumber = 0;

			WsTableSetting settingValue = getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID);
			
			job.mAuthor = WsConvert.parseInt(settingValue.mSettingValue, 0);
			
			job.mTrans = WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST).mSettingValue, 0);

			// the lookup tables were replaced by a sync since the defaults were last checked
			if (WsAndroidApplication.mNeedResetJobTypesForDept.getAndSet(false))
				ResetDefaultDeptJobType();

			// Read after the optional reset so the new job takes the corrected department and job
			// type.
			job.mDept = Integer.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT).mSettingValue);
			
			job.setNewJobType(Integer.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE).mSettingValue));

			job.mPriority = 1;
			
			job.mLength = 0;
			job.mNotes = null;
			
			job.mAttachments = 0;
			
			job.mChecked = false;

			// insert it into datase, this is just initialize job 
			// later on need to update it 
			job.Insert();
				
							
			m_jobDraft.add(0, job);

			DeleteJobAllFiles(job);
			
			
			return job;
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
			return null;
		}
		finally
		{
			ReleaseDBLock();
		}
		
	}
	


	// set the current department from setting 1003 if the department can't be changed, otherwise from setting 10
	public static void setDefaultDept()
	{
		WsTableSetting applySetting = null;
		int deptId = 0;
		
		if (!canChangeDept())
		{
			applySetting  =  getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_DEPT);
			deptId = Integer.parseInt(applySetting.mSettingValue);
			deptId = getValidDept(deptId);
		}
		else
		{
			applySetting  =  getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
			deptId = Integer.parseInt(applySetting.mSettingValue);
			deptId = getValidDept(deptId);
		}
		
		applySetting.mSettingValue = Integer.toString(deptId);
		
		m_currentDeptID = deptId;
	}
	
	// return false if user can not change department
	// return true if user can change department
	public static boolean canChangeDept()
	{

		WsTableSetting settingDept = getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_DEPT);
		int dept = WsConvert.parseInt(settingDept.mSettingValue, -1);

		if (dept == 0)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Same rule as canChangeDept for the job type setting.
	 */
	public static boolean canChangeJobType()
	{
		WsTableSetting settingJobTpe = getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_JOBTYPE);
		int jobtype = WsConvert.parseInt(settingJobTpe.mSettingValue, -1);

		if (jobtype == 0)
		{
			return false;
		}
		return true;

	}

	/**
	 * Same rule as canChangeDept for the typist setting.
	 */
	public static boolean canChangeTypist()
	{
		WsTableSetting settingTyipist = getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_TYPIST);
		int restrict = WsConvert.parseInt(settingTyipist.mSettingValue, -1);

		if (restrict == 0)
		{
			return false;
		}

		return true;

	}
	

	
	// check if the job type is really in list from getJobTypesForDept()
	private static boolean isJobTypeValid(int nJobType)
	{
		try
		{
			WsTableSetting settingDept = getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
			
			int dept = Integer.parseInt(settingDept.mSettingValue);
			dept = getValidDept(dept);
		
			ArrayList<WsTableJobType> jarray = getJobTypesForDept(dept);
			
			for (int i = 0; i < jarray.size(); i++)
			{
				WsTableJobType jobtype = jarray.get(i);
				if (jobtype.mJobTypeID == nJobType)
				{
					return true;
				}
			}
			
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
		return false;
	}

	
	// preset job type list for department 
	public static ArrayList<WsTableJobType> getJobTypesForDept(int deptId)
	{
		// if can change job type is false, return default job type from setting 
		// otherwise it is m_jobtype based on department
		
		ArrayList<WsTableJobType> jarray = new ArrayList<WsTableJobType>();
		
		
		if (!canChangeJobType())
		{
						
			setDefaultJobType();
			
			
			// get it from setting default job type 
			jarray.add(getWsTableJobType(Integer.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE).mSettingValue)));
			return jarray;
			
		}
		
		// search job type from department type table
		for (int i = 0; i < m_depttype.size(); i++)
		{
			WsTableDeptType depttype = m_depttype.get(i);
			
			// add to the temp array list 
			if (depttype.mDT_DEPTID == deptId)
			{
				for (int j = 0; j < m_jobtype.size(); j++)
				{
					WsTableJobType temp = m_jobtype.get(j);
					if (temp.mJobTypeID == depttype.mDT_JOBTYPE)
					{
						jarray.add(temp);
						break;
					}
				}
				
			}
		}
			
		// if  depttype for the dept id is null, we will load all job types.
		if (jarray.isEmpty())
		{
			for (int j = 0; j < m_jobtype.size(); j++)
			{
				WsTableJobType temp = m_jobtype.get(j);
				jarray.add(temp);
			}	
		}
			
		
		// last, sort using class jobtypeComparator.
		Collections.sort(jarray, new jobtypeComparator());
		
		return jarray;
	}
	
	/**
	 * When job types are locked, saves the server job type, corrected by getValidJobType, as the
	 * default. When they are not, keeps the default if the current department offers it, and
	 * otherwise copies the server job type text into the default as it stands. Errors are only
	 * logged.
	 */
	public static void setDefaultJobType()
	{
		try
		{
		
			if (!canChangeJobType())
			{
				
				int iValue = getValidJobType(Integer.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE).mSettingValue));
				
				
				
				WsTableSetting applySetting  =	 getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
				applySetting.mSettingValue = Integer.toString(iValue);
				applySetting.Dehydrate();
				
				return;
			}
			
			
			int jobtypeId = Integer.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE).mSettingValue);
		
			// if it is valid, there is nothing to do
			if (isJobTypeValid(jobtypeId))
			{
				return;
			}
			else 
			{
				WsTableSetting applySetting  =	 getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
				applySetting.mSettingValue = getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE).mSettingValue;
				applySetting.Dehydrate();
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	
		
	// return a valid typist for the dept / job type combination, depending on the typist restrict setting
	public static int GetValidTranForDeptJobType(int transId, int deptId, int jobTypeId) 
	{

		WsTableDeptType dtype;
		int trangrp = 0;
		int nCurrentTranscriber = transId;

		WsTableTrans trans;
		String applySetting;
		int option;

		applySetting  =	 getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_TYPIST).mSettingValue;
		// Here an unreadable restriction parses to 0, which takes the preferred typist branch.
		option = WsConvert.parseInt(applySetting, 0);
		
		if (option < 1) 
		{
			// return preferred typist, or alternate typist if there is none
			int iPrefTypist = getWsTableSettingPrefTypist();
			if (iPrefTypist < 1) 
			{
				iPrefTypist = getWsTableSettingAlternateTypist();
			}
								
			return iPrefTypist;
		}
		
		if (option == 2) 
		{
			// return value should be the current trans
			if (getWsTableTrans(nCurrentTranscriber) != null) 
			{
				// everything is normal. return current value
				return nCurrentTranscriber;
			}
			else
			{
				// transcriber is invalid, let me return default_transcriber from setting 
				return WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST).mSettingValue, -1);
			}
		}
		
		
		
		dtype = getWsTableDeptType(deptId, jobTypeId);
		
		if (dtype == null)
		{
			// default transcriber
			applySetting  =	 getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST).mSettingValue;
			option = WsConvert.parseInt(applySetting, 0);
			// With no department and job type link, an unreadable default typist gives 0, while
			// the fallback at the end gives -1.
			return option;
		}
		
		// search transcriber group first 
		trangrp = dtype.mDT_TRANGRP;
		
		for (int i = 0; i < m_trangrpm.size(); i++) 
		{
			WsTableTranGrpm tg = m_trangrpm.get(i);
			if (tg.mTGM_GROUP == trangrp) 
			{
				// check transcriber with the tran_id 
				trans =  getWsTableTrans(tg.mTGM_TRANID);
				if (trans == null)
				{
					continue;
				}
				else if (trans.mTID == nCurrentTranscriber)
				{
					return nCurrentTranscriber;
				}
			}				
		}
		
		// current transcriber is not in list of local database.
		// return default_transcriber from local setting
		applySetting  =	 getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST).mSettingValue;
		option = WsConvert.parseInt(applySetting, -1);
		return option;
	}

	// return the typists available for the dept / job type combination
	public static ArrayList<WsTableTrans> getTranArrayOfDeptJobType(int deptId, int jobTypeId)
	{
		ArrayList<WsTableTrans> transArray = new ArrayList<WsTableTrans>();
		
		
		WsTableDeptType dtype = null;
		int trangrp = 0;
		
		
		int nCanChangeTypist = WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_TYPIST).mSettingValue, -1);
		
		switch (nCanChangeTypist)
		{
		case 2:
			// we will return list of all typists
			for (int i = 0; i < m_trans.size(); ++i)
			{
				WsTableTrans trans = m_trans.get(i);
					
				transArray.add(trans);
			}
			
			Collections.sort(transArray, new typistComparator());
	
			return transArray;
			
		default:
			
			break;
		}
		
		WsTableTrans defaultPrefTypist = getWsTableTrans(WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_PREF_TYPIST).mSettingValue, -1));
		WsTableTrans alternateTypist = getWsTableTrans(WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST).mSettingValue, -1));
		
		if (nCanChangeTypist < 1)
		{
			// typist can't be changed, return preferred typist or alternate typist
			if (defaultPrefTypist != null)
			{
				transArray.add(defaultPrefTypist);
			}
			else if (alternateTypist != null)
			{
				transArray.add(alternateTypist);
			}
			return transArray;
		}
		
		// search dept type now 
		
		dtype = getWsTableDeptType(deptId, jobTypeId);
		
		if (dtype == null)
		{
			return transArray;
		}
		
		
		// search transcriber group first, add trans to trans array
		trangrp = dtype.mDT_TRANGRP;
		
		for (int i = 0; i < m_trangrpm.size(); i++) 
		{
			WsTableTranGrpm tg = m_trangrpm.get(i);
			if (tg.mTGM_GROUP == trangrp) 
			{
				// check transcriber with the tran_id 
				WsTableTrans trans = getWsTableTrans(tg.mTGM_TRANID);
				if (trans == null)
				{
					continue;
				}
				
				
					
				transArray.add(trans);
				
			}				
		}
		
		// preferred typist added 
		AddTranToListIfNoExist(transArray, defaultPrefTypist);
		
		// alternate typist added 
		AddTranToListIfNoExist(transArray, alternateTypist);
		
		// sort it by first name 
		Collections.sort(transArray, new typistComparator());
		
		return transArray;
	}

	/**
	 * Adds newTran unless a typist with the same mTID is already present; null is ignored.
	 */
	public static void  AddTranToListIfNoExist(ArrayList<WsTableTrans> transArray, WsTableTrans newTran)
	{
		if (newTran == null)
		{
			return;
		}
	
		int nFound = 0;
		
		for (int i = 0; i < transArray.size(); i++)
		{
			WsTableTrans trans = transArray.get(i);
			
			if (trans.mTID == newTran.mTID)
			{
				nFound = 1;
				break;
			}
		}
		
		if (nFound == 0)
		{
			transArray.add(newTran);
		}
	}
	
	/**
	 * Fills the shared m_transofDeptJobType list. Unlike getTranArrayOfDeptJobType, a restriction
	 * below 1 adds only the alternate typist and ignores the preferred one. Only the group branch
	 * that runs to the end updates m_currentDeptID and m_currentJobTypeID; the other branches
	 * return before that.
	 */
	public static void setTranOfDeptJobType_old(int deptId, int jobTypeId) 
	{
		
		WsTableDeptType dtype;
		int trangrp = 0;
		WsTableTrans trans;
		WsTableTranGrpm tg;
		
		m_transofDeptJobType.clear();
		
		
		
		int nCanChangeTypist = WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_TYPIST).mSettingValue, -1);
		Iterator<WsTableTrans> itt = null;
	
		if (nCanChangeTypist < 1)
		{
			trans = getWsTableTrans(WsConvert.parseInt(getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST).mSettingValue, -1));
			if (trans != null)
			{
				m_transofDeptJobType.add(trans);
			}
			return;
		}
		
		if (nCanChangeTypist == 2)
		{
			// we will return list of all typists
			itt = m_trans.iterator();
							
			while (itt.hasNext())
			{
				trans = itt.next();
				
				m_transofDeptJobType.add(trans);
			}
			
			Collections.sort(m_transofDeptJobType, new typistComparator());
	
			return;
		}
	
		// search dept type now 
		
		dtype = getWsTableDeptType(deptId, jobTypeId);
		
		if (dtype == null)
		{
			return;
		}
		
		
		// search transcriber group first 
		trangrp = dtype.mDT_TRANGRP;
		
		for (int i = 0; i < m_trangrpm.size(); i++) 
		{
			tg = m_trangrpm.get(i);
			if (tg.mTGM_GROUP == trangrp) 
			{
				// check transcriber with the tran_id 
				trans = getWsTableTrans(tg.mTGM_TRANID);
				if (trans == null)
				{
					continue;
				}
				
				
					
				m_transofDeptJobType.add(trans);
				
			}				
		}
		
		// sort it by first name 
		Collections.sort(m_transofDeptJobType, new typistComparator());
		
		m_currentJobTypeID = jobTypeId;
		m_currentDeptID = deptId;
	}
	
	
	
	/**
	 * Returns the id when a cached department has it, otherwise the first department's id; with no
	 * departments loaded, get(0) throws IndexOutOfBoundsException to the caller.
	 */
	public static int getValidDept(int id)
	{
				
		boolean bFound = false;
		
		for (int i = 0; i< m_dept.size(); i++)
		{
			if (m_dept.get(i).mDeptID == id)
			{
				bFound = true;
				break;
			}
		}
		
		if (bFound == false)
		{
			id = m_dept.get(0).mDeptID;
		} 
	
		return id;
	}

	/**
	 * Same as getValidDept for job types, with the same need for at least one cached entry.
	 */
	public static int getValidJobType(int id)
	{
		
		
		boolean bFound = false;
		
		for (int i = 0; i< m_jobtype.size(); i++)
		{
			if (m_jobtype.get(i).mJobTypeID == id)
			{
				bFound = true;
				break;
			}
		}
		
		if (bFound == false)
		{
			id = m_jobtype.get(0).mJobTypeID;
		} 
	
		return id;
	}
	
	
	
	/**
	 * Null, blank or non-numeric input gives the default; anything else is trimmed, parsed and
	 * clamped between WS_NUMBER_JOB_SENT_MINIMUM and WS_NUMBER_JOB_SENT_MAXIMUM, so a value above
	 * the maximum comes back as the maximum.
	 */
	public static String getValidMaxSendJobNumber(String value)
	{
		try
		{
			if (value == null)
			{
				return Integer.toString(WsGlobal.WS_NUMBER_JOB_SENT_DEFAULT);
			}
						
			value = value.trim();
			
			if (value.length() < 1)
			{
				return Integer.toString(WsGlobal.WS_NUMBER_JOB_SENT_DEFAULT);
			}
			
			int rawValue = Integer.parseInt(value);
			
			if (rawValue < WsGlobal.WS_NUMBER_JOB_SENT_MINIMUM)
			{
				rawValue = WsGlobal.WS_NUMBER_JOB_SENT_MINIMUM;
			}
			if (rawValue > WsGlobal.WS_NUMBER_JOB_SENT_MAXIMUM)
			{
				rawValue = WsGlobal.WS_NUMBER_JOB_SENT_MAXIMUM;
			}
			
			
	
			return Integer.toString(rawValue);
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			return Integer.toString(WsGlobal.WS_NUMBER_JOB_SENT_DEFAULT);
		}
		
	}
	
	/**
	 * Same null, blank and clamping rules as getValidMaxSendJobNumber, using the search limits.
	 */
	public static String getValidMaxSearchJobNumber(String value)
	{
		try
		{
			if (value == null)
			{
				return Integer.toString(WsGlobal.WS_NUMBER_JOB_SEARCH_DEFAULT);
			}
						
			value = value.trim();
			
			if (value.length() < 1)
			{
				return Integer.toString(WsGlobal.WS_NUMBER_JOB_SEARCH_DEFAULT);
			}
			
			int rawValue = Integer.parseInt(value);
			
			if (rawValue < WsGlobal.WS_NUMBER_JOB_SEARCH_MINIMUM)
			{
				rawValue = WsGlobal.WS_NUMBER_JOB_SEARCH_MINIMUM;
			}
			if (rawValue > WsGlobal.WS_NUMBER_JOB_SEARCH_MAXIMUM)
			{
				rawValue = WsGlobal.WS_NUMBER_JOB_SEARCH_MAXIMUM;
			}
	
			return Integer.toString(rawValue);
	
		}
		catch (Exception ex)
		{	    		
			Log.e(TAG, ex.getMessage());
			return Integer.toString(WsGlobal.WS_NUMBER_JOB_SEARCH_DEFAULT);
		}
		
	}
	
	
	// use this code to make sure that Job is not manipulated via threads in same time !!
	public static void GetDBLock()
	{
		try
		{
			m_dbLock.lock();
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
	}

	/**
	 * Unlocking from a thread that does not hold the lock throws IllegalMonitorStateException,
	 * which is caught and logged here.
	 */
	public static void ReleaseDBLock()
	{
		try
		{
			m_dbLock.unlock();
		}
		catch (Exception exe)
		{	    		
			Log.e(TAG, exe.getMessage());
		}
		
	}
	
	/**
	 * Orders typists by first name, then surname, ignoring case; both names must be non-null or
	 * compare throws.
	 */
	public static class typistComparator implements Comparator<WsTableTrans>{
		
		public int compare(WsTableTrans arg0, WsTableTrans arg1)
		{
			int cmp = arg0.mFname.compareToIgnoreCase(arg1.mFname);
			
			if (cmp != 0)
			{
				return cmp;
			}
			else
			{
				return arg0.mSurname.compareToIgnoreCase(arg1.mSurname);
			}
		}
	}
	
	// sort job types by description
	public static class jobtypeComparator implements Comparator<WsTableJobType> {
		
		public int compare(WsTableJobType arg0, WsTableJobType arg1)
		{
			return arg0.mJobTypeDesc.compareTo(arg1.mJobTypeDesc);
		}
	}
	
	
	/**
	 * encrypt content using Ws predefined key
	 * @param content, content which is encrypted
	 * @return encrypted string, or the content itself on error
	 */
	public static String encrypt(String content)
	{	
		
		try
		{
			
			final String key = "";
			DESKeySpec dks = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));  
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			
			
			// initialize the encrypt object   
	        
			byte[] inputBytes = content.getBytes(StandardCharsets.UTF_8);
			Cipher enCipher = Cipher.getInstance("DES");
			enCipher.init(Cipher.ENCRYPT_MODE, securekey);
			return Base64.encodeToString(enCipher.doFinal(inputBytes), Base64.DEFAULT);
			
		}
		catch(Exception ex)
		{
			Log.e(TAG, "encrypt error:" + ex.getMessage());
			return content;
		}
		
		
		
	}
	
	
	/**
	 * decrypt content using Ws predefined key
	 * @param content, content which is encrypted
	 * @return decrypted string, or the content itself on error
	 */
	public static String decrypt(String content)
	{
		
		try
		{
			
			
			final String key = "";
			DESKeySpec dks = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));  
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			
			byte[] inputBytes = Base64.decode(content, Base64.DEFAULT);
			Cipher deCipher = Cipher.getInstance("DES");
			deCipher.init(Cipher.DECRYPT_MODE, securekey);
			byte[] bDecryptContent = deCipher.doFinal(inputBytes);  
			
			return new String(bDecryptContent, StandardCharsets.UTF_8);
			
		}
		catch(Exception ex)
		{
			Log.e(TAG, "decrypt error:" + ex.getMessage());
			return content;
		}
	
	}
	
	// Encrypt raw text using AES in ECB mode with PKCS7PADDING
	public static String AESEncrypt(String plainInfo)
	{
		String encryptedStr = "";
		try
		{
			SecretKeySpec ks = new SecretKeySpec(WsAndroidApplication.deviceKey, "AES");  
			Cipher aesCipherForEncryption = Cipher.getInstance("AES/ECB/PKCS7Padding");
			aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, ks);
			
			byte[] byteDataToEncrypt = plainInfo.getBytes(StandardCharsets.UTF_8);
			byte[] byteCipherText = aesCipherForEncryption.doFinal(byteDataToEncrypt);
			encryptedStr = Base64.encodeToString(byteCipherText, Base64.DEFAULT);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "AESEncrypt error:" + ex.getMessage());
			return ex.getMessage();
		}
		return encryptedStr;
	}
	
	// encrypt byte[] using the device key, start from offset with the given length
	public static byte[] AESEncryptBytes(byte[] chars, int offset, int length)
	{
		byte[] returned = null;
		try
		{
			SecretKeySpec ks = new SecretKeySpec(WsAndroidApplication.deviceKey, "AES");  
			Cipher aesCipherForEncryption = Cipher.getInstance("AES/ECB/PKCS7Padding");
			aesCipherForEncryption.init(Cipher.ENCRYPT_MODE, ks);
			returned = aesCipherForEncryption.doFinal(chars, offset, length);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "AESEncryptBytes error:" + ex.getMessage());
		}
		return returned;
	}
	
	/**
	 * Reverses AESEncrypt with the same key and mode. On failure, such as a wrong key or damaged
	 * text, it returns the exception message, which callers cannot tell apart from decrypted text.
	 */
	public static String AESDecrypt(String encryptedInfo)
	{
		String decryptedStr = "";
		try
		{
			SecretKeySpec ks = new SecretKeySpec(WsAndroidApplication.deviceKey, "AES");  
			Cipher aesCipherForDecryption = Cipher.getInstance("AES/ECB/PKCS7Padding");
			aesCipherForDecryption.init(Cipher.DECRYPT_MODE, ks);
			
			byte[] byteCipherText = Base64.decode(encryptedInfo, Base64.DEFAULT);
			byte[] byteDecryptedData = aesCipherForDecryption.doFinal(byteCipherText);
			decryptedStr = new String(byteDecryptedData, StandardCharsets.UTF_8);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "AESDecrypt error:" + ex.getMessage());
			return ex.getMessage();
		}
		return decryptedStr;
	}
}
