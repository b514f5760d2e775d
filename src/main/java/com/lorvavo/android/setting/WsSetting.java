/*
 * Builds and runs a settings screen over the rows that WsAndroidDbAdapter.getSetting returns, with
 * one view per setting stacked in a LinearLayout. onCreate must create the spinner adapters before
 * the rows are built, because each row builder attaches adapters from fields. Spinners, switches
 * and the rating bar write each change straight into the setting object. The text fields are only
 * read in SaveEditViewTextToDB, which runs on state save, back press or finish. Choosing a
 * department refills the job types, and choosing a job type refills the typists. The network check
 * runs on a worker thread and posts its toast text back through m_handler.
 */
package com.lorvavo.android.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableDept;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.database.WsTableTrans;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.webservice.WsNetworkManager;
import com.lorvavo.android.webservice.WsPPCServer;
import com.lorvavo.android.webservice.WsServerCertificateManager;
import com.lorvavo.android2.R;

import java.util.ArrayList;

/**
 * Holds only the activity state; all persistent values live in WsTableSetting objects fetched
 * through WsAndroidDbAdapter.getWsTableSetting and changed in place.
 */
public class WsSetting  extends Activity
{
	private static final int ABOUT_DIALOG_KEY = 0;
	/**
	 * Request code for the barcode-scan activity; onActivityResult matches on it to copy the
	 * scanned text into the URL field.
	 */
	private static final int ACTIVITY_BARCODE_SCAN_VIEW = 1;
	/**
	 * Rows in display order; onCreate adds them to the layout in this order, with a divider
	 * between each pair, so the network-check row appended last ends the list.
	 */
	private final ArrayList<View> m_list_row_items = new ArrayList<View>();
    private ArrayList<WsTableSetting> m_settings = null;
    /**
     * Job type and typist adapters are cleared and refilled whenever the department or job type
     * changes, so their positions are only valid until the next refill.
     */
    private ArrayAdapter<WsTableJobType> m_jobtype_adapter = null;
    private ArrayAdapter<WsTableDept> m_dept_adapter = null;
    private ArrayAdapter<WsTableTrans> m_trans_adapter = null;
    private ArrayAdapter<String> m_language_adapter = null;
    private ArrayAdapter<String> m_recording_quality_adapter = null;
    private ArrayAdapter<String> m_profiling_adapter = null;
    private ArrayAdapter<String> m_network_adapter = null;
    private ArrayAdapter<String> m_screentimeout_adapter = null;
    /**
     * These edit fields stay null unless the matching setting row was built; SaveEditViewTextToDB
     * reads their text directly.
     */
    private EditText m_text_authorID = null;
    private EditText m_text_password = null;
    private EditText m_text_url = null;
    private EditText m_text_max_send_jobs = null;
    private EditText m_text_max_search_rec = null;
    /**
     * Written by the network-check worker thread and read on the UI thread by updateResults, or by
     * CheckNetworkConnect when the author ID fails validation.
     */
    private String m_toastMsg = "";
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the worker run on the UI thread.
     */
    private final Handler m_handler = new Handler();
    /**
     * True between onStart and onStop; updateResults only toasts and toggles the certificate row
     * while this is set.
     */
    private boolean m_active = false;
    /**
     * Copies of the entered author ID, password and URL, taken on the UI thread in
     * CheckNetworkConnect and read by the worker thread.
     */
    private String m_authorID = "";
    private String m_pwd = "";
    private String m_url = "";
    /**
     * Makes the save in onBackPressed and finish run once. onBackPressed sets it before calling
     * super.finish, so this class's finish override is not reached on that path.
     */
    private boolean m_saved = false;
    private Spinner m_spinner_dept = null;
    private Spinner m_spinner_jobtype = null;
    private Spinner m_spinner_trans = null;
    /**
     * Row for the untrusted-certificate setting; its visibility follows WsServerCertificateManager
     * and is refreshed after every network check.
     */
    private View m_viewDontAllow = null;
    /**
     * Set by LanguageSelected only when the stored language really changes; the save paths then
     * reload the language and flag the root view.
     */
    private boolean m_needResetlanguage = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why both calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getWindow().setBackgroundDrawableResource(android.R.color.white);
		// Must run before CreateListItems: the row builders attach m_dept_adapter and the others,
		// and the department row iterates m_dept_adapter, so a null adapter there would throw.
		createSpinnerAdapters();
		CreateListItems();
	    // Appended after the setting rows, so the network-check button is always the last row.
	    getNetworkConnectionView(); 		  

		setContentView(R.layout.settingview);
		
		TextView tvTitle = (TextView) this.findViewById(R.id.tvSettingViewTitle);
		if (tvTitle != null)
		{
			tvTitle.setText(WsAndroidApplication.getTranslateString("Settings"));
		}


		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout main_layout = (LinearLayout) this.findViewById(R.id.LinearLayout01);

		// A divider goes between each pair of rows. For example, 5 rows give dividers after
		// indices 0 to 3, so 4 dividers and none after the last row.
		int nSize = m_list_row_items.size();
	    
	    for(int i=0;i<nSize;i++)
	    {
			View item = m_list_row_items.get(i);
			if ( item != null )
			{
				main_layout.addView(item);
			}
			
			//add divider
			if ( i < nSize-1 )
			{
				View divider = layoutInflater.inflate(R.layout.view_divider, null);
				// Divider height is 2 pixels, passed as a raw value in the layout params.
				main_layout.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			}
		}
	    
		RelativeLayout btCancel = (RelativeLayout) findViewById(R.id.btCancelParent);
		// Cancel goes through onBackPressed, so it saves the edited text fields and pending
		// language change like a back press.
		btCancel.setOnClickListener(
			new Button.OnClickListener() 
		    {
				public void onClick(View v) 
				{
					onBackPressed();				
					WsAndroidApplication.SetLastActivityDateTime();
				}
		    });	    
	    
