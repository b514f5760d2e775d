/*
 * Runs the app's root job list screen. A WsNewJobAdapter feeds the list, and the header fragment's
 * tab callback switches it between draft, outbox and sent jobs. A long press enters multi-select
 * edit mode, where a replacement header drives send or delete. Tapping a job or adding one opens
 * either the job profile or the recorder, chosen by the profiling setting. The activity registers
 * itself with WsAndroidApplication, so sync code can post runnables through m_handler that refresh
 * the list, the online indicator, tab counts and the busy flag. Static fields shared by every
 * instance hold the auto-lock dialog, the certificate dialog with its waiting semaphores, the
 * language-reset flags and a live-instance counter.
 */
package com.lorvavo.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.android.AutoLockDialog;
import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.jobview.WsJobProfile;
import com.lorvavo.android.setting.WsSetting;
import com.lorvavo.android.webservice.WsServerCertificateManager;
import com.lorvavo.android2.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for list clicks and header tab changes, and is the application's root-activity callback;
 * most of those callbacks only post a runnable to m_handler, so background threads can call them.
 */
public class RootViewActivity extends FragmentActivity 
implements AdapterView.OnItemClickListener, RVHeaderControl1.OnJobTabSelectedListener, WsAndroidApplication.RootActivityInterface {

	private static final int ABOUT_DIALOG_KEY = 10;
    /**
     * Request code passed by onStart to RequesAppPermission and matched in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
	
	/**
	 * Set by getTime12_24HourSetting; stays false when the system setting is absent, so 12-hour
	 * display is the default.
	 */
	static public AtomicBoolean mIs24HourFormat = new AtomicBoolean(false);
	/**
	 * Master language-change flag: SetNewLanguageFlag raises it, and ResetLanguage clears it on
	 * the next onResume.
	 */
	static public AtomicBoolean mNeedResetLanguage = new AtomicBoolean(false);
	/**
	 * Per-list flags raised by both SetNewLanguageFlag and ResetLanguage; no method in this class
	 * clears them.
	 */
	static public AtomicBoolean mNeedResetLanguageForDraft = new AtomicBoolean(false);
	static public AtomicBoolean mNeedResetLanguageForOutbox = new AtomicBoolean(false);
	static public AtomicBoolean mNeedResetLanguageForSent = new AtomicBoolean(false);
	static public AtomicBoolean mNeedResetLanguageForSearch = new AtomicBoolean(false);
	/**
	 * Set on each onCreate from Build.MANUFACTURER and read by onKeyDown to decide whether F5
	 * starts a recording.
	 */
	static public AtomicBoolean mIsPhilipsDevice = new AtomicBoolean(false);
	/**
	 * A pending network check that either certificate button runs once on a new thread and then
	 * sets back to null.
	 */
	static public Runnable mSettingCheckNetworkConnection = null;
	/**
	 * Counts live instances: onCreate adds one, while onBackPressed and ClearAllStacks each take
	 * one away. A value above zero at onCreate means another instance exists.
	 */
	private static int m_stackCount = 0;
	/**
	 * At most one auto-lock dialog at a time; while it is non-null, CheckIfNeedToShowAudoLock does
	 * nothing.
	 */
	static public AutoLockDialog m_autoLockDialog = null;
	/**
	 * Non-null only while the certificate dialog waits for an answer. Both button handlers and the
	 * failure path reset it to null.
	 */
	static public AlertDialog m_allowUntructCertificateDialog = null;
	// Threads that asked while m_allowUntructCertificateDialog was already built; its Allow and
	// Don't allow release them along with the thread that built it.
	static final ArrayList<Semaphore> m_allowUntructCertificateWaiting = new ArrayList<Semaphore>();
	
	/**
	 * Set only on the PopupWindow menu path; any user interaction or either menu row dismisses it
	 * and clears the field.
	 */
	private PopupWindow mPopupWindow;
	private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The single auto-lock polling thread, which CheckAudoLockScreen creates or stops.
     */
    private CheckAudoLockThread m_autoThread;
	/**
	 * Published as WsAndroidApplication.mActiveJobAdapter from onCreate and onResume, and
	 * withdrawn in onPause.
	 */
	public  WsNewJobAdapter		m_jobAdapter;
	private ListView 			m_listView; 
	/**
	 * While true, tapping a row toggles its check instead of opening the job. A long press sets
	 * it, and a tab change clears it.
	 */
	private boolean 			mEditMode = false;
	/**
	 * Request codes for child activities; onActivityResult treats only ACTIVITY_SETTING
	 * differently.
	 */
	private final int ACTIVITY_SETTING = 0;
	private final int ACTIVITY_RECORDER_VIEW = 2;
	private final int ACTIVITY_JOB_PROFILE_VIEW = 3;
	private final int ACTIVITY_JOB_SEARCH_VIEW = 4;
	/**
	 * onCreate sets both from the SDK level, onStart asks again while m_needRequestPermission is
	 * true, and the permission result overwrites both.
	 */
	private boolean m_needRequestPermission = true;
	private boolean m_allowStorage = true;
	
	/**
	 * Null until the first long press, so resetJobCount is ignored before then.
	 */
	private RVHeaderControlEdit m_headercontrolEdit = null;
	/**
	 * Created in onCreate only when the header container exists, then read by the popup, tab-reset
	 * and indicator code.
	 */
	RVHeaderControl1 m_headercontrol1 = null;
	/**
	 * Built while the activity is constructed on the main thread, so anything posted to it runs on
	 * the UI thread.
	 */
	private final Handler m_handler = new Handler();

	/**
	 * Compares the manufacturer ignoring case, so any letter case gives the same result.
	 */
	private void checkIfDeviceIsPhilips() {
    	String manufacturer = Build.MANUFACTURER;
    	mIsPhilipsDevice.set(manufacturer.equalsIgnoreCase("Philips"));
	}
	
	/**
	 * Also runs the manufacturer check, then stores the default display's current pixel size in
	 * application statics; the numbers follow the orientation at the moment of the call.
	 */
	private void getDeviceResolution() {
		
		checkIfDeviceIsPhilips();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        WsAndroidApplication.mDeviceScreenHeight = height;
        WsAndroidApplication.mDeviceScreenWidth = width;
	}
	
	/**
	 * A null TIME_12_24 value leaves the flag as it is. "24" in any case sets it true, and any
	 * other string sets it false. Read errors are ignored.
	 */
	private void getTime12_24HourSetting() {
		try {
			String timeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
			if(timeFormat != null)
				mIs24HourFormat.set(timeFormat.compareToIgnoreCase("24") == 0);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Returns early when the application blocks event dispatch, the row has no item, or the job's
	 * mRowid is below 1.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(!WsAndroidApplication.CanDispatchEvent())
			return;
		
		Object item = m_jobAdapter.getItem(position);
		if (item == null)
			return;
		
		WsTableJob tj = (WsTableJob)item;
		if(tj.mRowid < 1)
			return;
		
		// In edit mode the job's mChecked flag flips, and the row's toggle button is made to
		// match, with the job stored as its tag.
		if(mEditMode) {
			tj.mChecked = !tj.mChecked;
			ToggleButton tb = (ToggleButton)v.findViewById(R.id.checkButton);
			if(tb != null) {
				tb.setChecked(tj.mChecked);
				tb.setTag(tj);
			}
		} else {
			// The tapped job is placed in the application's mJob before the next activity starts.
			WsAndroidApplication m_app  = (WsAndroidApplication)getApplication();
			m_app.mJob = tj;
			Intent i = new Intent();
			// Profiling prior to recording opens the job profile first, and any other value goes
			// straight to the recorder. AddNewJob follows the same rule, while StartNewJob always
			// uses the recorder.
			if(WsAndroidDbAdapter.getWsTableSettingProfiling()==WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
				i.setClass(RootViewActivity.this, WsJobProfile.class);
				startActivityForResult(i, ACTIVITY_JOB_PROFILE_VIEW);
			} else {
				i.setClass(RootViewActivity.this, WsNewRecordView.class);
				startActivityForResult(i, ACTIVITY_RECORDER_VIEW);
			}
		}
	}
	
	/**
	 * Started for a result, so onActivityResult runs a network refresh when settings closes.
	 */
	private void setting_OnClick() {
		Intent i = new Intent();
		i.setClass(RootViewActivity.this, WsSetting.class);
		startActivityForResult(i, ACTIVITY_SETTING);
	}
	
	/**
	 * Builds the about dialog with a portrait or landscape layout. The label reads versionName, a
	 * dot, then versionCode; for example name 2.1 and code 45 give "Version 2.1.45". If the
	 * package lookup fails, the error is logged and no dialog appears.
	 */
	private void about_OnClick() {
		boolean usingPort = true;
		if(getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE)
			usingPort = false;
		LayoutInflater li = LayoutInflater.from(RootViewActivity.this);
		View v;
		if(usingPort)
			v = li.inflate(R.layout.formatted_dialog, null);
		else
			v = li.inflate(R.layout.formatted_dialog_landscape, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RootViewActivity.this,
                android.R.style.Theme_Holo_Dialog));
		builder.setIcon(R.drawable.empty);
		String versionInfo = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 versionInfo = pInfo.versionName + "." + pInfo.versionCode;
			 TextView versionLabel = (TextView)v.findViewById(R.id.appVersionInfo);
			 versionLabel.setText("Version " + versionInfo);
		} catch(Exception e) {
			Log.e("lorvavo", e.getMessage());
			return;
		}
		// The landscape title also carries the version.
		if(!usingPort)
			builder.setTitle(getText(R.string.app_fullname) + " Version " + versionInfo);
		else
			builder.setTitle(getText(R.string.app_fullname));
		builder.setView(v);
		
		// The license dialog is posted instead of built in the click listener, so it is created
		// only after the click handling has returned.
		final Handler handler = new Handler();
		final Runnable showLicense = new Runnable() {
			public void run() {
				ShowLicenseDialog();
			}
		};
		DialogInterface.OnClickListener licensesButtonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
						handler.post(showLicense);
            	}
        };
		
        builder.setPositiveButton(WsAndroidApplication.getTranslateString("Close"), null);
        builder.setNegativeButton(WsAndroidApplication.getTranslateString("Software Licenses"), licensesButtonListener);		
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Reads licenses3rd.txt from assets line by line, ending each line with a newline. A read
	 * error is logged, and whatever was read, possibly nothing, becomes the message.
	 */
	private void ShowLicenseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RootViewActivity.this,
                android.R.style.Theme_Holo_Dialog));
		builder.setIcon(R.drawable.empty);
		builder.setIcon(R.drawable.empty);
		builder.setTitle(WsAndroidApplication.getTranslateString("Software Licenses"));
		StringBuilder content = new StringBuilder();
		try {
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("licenses3rd.txt")));
	        while((line = br.readLine()) != null) {
	                content.append(line);
	                content.append('\n');
	        }
	        br.close();
		} catch(Exception e) {
			Log.e("lorvavo",e.getMessage());
		}
		builder.setMessage(content.toString());

        builder.setPositiveButton(WsAndroidApplication.getTranslateString("Close"), null);
        builder.setNegativeButton(null, null);
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Sync work runs on a new named thread so the UI thread never waits on the network. Any
	 * exception from it is dropped.
	 */
	private void OnRefresh()
	{
		 
		 Runnable runnable = new Runnable() {
	            public void run() {
	            	try {
	            		OnRefreshThread();
					} catch (Exception e) {

					}
	            }
	        };
	          
	      Thread thread =  new Thread(runnable, "OnRefreshThread");
	      thread.start();		
	}
	
	/**
	 * The lookup-table-done flag is cleared before SyncTablesAndUploadJobs, so that sync pass
	 * starts from a flag value of false.
	 */
	private void OnRefreshThread() {
		WsAndroidApplication.mSyncWithServe.RefreshNetworkOneLineIndicator();
		updateNetworkResultsInUi();
		WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
		WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
	}
	
    /**
     * Returns true when the permission is already granted. Otherwise it starts the asynchronous
     * request and returns false, and the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean RequesAppPermission(String permission, int code) {
    	boolean result = true;
		int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, permission);
		if(hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			result = false;
			ActivityCompat.requestPermissions(this,
					new String[] {permission}, code);
            return result;
        }
		
		return result;
	}
    
    /**
     * Only the storage code is handled. A denial or a cancelled request with empty results sets
     * m_needRequestPermission again, so the next onStart asks once more.
     */
    @Override
    public void 
    onRequestPermissionsResult(int id, String permissions[], int[] grantResults) {
        switch (id) {
        	case MY_PERMISSIONS_REQUEST_STORAGE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					m_allowStorage = true;
					m_needRequestPermission = false;
				} else {
					m_allowStorage = false;
					m_needRequestPermission = true;
				}
				return;
			}
        }
    }

    // Finishes the task stack when another instance of this activity is already on it.
    private boolean ClearAllStacks() {
    	if(m_stackCount > 0) {
    		m_stackCount--;
    		// finishAffinity ends this activity together with the activities below it in the task
    		// that share its affinity.
    		ActivityCompat.finishAffinity(RootViewActivity.this);
    		return true;
    	}
    	return false;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any auto-lock dialog left on screen is dismissed, and the last-activity time and the
		// logon-dialog flag are reset, the same steps onPause takes.
		if(m_autoLockDialog != null) {
			m_autoLockDialog.ForceDismiss();
			m_autoLockDialog = null;
			WsAndroidApplication.mLastActivityTime.set(0);
			WsAndroidApplication.mLogonScreenDialogShow.set(false);
		}

		// A duplicate instance returns here, before any view or adapter is set up, while
		// finishAffinity closes the task.
		if(ClearAllStacks())
			return;
		
		m_stackCount++;
				
		// Runtime permissions begin at API 23. Older systems grant storage at install, so no
		// request is made there.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
			m_needRequestPermission = true;
			m_allowStorage = false;
		} else {
			m_needRequestPermission = false;
			m_allowStorage = true;
		}
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		getDeviceResolution();
		
		WsAndroidApplication m_app = (WsAndroidApplication)getApplication();
		// Registers this instance as the application's callback target before the database and web
		// service are opened.
		WsAndroidApplication.mWsAndroidTabView = RootViewActivity.this;
			m_app.OpenDBAndWebService();

		WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
		// Field initializers run before onCreate, so both runnables already exist when the sync
		// object receives them.
		WsAndroidApplication.mSyncWithServe.m_updateResults = m_updateResults;
		WsAndroidApplication.mSyncWithServe.m_updateNetworkResults = m_updateNetworkResults;
		
		// The list starts on drafts, and the same adapter is shared through the application.
		WsAndroidApplication.mActiveJobAdapter = m_jobAdapter = new WsNewJobAdapter(WsGlobal.JOBVIEW_DRAFT,RootViewActivity.this);
		
		setContentView(R.layout.jobrootview);
		
        // Only create the header fragment when its container exists.
        if (findViewById(R.id.rv_header_container) != null) {
            m_headercontrol1 = new RVHeaderControl1();
            m_headercontrol1.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rv_header_container, m_headercontrol1).commit();
        }
		
		m_listView = (ListView) findViewById(R.id.JobListView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		
		// Ten milliseconds later, the spinner is stopped right after the background refresh thread
		// starts; it does not wait for the sync to finish.
		if(mSwipeRefreshLayout != null) {
			 mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
			                android.R.color.holo_blue_dark,
			                android.R.color.holo_green_dark);
	        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	                
	                Log.i("lorvavo", "refresh");
	                new Handler().postDelayed(new Runnable() {
	                    @Override public void run() {
	                    	OnRefresh();
	                    	mSwipeRefreshLayout.setRefreshing(false);
	                    }
	                }, 10);
	            }
	        });
		}
		m_listView.setAdapter(m_jobAdapter);
		m_listView.setOnItemClickListener(this);
		m_listView.setBackgroundResource(android.R.color.white);
		m_listView.setCacheColorHint(0);
		m_listView.setTextFilterEnabled(true);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A long press enters edit mode and returns true, which consumes the event so the normal
		// click does not also fire.
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
		    	SetEditMode(pos);
		        return true;
		    }
		});
		
		// The add button is optional in the layout. Each press creates a job and records the
		// activity time.
		ImageButton newJob = (ImageButton) findViewById(R.id.btNewJob);
		if(newJob != null) {
			newJob.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AddNewJob();
					WsAndroidApplication.SetLastActivityDateTime();
				}
			});
		}
		
		if(WsAndroidApplication.mWsAndroidTabView != null)
			WsAndroidApplication.mWsAndroidTabView.updateNetworkResultsInUi();
		
		getTime12_24HourSetting();
		
		// Records whether any installed app handles the SCAN intent action.
		WsAndroidApplication.mZXingAvaialbe = WsAndroidApplication.getIntentAvailable(RootViewActivity.this, "com.google.zxing.client.android.SCAN");

		updateNetworkResultsInUi();
		
		WsAndroidApplication.mTopActivity = this;
	}
	
	/**
	 * Any touch closes an open PopupWindow menu before the touch is handled.
	 */
	@Override
    public void onUserInteraction() {
		super.onUserInteraction();
		if(mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
	/**
	 * Checks the long-pressed row, redraws the list, and swaps in the edit header.
	 */
	private void SetEditMode(int pos) {
		Log.v("long clicked","pos: " + pos);
    	mEditMode = true;
    	m_jobAdapter.mEditMode = true;
    	m_jobAdapter.setJobChecked(pos);
    	m_jobAdapter.notifyDataSetChanged();
    	showOtherFragment();
	}
	
	/**
	 * The replace is added to the back stack, so Back restores the normal header. The commit is
	 * asynchronous, so m_activity is assigned before the new fragment's views exist.
	 */
	public void showOtherFragment() {
		m_headercontrolEdit = new RVHeaderControlEdit();
        m_headercontrolEdit.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
    			.beginTransaction()
    			.addToBackStack(null)
    			.replace(R.id.rv_header_container, m_headercontrolEdit)
    			.commit();
        m_headercontrolEdit.m_activity = this;
	}
	
	@Override
	public void OnJobTabSelected(int tabNumber) {
		Log.i("lorvavo", "OnJobTabSelected:" + tabNumber);
		
    	switch(tabNumber) {
    	case WsGlobal.JOBVIEW_DRAFT:
    		m_jobAdapter.LoadAdapterType(WsGlobal.JOBVIEW_DRAFT);
    		break;
    	case WsGlobal.JOBVIEW_OUTBOX:
    		m_jobAdapter.LoadAdapterType(WsGlobal.JOBVIEW_OUTBOX);
    		break;    		    		
    	case WsGlobal.JOBVIEW_SENT:
    		m_jobAdapter.LoadAdapterType(WsGlobal.JOBVIEW_SENT);
    		break;
    	// Tab numbers outside 0 to 2 fall back to drafts.
    	default:
    		m_jobAdapter.LoadAdapterType(WsGlobal.JOBVIEW_DRAFT);
    	}
    	
    	if(mEditMode) {
	    	mEditMode = false;
	    	m_jobAdapter.cleanChecked();
	    	m_jobAdapter.mEditMode = mEditMode;
	    	m_jobAdapter.notifyDataSetChanged();
	    	Log.i("lorvavo", "set mEditMode = false;");
    	}

	}
	
	public void JabAdapterDatasourceChanged() {
		m_jobAdapter.notifyDataSetChanged();		
	}

	/**
	 * Passes the counts to the edit header and does nothing before one exists.
	 */
	public void resetJobCount(int checkedCount, int sendableCount){
		if(m_headercontrolEdit == null)
			return;
		m_headercontrolEdit.resetJobCount(checkedCount, sendableCount);
	}
	
	/**
	 * Each id is tested on its own. ActionMenu only logs, and the search screen opens only when
	 * dispatch is allowed.
	 */
	public void OnImageClicked(int viewId) {
		if(viewId==R.id.ActionMenu) {
			Log.i("lorvavo", "ActionMenu clicked");
		}
		if(viewId==R.id.ActionOverflow) {
			OnOverflowClicked();
		}
		if(viewId == R.id.btSearch) {
			if(!WsAndroidApplication.CanDispatchEvent())
				return;
			Intent i = new Intent();
			i.setClass(RootViewActivity.this, SearchJobList.class);
			startActivityForResult(i, ACTIVITY_JOB_SEARCH_VIEW);
		}
		if(viewId == R.id.llDelete) {
			OnMenuItemDelete();
		}
		if(viewId == R.id.llSend){
			OnMenuItemSend();
		}
	}

	/**
	 * Walks the adapter from last to first and queues only the jobs that pass the check. It then
	 * runs one sync and calls onBackPressed to leave the edit header.
	 */
	private void sendJob() {
		
    	int nCount = m_jobAdapter.getCount();
    	Object item;
		for(int i=nCount-1;i>=0;i--) {
			item = m_jobAdapter.getItem(i);
			if(item==null)
				continue;
			WsTableJob tj = (WsTableJob) item; 
			// A checked job is queued to the outbox when its UDFs pass (if mandatory), it is a draft,
			// and it has audio (mLength > 0) or has attachments while upload without audio is allowed.
			if(tj.mChecked && (!WsAndroidDbAdapter.JobNeedUDFMandatory() || tj.CanSendJobWithUDFMandatory()) &&
					(tj.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT) &&
				((tj.mLength>0) || ((tj.mAttachments>0) && WsAndroidDbAdapter.CanUploadJobWithoutAudio())) ) {			
				WsAndroidDbAdapter.UpdateJobStatusQueue(tj, WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);
			}
		}
		WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		onBackPressed();
	}
	
	/**
	 * Every Back press lowers the instance count, including one that only pops the edit header
	 * from the back stack.
	 */
	@Override
	public void onBackPressed() {
		m_stackCount--;
		super.onBackPressed();
	}
	
	/**
	 * confirmEndJob decides between an OK/Cancel dialog and sending at once. Cancel does nothing.
	 */
	private void OnMenuItemSend(){
		if(WsAndroidDbAdapter.confirmEndJob()) {
			Dialog dialog = WsAndroidApplication.createDialogOKCancelAlert(
					RootViewActivity.this,
					(String)getText(R.string.app_fullname),
					WsAndroidApplication.getTranslateString("Send selected jobs")+".",
					WsAndroidApplication.getTranslateString("Send"), 
					WsAndroidApplication.getTranslateString("Cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	sendJob();
						}
					}, null);	
			dialog.show();
		} else
			sendJob();
	}

	/**
	 * Deletes the checked jobs whose mRowid is above 0, then leaves the edit header through
	 * onBackPressed.
	 */
	private void deleteJob() {
		int nCount = m_jobAdapter.getCount();
    	Object item;
		for(int i=nCount-1;i>=0;i--) {
			item = m_jobAdapter.getItem(i);
			if(item==null)
				continue;
			WsTableJob tj = (WsTableJob) item;
			if((tj.mChecked) && (tj.mRowid > 0)) {			
				WsAndroidDbAdapter.DeleteJob(tj);
			}
		}
		onBackPressed();
	}
	
	/**
	 * confirmDeleteJob decides between a confirmation dialog and deleting at once.
	 */
	private void OnMenuItemDelete(){
		if(WsAndroidDbAdapter.confirmDeleteJob()) {
			Dialog dialog = WsAndroidApplication.createDialogOKCancelAlert(
					RootViewActivity.this,
					(String)getText(R.string.app_fullname),
					WsAndroidApplication.getTranslateString("Delete selected jobs")+".",
					WsAndroidApplication.getTranslateString("Delete"), 
					WsAndroidApplication.getTranslateString("Cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteJob();
    					}
					},
					null);	
			dialog.show();
		} else
			deleteJob();
	}

	/**
	 * Builds the overflow menu as a PopupWindow. Each row dismisses it and clears mPopupWindow
	 * before running its action, and elevation is set only on API 21 and up.
	 */
	private void ShowPopupWindowMenu() {
		
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupMenu = layoutInflater.inflate(R.layout.pop_rootview_menu, null);                     
		mPopupWindow = new PopupWindow(
				popupMenu, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);  
		if(Build.VERSION.SDK_INT >= 21) {
			mPopupWindow.setElevation(5.0f);
		}
		TextView label = (TextView)popupMenu.findViewById(R.id.tvSettings);
		label.setText(WsAndroidApplication.getTranslateString("Settings") + "  ");
		label = (TextView)popupMenu.findViewById(R.id.tvAbout);
		label.setText(WsAndroidApplication.getTranslateString("About"));
		
		LinearLayout llSetting = (LinearLayout)popupMenu.findViewById(R.id.action_setting);
		llSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				setting_OnClick();
			}
		});
 
		LinearLayout llAbout = (LinearLayout)popupMenu.findViewById(R.id.action_about);
		llAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				about_OnClick();
			}
		});
		int[] location = new int[2];
		m_headercontrol1.m_imbOverflow.getLocationInWindow(location);
		// The y offset is the button's window y plus the overflow image's height. For example, a
		// button at y 50 with a 120 px image puts the popup top at 170.
		int imageHeight = m_headercontrol1.mOverflowView.getHeight();
		// Show the popup just below the header, aligned to the right.
		mPopupWindow.showAtLocation(m_headercontrol1.m_imbOverflow, 
				Gravity.TOP|Gravity.RIGHT, 0, 
				imageHeight + location[1]);
	}
	
	/**
	 * A standard PopupMenu anchored to the header's overflow button. If forcing its icons through
	 * reflection throws, the menu still shows, only without icons.
	 */
	private void ShowPopupMenu() {
		
			PopupMenu popupMenu = new PopupMenu(this, m_headercontrol1.m_imbOverflow);
	 
	        popupMenu.getMenuInflater()
	                .inflate(R.menu.rootview_menu, popupMenu.getMenu());
	 
	        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_setting);
	        menuItem.setTitle(WsAndroidApplication.getTranslateString("Settings"));
	        menuItem = popupMenu.getMenu().findItem(R.id.action_about);
	        menuItem.setTitle(WsAndroidApplication.getTranslateString("About"));
	        
			// Force the popup menu to show item icons.
			try {                  
			    Field mFieldPopup=popupMenu.getClass().getDeclaredField("mPopup");
			    mFieldPopup.setAccessible(true);
			    Object mPopupHelper = mFieldPopup.get(popupMenu);
			    Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
			    Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
			    setForceIcons.setAccessible(true);
			    setForceIcons.invoke(mPopupHelper, true);
			}catch (Exception e)              {                       
			    e.printStackTrace();
			} 
			  
	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	              // Returns true for every item id, including unknown ones.
	              switch(item.getItemId()) {
	              case R.id.action_setting:
	            	  setting_OnClick();
	            	  break;
	              case R.id.action_about:
	            	  about_OnClick();
	            	  break;
	              default:
	            	  break;
	              }
	              return true;
	            }
	        });
	        popupMenu.show();		
	}
	
	/**
	 * The application's mIsSamsungEdgeDevice flag chooses the PopupWindow menu; otherwise the
	 * PopupMenu is used.
	 */
	private void OnOverflowClicked() {	
		if(WsAndroidApplication.mIsSamsungEdgeDevice.get())
			ShowPopupWindowMenu();
		else
			ShowPopupMenu();
	}
	
	/**
	 * Creates the new job record and stores it in mJob before choosing the profile or recorder
	 * screen by the profiling setting.
	 */
	private void AddNewJob()
	{
		Intent i = new Intent();
		int eProfiling = WsAndroidDbAdapter.getWsTableSettingProfiling();
		WsAndroidApplication m_app  = (WsAndroidApplication)getApplication();
		m_app.mJob = m_app.mDbHelper.createNewJob();
		if(eProfiling==WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			i.setClass(this, WsJobProfile.class);
			startActivityForResult(i, ACTIVITY_JOB_PROFILE_VIEW);
		}else {
			i.setClass(this, WsNewRecordView.class);
			startActivityForResult(i, ACTIVITY_RECORDER_VIEW);
		}
	}
	
	/**
	 * F5 starts a recording only when mIsPhilipsDevice is set. Every other key, and every key on
	 * other devices, goes to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!mIsPhilipsDevice.get())
			return super.onKeyDown(keyCode, event);
		
	    switch(keyCode) {
	    case KeyEvent.KEYCODE_F5:
	    	StartNewJob();
	        return true;
	    default:
	    	break;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a job and always opens the recorder, whatever the profiling setting.
	 */
	private void StartNewJob() {
		Intent i = new Intent();
		WsAndroidApplication m_app  = (WsAndroidApplication)getApplication();
		m_app.mJob = m_app.mDbHelper.createNewJob();
			i.setClass(this, WsNewRecordView.class);
			startActivityForResult(i, ACTIVITY_RECORDER_VIEW);
	}
	
	/**
	 * Stops the external-storage watcher, if one exists, before the activity finishes.
	 */
	@Override
	public void finish() {
		if(WsAndroidApplication.mWsStorage != null)
			WsAndroidApplication.mWsStorage.stopWatchingExternalStorage();
		Log.i("lorvavo", "WsAndroid:finish");
		super.finish();
	}
	
	/**
	 * Resets the header tab counts after any child screen returns, whatever its result. Only the
	 * settings screen also triggers a refresh.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data){
		m_headercontrol1.ResetTab(false);
		if(requestCode == ACTIVITY_SETTING) {
			OnRefresh();
		}
	}

	/**
	 * Registered in onStart and removed in onStop. When the screen comes on, it refreshes the
	 * online indicator on a new thread and syncs only if online.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
	    public boolean wasScreenOn = true;
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String actionName = intent.getAction();
	    	if (actionName.equals(Intent.ACTION_SCREEN_OFF)) {
	            wasScreenOn = false;
	        } else if (actionName.equals(Intent.ACTION_SCREEN_ON)) {
	            Log.i("lorvavo", "Intent.ACTION_SCREEN_ON");
	        	wasScreenOn = true;
	        	
	        	Runnable runnable = new Runnable() {
		            public void run() {
		            	WsAndroidApplication.mSyncWithServe.RefreshNetworkOneLineIndicator();
		            	if(!WsAndroidApplication.IsOnLine()) return;
		            	WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		            }
		        };
		        Thread thread =  new Thread(runnable, "ACTION_SCREEN_ON Refresh network");
		        thread.start();	
	        }
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		WsAndroidApplication m_app  = (WsAndroidApplication)getApplication();
		m_app.ApplicationActivityOnStart();
		// The auto-lock check runs only while mAppStarting is set, and clearing it afterwards
		// keeps later onStart calls from repeating it.
		if(WsAndroidApplication.mAppStarting)
			CheckAudoLockScreen();
		WsAndroidApplication.mAppStarting = false;
		WsAndroidApplication.mTopActivity = this;
		// The request result lands in m_allowStorage right away, so it reads false until the user
		// answers.
		if(m_needRequestPermission) {
			m_allowStorage = RequesAppPermission("android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_STORAGE);
		}
	    IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    registerReceiver(m_screenReceiver, screenStateFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregister for the event when app is not showing on the foreground
	    unregisterReceiver(m_screenReceiver);
	    ((WsAndroidApplication) getApplication()).saveApplicationForegroundState();
	}
	
	/**
	 * Consumes a pending language change, restores this adapter as the active one, redraws, and
	 * checks the logon timeout.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ResetLanguage();
		WsAndroidApplication.mTopActivity = this;
		WsAndroidApplication.mActiveJobAdapter = m_jobAdapter;
		m_jobAdapter.notifyDataSetChanged();
		
		CheckIfNeedToShowAudoLock();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		
		// Withdrawing the adapter stops background list updates while paused. Any auto-lock dialog
		// is dismissed and its state reset, as in onCreate.
		WsAndroidApplication.mActiveJobAdapter = null;
		if(m_autoLockDialog != null) {
			m_autoLockDialog.ForceDismiss();
			m_autoLockDialog = null;
			WsAndroidApplication.mLastActivityTime.set(0);
			WsAndroidApplication.mLogonScreenDialogShow.set(false);
		}
	}
	
	
	/**
	 * One receiver object per instance, so onStop unregisters the same object that onStart
	 * registered.
	 */
	private final ScreenReceiver m_screenReceiver = new ScreenReceiver();
	
	final Runnable m_updateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };
    final Runnable m_updateNetworkResults = new Runnable() {
        public void run() {
            updateNetworkResultsInUi();
        }
    };
    
    /**
     * Redraws whichever adapter is active, then the indicator. Any exception is ignored.
     */
    private void updateResultsInUi() {
    	try {
			if(WsAndroidApplication.mActiveJobAdapter != null)
				WsAndroidApplication.mActiveJobAdapter.notifyDataSetChanged();
			updateNetworkResultsInUi();
    	} catch(Exception e) {}
    }
    
	/**
	 * This method and the two that follow only post to m_handler, so callers on any thread reach
	 * the UI thread.
	 */
	@Override
	public void JustUpdateNetworkResults() {
		m_handler.post(m_updateNetworkResults);
	}
	@Override
	public void UpdateListAdapter() {
		m_handler.post(m_updateResults);
	}
	@Override
	public void ResetJobListTabCount() {
		m_handler.post(m_resetTabCount);
	}
	final Runnable m_resetTabCount = new Runnable() {
		public void run() {
			m_headercontrol1.ResetTab(false);
		}
	};
	/**
	 * A pending certificate dialog forces the undetermined state; otherwise IsOnLine picks on or
	 * off. Errors, such as a missing header, are ignored.
	 */
	@Override
	public void updateNetworkResultsInUi() {
    	try {
    		if(WsAndroidApplication.mAllowUntructCertificateDialogShow.get())
    			m_headercontrol1.setOnlineIndicator(WsGlobal.WS_ONLINE_undetermined);
    		else if(WsAndroidApplication.IsOnLine())
				m_headercontrol1.setOnlineIndicator(WsGlobal.WS_ONLINE_on);
			else
				m_headercontrol1.setOnlineIndicator(WsGlobal.WS_ONLINE_off);
    	} catch(Exception e) {}
    }
    final Runnable m_updateProgressBar = new Runnable() {
        public void run() {
            updateProgressBar();
        }
    };
    /**
     * Mirrors the application's network-busy state in the header.
     */
    private void updateProgressBar() {
    	m_headercontrol1.setNetworkBusyFlag(WsAndroidApplication.NetworkIsBusy());
    }
    @Override
    public void SetProgressBarIndicator() {
    	m_handler.post(m_updateProgressBar);
    }

	/**
	 * Returns without action when no input method is active. Errors are ignored.
	 */
	public static void HideSoftKeyboardForTextEdit(Context context, EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(!imm.isActive())
				return;
			
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch(Exception e) {}
    }

    /**
     * Returns false if the input method lookup throws.
     */
    public static boolean IsSoftKeyboardVisible(Context context, View rootView) {
    	boolean result = false;
    	try {
    		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		result = imm.isActive(rootView);
    	} catch(Exception e) {
    		
    	}
    	return result;
    }
    /**
     * Does nothing when the active state already matches showKeyboard. Otherwise it toggles the
     * keyboard, then shows or hides it for the field's window.
     */
    public static void ShowSoftKeyboardForTextEdit(Context context, EditText editText, boolean showKeyboard) {
    	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm.isActive() == showKeyboard)
    		return;
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		if(showKeyboard)
			imm.showSoftInputFromInputMethod(editText.getWindowToken(), 0);
		else			
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

	/**
	 * Sends the home intent in a new task first, so the launcher comes forward, and then finishes
	 * this activity.
	 */
	public void CloseApplication() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
		finish();
	}
	
	/**
	 * Raises the per-list flags only when the master flag was set, and clears the master flag so
	 * the next resume does nothing.
	 */
	private void ResetLanguage() {
		if(!mNeedResetLanguage.get())
			return;
		mNeedResetLanguage.set(false);
		mNeedResetLanguageForDraft.set(true);
		mNeedResetLanguageForOutbox.set(true);
		mNeedResetLanguageForSent.set(true);
		mNeedResetLanguageForSearch.set(true);
	}
    public static void SetNewLanguageFlag() {
    	mNeedResetLanguage.set(true);
    	mNeedResetLanguageForDraft.set(true);
    	mNeedResetLanguageForOutbox.set(true);
    	mNeedResetLanguageForSent.set(true);
    	mNeedResetLanguageForSearch.set(true);
    }
    
    /**
     * Checks the logon timeout every 10000 ms. Any exception, including an interrupt, is ignored
     * and the loop goes on. After StopCheck the thread can take up to one more sleep of about 10
     * seconds to end.
     */
    public class CheckAudoLockThread extends Thread {
        volatile boolean m_runningCheck = true;

        CheckAudoLockThread() {
        }
        @Override
        public void run() {
            while (m_runningCheck) {
            	try {
					CheckIfNeedToShowAudoLock();
					Thread.sleep(10000);
				} catch (Exception e) {

				}
            } 
            Log.d("lorvavo", "CheckAudoLockThread finished");
        }
        public void StopCheck() {
        	m_runningCheck = false;
        }
    }
    
    @Override
    public void CheckAudoLockScreen() {
    	// With a timeout below 1, a running thread is stopped and the method returns. If a thread
    	// exists otherwise, it is kept and no second one starts.
    	if(WsAndroidApplication.mScreenLogonTimeOut.get() < 1) {
    		if(m_autoThread != null) {
    			m_autoThread.StopCheck();
    			m_autoThread = null;
    			return;
    		}
    	}
    	if(m_autoThread != null) {
    		return;
    	}
    	m_autoThread = new CheckAudoLockThread();
    	m_autoThread.start();
    	Log.i("lorvavo", "CheckAudoLockScreen new m_autoThread");
    }
    
    /**
     * Shows the existing dialog again, or builds one on the top activity and raises the
     * logon-dialog flag. Exceptions are ignored.
     */
    private void ShowAutoLockDialog() {
		try {
			Log.i("lorvavo", "ShowAutoLockDialog start");
			if(m_autoLockDialog != null) {
				m_autoLockDialog.show();
				Log.i("lorvavo", "ShowAutoLockDialog m_autoLockDialog.show(), just return");
				return;
			}
			
			m_autoLockDialog = new AutoLockDialog(WsAndroidApplication.mTopActivity);
			WsAndroidApplication.mLogonScreenDialogShow.set(true);
			m_autoLockDialog.show();
			Log.i("lorvavo", "ShowAutoLockDialog m_autoLockDialog.show()");
		}catch (Exception error) {

		} finally {
			Log.i("lorvavo", "ShowAutoLockDialog finish");
		}
	}
    
    private void ShowAllowUntructCertificateDialog(final Semaphore mutex) {

		try {
			Log.i("lorvavo", "ShowAllowUntructCertificateDialog start");
			// An existing dialog is shown again rather than building a second one, and its answer
			// releases this caller too.
			if(m_allowUntructCertificateDialog != null) {
				m_allowUntructCertificateWaiting.add(mutex);
				m_allowUntructCertificateDialog.show();
				Log.i("lorvavo", "m_allowUntructCertificateDialog m_allowUntructCertificateDialog.show(), just return");
				return;
			}
			
			// The accept and reject handlers differ only in the certificate call. Both clear the
			// static dialog so a later check can build a new one, clear the lookup-table-done flag
			// and resync, clear the flag that holds the header indicator at state 2 (a request made
			// while it is set gets no answer), then run any pending settings network check once on
			// its own thread.
			DialogInterface.OnClickListener acceptLister = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	m_allowUntructCertificateDialog = null;
                	WsServerCertificateManager.AcceptCurrentCertificate();
                	WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
        			WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
        			WsAndroidApplication.mAllowUntructCertificateDialogShow.set(false);
        			if(mSettingCheckNetworkConnection != null)
        				new Thread(mSettingCheckNetworkConnection, "CheckNetworkConnection").start();
        			mSettingCheckNetworkConnection = null;
    				mutex.release();
    				for (Semaphore waiting : m_allowUntructCertificateWaiting)
    					waiting.release();
    				m_allowUntructCertificateWaiting.clear();
                }
			};
			DialogInterface.OnClickListener rejectLister = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	m_allowUntructCertificateDialog = null;
                	WsServerCertificateManager.RejectCurrentCertificate();
                	WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
        			WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
        			WsAndroidApplication.mAllowUntructCertificateDialogShow.set(false);
        			if(mSettingCheckNetworkConnection != null)
        				new Thread(mSettingCheckNetworkConnection, "CheckNetworkConnection").start();
        			mSettingCheckNetworkConnection = null;
    				mutex.release();
    				for (Semaphore waiting : m_allowUntructCertificateWaiting)
    					waiting.release();
    				m_allowUntructCertificateWaiting.clear();
                }
			};
			// The dialog is built on the application's top activity, which may be a different
			// screen from this one.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WsAndroidApplication.mTopActivity,
	                android.R.style.Theme_Holo_Dialog));
			builder.setIcon(R.drawable.empty);
			builder.setIcon(R.drawable.empty);
			builder.setTitle(WsAndroidApplication.getTranslateString("This connection is untrusted"));
	        
			if(WsServerCertificateManager.mErrorMessage != null)
				builder.setMessage(WsServerCertificateManager.mErrorMessage.trim());
			
	        builder.setPositiveButton(WsAndroidApplication.getTranslateString("Allow"), acceptLister);
	        builder.setNegativeButton(WsAndroidApplication.getTranslateString("Don't allow"), rejectLister);
	        // Not cancelable, so Back or an outside touch cannot close it. Only the two buttons
	        // close it, and each of them releases the waiting threads.
	        builder.setCancelable(false);
	        m_allowUntructCertificateDialog = builder.create();
			// The show flag is raised before the dialog appears, so the online indicator reads
			// undetermined while it waits.
			WsAndroidApplication.mAllowUntructCertificateDialogShow.set(true);
	        m_allowUntructCertificateDialog.show();
	        
	        // Clears the certificate manager's request flag once the dialog is on screen.
	        WsServerCertificateManager.mNeedShowInvalidDialog.set(false);
			Log.i("lorvavo", "ShowAutoLockDialog m_autoLockDialog.show()");
		}catch (Exception error) {
			// No dialog to answer: the caller goes on, and a later check can build it again.
			m_allowUntructCertificateDialog = null;
			WsAndroidApplication.mAllowUntructCertificateDialogShow.set(false);
			mutex.release();
		} finally {
			Log.i("lorvavo", "m_allowUntructCertificateDialog finish");
		}
    }
    /**
     * Called by the polling thread and by onResume. It does nothing with no top activity or while
     * a lock dialog exists, and any dialog work moves to the UI thread.
     */
    public void CheckIfNeedToShowAudoLock() {
    	if(WsAndroidApplication.mTopActivity == null) {
    		return;
    	}
    	if(m_autoLockDialog != null) {
    		return;
    	}
    	if(WsAndroidApplication.IsTimeOutForScreenLogon()) {
	    	runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	ShowAutoLockDialog();
	            	Log.i("lorvavo", "new check thread for ShowAutoLockDialog");
	            }
	        });
    	}
    }
    
    // Blocks the calling thread until the user answers the certificate dialog.
    public void CheckIfNeedToShowUntructdialog() {
    	if(WsAndroidApplication.mTopActivity == null) {
    		return;
    	}

    	// A caller that arrives while the dialog is already shown returns here at once, without
    	// waiting for the answer.
    	if(m_allowUntructCertificateDialog != null) {
    		return;
    	}
    	
    	// Zero permits, so acquire below waits until the Allow or Don't allow handler, or a dialog
    	// that fails to show, calls release. The caller must not be the main thread: runOnUiThread
    	// would show the dialog right away, and a main thread parked in acquire could never
    	// dispatch the button click.
    	final Semaphore mutex = new Semaphore(0);
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	ShowAllowUntructCertificateDialog(mutex);
            	Log.i("lorvavo", "new check thread for ShowAllowUntructCertificateDialog");
            }
        });
    	try {
			// If the thread is interrupted, it prints the trace and returns before the user
			// answers.
			mutex.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
}
