/*
 * Acts as the process-wide hub for a job-tracking Android app, and keeps its shared state in
 * static fields that activities and background code read and write. On start it registers one
 * receiver for connectivity and Bluetooth headset or SCO broadcasts, chooses a device ID and
 * derives a 32-byte key from it. Activities then call OpenDBAndWebService to open the database and
 * storage and load translations, which getTranslateString serves. When connectivity returns, a
 * single background thread refreshes the online indicator and syncs tables and uploads jobs.
 * Foreground tracking and the last-activity time together drive the screen-logon timeout check.
 */
package com.lorvavo.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.storage.WsStorage;
import com.lorvavo.android.view.WsNewJobAdapter;
import com.lorvavo.android.webservice.WsPPCServer;
import com.lorvavo.android2.R;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WsAndroidApplication extends Application 
{

	/**
	 * Shared as volatile because it may be read from threads other than the one that sets it.
	 */
	public  static volatile int 		mMinimumJobRows = 4; 
	
	public  static WsSyncWithServer 	mSyncWithServe = new WsSyncWithServer();
	public  static AudioTrack 			mAudioTrack = null;
	/**
	 * Atomic flags are shared between the main thread, the receiver and the sync thread, so reads
	 * and writes need no locks.
	 */
	public  static AtomicBoolean 		mNeedResetJobTypesForDept = new AtomicBoolean(true);
	private static final AtomicBoolean 	m_online = new AtomicBoolean(false);
	public  static AtomicBoolean        m_foreground = new AtomicBoolean(false);
	private static final AtomicBoolean 	m_networkIsBusy = new AtomicBoolean(false);
	private static final AtomicBoolean 	m_networkChangedThreadRunning = new AtomicBoolean(false);
	private static final AtomicBoolean 	m_startBluetoothSco = new AtomicBoolean(false); 
	private static final AtomicBoolean  mBluetoothHeadsetConnected =  new AtomicBoolean(false);
	private static final AtomicBoolean  mScoAudioStateConnected =  new AtomicBoolean(false);
	public static AtomicBoolean 		mHttp401Error = new AtomicBoolean(false);
	public static AtomicBoolean 		mIsSamsungEdgeDevice = new AtomicBoolean(false);
	/**
	 * Holds the last user activity in epoch milliseconds, where -1 means none has been recorded;
	 * IsTimeOutForScreenLogon treats -1 as already timed out.
	 */
	public static AtomicLong		    mLastActivityTime = new AtomicLong(-1);
	public static AtomicBoolean		    mLogonScreenDialogShow =  new AtomicBoolean(false); 
	public static AtomicBoolean		    mAllowUntructCertificateDialogShow =  new AtomicBoolean(false); 
	public static AtomicBoolean     	mAllowInvalidHostnameDialogShow =  new AtomicBoolean(false);
	public static boolean		        mAppStarting = true;
	/**
	 * Holds the screen-logon timeout in whole minutes; any value below 1 turns the timeout off.
	 */
	public  static AtomicInteger	    mScreenLogonTimeOut =  new AtomicInteger(0);
	

	public 	static Activity 				mTopActivity = null;
	public 	static Context 					mContext = null;
	public 	static WsStorage 	 			mWsStorage = null;
	/**
	 * Holds the root activity that receives network and progress-bar updates; it may be null, so
	 * every caller checks before use.
	 */
	public 	static RootActivityInterface 	mWsAndroidTabView = null;
	public  static WsAndroidApplication 	mApplication = null;
	public 	static WsNewJobAdapter  		mActiveJobAdapter = null;
	public static volatile int 				mDeviceScreenWidth = 0;
	public static volatile int 				mDeviceScreenHeight = 0; 
	public static volatile boolean 			mZXingAvaialbe = false;
	public static String 					mDeviceID = "android_1234";
	public static String 					mDeviceType = "android";
	public static String 					mDeviceIDForKey = "android_1234";
	/**
	 * Filled by getDeviceKey from mDeviceID, so its contents follow whichever ID onCreate chose.
	 */
	public static byte[] 					deviceKey = new byte[32];

	private static final AtomicBoolean       m_canDispatchEvent = new AtomicBoolean(false);
	private static final AtomicLong	m_elapsedRealtime = new AtomicLong(0);
	
	/**
	 * Clears the dispatch flag and stamps it with the monotonic elapsed-realtime clock, which
	 * wall-clock changes cannot shift.
	 */
	public static void  ResetCanDispatchEvent()
	{
		m_canDispatchEvent.set(false);
		m_elapsedRealtime.set(SystemClock.elapsedRealtime());
	}
	
	private void checkIfDeviceIsSamsungEdge() {
		
		String manufacturer = Build.MANUFACTURER;
		String osVersion = android.os.Build.VERSION.RELEASE;
		
		// Compares the release string lexicographically, so "7.0" counts as later than "6.0.1".
		if (manufacturer.equalsIgnoreCase("SAMSUNG") && osVersion.compareToIgnoreCase("6.0.1") >= 0)
		{
			mIsSamsungEdgeDevice.set(true);
		} else {
			mIsSamsungEdgeDevice.set(true);	
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (m_locale != null)
		{
			 newConfig.locale = m_locale;
	         Locale.setDefault(m_locale);
	         getBaseContext().getResources().updateConfiguration(newConfig, null);
		}	
	}
	
	/**
	 * Works on the bytes of mDeviceID and requires onCreate to have picked the ID first. Worked
	 * example with ID "ab": tmpBuf starts as 'b','a', and slots 2 to 32 copy slot i % 2, so the
	 * bytes alternate. Each key byte i is then the product of tmpBuf[i] and tmpBuf[i+1] mod 256,
	 * OR'd with i. Step i overwrites only slot i, so step i+1 still reads the original slot i+1.
	 */
	private void getDeviceKey()
	{
		try {
			for(int i = 0; i <32;i++) deviceKey[i] = 0;
			
			if (mDeviceID == null || mDeviceID.length() == 0) return;
			
			Log.i("lorvavo","mDeviceIDForKey set");
			
			// Reverse the device id bytes into a 33 byte buffer, repeating them to fill it
			byte[] tmpBuf = new byte[33];
			byte[] tmpSN = mDeviceID.getBytes();
			int j = tmpSN.length;
			int sLen = 33;
			// Caps the reversed copy at the 33-byte buffer. IDs longer than 33 bytes therefore
			// contribute only their last 33 bytes.
			if (sLen > tmpSN.length) sLen = tmpSN.length;
			for(int i = 0; i < sLen; i++ )
			{
				tmpBuf[i] = tmpSN[j-i-1];
			}
			// Runs only when the ID is shorter than 33 bytes, and tiles the reversed bytes so that
			// index i+1 is valid for every i up to 31.
			for(int i = j; i <33;i++)
			{
				tmpBuf[i] = tmpBuf[i % j];
			}
			for(int i=0;i<32;i++)
			{
				tmpBuf[i] = (byte) ((tmpBuf[i]*tmpBuf[i+1])%256);
				deviceKey[i] = (byte) (tmpBuf[i]|( (byte) (i)));
			}
			
		} catch (Exception e) { }
	}
	
	private void getDeviceType()
	{
		mDeviceType = "android" + Build.BRAND;
		checkIfDeviceIsSamsungEdge();
	}
	
	/**
	 * Tries the telephony device ID first, then the secure ANDROID_ID, then the SIM serial, and
	 * stops at the first that gives more than one character. Each success stores the raw value in
	 * mDeviceIDForKey and the value prefixed with "android_" in mDeviceID. Any exception leaves
	 * the earlier defaults unchanged.
	 */
	public void getUniqueDeviceID()
	{
		try {
			
			TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice, androidId, tmSerial, deviceId;
			tmDevice = "" + tm.getDeviceId();
			if (tmDevice != null && tmDevice.length() > 1)
			{
				mDeviceID = "android_" + tmDevice;
				mDeviceIDForKey = tmDevice;
				return;
			}
			
			androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
			if (androidId != null && androidId.length() > 1)
			{
				mDeviceID = "android_" + androidId;
				mDeviceIDForKey = androidId;
				return;
			}
	
			tmSerial = "" + tm.getSimSerialNumber();
			
			deviceId = "android_" + tmSerial;
			
			mDeviceIDForKey = mDeviceID = deviceId;
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Reads the "ro.serialno" system property through reflection, because SystemProperties is not
	 * public API; the receiver passed to invoke is ignored for a static method. It returns true
	 * and sets both ID fields only for a non-empty value. A missing class, a failed lookup or an
	 * empty value all return false, so the caller falls back to getUniqueDeviceID.
	 */
	public boolean getDeviceSerialNo() 
	{
		boolean rnBool = false;
		
		try {
			
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String val = (String) get.invoke(c, "ro.serialno");
			
			if (val == null || val.length() < 1)
			{
				rnBool = false;
			} else {
				mDeviceID = "android_" + val;
				mDeviceIDForKey = val;
				rnBool = true;
			}		
		} catch (Exception e){
			rnBool = false;
		}
		
		return rnBool;
	}	 
	 
	 
	public WsAndroidDbAdapter mDbHelper = null;
	public WsTableJob mJob = null; 
	
	
	@Override
	public void onCreate() 
	{
		// Registers the receivers first so that broadcasts arriving during the rest of startup
		// still reach mConnReceiver.
		super.onCreate();
		registerReceivers();

		// onCreate runs on the main thread, so this Handler posts WsSyncWithServer work back to
		// the main looper.
		WsSyncWithServer.m_handler = new Handler();
		
		mApplication = this;
		mContext = getApplicationContext();
		mLastActivityTime.set(-1);
		
		// Prefers the hardware serial and queries telephony and settings only when the serial is
		// unavailable.
		if (!getDeviceSerialNo())
			getUniqueDeviceID();
		
		getDeviceType();
		// Must run after the ID is chosen, because the key is derived from mDeviceID.
		getDeviceKey();
	}
	
	@Override
	public void onTerminate() 
	{
		unregisterReceiver();
		CloseDB();
		super.onTerminate();
	}

	/**
	 * Creates storage, opens the database and loads the language only while mDbHelper is null, so
	 * repeated calls do not reopen them. Every call then points storage at the current application
	 * context and re-checks and re-watches external storage.
	 */
	public void OpenDBAndWebService()
	{
		mContext = getApplicationContext();
		
		try
		{
			if (mDbHelper == null)
			{
				mWsStorage = new WsStorage();
				mWsStorage.mContext = mContext;
				mWsStorage.CheckExternalStorageAvailable();
				mWsStorage.startWatchingExternalStorage();
				mDbHelper = new WsAndroidDbAdapter(this);
				mDbHelper.open();
				loadLanguage();
				
			}
			mWsStorage.mContext = mContext;
			mWsStorage.CheckExternalStorageAvailable();
			mWsStorage.startWatchingExternalStorage();
		} catch (Exception e) {} 	
	}

	
	/**
	 * Nulls mDbHelper so that a later OpenDBAndWebService builds a new adapter and storage.
	 * Exceptions are swallowed, so a close that fails can leave mWsStorage set.
	 */
	public void CloseDB()
	{
		try {
			if (mDbHelper  != null) mDbHelper.close();
			mDbHelper = null;
			mWsStorage.stopWatchingExternalStorage();
			mWsStorage = null;
		}catch (Exception e) {}
	}

	
	static public boolean IsOnLine()
	{
		return m_online.get();
	}

	/**
	 * Notifies the root view so the network indicator redraws right after the flag changes.
	 */
	static public void SetIsOnLine(boolean online)
	{
		m_online.set(online);
		if(mWsAndroidTabView != null) mWsAndroidTabView.JustUpdateNetworkResults();
	}

	static public boolean NetworkIsBusy()
	{
		return m_networkIsBusy.get();
	}

	static public void SetSetworkIsBusy(boolean networkIsBusy)
	{
		m_networkIsBusy.set(networkIsBusy);
		if(mWsAndroidTabView != null) mWsAndroidTabView.SetProgressBarIndicator();
		
	}	
	
	/**
	 * Wraps the context in the Holo dialog theme; the single "OK" button has no listener and just
	 * dismisses.
	 */
	public static Dialog createDialogOKAlert(Context context, String title, String message)
	{
	        Builder builder = new Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
	        builder.setIcon(R.drawable.empty);
	        builder.setIcon(R.drawable.empty);
			
	        builder.setTitle(title);
	        builder.setMessage(message);
	        OnClickListener listener = null;
	        builder.setPositiveButton("OK", listener);
	        builder.setNegativeButton(null,listener);
	        return builder.create();
		}
	
	public static Dialog createDialogOKCancelAlert(Context context, String title, String message,
			String okString, String cancelString, OnClickListener okListener, OnClickListener cancelListener)
	{
               
	        Builder builder = new Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
	        builder.setIcon(R.drawable.empty);
	        builder.setIcon(R.drawable.empty);
			
	        builder.setTitle(title);
	        builder.setMessage(message);
	               
	        builder.setPositiveButton(okString, okListener);
	        builder.setNegativeButton(cancelString, cancelListener);
	        return builder.create();
		}
		
	
	/**
	 * Returns true when at least one installed activity resolves the action with the default
	 * category, so callers can test before they fire an implicit intent.
	 */
	public static boolean getIntentAvailable(Context context, String action)
	{     
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = 
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);     		        
		return list.size() > 0;
	}
		
	private volatile int m_currentLanguage = 0;
	private final Hashtable<String, String> m_language = new Hashtable<String, String>();
	private final Locale m_locale = null;
	
	/**
	 * Reads the language setting and writes "0" back through Dehydrate when it is unset. For
	 * French or German it rebuilds m_language from the matching XML resource. English leaves the
	 * map empty, which getTranslateString reads as "return the key unchanged".
	 */
	public void loadLanguage()
	{
		try {
			WsTableSetting table = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_LANGUAGE);
			if (table.mSettingValue == null)
			{
				table.mSettingValue = Integer.toString(0);
				table.Dehydrate();
			} 
			
			// 0 = English, 1 = French, 2 = German
			int language = 0;
			if (table.mSettingValue.compareTo(Integer.toString(0)) == 0) language = WsGlobal.WS_LANGUAGE_ENGLISH;
			else if (table.mSettingValue.compareTo(Integer.toString(1)) == 0) language = WsGlobal.WS_LANGUAGE_FRENCH;
			else if (table.mSettingValue.compareTo(Integer.toString(2)) == 0) language = WsGlobal.WS_LANGUAGE_GERMAN;
			
			// Clears the old map before switching, so that strings from the previous language
			// cannot outlive it.
			m_language.clear();
			m_currentLanguage = language;

			XmlResourceParser parser = null;
			if (m_currentLanguage == WsGlobal.WS_LANGUAGE_FRENCH) parser = getResources().getXml (R.xml.french);
			else if (m_currentLanguage == WsGlobal.WS_LANGUAGE_GERMAN) parser = getResources().getXml (R.xml.german);
			else return;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			int eventType = parser.getEventType();
			String key= null;
			String text = null;
			boolean hasKey = false;

			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if (eventType == XmlPullParser.START_TAG) { 
					String tagname = parser.getName(); 

					// Only <string> tags that have attributes start an entry, and the first
					// attribute's value becomes the key.
					if("string".compareToIgnoreCase(tagname) == 0 && parser.getAttributeCount() > 0)
					{
						key = parser.getAttributeValue(0); 
						hasKey = true;
					}
					
				} else if(eventType == XmlPullParser.END_TAG) { 
					// Resets hasKey at any end tag, so text that follows a closed or nested tag is
					// not stored under the last key. Only the first text event after a <string>
					// start tag is kept.
					hasKey = false;
				} else if(eventType == XmlPullParser.TEXT) {
					if (hasKey)
					{
						text = parser.getText();
						if (text != null && key != null)
							m_language.put(key, text);
						hasKey = false;
					}
				}
				eventType = parser.next(); 
			}
			parser.close();
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Falls back to the original key when the language is English, the map has no entry, the entry
	 * is empty, or anything throws. Apostrophes are removed before lookup; for example "Don't
	 * save" is looked up as "Dont save", but on a miss the original string with its apostrophe is
	 * returned.
	 */
	public static String getTranslateString(String key)
	{
		String translated = key;
		try {
			
			WsAndroidApplication app = mApplication;
			
			// Locks the map while it is read; loadLanguage does not lock it, so Hashtable's own
			// synchronisation is what guards each get and put.
			synchronized (app.m_language) 
			{
				if (app == null)
					return translated;
				if (app.m_currentLanguage == WsGlobal.WS_LANGUAGE_ENGLISH)
					return translated;
				
				String lookupKey = key;
				if (lookupKey.indexOf("'") >= 0)
					lookupKey = lookupKey.replace("'","");
				
				translated = app.m_language.get(lookupKey);
				if (translated == null)
					return key;
				if (translated.length() < 1)
					return key;
				
				return translated;
			}
		} catch (Exception e) { translated = key;}
		return translated;
	}
	

	public interface RootActivityInterface 
	{
		void    JustUpdateNetworkResults();    	 
		void  	UpdateListAdapter();
    	void  	updateNetworkResultsInUi();
    	void    ResetJobListTabCount();
    	void 	CheckAudoLockScreen();
    	void    SetProgressBarIndicator();
	}
		
	/**
	 * Tracks the Bluetooth headset and SCO audio state for isBluetoothHeadsetConnected and reacts
	 * to connectivity changes. Loss of connectivity is applied at once on the main thread; a gain
	 * starts the sync thread.
	 */
	private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		
			try {
				String action = intent.getAction();
				
				if (action.equals(WS_ACTION_SCO_AUDIO_STATE_CHANGED))
				{
					int scoState = intent.getIntExtra(WS_EXTRA_SCO_AUDIO_STATE ,WS_HEADSET_EXTRA_STATE_ERROR);
					
					// 1 is the SCO "connected" audio state
					if (scoState == 1)
						mScoAudioStateConnected.set(true);
					else
						mScoAudioStateConnected.set(false);
					
				} else if (action.equals(WS_HEADSET_STATE_CHANGED)) {
					
					int state = intent.getIntExtra(WS_HEADSET_STATE_EXTRA, WS_HEADSET_EXTRA_STATE_ERROR);
					
					// Only the connected state (2) counts. Connecting (1), disconnected (0) and a
					// missing extra (-1) all clear the flag.
					if (state == S_HEADSET_EXTRA_STATE_CONNECTED)
						mBluetoothHeadsetConnected.set(true);
					else 
					{
						mBluetoothHeadsetConnected.set(false);						
					}
				} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if(noConnectivity){
						// Writes the flag directly instead of calling SetIsOnLine. The result is
						// the same: the flag is set and the view is notified.
						m_online.set(false);
						if(mWsAndroidTabView != null) mWsAndroidTabView.JustUpdateNetworkResults();
					} else {
						StartNetworkChangedThread();
					}
				}
			} catch (Exception e) {
				// Treats any failure while reading the broadcast as a possible network change and
				// re-checks through the sync thread.
				StartNetworkChangedThread();
			} 
		}
	}; 
	
	/**
	 * The check before the thread starts only skips launching a thread that is plainly redundant.
	 * The compareAndSet inside run is the real guard, so at most one sync thread runs at a time
	 * even when broadcasts race.
	 */
	private void StartNetworkChangedThread() 
	{
		if (m_networkChangedThreadRunning.get()) return;
        
    	Runnable networkChangedThreadRunnable = new Runnable()
    	{
			public void run() 
			{
				if (!m_networkChangedThreadRunning.compareAndSet(false, true)) return; 

		        try { 
		        	m_networkChangedThreadRunning.set(true);
		        	
		        	if(mSyncWithServe != null)
		        	{
		        		// Sets up the HTTPS and hostname verifier before any server call, then
		        		// refreshes the online indicator and only then syncs tables and uploads
		        		// jobs.
		        		WsPPCServer.SetHttpsAndHostNameVerifier();
		        		mSyncWithServe.RefreshNetworkOneLineIndicator();
		        		mSyncWithServe.SyncTablesAndUploadJobs();
		        	}
		        	
				} catch (Exception e) {} finally {
					// Clears the flag in finally, so a failed sync still lets the next
					// connectivity change start a new thread.
					m_networkChangedThreadRunning.set(false);
				}
			}
    	};
    	
    	new Thread(networkChangedThreadRunnable, "StartNetworkChangedThread").start();
	}
	
	private void registerReceivers()
	{
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		localIntentFilter.addAction(WsAndroidApplication.WS_ACTION_SCO_AUDIO_STATE_CHANGED);		
		localIntentFilter.addAction(WS_HEADSET_STATE_CHANGED);
		super.registerReceiver(mConnReceiver, localIntentFilter);
	} 
	 
	private void unregisterReceiver()
	{
		 super.unregisterReceiver(mConnReceiver);
	}

	public static final int WS_HEADSET_EXTRA_STATE_ERROR = -1;
	
	public static final int S_HEADSET_EXTRA_STATE_DISCONNECTED = 0;
	public static final int S_HEADSET_EXTRA_STATE_CONNECTING = 1;
	public static final int S_HEADSET_EXTRA_STATE_CONNECTED = 2;
	
	public static final String WS_ACTION_SCO_AUDIO_STATE_CHANGED = "android.media.SCO_AUDIO_STATE_CHANGED";
	public static final String WS_EXTRA_SCO_AUDIO_STATE  = "android.media.extra.SCO_AUDIO_STATE";

	public static final String WS_HEADSET_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	public static final String WS_HEADSET_STATE_EXTRA = "android.bluetooth.headset.extra.STATE";
	
	public void saveApplicationForegroundState()
	{
		try
		{
			// Calls get() on the task, which blocks the caller until the background check
			// finishes. Coming back to foreground from background sets mAppStarting back to true.
			m_foreground.set(new ForegroundCheckTask().execute(this).get());
			if(!m_foreground.get())
				mAppStarting = true;
			
		} catch (Exception e) { }
	} 
	
	/**
	 * Syncs only on a move from background to foreground, and only when the root view and the sync
	 * object exist. It sets the flag before syncing, so repeated onStart calls do not sync again.
	 */
	public void ApplicationActivityOnStart()
	{
		try
		{
			if(! m_foreground.get() )
			{ 
				if(mWsAndroidTabView != null && mSyncWithServe != null)
				{
					m_foreground.set(true);
					mSyncWithServe.SyncTablesAndUploadJobs();
				}
			}
		} catch (Exception e) { }

	}
	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

	    @Override
	    protected Boolean doInBackground(Context... params) {
	        final Context context = params[0].getApplicationContext();
	        return isAppOnForeground(context);
	    }

	    /**
	     * Returns true only when a running process named after this package has foreground
	     * importance. A null process list counts as background.
	     */
	    private boolean isAppOnForeground(Context context) {
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(
	                Context.ACTIVITY_SERVICE);
	        List<RunningAppProcessInfo> appProcesses =
	                activityManager.getRunningAppProcesses();
	        if (appProcesses == null) {
	            return false;
	        }
	        final String packageName = context.getPackageName();
	        for (RunningAppProcessInfo appProcess : appProcesses) {
	          if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
	        		  appProcess.processName.equals(packageName)) {
	        	  return true;
	          }
	        }
	        
	        return false;
	    }
	}
	
	/**
	 * Reports a headset when either the headset broadcast or the SCO audio broadcast last said
	 * connected.
	 */
	public static boolean isBluetoothHeadsetConnected()
	{
		return mBluetoothHeadsetConnected.get() || mScoAudioStateConnected.get();
	}
	
	
	public static void SetLastActivityDateTime()
	{
		mLastActivityTime.set(System.currentTimeMillis());
	}
	
	/**
	 * Never times out while the timeout is disabled or the app is in background. Whole minutes are
	 * found by integer division: activity 5.5 minutes ago gives 5, which times out with a 5-minute
	 * setting but not with a 6-minute one.
	 */
	public static boolean IsTimeOutForScreenLogon()
	{
		if(mScreenLogonTimeOut.get() < 1) return false;
		if(!m_foreground.get()) return false; 
		if(mLastActivityTime.get() < 0) return true;
		
		int diffInMinutes = (int) ((System.currentTimeMillis() - mLastActivityTime.get()) / (60 * 1000));
		return (diffInMinutes) >= mScreenLogonTimeOut.get();
		
	}
	
	public static boolean CanDispatchEvent()
	{
		return true;
	}
}