	    // Keeps the soft keyboard closed when the screen opens, even though the first rows may be
	    // edit fields.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * Builds m_settings and m_list_row_items in the order the database returns settings, one view
     * per accepted setting.
     */
    private void CreateListItems()
    {
	    m_settings = new ArrayList<WsTableSetting>();
	    ArrayList<WsTableSetting> list = WsAndroidDbAdapter.getSetting();
	    for(int i=0;i<list.size();i++)
	    {
	    	WsTableSetting setting = list.get(i);
	    	setting.LoadDisplayValue();
	    	// Keeps settings with an ID below 1000, except Bluetooth and view font size. It also
	    	// keeps the untrusted-certificate setting, whatever its ID.
	    	if ((setting.mSID<1000 && setting.mSID!=WsGlobal.WS_SETTING_ID_BLUETOOTH && setting.mSID!=WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE) || setting.mSID == WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE )
	    	{
	    		m_settings.add(setting);
	    		View rowView = getListViewRowView(setting); 
	    		m_list_row_items.add(rowView);
	    		if (setting.mSID == WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE)
	    		{
	    			m_viewDontAllow = rowView;
	    			// The certificate row is built every time but is only shown while the
	    			// certificate manager reports a grandfathered certificate.
	    			if (IsDontAllowCellVisible())
	    			{
	    				rowView.setVisibility(View.VISIBLE);
	    			}
	    			else
	    			{
	    				rowView.setVisibility(View.GONE);
	    			}	    						
	    		}
	    	}
	    }
    }

    private boolean IsDontAllowCellVisible()
    {
    	return WsServerCertificateManager.IsCertificateGrandfathered();
    }    

    /**
     * Saving is done by the back-press path, so this only delegates to onBackPressed.
     */
    private void save_OnClick()
    {
		onBackPressed();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Saves the text fields each time the system asks for instance state, whatever m_saved
    	// holds, so edits survive the activity being killed in the background.
    	SaveEditViewTextToDB();
	    super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle icicle) 
    {
        super.onRestoreInstanceState(icicle);
    }   
     
