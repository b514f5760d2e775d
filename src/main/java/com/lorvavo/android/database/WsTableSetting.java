package com.lorvavo.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.WsSyncWithServer;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.util.WsKeyStore;
import com.lorvavo.android2.R;

/*
 * Class Settings to handle user settings saved in the database
 *
 */
public final class WsTableSetting extends WsTable {
	
	
	// Define database table name
	private static final String TABLE_NAME = "setting";
    
	// Define database column names
    private static final String S_ID = "S_ID";
    private static final String settingValue = "settingValue";
    
    // Define public properties that cooresponds to database column names
    public int mSID;
    public String mSettingValue;
    
    
    // Define user friendly display title and value
    public	String	mDisplayTitle = null;
    public	String	mDisplayValue = null;    
    
	/**
	 * Use this method to create a new record for the setting
	 * @return true for success otherwise false
	 */
	public boolean Insert()
	{
		try
		{
			// Start inserting a new record
			// Create a data object and insert the data
			ContentValues myRecord = new ContentValues();

			myRecord.put(S_ID, mSID);
			// Only setting 102 is changed by Encrypt; every other value is stored as given.
			myRecord.put(settingValue, Encrypt(mSettingValue));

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
			// Something is wrong, eat the exception the return false to indicate our unhappiness
			return false;
		}
	}
	
	

	
	/**
	 * Call this to insert the data from the in memory objects to the database
	 * @return true for everything ok, otherwise false
	 */
	public boolean Dehydrate()
	{

		boolean bUpdated;
		
		try {
			
			// Create a data object with the data
			ContentValues myRecord = new ContentValues();
			myRecord.put(S_ID, mSID);
			myRecord.put(settingValue, Encrypt(mSettingValue));

			// Save the record
			bUpdated = WsAndroidDbAdapter.mDb.update(TABLE_NAME, myRecord, "rowid=" + mRowid, null) > 0;
			
			//
			// Clear the dirty bit since we now have the same number of fields in memory and on disk
			//
			mDirty = false;
 			mHydrated = true;
			
		} 
		catch (Exception e) 
		{
			bUpdated = false;
		}

		return bUpdated;
	}
	
	
	/**
	 * Call this to retrieve the data from the database to the in memory objects
	 * @return true for everything ok, otherwise false
	 */
	public boolean Hydrate()
	{
		
		try {
			
			Cursor myCursor = 
				WsAndroidDbAdapter.mDb.query(true, TABLE_NAME, new String[] {S_ID, settingValue},
								"rowid=" + mRowid, null,
								null, null, null, null);
			

			if (myCursor != null)
			{
				// Move to the first element in the cursor
				myCursor.moveToFirst();

				// Reset the in memory varible to grab the disk disk
				mSID = getInt(myCursor, 0, -1);
				mSettingValue = Decrypt(getString(myCursor, 1, ""));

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
	
	
	
	// Decrypt the setting value
	
	private String Decrypt(String strStoredValue)
	{
		// Turns a stored value back into clear text. Stored values carry a prefix naming their
		// scheme. Values in the old scheme, or a password with no prefix, are saved again through
		// Dehydrate, which encrypts setting 102.
		try
		{
			// Only the author id (101) and password (102) are stored encrypted
			if (mSID != WsGlobal.WS_SETTING_ID_AUTHOR_ID && mSID != WsGlobal.WS_SETTING_ID_PASSWORD)
			{
				return strStoredValue;
			}
				
			String[] strTypes = strStoredValue.split("_");
			
			if (strTypes.length > 0)
			{
				String strEncryptionType = strTypes[0];
				
				// The prefix is compared without regard to case. Each substring offset skips the
				// prefix and its underscore: "wscrypto_" is 9 characters, "wsnewcrypto_" 12 and
				// "wskscrypto_" 11.
				if (strEncryptionType.compareToIgnoreCase("wscrypto") == 0)
				{
					// Old format: decrypt and save it back in the current format
					String strDecrypted = WsAndroidDbAdapter.decrypt(strStoredValue.substring(9));
					
					// This is set before Dehydrate because Dehydrate saves mSettingValue, not the
					// returned text. Encrypt only changes setting 102, so an author id is written
					// back in clear text.
					mSettingValue = strDecrypted;
					Dehydrate();
					return strDecrypted;
				}
				else if (strEncryptionType.compareToIgnoreCase("wsnewcrypto") == 0)
				{
					return WsAndroidDbAdapter.AESDecrypt(strStoredValue.substring(12));
				}
				else if (strEncryptionType.compareToIgnoreCase("wskscrypto") == 0)
				{
					return new WsKeyStore().DecryptText(strStoredValue.substring(11));
				}
			}
			
			// When no known prefix is found, an author id is kept exactly as stored.
			if (mSID == WsGlobal.WS_SETTING_ID_AUTHOR_ID)
			{
				// we return clear text author id
				return strStoredValue;
			}

			// Password stored as clear text, save it back encrypted
			mSettingValue = strStoredValue;
			Dehydrate();
		}
		catch (Exception ex)
		{
		}

		// Any exception returns the stored text unchanged.
		return strStoredValue;
	}
	

	
	//Encrypt the setting value 
		private String Encrypt(String inputText)
		{
			try
			{
				// Check special cases --  password
				if (mSID == WsGlobal.WS_SETTING_ID_PASSWORD)
				{	
					// Check the Android version of the device
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						return "wsnewcrypto_" + WsAndroidDbAdapter.AESEncrypt(inputText);
					}
					else
					{
						WsKeyStore ks = new WsKeyStore();
						return "wskscrypto_" + ks.EncryptText(inputText);
					}
				}
				
				return inputText;
			}
			catch (Exception ex)
			{
				// If encryption fails, the clear text is stored. A later Decrypt then finds no
				// prefix for setting 102 and saves it again, which retries the encryption.
				return inputText;
			}
		}

		
	/**
	 * Use this method to delete the setting
	 * @return true for success
	 */
	public boolean Delete()
	{
		boolean bDeleted;
		
		try {
			
			bDeleted = (WsAndroidDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
			
		} 
		catch (Exception ex) 
		{
			bDeleted = false;
		}
		
		return bDeleted;	
	}



	/**
	 * Lists the setting ids this class recognises; any other id returns false.
	 */
	public boolean IsValidRecord()
	{
		switch (mSID) {
		case WsGlobal.WS_SETTING_ID_DEPT:
		case WsGlobal.WS_SETTING_ID_JOBTYPE:
		case WsGlobal.WS_SETTING_ID_TYPIST:
		case WsGlobal.WS_SETTING_ID_LANGUAGE:
		case WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE:
		case WsGlobal.WS_SETTING_ID_CONFIRM_DELETE:
		case WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB:
		case WsGlobal.WS_SETTING_ID_BLUETOOTH:
		case WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING:
		case WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW:
		case WsGlobal.WS_SETTING_ID_RECORDING_QUALITY:
		case WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING:
		case WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION:
		case WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS:
		case WsGlobal.WS_SETTING_ID_PROFILING:
		case WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT:
		case WsGlobal.WS_SETTING_ID_CHANGE_TYPIST:
		case WsGlobal.WS_SETTING_ID_SERVER_SCREEN_TIMEOUT:
		case WsGlobal.WS_SETTING_ID_SERVER_RECORDING_QUALITY:
		case WsGlobal.WS_SETTING_ID_SERVER_INTERNAL_VERSION:
		case WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE:
		case WsGlobal.WS_SETTING_ID_MDM_SERVERURL:
		case WsGlobal.WS_SETTING_ID_AUTHOR_NAME:
		case WsGlobal.WS_SETTING_ID_AUTHOR_ID:
		case WsGlobal.WS_SETTING_ID_PASSWORD:
		case WsGlobal.WS_SETTING_ID_URL:
		case WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION:
		case WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS:
		case WsGlobal.WS_SETTING_ID_CHANGE_DEPT:
		case WsGlobal.WS_SETTING_ID_CHANGE_JOBTYPE:
		case WsGlobal.WS_SETTING_ID_SERVER_DEPT:
		case WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE:
		case WsGlobal.WS_SETTING_ID_SERVER_PREF_TYPIST:
		case WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST:
		case WsGlobal.WS_SETTING_ID_SERVER_UDFMandatory:
		case WsGlobal.WS_SETTING_ID_SERVER_AudioRecordingAppendOnly:
		case WsGlobal.WS_SETTING_ID_SERVER_DISABLE_ATTACHMENT:
		case WsGlobal.WS_SETTING_ID_SERVER_CAMERA_ONLY:
		{
			return true;
		}
		default:
		{
			return false;
		}
		}
	}


	/**
	 * Fill in the user friendly display title and value for this setting
	 **/
	public  void LoadDisplayValue()
	{
		try
		{
			// Replaced with an empty string so the comparisons and parsing below never see null.
			if (mSettingValue == null)
			{
				mSettingValue = "";
			}

			switch (mSID) {

				// Max search records
				case WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Max search records");
					// The validated value also replaces the in-memory setting value. It is not
					// saved here.
					mDisplayValue = WsAndroidDbAdapter.getValidMaxSearchJobNumber(mSettingValue);
					mSettingValue = mDisplayValue;
					break;
				}
				// Network connection type
				case WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Network connection");

					// Only "1" means all networks; any other value shows Wifi only.
					if (mSettingValue.compareTo("1") == 0)
					{
						mDisplayValue = WsAndroidApplication.getTranslateString("All available");
					}
					else
					{
						mDisplayValue = WsAndroidApplication.getTranslateString("Wifi only");
					}

					break;
				}


				case WsGlobal.WS_SETTING_ID_DEPT:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Dept");
					// A non-numeric value throws, and the catch below swallows it. The title stays
					// set and the display value keeps its old value. The same applies to 20 and
					// 30.
					WsTableDept deptreg = WsAndroidDbAdapter.getWsTableDept(Integer.parseInt(mSettingValue));
					if (deptreg == null)
					{
						mDisplayValue = WsAndroidApplication.getTranslateString("Unknown dept");
					}
					else
					{
						mDisplayValue = deptreg.mDeptDesc;
					}
					break;
				}

				case WsGlobal.WS_SETTING_ID_JOBTYPE:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Job type");
					WsTableJobType jobtypereg = WsAndroidDbAdapter.getWsTableJobType(Integer.parseInt(mSettingValue));
					if (jobtypereg == null)
					{
						mDisplayValue = WsAndroidApplication.getTranslateString("Unknown job type");
					}
					else
					{
						mDisplayValue = jobtypereg.mJobTypeDesc;
					}
					break;
				}

				case WsGlobal.WS_SETTING_ID_TYPIST:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Typist");
					WsTableTrans tranreg = WsAndroidDbAdapter.getWsTableTrans(Integer.parseInt(mSettingValue));
					if (tranreg == null)
					{
						// When no operator matches, the system default is shown.
						mDisplayValue = WsAndroidApplication.getTranslateString("System default");
					}
					else
					{
						mDisplayValue = tranreg.mFname + " " + tranreg.mSurname;
					}
					break;
				}

				case WsGlobal.WS_SETTING_ID_LANGUAGE:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Language");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("View Font Size");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_CONFIRM_DELETE:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Confirm delete job");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Confirm end job");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_BLUETOOTH:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Bluetooth");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Beep for recording");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Keyfield on recording view");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_RECORDING_QUALITY:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Recording quality");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Background recording");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Mute notifications during recording");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_PROFILING:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Profiling");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Max sent jobs");
					mDisplayValue = WsAndroidDbAdapter.getValidMaxSendJobNumber(mSettingValue);
					mSettingValue = mDisplayValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Inactivity timeout");
					mDisplayValue = "";
					break;
				}

				// Only the title is set here; the display value keeps whatever it held before.
				case WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("This connection is untrusted");
					break;
				}

				case WsGlobal.WS_SETTING_ID_AUTHOR_NAME:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Author name");
					mDisplayValue = mSettingValue;
					break;
				}

				case WsGlobal.WS_SETTING_ID_AUTHOR_ID:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Author ID");
					mDisplayValue = mSettingValue;
					break;
				}


				// Web server URL
				case WsGlobal.WS_SETTING_ID_URL:
				{
					mDisplayTitle = WsAndroidApplication.mContext.getText(R.string.app_name) + " " +
							WsAndroidApplication.getTranslateString("Web Server URL");
					mDisplayValue = mSettingValue;
					// Loading the display value also passes the URL to the sync code as its domain
					// name.
					WsSyncWithServer.setDomainName(mDisplayValue);
					break;
				}

				case WsGlobal.WS_SETTING_ID_PASSWORD:
				{
					mDisplayTitle = WsAndroidApplication.getTranslateString("Password");
					mDisplayValue = mSettingValue;
					break;
				}

				default:
				{
					break;
				}
			}
		}
		catch (Exception ex)
		{

		}

	}

}
