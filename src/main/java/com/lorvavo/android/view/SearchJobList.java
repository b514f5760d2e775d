/*
 * An activity for searching jobs. The search can come from typed text, from a tapped recent-search
 * row, or from a "Last N server jobs" menu entry. Each query goes to
 * WsAndroidApplication.mSyncWithServe.SearchJobRecords, and the matching jobs appear in a list
 * backed by a WsNewJobAdapter built for WsGlobal.JOBVIEW_SEARCH. When results arrive, the sync
 * object runs the m_updateSearchResults runnable registered in onCreate, which clears the busy
 * flag and shows a count. Tapping a job stores it in the application's mJob and opens the profile
 * or recorder screen. Which one opens depends on the profiling setting.
 */
package com.lorvavo.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.jobview.WsJobProfile;
import com.lorvavo.android.setting.WsSetting;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android2.R;

import java.util.ArrayList;

public class SearchJobList extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Request codes for startActivityForResult. Only ACTIVITY_SETTING is examined in
	 * onActivityResult.
	 */
	private final int ACTIVITY_SETTING = 0;
	private final int ACTIVITY_RECORDER_VIEW = 3;
	private final int ACTIVITY_JOB_PROFILE_VIEW = 4;
	Context m_this;
	private ListView mSearchListView;
	private EditText mSearchQuery;
	private View mSearchButton;
	private WsNewJobAdapter m_jobsAdapter;
	/**
	 * Replaced with translated text in onCreate. The same pair both builds "Last N server jobs"
	 * labels and is matched by checkIfLastJobs, so the two stay consistent.
	 */
	private String m_lastServer_prefix = "Last";
	private String m_lastServer_sufix = "server jobs";
	private Button m_btNewJob;
	private Button m_btRefresh;
	private final int m_midMaxJobs = 10;
	/**
	 * Created with the activity, so runnables posted through it run on the thread that built the
	 * activity and can touch views.
	 */
	private final Handler m_handler = new Handler();
	/**
	 * Written before m_updateSearchText is posted, so it carries the text for updateSearchText to
	 * put into the search box.
	 */
	private String m_searchText = "";
	/**
	 * Set from the return value of SearchJobRecords in onSearch and cleared by showSearchResults.
	 * While it is true, onSearch ignores new requests.
	 */
	private volatile boolean m_isSearching = false;
	/**
	 * True between onStart and onStop. showSearchResults only shows its toast while this is true.
	 */
	private volatile boolean m_inForeground = false;
	/**
	 * The job whose SR text the dialog shows. ShowSRText sets it, and the dialog's buttons and
	 * dismiss listener clear it.
	 */
	private WsTableJob m_sr_text_job = null;

	private static final int SR_TEXT_DIALOG_KEY = 10;

	/**
	 * Untranslated keys for getTranslateString. They are kept apart so that translation in
	 * onCreate always starts from the same source text.
	 */
	private static final String m_lastServer_prefix_ori = "Last";
	private static final String m_lastServer_sufix_ori = "server jobs";

	/**
	 * Recent search strings loaded from the database. Each one is drawn as a tappable row while
	 * m_showSearchCriteria is true.
	 */
	private ArrayList<String> m_searchCriteria = null;
	private boolean m_showSearchCriteria = false;
	/**
	 * Registered with mSyncWithServe in onCreate and unregistered in onDestroy. This is how search
	 * completion reaches the activity.
	 */
	final Runnable m_updateSearchResults = new Runnable() {
		@Override
		public void run() {
			showSearchResults();
		}
	};
	/**
	 * Posted through m_handler after m_searchText is set.
	 */
	final Runnable m_updateSearchText = new Runnable() {
		@Override
		public void run() {
			updateSearchText();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_this = this;
		// Loaded before AddSearchCriteriaCells runs below, because that method iterates this list.
		m_searchCriteria = WsAndroidDbAdapter.getSearchCriteria();
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_lastServer_prefix = WsAndroidApplication
				.getTranslateString(m_lastServer_prefix_ori);
		m_lastServer_sufix = WsAndroidApplication
				.getTranslateString(m_lastServer_sufix_ori);

		// Created before setContentView so that the list view can be bound to it further down.
		m_jobsAdapter = new WsNewJobAdapter(WsGlobal.JOBVIEW_SEARCH,
				this);
		setContentView(R.layout.search_bar);
		AddToolbarButtons();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.btBackParent);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
				WsAndroidApplication.SetLastActivityDateTime();
			}
		});

		mSearchQuery = (EditText) findViewById(R.id.editSubject);
		mSearchQuery
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							onSearch();
						}
						// Returning false leaves the IME action to the editor's default handling
						// as well.
						return false;
					}
				});
		mSearchQuery.setHint(WsAndroidApplication
				.getTranslateString("Job key field, Job number"));
		setKeyboardListner();
		mSearchQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the recent searches. Losing focus changes nothing here; the
				// keyboard layout listener hides them when the keyboard closes.
				if (hasFocus)
					ShowAndHideSearchCriteria(hasFocus);
			}
		});

		mSearchListView = (ListView) findViewById(R.id.SearchListView);
		mSearchListView.setAdapter(m_jobsAdapter);
		mSearchListView.setOnItemClickListener(this);
		mSearchListView.setTextFilterEnabled(true);
		mSearchListView.setBackgroundResource(android.R.color.white);
		mSearchListView.setCacheColorHint(0);

		AddSearchCriteriaCells();
		// AddSearchCriteriaCells has already set m_showSearchCriteria, so this call only
		// invalidates the top layout.
		ShowAndHideSearchCriteria(true);
		setKeyboardListner();

		// From here on, completion of any search started through mSyncWithServe calls
		// showSearchResults on this instance.
		WsAndroidApplication.mSyncWithServe.m_updateSearchResults = m_updateSearchResults;
		if (WsAndroidApplication.mWsAndroidTabView != null)
			WsAndroidApplication.mWsAndroidTabView.updateNetworkResultsInUi();
		m_isSearching = false;
	}

	// shows the search criteria while the soft keyboard is visible
	private void setKeyboardListner() {
		// Keyboard visibility is inferred from layout changes. The root view's height is compared
		// with the bottom of the visible window frame.
		final View activityRootView = findViewById(R.id.searchTopLL);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						LinearLayout layout = (LinearLayout) findViewById(R.id.searchTopLL);
						layout.getWindowVisibleDisplayFrame(r);
						int screenHeight = layout.getRootView().getHeight();
						int keypadHeight = screenHeight - r.bottom;
						// The keyboard counts as open when the hidden strip is taller than 15% of
						// the screen. For example, with a 2000 px screen and a visible bottom of
						// 1200, the strip is 800 and exceeds 300, so the criteria are shown. A
						// visible bottom of 1950 gives 50, so they are hidden. Repeated layout
						// passes are harmless because showing and hiding are both guarded by
						// m_showSearchCriteria.
						ShowAndHideSearchCriteria(keypadHeight > screenHeight * 0.15);
					}
				});
	}

	private LinearLayout createLinearLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private void AddToolbarButtons() {
		// The image button takes an eighth of the screen width, but only when mIsSamsungEdgeDevice
		// is set. Otherwise its width is 0 and it is not added.
		int imageButtonWidth = WsAndroidApplication.mDeviceScreenWidth / 8;
		if (!WsAndroidApplication.mIsSamsungEdgeDevice.get())
			imageButtonWidth = 0;
		// Each text button gets half of the remaining width minus 2 px. On a 1080 px screen that
		// is (1080-135)/2-2 = 470 with the image button, and 1080/2-2 = 538 without it.
		int normalButtonWidth = (WsAndroidApplication.mDeviceScreenWidth - imageButtonWidth) / 2 - 2;

		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.ToolbarWindowID);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View bt = inflater.inflate(R.layout.toolbar_button, null);
		LinearLayout buttonL = (LinearLayout) bt.findViewById(R.id.buttonLLID);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = normalButtonWidth;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		buttonL.setLayoutParams(params);
		Resources res = getResources();
		Button button = (Button) bt.findViewById(R.id.buttonID);
		button.setText(WsAndroidApplication.getTranslateString("New Job"));
		m_btNewJob = button;
		button.setCompoundDrawablesWithIntrinsicBounds(
				res.getDrawable(R.drawable.new_job), null, null, null);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchJobList.this.OnMenuItemNewJob();
				WsAndroidApplication.SetLastActivityDateTime();
			}
		});

		toolbarLayout.addView(bt);

		bt = inflater.inflate(R.layout.toolbar_button, null);
		buttonL = (LinearLayout) bt.findViewById(R.id.buttonLLID);
		params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = normalButtonWidth;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		buttonL.setLayoutParams(params);
		button = (Button) bt.findViewById(R.id.buttonID);
		button.setText(WsAndroidApplication.getTranslateString("Refresh"));
		m_btRefresh = button;
		button.setCompoundDrawablesWithIntrinsicBounds(
				res.getDrawable(R.drawable.refresh), null, null, null);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchJobList.this.OneMenuItemRefresh();
				WsAndroidApplication.SetLastActivityDateTime();
			}
		});
		toolbarLayout.addView(bt);

		// A zero width means no image button, so the toolbar ends with New Job and Refresh.
		if (imageButtonWidth < 1)
			return;

		// image button
		bt = inflater.inflate(R.layout.toolbar_imagebutton, null);
		buttonL = (LinearLayout) bt.findViewById(R.id.buttonLLID);
		params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = imageButtonWidth;
		buttonL.setLayoutParams(params);
		ImageButton ibutton = (ImageButton) bt.findViewById(R.id.imageButtonID);
		ibutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This button is the only visible way to open the options menu built in
				// onCreateOptionsMenu.
				SearchJobList.this.openOptionsMenu();
				WsAndroidApplication.SetLastActivityDateTime();
			}
		});
		toolbarLayout.addView(bt);
	}

	public void onClick(View v) {
		WsAndroidApplication.SetLastActivityDateTime();
		int id = v.getId();
		// Only button_go is handled; any other view id does nothing beyond updating the activity
		// time.
		if (id == R.id.button_go) {
			onSearch();
		}
	}

	/** Called when an item in the ListView is selected. */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Drops the tap while the application says events cannot be dispatched. onResume resets
		// this gate.
		if (!WsAndroidApplication.CanDispatchEvent())
			return;
		Object item = m_jobsAdapter.getItem(position);
		if (item == null) {
			return;
		}
		WsTableJob job = (WsTableJob) item;
		WsAndroidApplication app = (WsAndroidApplication) getApplication();
		// The launched screen reads the selected job from the application's mJob field.
		app.mJob = job;
		// Server jobs always open the profile view. Others open the profile or the recorder,
		// depending on the profiling setting.
		if (job.mLocalStatus != WsGlobal.WS_JOB_LOCAL_STATUS_SERVER) {
			Intent intent = new Intent();
			// start WsJobProfile activity to check details
			// depending on the job profiling setting
			int jobProfiling = WsAndroidDbAdapter.getWsTableSettingProfiling();
			if (jobProfiling == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
				intent.setClass(this, WsJobProfile.class);
				startActivityForResult(intent, ACTIVITY_JOB_PROFILE_VIEW);
			} else {
				intent.setClass(this, WsNewRecordView.class);
				startActivityForResult(intent, ACTIVITY_RECORDER_VIEW);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, WsJobProfile.class);
			startActivityForResult(intent, ACTIVITY_JOB_PROFILE_VIEW);
		}
	}

	/** The menu that the toolbar's image button opens; onMenuItemSelected handles its items. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_item_draft_setting, 0, WsAndroidApplication.getTranslateString("Settings"));
		menu.add(0, R.id.menu_item_draft_newjob, 0, WsAndroidApplication.getTranslateString("New Job"));
		menu.add(0, R.id.menu_item_draft_refresh, 0, WsAndroidApplication.getTranslateString("Refresh"));
		// Both "last jobs" labels use the translated prefix and suffix, matching the text that
		// OneMenuItemLastJobs later writes into the search box.
		menu.add(0, R.id.menu_item_last10_jobs, 0, String.format("%s %d %s", m_lastServer_prefix, 10, m_lastServer_sufix));
		menu.add(0, R.id.menu_item_last50_jobs, 0, String.format("%s %d %s", m_lastServer_prefix, 50, m_lastServer_sufix));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_draft_setting:
			OnMenuItemSetting();
			return true;
		case R.id.menu_item_draft_newjob:
			OnMenuItemNewJob();
			return true;
		case R.id.menu_item_draft_refresh:
			OneMenuItemRefresh();
			return true;
		case R.id.menu_item_last10_jobs:
			// The count of 10 is lowered further inside OneMenuItemLastJobs if the setting is
			// smaller.
			OneMenuItemLastJobs(10);
			return true;
		case R.id.menu_item_last50_jobs:
			// Offers at most 50 jobs, and fewer when the maximum search records setting is lower. A
			// setting that does not parse asks for 50, and OneMenuItemLastJobs shows its toast.
			int maxServerJobs = WsConvert
					.parseInt(WsAndroidDbAdapter.getWsTableSetting(
							WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue, 50);
			OneMenuItemLastJobs(maxServerJobs > 50 ? 50 : maxServerJobs);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The requested count is capped at the maximum search records setting. For 10 the query is
	 * "_lastserverjobs_10" and the box reads "<prefix> 10 <suffix>". A setting that does not parse
	 * ends in the toast below.
	 */
	private void OneMenuItemLastJobs(int lastJobs) {
		try {
			int maxServerJobs = Integer
					.parseInt(WsAndroidDbAdapter.getWsTableSetting(
							WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue);
			if (maxServerJobs < lastJobs)
				lastJobs = maxServerJobs;
			// The internal query is the WsGlobal prefix followed by the count. The readable text
			// goes only to the search box.
			String searchString = WsGlobal.WS_LAST_SERVER_JOBS + lastJobs;
			m_searchText = String.format("%s %d %s", m_lastServer_prefix,
					lastJobs, m_lastServer_sufix);
			// Unlike onSearch, this path neither checks nor sets m_isSearching, and it does not
			// add anything to the recent-search list.
			m_handler.post(m_updateSearchText);
			WsAndroidApplication.mSyncWithServe.SearchJobRecords(searchString);
		} catch (Exception e) {
			String errorStr = "Excepton:" + e.getMessage();
			Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show();
		}
	}

	private void OneMenuItemRefresh() {
		WsAndroidApplication.mSyncWithServe.RefreshNetworkOneLineIndicator();
		// When the indicator reports offline, nothing is synced and the tab view is not updated.
		if (!WsAndroidApplication.IsOnLine())
			return;

		WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);// refresh lookup tables
		WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		if (WsAndroidApplication.mWsAndroidTabView != null)
			WsAndroidApplication.mWsAndroidTabView.updateNetworkResultsInUi();
		
	}

	private void OnMenuItemNewJob() {
		Intent intent = new Intent();
		// start WsJobProfile activity to create new job
		// the local DB initializes the job fields
		// depending on the job profiling setting
		int jobProfiling = WsAndroidDbAdapter.getWsTableSettingProfiling();

		WsAndroidApplication app = (WsAndroidApplication) getApplication();
		// The new job has to be in app.mJob before either screen is launched, because both read
		// the current job from there.
		app.mJob = app.mDbHelper.createNewJob();

		if (jobProfiling == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			intent.setClass(this, WsJobProfile.class);
			startActivityForResult(intent, ACTIVITY_JOB_PROFILE_VIEW);
		} else {
			intent.setClass(this, WsNewRecordView.class);
			startActivityForResult(intent, ACTIVITY_RECORDER_VIEW);
		}
	}

	private void OnMenuItemSetting() {
		Intent intent = new Intent();
		intent.setClass(this, WsSetting.class);
		startActivityForResult(intent, ACTIVITY_SETTING);
	}

	public void onUserInteraction() {
		super.onUserInteraction();
		WsAndroidApplication.SetLastActivityDateTime();
	}

	protected void onStart() {
		super.onStart();
		// Paired with onStop. showSearchResults reads this flag.
		m_inForeground = true;
		((WsAndroidApplication) getApplication()).ApplicationActivityOnStart();
	}

	protected void onStop() {
		super.onStop();
		m_inForeground = false;
		((WsAndroidApplication) getApplication())
				.saveApplicationForegroundState();
	}

	protected void onResume() {
		super.onResume();
		// Reopens the dispatch gate that onItemClick checks.
		WsAndroidApplication.ResetCanDispatchEvent();
		// Publishes this adapter as the active one until onPause clears it, and redraws the list
		// in case the jobs changed while another screen was on top.
		WsAndroidApplication.mActiveJobAdapter = m_jobsAdapter;
		m_jobsAdapter.notifyDataSetChanged();
		ResetLanguage();
	}

	protected void onPause() {
		super.onPause();
		// Hides the keyboard before leaving, then withdraws the adapter published in onResume.
		RootViewActivity.HideSoftKeyboardForTextEdit(this, mSearchQuery);
		WsAndroidApplication.mActiveJobAdapter = null;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Here we need to check the return activity type
		if ((requestCode == ACTIVITY_SETTING) && (resultCode == RESULT_OK)
				&& (data != null) && (data.hasExtra("URLChanged")))
			WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
	}

	/**
	 * Turns readable text of the form "<prefix> N <suffix>" into the internal last-server-jobs
	 * query. Any other text, a non-numeric or non-positive N, an unreadable setting, or any
	 * exception returns the input unchanged.
	 */
	private String checkIfLastJobs(String searchString) {
		try {
			int strLen = searchString.length();
			// The text must be longer than the prefix and suffix combined. With the English
			// strings "Last" (4) and "server jobs" (11), "Last 25 server jobs" has 19 characters
			// and passes.
			if (strLen <= m_lastServer_prefix.length()
					+ m_lastServer_sufix.length())
				return searchString;

			// The prefix and suffix compare ignoring case, so "LAST 25 SERVER JOBS" also matches.
			String prefixStr = searchString.substring(0,
					m_lastServer_prefix.length());
			if (m_lastServer_prefix.compareToIgnoreCase(prefixStr) != 0) // not start with "Last "
				return searchString;

			String sufixStr = searchString.substring(strLen
					- m_lastServer_sufix.length(), strLen);
			if (m_lastServer_sufix.compareToIgnoreCase(sufixStr) != 0) // not end with "Server jobs"
				return searchString;

			// if valid Last jobs
			String countStr = searchString.substring(
					m_lastServer_prefix.length() + 1, strLen
							- m_lastServer_sufix.length() - 1);
			int jobCount = Integer.parseInt(countStr);
			if (jobCount <= 0)
				return searchString;
			int maxServerJobs = Integer.parseInt(WsAndroidDbAdapter.getWsTableSetting(
					WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue);

			// The count is capped at the maximum search records setting. The box is rewritten so the
			// user sees the count that was actually requested, e.g. "Last 50 server jobs" becomes
			// "Last 30 server jobs" when the setting is 30.
			if (maxServerJobs < jobCount) {
				jobCount = maxServerJobs;
				m_searchText = String.format("%s %d %s", m_lastServer_prefix,
						jobCount, m_lastServer_sufix);
				m_handler.post(m_updateSearchText);
			}
			// The result is the WsGlobal prefix followed by the possibly capped count.
			return WsGlobal.WS_LAST_SERVER_JOBS + jobCount;
		} catch (Exception e) {
			return searchString;
		}
	}

	private void setTouchColor(View row) {
		row.setOnTouchListener(new android.view.View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent mEvent) {
				// Returning true consumes the whole touch gesture, so this listener sees both the
				// down and the up event. The up event serves as the row's click.
				switch (mEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 230, 230, 230));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.WHITE);
					// Search runs on every ACTION_UP delivered to the row, after the grey pressed
					// colour is restored to white.
					OnSearchCriteriaClick(v);
					break;
				}
				return true;
			}
		});

	}

	private void OnSearchCriteriaClick(View v) {
		TextView tv = (TextView) v.findViewById(R.id.txtLabel);
		// Copies the row's label into the box and searches. AddSearchStringToArray will then put
		// it at the front again without removing the older entry.
		mSearchQuery.setText(tv.getText());
		onSearch();
	}

	@SuppressWarnings("deprecation")
	private void AddSearchCriteriaCells() {
		// Rows are already shown. Rebuilding them on every layout pass would stack duplicate rows.
		if (m_showSearchCriteria)
			return;
		CleanSearchCriteriaCells();
		// A ScrollView takes a single direct child, so all rows go into one vertical LinearLayout.
		// An empty history adds an empty layout.
		LinearLayout groupLL = createLinearLayout();
		for (int i = 0; i < m_searchCriteria.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.tablerow_search, null);
			TextView titleTextView = (TextView) row
					.findViewById(R.id.txtLabel);
			titleTextView.setText(m_searchCriteria.get(i));
			setTouchColor(row);
			groupLL.addView(row);
		}
		ScrollView scrollPane = (ScrollView) findViewById(R.id.searchScrollViewID);
		scrollPane.addView(groupLL);
		m_showSearchCriteria = true;
	}

	private void CleanSearchCriteriaCells() {
		if (!m_showSearchCriteria)
			return;
		ScrollView scrollPane = (ScrollView) findViewById(R.id.searchScrollViewID);
		// Removes the whole row container. The next show rebuilds it from the current
		// m_searchCriteria, so new searches appear then.
		scrollPane.removeAllViews();
		m_showSearchCriteria = false;
	}

	private void ShowAndHideSearchCriteria(boolean is_show) {
		if (is_show) {
			AddSearchCriteriaCells();
		}
		else {
			CleanSearchCriteriaCells();			
		}
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.searchTopLL);
		// Forces a redraw of the top layout after rows are added or removed.
		linearLayout.invalidate();
	}

	private void onSearch() {
		// Ignored while an earlier search is still waiting for showSearchResults.
		if (m_isSearching)
			return;
		try {
			RootViewActivity.HideSoftKeyboardForTextEdit(this, mSearchQuery);
			// The recent-search rows are hidden before the result list is used.
			ShowAndHideSearchCriteria(false);
			String searchString = mSearchQuery.getText().toString().trim();
			if (null == searchString || searchString.length() < 1) {
				String informationStr = WsAndroidApplication
						.getTranslateString("The search string is empty!");
				Toast.makeText(this, String.format(informationStr),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The text is recorded as typed, before checkIfLastJobs rewrites it. The history
			// therefore holds "Last 25 server jobs" and not the internal query.
			AddSearchStringToArray(searchString);
			searchString = checkIfLastJobs(searchString);
			// Only a true return marks a search as in progress. Any exception in this method is
			// swallowed, leaving the flag unchanged.
			m_isSearching = WsAndroidApplication.mSyncWithServe
					.SearchJobRecords(searchString);
		} catch (Exception e) {
		}
	}

	private void AddSearchStringToArray(String searchText) {
		// New entries go to the front, and index 3 is dropped once the list passes three entries.
		// For example, [a,b,c] plus d becomes [d,a,b,c] and then [d,a,b].
		m_searchCriteria.add(0, searchText);
		if (m_searchCriteria.size() > 3)
			m_searchCriteria.remove(3);
	}

	private void showSearchResults() {
		// Cleared before the foreground check, so a search that completes in the background still
		// allows the next one.
		m_isSearching = false;
		if (!m_inForeground)
			return; // return if the activity is not top
		// The count comes from the adapter's total. For example, 7 gives "7 results found", with
		// the suffix translated.
		String informationStr = String.format("%d %s", 
				m_jobsAdapter.GetTotalJobs(),
				WsAndroidApplication.getTranslateString("results found"));
		Toast.makeText(this, informationStr, Toast.LENGTH_SHORT).show();
	}

	private void updateSearchText() {
		try {
			mSearchQuery.setText(m_searchText);
		} catch (Exception e) {
		}
	}

	private void ResetLanguage() {
		// Runs only once per flag set by RootViewActivity. Only the hint is translated again; the
		// "Last ... server jobs" strings keep the translation from onCreate.
		if (!RootViewActivity.mNeedResetLanguageForSearch.get())
			return;
		RootViewActivity.mNeedResetLanguageForSearch.set(false);
		mSearchQuery.setHint(WsAndroidApplication
				.getTranslateString("Job key field, Job number"));
		return;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		// The dialog shows m_sr_text_job. The title and text are skipped when it is null.
		case SR_TEXT_DIALOG_KEY:
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogView = inflater.inflate(R.layout.sr_text_dialog,
					null);
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Dialog));
			builder.setIcon(R.drawable.empty);
			if (m_sr_text_job != null)
				builder.setTitle(String.format("job no:%d",
						m_sr_text_job.mJobNumber));
			TextView tv = (TextView) dialogView
					.findViewById(R.id.sr_text_id);
			if (tv != null) {
				// Lets long SR text scroll inside the dialog's text view.
				tv.setMovementMethod(new ScrollingMovementMethod());
				if (m_sr_text_job != null)
					tv.setText(m_sr_text_job.mSRtext);
			}
			builder.setView(dialogView);
			builder.setPositiveButton(
					WsAndroidApplication.getTranslateString("Copy"),
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							// Uses the older text ClipboardManager, which explains the deprecation
							// suppression above.
							clipboard.setText(m_sr_text_job.mSRtext);
							dialog.dismiss();
							m_sr_text_job = null;
						}
					});

			builder.setNegativeButton(
					WsAndroidApplication.getTranslateString("EMail"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i("lorvavo", "EMail button click");
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							// The message/rfc822 type limits the chooser to apps that handle
							// email. The job number and SR text become the subject and body.
							emailIntent.setType("message/rfc822");
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											String.format("Job no:%d",
													m_sr_text_job.mJobNumber));
							emailIntent.putExtra(
									android.content.Intent.EXTRA_TEXT,
									m_sr_text_job.mSRtext);
							try {
								startActivity(Intent.createChooser(emailIntent,
										"Send mail..."));
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(
										SearchJobList.this,
										"There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
							m_sr_text_job = null;
						}
					});
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialoginterface) {
					// removeDialog drops the cached instance so that the next showDialog calls
					// onCreateDialog again with the new job's text.
					removeDialog(SR_TEXT_DIALOG_KEY);
					m_sr_text_job = null;
				}
			});
			return dialog;
		default:
			return null;
		}
	}

	public void ShowSRText(WsTableJob job) {
		// Must be set before showDialog, because onCreateDialog reads it to fill the title and
		// text.
		m_sr_text_job = job;
		showDialog(SR_TEXT_DIALOG_KEY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A later instance may have registered its own runnable already.
		if (WsAndroidApplication.mSyncWithServe.m_updateSearchResults == m_updateSearchResults)
			WsAndroidApplication.mSyncWithServe.m_updateSearchResults = null;
	}

	/**
	 * Enables mSearchButton only while the field holds at least one character. Clearing the text
	 * disables it.
	 */
	private class SearchFieldWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mSearchButton.setEnabled(s.length() > 0);
		}
	}
}