    @Override
    public void onBackPressed()
    {
   	 // The save, the language reload and the version fetch happen once per activity, even if back
   	 // is pressed again before it closes.
   	 if(!m_saved)
   	 {
   		SaveEditViewTextToDB();   		
   		if (m_needResetlanguage)
   		{
   			((WsAndroidApplication)getApplication()).loadLanguage();
   			RootViewActivity.SetNewLanguageFlag();
   		}
        m_saved = true;  		
        // Fetching the web-service version does network I/O, so it runs on its own thread and any
        // exception is only logged; the activity closes without waiting for it.
        Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					WsPPCServer.GetWebServiceVersion(null);
				} catch (Exception e) {
					Log.e("lorvavo", e.getMessage());
				}
			}
		}, "GetWebServiceVersion");
		thread.start();
   	 }
     // Calls the base finish directly, skipping the override below; m_saved is already true here
     // either way.
     super.finish();	 
    }
    
    @Override
    public void finish()
    {
		// Same save steps as onBackPressed but without the version fetch, for paths that close the
		// activity other than the back key.
		if (!m_saved)
		{
			SaveEditViewTextToDB();
	   		if (m_needResetlanguage)
	   		{
	   			((WsAndroidApplication)getApplication()).loadLanguage();
	   			RootViewActivity.SetNewLanguageFlag();
	   		}
	        m_saved = true;  		
		}    	
        super.finish();
	}
    
    
    /**
     * Chooses the row layout from the setting ID: a spinner for pick lists, a rating bar for font
     * size, a switch for on/off flags, an edit field for text values, a button row for the
     * certificate choice, and a plain label and value row for anything else. Each branch sets the
     * title from mDisplayTitle and returns the inflated view. It also keeps references to spinners
     * and edit fields that other methods need later.
     */
    private View getListViewRowView (final WsTableSetting setting) 
    {    	
		if ( setting.mSID == WsGlobal.WS_SETTING_ID_DEPT || setting.mSID == WsGlobal.WS_SETTING_ID_JOBTYPE || 
				setting.mSID == WsGlobal.WS_SETTING_ID_TYPIST || setting.mSID == WsGlobal.WS_SETTING_ID_LANGUAGE || 
				setting.mSID == WsGlobal.WS_SETTING_ID_PROFILING || setting.mSID == WsGlobal.WS_SETTING_ID_RECORDING_QUALITY ||
				setting.mSID == WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION || setting.mSID == WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT)
		{
			//select
			View spinnerView = null;
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Spinner spinner = null;
			if (setting.mSID == WsGlobal.WS_SETTING_ID_RECORDING_QUALITY || setting.mSID == WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT || setting.mSID == WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION)
			{
				spinnerView = layoutInflater.inflate(R.layout.tablerow_spinner, null);
				spinner = (Spinner) spinnerView.findViewById(R.id.rowspinner);						
			}
			else
		    {
				spinnerView = layoutInflater.inflate(R.layout.tablerow_spinner, null);
				spinner = (Spinner) spinnerView.findViewById(R.id.rowspinner);						
		    }	
		    
			// The drop-down arrow is shown by default and hidden only for spinners whose value the
			// database says cannot be changed.
			ImageView imgView = (ImageView) spinnerView.findViewById(R.id.img_dropdown);
			imgView.setVisibility(View.VISIBLE);
			TextView tvDropDownItemView = (TextView) spinner.getChildAt(0); 
			if (tvDropDownItemView != null)
			{	
				tvDropDownItemView.setTextColor(Color.BLACK);
			}		    
		    
			TextView tvTitle = (TextView) spinnerView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}

			if ( setting.mSID == WsGlobal.WS_SETTING_ID_DEPT )
			{
				m_spinner_dept = spinner;
				spinner.setAdapter(m_dept_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								DeptSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// When the department is locked the spinner is disabled and its arrow hidden, but
				// the current selection is still shown.
				spinner.setEnabled(WsAndroidDbAdapter.canChangeDept());
				if ( WsAndroidDbAdapter.canChangeDept() == false )
				{
					imgView.setVisibility(View.INVISIBLE);
				}
				//find and set the select item
				int deptID = WsConvert.parseInt(setting.mSettingValue, -1);
				int itemIndex2Select = -1;
				for(int i=0; i<m_dept_adapter.getCount(); i++)
				{
					WsTableDept dept = m_dept_adapter.getItem(i);
					if ( deptID == dept.mDeptID )
					{
						itemIndex2Select = i;
						break;
					}
				}
				if ( itemIndex2Select > -1 )
				{
					spinner.setSelection(itemIndex2Select);
				}
		        spinner.setPrompt("Choose department");
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_JOBTYPE )
			{
				// The spinner is stored before resetJobTypeOfDeptIndex runs, because that method
				// returns at once while m_spinner_jobtype is null.
				m_spinner_jobtype = spinner;
				spinner.setAdapter(m_jobtype_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								JobTypeSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
		        spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose job type"));
				spinner.setEnabled(WsAndroidDbAdapter.canChangeJobType());
				if ( WsAndroidDbAdapter.canChangeJobType() == false)
				{
					imgView.setVisibility(View.INVISIBLE);
				}
				// Selects the stored job type, or falls back to the first entry and saves it if
				// the stored one is not in this department's list.
				resetJobTypeOfDeptIndex();				
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_TYPIST )
			{
				// Stored before resetTypistIndex, which returns early while m_spinner_trans is
				// null.
				m_spinner_trans = spinner;
				spinner.setAdapter(m_trans_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								TransSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
		        spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose typist"));
				spinner.setEnabled(WsAndroidDbAdapter.canChangeTypist());
				if ( WsAndroidDbAdapter.canChangeTypist() == false )
				{
					imgView.setVisibility(View.INVISIBLE);
				}
				resetTypistIndex();
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_LANGUAGE )
			{
				spinner.setAdapter(m_language_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								LanguageSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// Spinner position follows the adapter order English, French, German. A stored
				// value equal to the French code gives 1, German gives 2, and anything else,
				// including unknown codes, gives 0.
				int selectedIndex = 0;
				if ( setting.mSettingValue.compareTo( Integer.toString(WsGlobal.WS_LANGUAGE_FRENCH) ) == 0 )
				{
					selectedIndex = 1;
				}
				if ( setting.mSettingValue.compareTo( Integer.toString(WsGlobal.WS_LANGUAGE_GERMAN) ) == 0 )
				{
					selectedIndex = 2;
				}
				spinner.setSelection(selectedIndex);				
				spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose language"));
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT )
			{			
				spinner.setAdapter(m_screentimeout_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								ScreenTimeoutSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// The stored value is the position itself. Out-of-range values are clamped, so "9"
				// with six entries selects 5, "-2" selects 0, and unparsable text selects 0.
				int selectedIndex = WsConvert.parseInt(setting.mSettingValue,0);
				if (selectedIndex >=m_screentimeout_adapter.getCount())
				{
					selectedIndex = m_screentimeout_adapter.getCount()-1;
				}
				if (selectedIndex<0)
				{
					selectedIndex = 0;
				}
				spinner.setSelection(selectedIndex);				
				spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose inactivity timeout"));		
				//disable this setting while setting 1011 is on
				if (selectedIndex != 0)
				{
					WsTableSetting lockSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_SCREEN_TIMEOUT);
					if (lockSetting != null && WsConvert.parseInt(lockSetting.mSettingValue, 0) != 0)
					{
						spinner.setEnabled(false);
					}
				}				
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_RECORDING_QUALITY )
			{			
				spinner.setAdapter(m_recording_quality_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								recordingQualitySelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// Stored quality codes map to positions Normal 0, Medium 1 and High 2. Any value
				// that matches neither Medium nor High shows as Normal.
				int selectedIndex = 0;
				if ( setting.mSettingValue.compareToIgnoreCase( Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM) ) == 0 )
				{
					selectedIndex = 1;
				}
				if ( setting.mSettingValue.compareToIgnoreCase( Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH) ) == 0 )
				{
					selectedIndex = 2;
				}
				spinner.setSelection(selectedIndex);				
				spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose recording quality"));		
				//disabled while setting 1020 has a value
				WsTableSetting settingTemp = WsAndroidDbAdapter
						.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_RECORDING_QUALITY);

				// The user can pick a quality only while the server quality setting is missing or
				// empty.
				if (settingTemp == null || settingTemp.mSettingValue == null || settingTemp.mSettingValue.length()==0)
				{
					spinner.setEnabled(true);
				}
				else
				{
					spinner.setEnabled(false);
				}
				
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_PROFILING )
			{			
				spinner.setAdapter(m_profiling_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								profilingSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				// Profiling positions are None 0, Prior to recording 1 and After recording 2.
				// Unmatched values show as None.
				int selectedIndex = 0;
				if ( setting.mSettingValue.compareToIgnoreCase( Integer.toString(WsGlobal.WS_PROFILING_PRIOR_RECORDING) ) == 0 )
				{
					selectedIndex = 1;
				}
				if ( setting.mSettingValue.compareToIgnoreCase( Integer.toString(WsGlobal.WS_PROFILING_AFTER_RECORDING) ) == 0 )
				{
					selectedIndex = 2;
				}
				spinner.setSelection(selectedIndex);				
				spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose profiling"));		
			}
			if ( setting.mSID == WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION )
			{			
				spinner.setAdapter(m_network_adapter);
				spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener() 
					    {
							public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id)
						    {
								networkSelected( position );
							}
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				int selectedIndex = 0;
				// Only an exact Wi-Fi-only code selects position 0. Every other stored value shows
				// as All available.
				if ( setting.mSettingValue.compareTo( Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY) ) != 0 )
				{
					selectedIndex = 1;
				}
				spinner.setSelection(selectedIndex);				
				spinner.setPrompt(WsAndroidApplication.getTranslateString("Choose network connection"));
		    }			
			return spinnerView;
		} 
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE )
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//rating
			View ratingView = layoutInflater.inflate(R.layout.tablerow_rating, null);
			TextView tvTitle = (TextView) ratingView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}
			RatingBar ratingBar = (RatingBar) ratingView.findViewById(R.id.tablerow_ratingbar);
			// The listener fetches the font-size setting again instead of using the parameter, and
			// stores the rating truncated to an int. For example, 3.5 is stored as "3".
			ratingBar.setOnRatingBarChangeListener(
				new RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
						WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE);
						setting.mSettingValue = Integer.toString((int) rating);
						setting.Dehydrate();
						setting.LoadDisplayValue();
					}
				});
			// The stored font size must be an integer string, because Integer.parseInt is used
			// here without a default.
			ratingBar.setRating(Integer.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_VIEW_FONT_SIZE).mSettingValue));
			return ratingView;
		}
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_DELETE || setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB ||
				setting.mSID == WsGlobal.WS_SETTING_ID_BLUETOOTH 
				|| setting.mSID == WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING
				|| setting.mSID == WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION
				|| setting.mSID == WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW
				|| setting.mSID == WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING )
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toggleView = null;
			// Lollipop and later use a Switch from one layout. Older versions use a ToggleButton
			// from another layout under the same view ID. Both branches attach the same listeners.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    {
				toggleView = layoutInflater.inflate(R.layout.tablerow_togglebutton, null);
				Switch button = (Switch)toggleView.findViewById(R.id.tablerow_switch);
				// Clearing the on and off texts leaves only the control itself, since the title
				// comes from the separate label.
				button.setText(null);
				button.setTextOn(null);
				button.setTextOff(null);
				
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB )
				{
					// Each listener writes "1" or "0" when the control changes. It is attached
					// before setChecked, so an initial checked state fires it once and writes back
					// the stored value unchanged.
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});
					button.setChecked( WsAndroidDbAdapter.confirmEndJob());
				}
				
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_DELETE )
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_DELETE);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.confirmDeleteJob());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING )
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.BeepForRecording());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.BackgroundRecording());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.MuteNotification());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
							// This flag also updates the shared mKeyfieldForRecording, so other
							// screens see the change without reading the setting again.
							WsAndroidDbAdapter.mKeyfieldForRecording.set(isChecked);
						}
					});				
					
					// An unparsable stored value defaults to 1, so the switch shows as on.
					button.setChecked(WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW).mSettingValue,1)==1);
				}
		    }
			else
			{
				toggleView = layoutInflater.inflate(R.layout.tablerow_togglebutton2, null);
				ToggleButton button = (ToggleButton)toggleView.findViewById(R.id.tablerow_switch);
				button.setText(null);
				button.setTextOn(null);
				button.setTextOff(null);
				
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB )
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_END_JOB);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});
					button.setChecked( WsAndroidDbAdapter.confirmEndJob());
				}
				
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_CONFIRM_DELETE )
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CONFIRM_DELETE);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.confirmDeleteJob());
				}
				
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING )
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_BEEP_FOR_RECORDING);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.BeepForRecording());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_BACKGROUND_RECORDING);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.BackgroundRecording());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MUTE_NOTIFICATION);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
						}
					});				
					button.setChecked(WsAndroidDbAdapter.MuteNotification());
				}
				if ( setting.mSID == WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW)
				{
					button.setOnCheckedChangeListener( 
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW);
							if (isChecked)
							{
								setting.mSettingValue = "1";
							}
							else
							{
								setting.mSettingValue = "0";
							}
							setting.Dehydrate();
							setting.LoadDisplayValue();
							WsAndroidDbAdapter.mKeyfieldForRecording.set(isChecked);
						}
					});				
					button.setChecked(WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW).mSettingValue,1)==1);
				}				
			}
	        
			TextView tvTitle = (TextView)toggleView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
				tvTitle.setText( setting.mDisplayTitle );

			return toggleView;
		}    
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_AUTHOR_ID || setting.mSID == WsGlobal.WS_SETTING_ID_PASSWORD )
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    //input text
		    View inputTextView = layoutInflater.inflate(R.layout.tablerow_text_input, null);
			TextView tvTitle = (TextView) inputTextView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}
		    EditText editTextView = (EditText) inputTextView.findViewById(R.id.tablerow_edit);
		    // The text is only read back when the settings are saved, not on every keystroke.
		    editTextView.setText( setting.mSettingValue );
		    if (setting.mSID == WsGlobal.WS_SETTING_ID_PASSWORD)
		    	editTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    else
		    	editTextView.setTransformationMethod(null);	    	
		    if ( setting.mSID == WsGlobal.WS_SETTING_ID_AUTHOR_ID )
		    {	
		    	m_text_authorID = editTextView;
		    }
		    else
		    {	
		    	if ( setting.mSID == WsGlobal.WS_SETTING_ID_PASSWORD )
		    	{	
			    	m_text_password = editTextView;
			    	// setInputType can replace the transformation method, so the password masking
			    	// is set again right after it.
			    	editTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    	m_text_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    	}
		    }
		    return inputTextView;			
		}
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS || setting.mSID == WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS )
		{
			//input text
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View inputTextView = layoutInflater.inflate(R.layout.tablerow_text_input, null);		    
		    TextView tvTitle = (TextView) inputTextView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}
		    EditText editTextView = (EditText) inputTextView.findViewById(R.id.tablerow_edit);
		    // The max-jobs and max-records values are passed through the getValidMax validators in
		    // SaveEditViewTextToDB, so any typed text is accepted here.
		    editTextView.setText( setting.mSettingValue );
		    if (setting.mSID == WsGlobal.WS_SETTING_ID_PASSWORD)
		    	editTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    else
		    	editTextView.setTransformationMethod(null);	    	
		    if ( setting.mSID == WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS )
		    {	
		    	m_text_max_send_jobs = editTextView;
		    }
		    else
		    {	
		    	if ( setting.mSID == WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS )
		    	{	
		    		m_text_max_search_rec = editTextView;
		    	}
		    }
		    return inputTextView;		    			
		}		
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_URL )
		{
			boolean canEdit = true;
			// A non-empty server URL from the MDM setting locks the URL field and shows it in
			// blue, so the user sees a value they cannot edit.
			WsTableSetting temp = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MDM_SERVERURL);
			if (temp.mSettingValue != null && temp.mSettingValue.length()>0)
			{
				canEdit = false;
			}
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View inputTextView = layoutInflater.inflate(R.layout.tablerow_text_input, null);
		    
			TextView tvTitle = (TextView) inputTextView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}
		    EditText editTextView = (EditText) inputTextView.findViewById(R.id.tablerow_edit);
		    editTextView.setText( setting.mSettingValue );
		    if (!canEdit)
		    {
		    	editTextView.setEnabled(canEdit);
		    	editTextView.setTextColor(Color.BLUE);
		    }
		    m_text_url = editTextView;
		    // Registering the field gives it the long-press menu that offers the barcode scan,
		    // whose result replaces the URL text.
		    registerForContextMenu(editTextView);		    
			return inputTextView;
		}
		else if ( setting.mSID == WsGlobal.WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE )
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View verifySettingView = layoutInflater.inflate(R.layout.tablerow_dont_allow, null);
		    
			TextView tvTitle = (TextView) verifySettingView.findViewById(R.id.txtLabel);
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}
			TextView tvDetail = (TextView) verifySettingView.findViewById(R.id.txtDetail);
			if (tvDetail != null)
			{
				// Shows the certificate manager's last error, trimmed, or an empty detail when it
				// has none.
				if ( WsServerCertificateManager.mErrorMessage != null )
				{
					tvDetail.setText(WsServerCertificateManager.mErrorMessage.trim());					
				}
				else
				{
					tvDetail.setText("");
				}
			}
			Button btDontAllow = (Button) verifySettingView.findViewById(R.id.tablerow_dont_allow);
			btDontAllow.setText(WsAndroidApplication.getTranslateString("Don't allow"));
			btDontAllow.setOnClickListener( new Button.OnClickListener() 
		    {
		        public void onClick(View v) 
		        {
		            // Resets the certificate manager and hides this row.
		            TurnOffUntrustConnectionOff();
		            WsAndroidApplication.SetLastActivityDateTime();
		        }
		    });
		    return verifySettingView;
		}
		else
		{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//simple text
			View simpleTextView = layoutInflater.inflate(R.layout.settingview_row_text, null);
			
			TextView tvTitle = (TextView) simpleTextView.findViewById(R.id.txtLabel);
			TextView tvValue = (TextView) simpleTextView.findViewById(R.id.txtValue);
			
			if (tvTitle != null)
			{
				tvTitle.setText(setting.mDisplayTitle);
			}

			if (tvValue != null)
			{
				tvValue.setText(setting.mDisplayValue);
			}
			return simpleTextView;
		}
    }

    /**
     * Requires m_viewDontAllow to be set, which only happens when the untrusted-certificate
     * setting was among the built rows.
     */
    private void TurnOffUntrustConnectionOff() 
    {
		WsPPCServer.ResetServerCertificateManager();
		m_viewDontAllow.setVisibility(View.GONE);		
	}

	/**
	 * Builds the network-check row, whose button runs the connection test with the values
	 * currently typed into the author ID, password and URL fields.
	 */
	private void getNetworkConnectionView() 
	{	
	    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View inputTextView = layoutInflater.inflate(R.layout.tablerow_check_network, null);
	    Button button = (Button) inputTextView.findViewById(R.id.button_check_network);
	    button.setText(WsAndroidApplication.getTranslateString("Check Network Connection"));	    
	    button.setOnClickListener(
			new Button.OnClickListener() 
		    {
		        public void onClick(View v) 
		        {
		        	CheckNetworkConnect();
		        	WsAndroidApplication.SetLastActivityDateTime();
		        }
		    }
		    );

	    m_list_row_items.add(inputTextView);
	} 
	
    /**
     * Reloads the job types for the stored department, where an unparsable value counts as
     * department 0. It then reselects the job type and rebuilds the typist list, keeping the
     * department, job type and typist cascade consistent.
     */
    private void resetJobTypeOfDept()
    {
		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
		if (setting == null)
		{
			return;
		}
		String deptSetting = setting.mSettingValue;
		int deptID = WsConvert.parseInt(deptSetting, 0);

		m_jobtype_adapter.clear();
		// When first called from createSpinnerAdapters, m_trans_adapter is still null, so the
		// resetTypist call below returns at once. The typist list is filled separately after its
		// adapter is created.
		ArrayList<WsTableJobType> list = WsAndroidDbAdapter.getJobTypesForDept(deptID);		
		for(int i=0;i<list.size();i++)
		{
			WsTableJobType element = list.get(i);
			m_jobtype_adapter.add(element);
		}
		m_jobtype_adapter.notifyDataSetChanged();
		resetJobTypeOfDeptIndex();
		
		resetTypist();
	}
	
	/**
	 * If the saved job type is not in the list, the department's first type is selected and
	 * saved as setting 20.
	 */
	private void resetJobTypeOfDeptIndex()
	{
		// During adapter creation the spinner does not exist yet, so the adapter is filled but no
		// selection is made.
		if (m_spinner_jobtype == null)
		{
			return;
		}
		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
		int JobTypeID = WsConvert.parseInt(setting.mSettingValue, -1);
		int itemIndex2Select = -1;
		for(int i=0; i<m_jobtype_adapter.getCount(); i++)
		{
			WsTableJobType jobType = m_jobtype_adapter.getItem(i);
			if ( JobTypeID == jobType.mJobTypeID )
			{
				itemIndex2Select = i;
				break;
			}
		}
		if ( itemIndex2Select > -1 )
		{
			m_spinner_jobtype.setSelection(itemIndex2Select);
		}
		else if (m_jobtype_adapter.getCount() > 0)
		{
			m_spinner_jobtype.setSelection(0);
			JobTypeSelected(0);
		}
	}
	
	/**
	 * Rebuilds the typist list for the stored department and job type, where unparsable values
	 * count as 0.
	 */
	private void resetTypist()
	{
		if (m_trans_adapter == null)
		{
			return;
		}

		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
		String deptSetting = setting.mSettingValue;
		int deptID = WsConvert.parseInt(deptSetting, 0);
		
		setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
		String jobTypeSetting = setting.mSettingValue;
		int jobTypeID = WsConvert.parseInt(jobTypeSetting, 0);
		
		m_trans_adapter.clear();
		// The system default typist is always entry 0, followed by the typists for this department
		// and job type, so the list is never empty.
		m_trans_adapter.add(WsAndroidDbAdapter.getTranSystemDefault());
		
		ArrayList<WsTableTrans> list = WsAndroidDbAdapter.getTranArrayOfDeptJobType(deptID, jobTypeID);		
		for(int i=0;i<list.size();i++)
		{
			WsTableTrans element = list.get(i);
			m_trans_adapter.add(element);
		}
		m_trans_adapter.notifyDataSetChanged();
		resetTypistIndex();
	}

	/**
	 * Unlike the job type, no fallback is chosen when the stored typist is missing from the list;
	 * the spinner keeps its current position.
	 */
	private void resetTypistIndex()
	{
		if (m_spinner_trans == null)
		{
			return;
		}
		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST);
		int transID = WsConvert.parseInt(setting.mSettingValue, -1);
		int itemIndex2Select = -1;
		for(int i=0; i<m_trans_adapter.getCount(); i++)
		{
			WsTableTrans tran = m_trans_adapter.getItem(i);
			if ( transID == tran.mTID )
			{
				itemIndex2Select = i;
				break;
			}
		}
		if ( itemIndex2Select > -1 )
		{
			m_spinner_trans.setSelection(itemIndex2Select);
		}
	}    

	/**
	 * Fills the department list from the database, then creates the job type and typist adapters,
	 * each filled by its reset method. The fixed lists follow, and their positions are the indexes
	 * that the selection handlers map back to stored codes.
	 */
	private void createSpinnerAdapters()
	{
		m_dept_adapter = new ArrayAdapter<WsTableDept>(this, R.layout.spinner_item);
		m_dept_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    ArrayList<WsTableDept> list = WsAndroidDbAdapter.getDept();
	    for(int i=0;i<list.size();i++)
	    {
	    	WsTableDept dept = list.get(i);
			m_dept_adapter.add(dept);
	    }
	    
	    m_jobtype_adapter = new ArrayAdapter<WsTableJobType>(this, R.layout.spinner_item);
	    m_jobtype_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    resetJobTypeOfDept();
	    
	    m_trans_adapter = new ArrayAdapter<WsTableTrans>(this, R.layout.spinner_item);
	    m_trans_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
	    resetTypist();
	    
	    m_language_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
	    m_language_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	    m_language_adapter.add( WsAndroidApplication.getTranslateString("English"));
	    m_language_adapter.add( WsAndroidApplication.getTranslateString("French"));
	    m_language_adapter.add( WsAndroidApplication.getTranslateString("German"));
	    
	    m_recording_quality_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
	    m_recording_quality_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	    m_recording_quality_adapter.add( WsAndroidApplication.getTranslateString("Normal") );
	    m_recording_quality_adapter.add( WsAndroidApplication.getTranslateString("Medium") );
	    m_recording_quality_adapter.add( WsAndroidApplication.getTranslateString("High") );
	    
	    m_profiling_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
	    m_profiling_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	    m_profiling_adapter.add( WsAndroidApplication.getTranslateString("None") );
	    m_profiling_adapter.add( WsAndroidApplication.getTranslateString("Prior to recording") );
	    m_profiling_adapter.add( WsAndroidApplication.getTranslateString("After recording") );
	    
	    m_network_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
	    m_network_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	    m_network_adapter.add( WsAndroidApplication.getTranslateString("Wifi only"));
	    m_network_adapter.add( WsAndroidApplication.getTranslateString("All available"));
	    
	    m_screentimeout_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
	    m_screentimeout_adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);	
	    // Six entries, so stored timeout positions range from 0 for None to 5 for 60 minutes.
	    m_screentimeout_adapter.add( WsAndroidApplication.getTranslateString("None"));
	    m_screentimeout_adapter.add( "5 " + WsAndroidApplication.getTranslateString("minutes"));
	    m_screentimeout_adapter.add( "10 " + WsAndroidApplication.getTranslateString("minutes"));
	    m_screentimeout_adapter.add( "15 " + WsAndroidApplication.getTranslateString("minutes"));
	    m_screentimeout_adapter.add( "30 " + WsAndroidApplication.getTranslateString("minutes"));
	    m_screentimeout_adapter.add( "60 " + WsAndroidApplication.getTranslateString("minutes"));
	    
	}	

	/**
	 * Returns the prebuilt row view for each position and ignores convertView, so rows are never
	 * recycled.
	 */
	private class SettingAdapter extends ArrayAdapter<View> 
	{
		public SettingAdapter(Context context, int textViewResourceId, ArrayList<View> list)
	    {
	        super(context, textViewResourceId, list);
	    }
	   
		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	return m_list_row_items.get(position);
	    }
	 }
	

	@Override 
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
    	return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Saves the chosen job type's ID, then rebuilds the typists for it. Any exception, such as a
	 * position outside the refilled adapter, is ignored and the setting is left as it was.
	 */
	private void JobTypeSelected(int position)
	{
		try
		{
			WsTableJobType jobType = m_jobtype_adapter.getItem(position);
			if (jobType != null )
			{
	    		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
	    		setting.mSettingValue = Integer.toString(jobType.mJobTypeID);
	    		setting.Dehydrate();
	    		setting.LoadDisplayValue();
			}
			resetTypist();
		}
		catch(Exception exp)
		{
			// do nothing
		}
	}

	/**
	 * Saves the department ID and cascades into a new job type list and a new typist list.
	 * Exceptions are ignored.
	 */
	private void DeptSelected(int position)
	{
		try
		{
			WsTableDept dept = m_dept_adapter.getItem(position);
			if (dept != null )
			{
	    		WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
	    		setting.mSettingValue = Integer.toString(dept.mDeptID);
	    		setting.Dehydrate();
	    		setting.LoadDisplayValue();
				resetJobTypeOfDept();
			}
		}
		catch(Exception exp)
		{
			// do nothing
		}
	}
	
	/**
	 * Saves the chosen typist's ID. A failure such as an out-of-range position is ignored.
	 */
	private void TransSelected(int position)
	{
		try
		{
			WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST);
			WsTableTrans trans = m_trans_adapter.getItem(position);
			setting.mSettingValue = Integer.toString(trans.mTID);
			setting.Dehydrate();
			setting.LoadDisplayValue();
		}
		catch(Exception exp)
		{
			// do nothing
		}
	}
	  
	  /**
	   * Maps positions 1 and 2 to French and German, and any other position to English. It only
	   * writes and marks the language for reload when the value differs, so the callback that
	   * shows the current choice triggers no reload.
	   */
	  private void LanguageSelected(int position)
	  {
		  WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_LANGUAGE);
		  String resetValue = "";
		  if ((position == 1))
		  {
			  resetValue = Integer.toString(WsGlobal.WS_LANGUAGE_FRENCH);
		  }
		  else if (position == 2)
		  {
			  resetValue = Integer.toString(WsGlobal.WS_LANGUAGE_GERMAN);
		  }
		  else
		  {
			  resetValue = Integer.toString(WsGlobal.WS_LANGUAGE_ENGLISH);
		  }
		  if (resetValue.compareTo(setting.mSettingValue) != 0)
		  {
			  setting.mSettingValue = resetValue;
			  setting.Dehydrate();
			  setting.LoadDisplayValue();
			  m_needResetlanguage = true;
		  }
		  
	  }
	

	  /**
	   * Stores the position itself as the value, matching how the row reads it back. It then
	   * refreshes the application's logon timeout from getScreenTimeout so the new value applies
	   * at once.
	   */
	  private void ScreenTimeoutSelected(int position)
	  {
		  WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SCREEN_TIMEOUT);
		  setting.mSettingValue = String.valueOf(position);
		  setting.Dehydrate();
		  
		  //update screen lockscreen timeout
		  WsAndroidApplication.mScreenLogonTimeOut.set(WsAndroidDbAdapter.getScreenTimeout());
	  }
	  
	  /**
	   * Positions 1 and 2 map to Medium and High, and any other position maps to Normal.
	   */
	  private void recordingQualitySelected(int position)
	  {
		  WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_RECORDING_QUALITY);
		  if ((position == 1))
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM);
		  }
		  else if (position == 2)
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH);
		  }
		  else
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_NORMAL);
		  }
		  setting.Dehydrate();
		  setting.LoadDisplayValue();
	  }
	  
	  /**
	   * Positions 1 and 2 map to prior to and after recording, and any other position to none.
	   */
	  private void profilingSelected(int position)
	  {
		  WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PROFILING);
		  if ((position == 1))
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_PRIOR_RECORDING);
		  }
		  else if (position == 2)
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_AFTER_RECORDING);
		  }
		  else
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_NONE);
		  }
		  setting.Dehydrate();
		  setting.LoadDisplayValue();
	  }
	  
	  /**
	   * Only position 1 selects all available networks; every other position stores Wi-Fi only.
	   */
	  private void networkSelected(int position)
	  {
		  WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION);
		  if ((position == 1))
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_ALL_AVAILABLE);
		  }
		  else
		  {
			  setting.mSettingValue = Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY);
		  }
		  setting.Dehydrate();
		  setting.LoadDisplayValue();
	  }
	  
	/**
	 * Hides the keyboard for each edit field. Any exception, such as one from a field that was
	 * never built, stops the remaining calls and is ignored.
	 */
	private void HideSoftKeyboard() 
	{
	    try
	    {
	    	RootViewActivity.HideSoftKeyboardForTextEdit(this, m_text_authorID);
	        RootViewActivity.HideSoftKeyboardForTextEdit(this, m_text_password);
	        RootViewActivity.HideSoftKeyboardForTextEdit(this, m_text_url);
	        RootViewActivity.HideSoftKeyboardForTextEdit(this, m_text_max_send_jobs);
	        RootViewActivity.HideSoftKeyboardForTextEdit(this, m_text_max_search_rec);
	    }
	    catch(Exception exp)
	    {
	    	// do nothing
	    }
	}    
	
	/**
	 * Runs on the UI thread. It first resets the certificate manager and hides the certificate
	 * row, then copies the typed values into the shared fields. It stops if a field is missing or
	 * the author ID fails validation. The URL is saved immediately when it changed, then the
	 * worker thread is started while the progress indicator shows.
	 */
	private void CheckNetworkConnect()
	{
		HideSoftKeyboard();
		TurnOffUntrustConnectionOff();
		if ( m_text_authorID == null || m_text_password == null || m_text_url == null)
		{
			return;
		}
		Editable tempEditabel = m_text_authorID.getText();
		if ( tempEditabel == null )
		{
			return;
		}
		m_authorID = tempEditabel.toString();
		if (!IsAuthorIDValid(m_authorID))
		{
			// notify user
	    	Toast.makeText(WsSetting.this, m_toastMsg, Toast.LENGTH_SHORT).show();
			return;
		}
		tempEditabel = m_text_password.getText();
		if ( tempEditabel == null )
		{
			// A missing password is sent as an empty string, so the check still runs.
			m_pwd = "";
		}
		else
		{
			m_pwd = tempEditabel.toString();
		}
		tempEditabel = m_text_url.getText();
		if ( tempEditabel == null )
		{
			return;
		}
		m_url = tempEditabel.toString();
		// Line breaks are stripped from the URL, here and in SaveEditViewTextToDB, so the compared
		// and stored URL never contains them.
		m_url = m_url.replace("\n", "");
		WsTableSetting urlSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL);
		// The comparison ignores case, so a URL that differs only in letter case is not saved.
		if (m_url.compareToIgnoreCase(urlSetting.mSettingValue) != 0)
		{
			urlSetting.mSettingValue = m_url;
			urlSetting.Dehydrate();
		}
		setProgressBarIndeterminateVisibility(true);
		// The runnable is kept in a static field on RootViewActivity, and any exception it throws
		// is swallowed on the worker thread.
		RootViewActivity.mSettingCheckNetworkConnection = new Runnable() 
		{
			public void run() 
	    	{
				try
				{
					CheckNetworkConnectThread();
				}
				catch(Exception exp)
				{
					// do nothing
				}
	    	}
		};
		final Thread thread = new Thread(RootViewActivity.mSettingCheckNetworkConnection, "CheckNetworkConnection");
		thread.start();
	}
	
	
	/**
	 * Runs on the worker thread. Reachability is checked first and stored as the application's
	 * online state. Only when reachable are the credentials checked. The finally block posts the
	 * result whatever happens, so the progress indicator is always turned off.
	 */
	private void CheckNetworkConnectThread()
	{
		try
		{
			boolean bNetworkAvailable = WsNetworkManager.IsNetworkAvailable(m_url);
			WsAndroidApplication.SetIsOnLine(bNetworkAvailable);
			if ( bNetworkAvailable == true )
			{
				String res = WsPPCServer.CheckUserIDAndPassword(m_authorID, m_pwd, m_url );
				// "OK" in any letter case counts as success. An empty or null reply becomes the
				// wrong-credentials message, and any other reply is translated and shown as it is.
				if (res != null && res.compareToIgnoreCase("OK") == 0)
				{
					m_toastMsg = WsAndroidApplication.getTranslateString("Network connection is OK.");
				}
				else
				{
					if (res == null || res.length() < 1)
					{
						m_toastMsg = WsAndroidApplication.getTranslateString("The userID or password is incorrect.");
					}
					else
					{
						m_toastMsg = WsAndroidApplication.getTranslateString(res);
					}
				}
			}
			else
			{
				// When the server cannot be reached, an HTTP 401 flag on the application object
				// means the credentials were rejected; otherwise the server is reported
				// unavailable.
				if (WsAndroidApplication.mHttp401Error.get())
				{
					m_toastMsg = WsAndroidApplication.getTranslateString("The authorID or password is incorrect!");
				}
				else
				{
					m_toastMsg = getText(R.string.app_name) + " " + WsAndroidApplication.getTranslateString("WsPPCServer is not available!");
				}
			}

		}
		catch(Exception exp)
		{
			m_toastMsg = WsAndroidApplication.getTranslateString("Network connection failed, unknown reason!: ")  + exp.getMessage();
		}
		finally
		{
			m_handler.post(m_updateResults);
		}
	}   	  
	
	final Runnable m_updateResults = new Runnable() 
    {
        public void run() 
        {
        	updateResults();
        }
    };   	  
	
    /**
     * Runs on the UI thread through m_handler. While the activity is started it shows the result
     * toast, unless the untrusted-certificate dialog is open. It then updates the certificate row
     * and its detail text, and hides the progress indicator. Any exception is swallowed.
     */
    private void updateResults() 
    {
    	try
    	{
	    	if (m_active)
	    	{
				if (RootViewActivity.m_allowUntructCertificateDialog == null)
				{
			    	Toast.makeText(WsSetting.this, m_toastMsg, Toast.LENGTH_SHORT).show();
				}
				if (m_viewDontAllow != null)
				{
					if (IsDontAllowCellVisible())
					{
						m_viewDontAllow.setVisibility(View.VISIBLE);
					}
					else
					{
						m_viewDontAllow.setVisibility(View.GONE);
					}   		
				}
	    	}
			TextView tvDetail = (TextView) m_viewDontAllow.findViewById(R.id.txtDetail);
			if (tvDetail != null)
			{
				if ( WsServerCertificateManager.mErrorMessage != null )
				{
					tvDetail.setText(WsServerCertificateManager.mErrorMessage.trim());					
				}
				else
				{
					tvDetail.setText("");
				}
			}
			setProgressBarIndeterminateVisibility(false);				
    	}
    	catch(Exception exp)
    	{
    		//do nothing
    	}
    }	
    
	  
	  /**
	   * Accepts every author ID, so callers never skip saving or checking an ID for this reason.
	   */
	  private boolean IsAuthorIDValid(String authorID)
	    {
	        return true;
	    }    
	  
	    /**
	     * Copies the edit-field texts into their settings and requires all five fields to exist.
	     * The author ID is compared ignoring case and the password exactly. The two maximum values
	     * are always rewritten through their validators. A changed URL also resets the certificate
	     * manager. If the ID, password or URL changed, the lookup tables are marked for a new sync
	     * and the caller receives RESULT_OK with URLChanged set to 1.
	     */
	    private void SaveEditViewTextToDB()
	    {
	        WsTableSetting setting = null;
	        
	        //UserID
	        setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID);
			boolean newSetting = false;
	        String newUserID = m_text_authorID.getText().toString();
	        if (IsAuthorIDValid(newUserID))
	        {
	        	if (newUserID.compareToIgnoreCase(setting.mSettingValue) !=0 )
	        	{
	        		setting.mSettingValue = newUserID;
	        		setting.Dehydrate();
	    			setting.LoadDisplayValue();
	    			newSetting = true;
	        	}
	        }
	        
	        //Password
	        setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PASSWORD);
	        String newPassword = m_text_password.getText().toString();
	        if (newPassword.compareTo(setting.mSettingValue) !=0 )
	        {
	        	setting.mSettingValue = newPassword;
	    		setting.Dehydrate();
				setting.LoadDisplayValue();
				newSetting = true;
	        }

	        //max search records
	        setting = WsAndroidDbAdapter.getWsTableSetting( WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS );
	        setting.mSettingValue = m_text_max_search_rec.getText().toString();
	        setting.mSettingValue = WsAndroidDbAdapter.getValidMaxSearchJobNumber(setting.mSettingValue);
	    	setting.Dehydrate();
			setting.LoadDisplayValue();
	        
	        //max send jobs
	        setting = WsAndroidDbAdapter.getWsTableSetting( WsGlobal.WS_SETTING_ID_MAX_SENT_JOBS );
	        setting.mSettingValue = m_text_max_send_jobs.getText().toString();
	        setting.mSettingValue = WsAndroidDbAdapter.getValidMaxSendJobNumber(setting.mSettingValue);
	    	setting.Dehydrate();
			setting.LoadDisplayValue();
	        
	        //URL
	        setting = WsAndroidDbAdapter.getWsTableSetting( WsGlobal.WS_SETTING_ID_URL );
	        String newUrl = m_text_url.getText().toString();
	        newUrl = newUrl.replace("\n", "");
	        if ( newUrl.compareToIgnoreCase(setting.mSettingValue) !=0 )
	        {
	        	setting.mSettingValue = newUrl;
	        	setting.Dehydrate();
	    		setting.LoadDisplayValue();
	    		newSetting = true;
		        WsPPCServer.ResetServerCertificateManager();
	        }
	        if ( newSetting )
	        {
	    		WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
				WsAndroidApplication.mSyncWithServe.RefreshNetworkOneLineIndicator();
				Intent lookupIntent = new Intent();
				lookupIntent.putExtra("URLChanged", 1);
				setResult(Activity.RESULT_OK, lookupIntent);	        	
	        }

	        // Runs on every save, whether or not any value changed.
	        WsAndroidApplication.mWsAndroidTabView.CheckAudoLockScreen();
	    }
	    
	    /**
	     * Only a successful barcode scan is handled. The scanned text goes into the URL field and
	     * is saved later with the other fields. A null intent or other failure is ignored.
	     */
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	    {
	    	if (resultCode != RESULT_OK)
	    	{
    	        super.onActivityResult(requestCode, resultCode, intent);
	    		return;
	    	}
	        switch (requestCode)
	        {
	        case ACTIVITY_BARCODE_SCAN_VIEW:
	    	    try 
	    	    {
	    	    	String result = intent.getStringExtra("SCAN_RESULT");
	    	    	m_text_url.setText(result);
	    	    } 
	    	    catch(Exception exp)
	    	    {
	    	    	// do nothing
	    	    } 
	    	    break;
	    	}
	        super.onActivityResult(requestCode, resultCode, intent);
	    }    

		@Override 
		public void onConfigurationChanged(Configuration newConfig) 
		{
			super.onConfigurationChanged(newConfig);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			// The scan item starts the barcode-scan activity and returns false. Every other item
			// goes to the base class.
			if ( item.getItemId() == R.id.barcodescanid)
			{
				Intent barcodeScanIntent = new Intent("com.google.zxing.client.android.SCAN");
				startActivityForResult(barcodeScanIntent, ACTIVITY_BARCODE_SCAN_VIEW);
				return false;
			}
			return super.onContextItemSelected(item);
		}	    

		
		@Override
		public void onUserInteraction() 
		{
			super.onUserInteraction();
			WsAndroidApplication.SetLastActivityDateTime();
		}		
		
		/**
		 * Marks the activity active so updateResults may show toasts, registers it as the
		 * application's top activity and refreshes the last-activity time.
		 */
		@Override
		protected void onStart() 
		{
			super.onStart();
			m_active = true;
			WsAndroidApplication myApp = (WsAndroidApplication)this.getApplication();
			myApp.ApplicationActivityOnStart();
			WsAndroidApplication.mTopActivity = this;
			WsAndroidApplication.SetLastActivityDateTime();
		}
		
		@Override
		protected void onStop() 
		{
			super.onStop();
			// Cleared here so a network result that arrives after the screen is hidden shows no
			// toast and leaves the certificate row alone.
			m_active = false;
			WsAndroidApplication myApp = (WsAndroidApplication)this.getApplication();
			myApp.saveApplicationForegroundState();
		}	
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{	
			menu.setHeaderTitle(getText(R.string.app_fullname));
			// The class must be exactly EditText, not a subclass, for the scan item to be added.
			// The item is disabled when the scanner is not available.
			if ( v.getClass() == EditText.class)
			{
	    		MenuItem scanItem = menu.add(0, R.id.barcodescanid, 0,  WsAndroidApplication.getTranslateString("Scan barcode"));
	    		scanItem.setEnabled(WsAndroidApplication.mZXingAvaialbe);
			}
			super.onCreateContextMenu(menu, v, menuInfo);
		}    
}
