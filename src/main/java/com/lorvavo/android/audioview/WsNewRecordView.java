/*
 * An Android screen that records and plays back dictation audio for the job held in the
 * application's mJob, and lets the user edit the job's subject or key field and its job type.
 * onCreate builds a WsPCMAudioController for that job, then GetControlID wires the views, and
 * onStart reloads the key field and the job type spinner and asks for recording permission. The
 * click handlers flip the screen's own m_audioStatus, then drive the controller.
 * setAudioButtonState mirrors the controller's status on the buttons, the LEDs and m_audioStatus,
 * and it also replays a send, draft, delete, profile or back command that
 * NeedWaitingForProcessingCommand held back while audio was running. SaveJobInfo writes the
 * on-screen field and the audio length back into the job; it runs on pause, send, draft, delete
 * and before the profile screen opens.
 */
package com.lorvavo.android.audioview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.sps.switchled.SwitchLed;
import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audio.WsPCMAudioController;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.jobview.WsJobProfile;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android2.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Implements the seek bar listener so that both user drags and programmatic position changes come
 * back through onProgressChanged.
 */
public class WsNewRecordView extends WsAudioViewBase implements SeekBar.OnSeekBarChangeListener {
	/**
	 * These are codes for a command that NeedWaitingForProcessingCommand holds back until audio
	 * stops. processingCommandNone means nothing is waiting, and ProcessWaitingCommand maps each
	 * other code to the action it replays.
	 */
	private final static int processingCommandNone = 0;
	private final static int processingCommandProfile = 1; 
	private final static int processingCommandSend = 2;
	private final static int processingCommandDraft = 3;
	private final static int processingCommandDelete = 4;
	private final static int processingCommandBack = 5;
	//permission demand starts
	private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
	private static final int MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS = 2;
	//permission demand ends
	private static final int button_text_color_disabled = 0xff777777;//Grey;
	private static final int button_text_color_enalbed = 0xffffffff;//White;

	/**
	 * Distance one rewind or forward tick moves the seek bar, in the units the position labels
	 * format as milliseconds. At one tick every 100 ms, holding a button moves about 10 seconds
	 * per second.
	 */
	private static final int seekBarStep = 1000;
	/**
	 * Delay in milliseconds between repeat ticks, measured on the SystemClock.uptimeMillis clock.
	 * The first tick after a press waits twice this long, which is 200 ms, so a short tap does not
	 * step.
	 */
	private static final int repeatButtonInterval = 100; 

	/**
	 * Static, so it is shared by every instance of this screen. onCreate resets it to true,
	 * Speaker_OnClick flips it, and setSpeaker picks the audio mode and speakerphone state from
	 * this field.
	 */
	public static   boolean m_speakerOn = true;
	/**
	 * Static, so it outlives a single screen; onCreate stops and releases a leftover one, and
	 * onDestroy the screen's own.
	 */
	private static WsPCMAudioController m_audioController = null;
	/**
	 * The controller this instance created. onDestroy compares it with the static one so that a
	 * screen only releases its own controller.
	 */
	private WsPCMAudioController m_ownAudioController = null;

	private AudioManager m_audioManager = null;
	private PopupWindow mPopupWindow;

	private LinearLayout m_toolbarLayout;
	private ArrayAdapter<WsTableJobType> m_jobtype_adapter = null;
	private Spinner m_spinner_jobtype = null;
	private WsSeekBar m_seekbar = null;
	private ImageView m_ivInsertOverwrite = null;
	private TextView m_lbInsertOverwrite = null;
	private ImageView m_ivSpeaker = null;
	private ImageButton m_ivRecorder = null;
	private ImageButton m_ivPlay = null;
	private ImageButton m_ivRewind = null;
	private ImageButton m_ivForward = null;
	RelativeLayout m_llInsertParent = null;
	RelativeLayout m_llSpeakerParent = null;
	private RelativeLayout m_ivBack = null;
	private ImageView m_ivOverflow = null;
	private RelativeLayout m_ivSend = null;
	private WsSeekBar m_seekBar = null;
    private LinearLayout m_llTop = null;
	private TextView m_textPosition = null;
	private TextView m_textTotalSeconds = null;
	private TextView m_lbRecording = null;
	private EditText m_editSubject;

	/**
	 * Indexed directly by stream type and sized in SetMuteStreamArray. A TRUE entry marks a stream
	 * this screen muted, so unmuting restores only those streams. Entries start out null.
	 */
	private Boolean[] m_streamMuteArray;
	/**
	 * The screen's own record of the audio state. Click handlers set it before the controller
	 * acts, and setAudioButtonState later resets it from the controller's real status.
	 */
	private int m_audioStatus = WsGlobal.WS_AUDIO_STATUS_STOPPED; //0 for stop, 1 for play, 2 for recording 
	/**
	 * Direction for ProcessRepeatButtonMsg: true steps back and false steps forward.
	 */
	private boolean m_repeatForRewindButton = false;

	/**
	 * True when profiling happens after recording. In that mode the send button opens the job
	 * profile instead of sending.
	 */
	private boolean m_bAfterRecording = false;
	private boolean m_needRequestPermission = true;
	private boolean m_allowRecording = true; //mark if application has recording permission
	/**
	 * Starts true, but GetControlID ends by calling InsertOverwrite_OnClick, which flips it to
	 * false. The screen therefore opens in overwrite mode.
	 */
	private boolean m_insertOn = true;
	/**
	 * At most one deferred command is held at a time, and a newer one replaces an older one.
	 */
	private int m_processingCommand = processingCommandNone;
	public WsTableJob m_job = null;

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the two returning screens
	 * apart by these codes.
	 */
	final private int ACTIVITY_JOB_PROFILE_VIEW = 0;
	final private int ACTIVITY_BARCODE_SCAN_VIEW = 1;
	final private boolean m_saved = false;
	boolean m_isPhilipsDevice = false;
	//audio manager status before recording 
	private final boolean m_BluetoothA2dpOn = false;
	private final boolean m_BluetoothScoOn = false;
	private final boolean m_MicrophoneMute = false;
	private final boolean m_SpeakerphoneOn = false;
	private boolean m_comefromRewind = false;
	/**
	 * True between onResume and onPause, and also cleared when a draft is saved. Progress
	 * callbacks and setAudioButtonState do nothing while it is false.
	 */
	public boolean m_isShow = false;
	private TextView m_jobKeyfieldLabel;
	/**
	 * Gate checked by m_updateTask on every tick. It is set true while recording or playing and
	 * false on touch-down and whenever the stopped state is shown.
	 */
	private boolean m_stopRepeatMessage = true; 

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * the repeat ticks run on that same thread.
	 */
	private final Handler m_handler = new Handler();
	// moves the seek bar repeatedly while rewind/forward is held
	private final Runnable m_updateTask = new Runnable()
	{
		public void run()
		{
			if (m_stopRepeatMessage)
				return;
			// Each tick moves the seek bar one step and then reschedules itself 100 ms later. This
			// repeats until the gate closes or the callbacks are removed.
			ProcessRepeatButtonMsg();
			m_handler.postAtTime(this, SystemClock.uptimeMillis() + repeatButtonInterval);
		}
	};

	/**
	 * Same handling as the int overload further down, but for a long position. The position is
	 * cast to int for the seek bar, so it must stay below Integer.MAX_VALUE milliseconds, about
	 * 24.8 days.
	 */
	@Override
	public void  onProgressChanged(SeekBar seekBar, long progress, boolean fromUser)
    {
        if ( ! m_isShow) //safely check if this view is shown or not
            return;
        if (m_audioController == null)
            return;
        WsAndroidApplication.SetLastActivityDateTime();
        if (fromUser)
        {
            int totalLength = m_seekBar.getMax();
            m_textTotalSeconds.setText(ConvertTimeString(totalLength));
            m_textPosition.setText(ConvertTimeString(progress));
            m_audioController.setAudioPosition(progress);
        }
        else
        {
            if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_RECORDING)
            {
                m_seekBar.setMax((int)m_audioController.getAudioTotalLength());
                int totalLength = m_seekBar.getMax();
                m_textTotalSeconds.setText(ConvertTimeString(totalLength));
                m_textPosition.setText(ConvertTimeString(progress));
                m_seekBar.setProgress((int)progress);
            }
        }
    }
	//permission demand starts
	private boolean RequesAppPermission(String permissionKey, int permissionFlag)
	{
		boolean ret = false;
		if (ActivityCompat.checkSelfPermission(this, permissionKey)
				!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{permissionKey},
					permissionFlag);
		}
		else
		{
			ret = true;
		}
		return ret;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant enables recording and stops further requests in onStart. A denial or a cancelled
		// request, which gives an empty result array, keeps recording blocked, and onStart asks
		// again on the next start.
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					//permission granted
					m_allowRecording = true;
					m_needRequestPermission = false;
				}
				else
				{

					//permission denied
					m_allowRecording = false;
					m_needRequestPermission = true;
				}
				return;
		}
	}
	//permission demand ends

	private void GetControlID()
	{
		// Looks up the newrecordview views, sets their translated labels and wires every button.
		// It reads m_job throughout, so onCreate must assign m_job before calling it.
		m_llTop = (LinearLayout) findViewById(R.id.llRecordingTop);
		m_lbRecording = (TextView)findViewById(R.id.lbRecording);
		m_textPosition = (TextView) findViewById(R.id.lbAudioCurrentPos);
		m_textTotalSeconds = (TextView) findViewById(R.id.lbAudioTotalLength);

        TextView tvTitle = (TextView) m_llTop.findViewById(R.id.tvRecordViewTitle);
        if (tvTitle != null)
        {
            tvTitle.setText(WsAndroidApplication.getTranslateString("Record"));
        }
        TextView lbJobType = (TextView) m_llTop.findViewById(R.id.lbJobType);
        if (lbJobType != null)
        {
            lbJobType.setText(WsAndroidApplication.getTranslateString("Job type"));
        }

        m_jobKeyfieldLabel = (TextView)findViewById(R.id.lbSubject);
        m_editSubject = (EditText)findViewById(R.id.editSubject);
        // A read-only job shows its subject greyed out and the field cannot be edited.
        if (m_job.isReadOnly())
        {
            m_editSubject.setEnabled(false);
            m_editSubject.setTextColor(Color.GRAY);
        }
        else
        {
            m_editSubject.setTextColor(Color.BLACK);
        }

		// Registered so that onCreateContextMenu can offer a barcode scan for this field.
		registerForContextMenu(m_editSubject);
        m_seekBar = (WsSeekBar) findViewById(R.id.positionSeek);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  		m_seekbar = (WsSeekBar) findViewById(R.id.positionSeek);
		// Drags on this bar are reported to this activity's onProgressChanged.
		m_seekbar.setOnSeekBarChangeListener(this);
		m_spinner_jobtype = (Spinner) findViewById(R.id.spinnerJobType);
		// The job type can only be changed when the job is editable and the database allows job
		// type changes. The drop-down arrow is hidden or shown to match.
		if (m_job.isReadOnly() || !WsAndroidDbAdapter.canChangeJobType())
		{
			m_spinner_jobtype.setEnabled(false);
			ImageView ivDropDown = (ImageView) findViewById(R.id.img_dropdown);
			ivDropDown.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_spinner_jobtype.setEnabled(true);
			ImageView ivDropDown = (ImageView) findViewById(R.id.img_dropdown);
			ivDropDown.setVisibility(View.VISIBLE);
		}
		m_lbInsertOverwrite = (TextView)findViewById(R.id.lbInsert);
		m_ivInsertOverwrite = (ImageView) findViewById(R.id.btInsert);
		m_llInsertParent = (RelativeLayout) findViewById(R.id.btInsertParent);
		m_llInsertParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InsertOverwrite_OnClick();
			}
		});

		m_ivSpeaker = (ImageView) findViewById(R.id.btSpeaker);
		m_llSpeakerParent = (RelativeLayout) findViewById(R.id.btSpeakerParent);
		m_llSpeakerParent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Speaker_OnClick();
			}
		});

		m_ivRecorder = (ImageButton) findViewById(R.id.btRecording);
		m_ivRecorder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recording_OnClick();
			}
		});
		if (m_job.isReadOnly())
		{
		    m_llInsertParent.setVisibility(View.INVISIBLE);
			m_ivRecorder.setEnabled(false);
		}
		else
		{
		    m_llInsertParent.setVisibility(View.VISIBLE);
		}

		m_ivPlay = (ImageButton) findViewById(R.id.btPlay);
		m_ivPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play_OnClick();
				WsAndroidApplication.SetLastActivityDateTime();
			}
		});


		m_ivForward = (ImageButton) findViewById(R.id.btForward);
		m_ivRewind = (ImageButton) findViewById(R.id.btRewind);
		// Touch listeners are attached only if m_audioController already exists. onCreate creates
		// the controller before calling GetControlID, so the listeners are in place.
		SetRewindForwardTouchListener(m_ivForward);
		SetRewindForwardTouchListener(m_ivRewind);

		//controls on action bar begins
		m_ivBack = (RelativeLayout) findViewById(R.id.btBackParent);
		m_ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back_OnClick();
			}
		});
		RelativeLayout llOverflow = (RelativeLayout) findViewById(R.id.ActionOverflowParent);
		llOverflow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				overflow_OnClick();
			}
		});
		m_ivOverflow = (ImageView) findViewById(R.id.ActionOverflow);
		m_ivSend = (RelativeLayout) findViewById(R.id.btsendParent);
		m_ivSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send_OnClick();
			}
		});
		if (m_job.isReadOnly())
		{
			m_ivSend.setVisibility(View.INVISIBLE);
		}

		// Read once per screen. It decides both the send button's icon here and the send button's
		// action in send_OnClick.
		m_bAfterRecording = (WsAndroidDbAdapter.getWsTableSettingProfiling() == WsGlobal.WS_PROFILING_AFTER_RECORDING);
		//for action bar begins
		if (m_bAfterRecording)
		{ 
			// The send action opens the profile in this mode, so the send icon is swapped for the
			// profile icon.
			ImageView actionIcon = (ImageView) findViewById(R.id.btsend);
			actionIcon.setImageResource(R.drawable.menu_item_profile);
		}
		// Flips m_insertOn from its initial true to false and sets the overwrite icon and label.
		// Each later click flips it again.
		InsertOverwrite_OnClick();
    }

	/**
	 * Creates an empty adapter; resetJobTypeForSpinner fills it. The selection listener first
	 * stores the subject text under the current job type and only then switches the type, so the
	 * text is not written into the new type's field.
	 */
	private void createDeptJobTypeSpinnerAdapters() 
	{
		m_jobtype_adapter = new ArrayAdapter<WsTableJobType>(this, android.R.layout.simple_spinner_item);
		m_jobtype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_jobtype.setAdapter(m_jobtype_adapter);
		m_spinner_jobtype.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id) 
			{
				HideKeyboardRemoveFocus();
				setSpinnerTextColor();
				String strNewValue = m_editSubject.getText().toString().trim();
				UpdateJobKeyFields(strNewValue);
				JobTypeSelected(position);
			} 

			public void onNothingSelected(AdapterView<?> parent) 
			{
				HideKeyboardRemoveFocus();
			}
		}
		); 
	}
	/**
	 * The selected item view can be null before layout, and only a TextView gets its text colour
	 * forced to black.
	 */
	private void setSpinnerTextColor()
	{
		if (m_spinner_jobtype == null)
			return;
		View vSelected = m_spinner_jobtype.getSelectedView();
		if (vSelected == null)
			return;
		if (vSelected instanceof TextView)
		{
			TextView selectedTextView = (TextView) vSelected;
			selectedTextView.setTextColor(Color.BLACK);
		}
	}
	/**
	 * Fills the adapter with the job types of the job's department and selects the one whose ID
	 * matches the job's type, or the first one. For example, with IDs [3, 7, 9] and job type 7,
	 * index 1 is selected.
	 */
	private void resetJobTypeForSpinner() 
	{
		if (m_spinner_jobtype == null)
			return;

		m_jobtype_adapter.clear();
		ArrayList<WsTableJobType> dept_jobtype_List = WsAndroidDbAdapter.getJobTypesForDept(m_job.mDept);
		WsTableJobType jobtype;
		for (int i=0; i < dept_jobtype_List.size(); i++) {
			jobtype = dept_jobtype_List.get(i);
			m_jobtype_adapter.add(jobtype);
		}
		
		int jobTypeID = m_job.getJobType();
		int itemIndex = -1;
		for (int i=0; i<m_jobtype_adapter.getCount(); i++)
		{
			if (jobTypeID == m_jobtype_adapter.getItem(i).mJobTypeID)
			{
				itemIndex = i;
				break;
			}
		}
		if (itemIndex > -1)
		{
			m_spinner_jobtype.setSelection(itemIndex);
		}
		else
		{
			jobtype = m_jobtype_adapter.getItem(0);
            m_spinner_jobtype.setSelection(0);
		}
		// Tells the spinner that the adapter's contents changed after the clear-and-add cycle
		// above.
		m_jobtype_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on every onStart, so a new adapter and listener replace the old ones each time.
	 */
	private void setJobTypeSpinner() 
	{
		createDeptJobTypeSpinnerAdapters();
		resetJobTypeForSpinner();
	}
	
	//button responds starts
	private void InsertOverwrite_OnClick()
	{
		m_insertOn =  !m_insertOn;
			
		if (m_insertOn)
		{
			m_ivInsertOverwrite.setImageResource(R.drawable.new_insert);
			m_lbInsertOverwrite.setText(WsAndroidApplication.getTranslateString("Insert"));
		}
		else
		{
			m_ivInsertOverwrite.setImageResource(R.drawable.new_overwrite);
			m_lbInsertOverwrite.setText(WsAndroidApplication.getTranslateString("Overwrite"));
		}

		HideKeyboardRemoveFocus();
	}

	/**
	 * Switches between speaker and headphone output. The icon shows the chosen route, and
	 * setSpeaker applies it to the audio manager at once.
	 */
	private void Speaker_OnClick()
	{
		m_speakerOn =  !m_speakerOn;

		if (m_speakerOn)
		{
			m_ivSpeaker.setImageResource(R.drawable.new_speaker);
		}
		else
		{
			m_ivSpeaker.setImageResource(R.drawable.new_headphone);
		}

		HideKeyboardRemoveFocus();
		setSpeaker(m_speakerOn);
	}

	/**
	 * Record button: it stops playback if playing, asks for permissions if not yet allowed, and
	 * otherwise starts or stops recording. The screen's UI state flips first, and
	 * setAudioButtonState at the end resets it from the controller's status.
	 */
	private void recording_OnClick() 
	{
		HideKeyboardRemoveFocus();
		// The audio mode is forced to normal before any branch, even when the press only stops
		// playback.
		m_audioManager.setMode(AudioManager.MODE_NORMAL);
		// While playing, the record button acts as a stop button for playback.
		if (m_audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING)
		{
			play_OnClick();
			return;
		}

		if (m_job == null)
			return;

		if (m_job.isReadOnly())
			return;

		// Without permission the press only starts the requests and then returns. The user has to
		// press again after granting.
		if (!m_allowRecording)
		{
			m_allowRecording = RequesAppPermission(android.Manifest.permission.RECORD_AUDIO,
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			RequesAppPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS,
					MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS);
			return;
		}

		if (m_audioStatus == WsGlobal.WS_AUDIO_STATUS_STOPPED)
		{
			m_ivRecorder.setImageResource(R.drawable.new_recording_recording);
			m_llTop.setVisibility(View.INVISIBLE);
			m_llInsertParent.setVisibility(View.INVISIBLE);
			m_llSpeakerParent.setVisibility(View.INVISIBLE);
			m_lbRecording.setVisibility(View.VISIBLE);
			m_audioStatus = WsGlobal.WS_AUDIO_STATUS_RECORDING;
		}
		else
		{
			m_ivRecorder.setImageResource(R.drawable.new_recording_normal);
			m_llTop.setVisibility(View.VISIBLE);
			m_llInsertParent.setVisibility(View.VISIBLE);
			m_llSpeakerParent.setVisibility(View.VISIBLE);
			m_lbRecording.setVisibility(View.INVISIBLE);
			m_audioStatus = WsGlobal.WS_AUDIO_STATUS_STOPPED;
		}
		
  	// The controller is only reached when the application allows event dispatch and
  	// mAudioStatusChanged is set. Clearing the flag here makes further presses skip the controller
  	// until something sets it again.
  	if (!WsAndroidApplication.CanDispatchEvent())
            return;
        {
            HideKeyboardRemoveFocus();
            if(!mAudioStatusChanged.get())
                return;
            mAudioStatusChanged.set(false);
        }
		if(m_audioController!= null)
		{
			if(m_audioController.getAudioStatus() == WsGlobal.WS_AUDIO_STATUS_STOPPED)
			{
				// In append-only mode the seek bar is moved to the end of the existing audio and
				// insert is turned off, so new audio follows it. For example, with an mLength of
				// 42000 both the maximum and the position become 42000.
				if ( WsAndroidDbAdapter.RecordingAppendOnly())
				{
					m_seekBar.setMax(m_job.mLength);
					m_seekBar.setProgress(m_job.mLength);
					m_insertOn = false;
				}
				
				// True means Bluetooth SCO was switched on for a connected headset. The controller
				// receives this together with the insert flag and the start position.
				boolean newMode = setAudioModeForRecording();
				m_audioController.Record(m_insertOn, m_seekBar.getProgress(), newMode);
				// Other streams are muted only after recording has started. RestoreAudioMode
				// undoes this when the stopped state is shown.
				SetAudioModeMuteForRecording(true);
			}
			else
			{
				// Stopping a recording saves the job straight away, so the new length and the
				// subject text are written.
				m_audioController.StopAll();
				SaveJobInfo();
			}
		}
		setAudioButtonState();
	}
	
	/**
	 * Play button: pressed while recording it stops the recording instead. Otherwise it toggles
	 * playback, and playback starts from the seek bar's position with the chosen speaker route.
	 */
	private void play_OnClick() 
	{
		if (m_audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING)
		{
			recording_OnClick();
			return;
		}
		
		if (m_audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING)
		{
			m_ivPlay.setImageResource(R.drawable.new_play);
			m_audioStatus = WsGlobal.WS_AUDIO_STATUS_STOPPED;
		}
		else
		{
			m_ivPlay.setImageResource(R.drawable.new_play_stop);
			m_audioStatus = WsGlobal.WS_AUDIO_STATUS_PLAYING;
		}
		
    if (!WsAndroidApplication.CanDispatchEvent())
            return;
        {
            HideKeyboardRemoveFocus();
            if(!mAudioStatusChanged.get())
                return;
            mAudioStatusChanged.set(false);
        }

		if(m_audioController.getAudioStatus() == WsGlobal.WS_AUDIO_STATUS_STOPPED)
		{
			setSpeaker(m_speakerOn);
			// Rewind and forward only move the seek bar. The controller picks up that position
			// here when playback starts.
			m_audioController.setAudioPosition(m_seekBar.getProgress());
			m_audioController.Play();
		}			
		else
			m_audioController.StopAll();

		setAudioButtonState();
	}
	/**
	 * When profiling happens before recording, back only closes the screen, and the job is saved
	 * in onPause. Otherwise back goes through the draft path, which can delete an empty job.
	 */
	private void back_OnClick()
	{ 
		if (WsAndroidDbAdapter.getWsTableSettingProfiling() == WsGlobal.WS_PROFILING_PRIOR_RECORDING)
			this.onBackPressed();
		else
			savetodraft_OnClick();
	}
	/**
	 * Saves first so that the profile screen sees the current key field and length. Its result
	 * comes back through onActivityResult under ACTIVITY_JOB_PROFILE_VIEW.
	 */
	private void profile_OnClick() 
	{
	    if (!WsAndroidApplication.CanDispatchEvent())
	    	return;
		SaveJobInfo();
        Intent intent = new Intent();
		intent.setClass(this, WsJobProfile.class);
		startActivityForResult(intent,ACTIVITY_JOB_PROFILE_VIEW);
	}
	//button responds ends

	//listeners
	@Override
    public void  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // A user drag moves the controller to the new position and refreshes both labels. A
        // programmatic change instead resizes the bar to the controller's total length and
        // refreshes the labels without moving the controller. While recording,
        // onRecordingProgressChanged owns the labels and this branch skips.
        if ( ! m_isShow) //safely check if this view is shown or not
            return;
        if (m_audioController == null)
            return;
        WsAndroidApplication.SetLastActivityDateTime();
        if (fromUser)
        {
            int totalLength = m_seekBar.getMax();
            m_textTotalSeconds.setText(ConvertTimeString(totalLength));
            m_textPosition.setText(ConvertTimeString(progress));
            m_audioController.setAudioPosition(progress);
        }
        else
        {
            if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_RECORDING)
            {
                m_seekBar.setMax((int)m_audioController.getAudioTotalLength());
                int totalLength = m_seekBar.getMax();
                m_textTotalSeconds.setText(ConvertTimeString(totalLength));
                m_textPosition.setText(ConvertTimeString(progress));

                m_seekBar.setProgress(progress);
            }
        }
    }

	/**
	 * Moves one step and clamps to the bar's range. With a maximum of 60000, rewinding from 500
	 * gives -500, which becomes 0, and forwarding from 59500 gives 60500, which becomes 60000. The
	 * change is programmatic, so it updates only the labels, not the controller.
	 */
	private void ProcessRepeatButtonMsg()
	{
    int totalLength = m_seekBar.getMax();
    int curPos = m_seekBar.getProgress();

    if (m_repeatForRewindButton)
        curPos -= seekBarStep;
    else
        curPos += seekBarStep;


    if(curPos < 0)
        curPos = 0;
    if(curPos > totalLength)
        curPos = totalLength;
    m_seekBar.setProgress(curPos);
	}

	private void HideKeyboardRemoveFocus()
	{
		RootViewActivity.HideSoftKeyboardForTextEdit(this, m_editSubject);
	}

	/**
	 * Turns the device LEDs off and closes the screen. Stopping audio and saving the job still
	 * happen in onPause, which the platform calls on finish.
	 */
	@Override
	public void onBackPressed()
	{
		Log.i("lorvavo", "onBackPressed");
		if (m_isPhilipsDevice)
		{
			SwitchLed.turnOffRedLED();
			SwitchLed.turnOffGreenLED();
		}
		super.finish();
	}

	/**
	 * Called each time the stopped state is shown. It returns to normal mode with the speakerphone
	 * on and unmutes the streams this screen muted. Any exception, such as one from an unset mute
	 * entry, is swallowed.
	 */
	private void RestoreAudioMode() 
	{		
		Log.i("lorvavo", "RestoreAudioMode");
		try
		{
			m_audioManager.setMode(AudioManager.MODE_NORMAL);
			m_audioManager.setSpeakerphoneOn(true);
			SetAudioModeMuteForRecording(false);
		}
		catch(Exception ex) { }
	}

	/**
	 * A press starts the repeated step after 200 ms unless audio is running, and a release or
	 * cancel removes it. Returning false lets the button still handle the touch itself.
	 */
	private void SetRewindForwardTouchListener(ImageButton imButton)
	{
		if (imButton == null)
			return;

		if(m_audioController == null)
			return;
		imButton.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int eventaction = event.getAction();
		        switch (eventaction )
		        {
		            case MotionEvent.ACTION_DOWN:
		                // finger touches the screen
		            	m_stopRepeatMessage = false;
		            	int status = m_audioController.getAudioStatus();
		    	        if (status == WsGlobal.WS_AUDIO_STATUS_RECORDING || status == WsGlobal.WS_AUDIO_STATUS_PLAYING)
		    	            break;

		                // The direction is chosen by which of the two buttons was touched.
		                m_repeatForRewindButton = v.equals(m_ivRewind);
		                m_handler.removeCallbacks(m_updateTask);
		                m_handler.postAtTime(m_updateTask, SystemClock.uptimeMillis() + repeatButtonInterval * 2);
		                break;

		            case MotionEvent.ACTION_MOVE:
		                // finger moves on the screen
		                break;

		            default:
		                // finger leaves the screen or the gesture is cancelled
			    		m_handler.removeCallbacks(m_updateTask);			
		                break;
		        }
		        return false;
			}
		});
	}
	
	/**
	 * The array is sized to the largest of the listed stream constants plus one, so any of those
	 * stream types can index it directly.
	 */
	private void SetMuteStreamArray() 
	{
		int nStreamCount = Math.max(AudioManager.STREAM_ALARM,AudioManager.STREAM_DTMF);
		nStreamCount = Math.max(nStreamCount,AudioManager.STREAM_MUSIC);
		nStreamCount = Math.max(nStreamCount,AudioManager.STREAM_NOTIFICATION);
		nStreamCount = Math.max(nStreamCount,AudioManager.STREAM_RING);
		nStreamCount = Math.max(nStreamCount,AudioManager.STREAM_SYSTEM);
		nStreamCount = Math.max(nStreamCount,AudioManager.STREAM_VOICE_CALL);
		
		nStreamCount++;
		
		m_streamMuteArray = new Boolean[nStreamCount];
		
	}

	@Override
    protected void onCreate(Bundle bundle)
    {
		super.onCreate(bundle);
		Log.i("lorvavo", "onCreate");
		// The application context's audio manager is used so that it is not tied to this activity
		// instance.
		m_audioManager=(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		SetMuteStreamArray();
		//below sdk version 23 the necessary permissions are assumed to be granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			m_needRequestPermission = true;
			m_allowRecording = false;
		}
		else
		{
			m_needRequestPermission = false;
			m_allowRecording = true;
		}
		m_comefromRewind = false;
 
        m_isPhilipsDevice = RootViewActivity.mIsPhilipsDevice.get();
		// A controller left over from an earlier instance is stopped and released before this
		// screen creates its own.
		if(m_audioController!= null)
		{
			m_audioController.StopAll();
			m_audioController.Release();			
			m_audioController = null;
		}
        m_job = ((WsAndroidApplication)getApplication()).mJob;
        // Without a job, no layout is set. onStart, setAudioButtonState and StopAudioSaveJob then
        // return early on their null checks.
        if (m_job == null)
            return;
        
		m_audioController = new WsPCMAudioController(this, m_job);
		m_ownAudioController = m_audioController;
		m_job.CheckDeptJobtypeTranValid(); //to get department,in case there is no department for this job
		// The controller loads the job before LoadJobInfo below reads its total length.
		m_audioController.LoadJobInfo();	
		// The platform requires a window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.newrecordview);

		GetControlID();
		
		SetAudioSeekBar();
		registerForContextMenu(m_editSubject);
				
		LoadJobInfo();
		if (m_job.isReadOnly())
		{
			m_ivRecorder.setImageResource(R.drawable.new_recording_disable);
			m_ivRecorder.setEnabled(false);
		}
		// to ensure the device default to speaker on  
		m_speakerOn = true;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        if (m_isPhilipsDevice)
        {
            SwitchLed.turnOffRedLED();
            SwitchLed.turnOffGreenLED();
        }

    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        // For a read-only job only the view with srTextViewId gets a menu, so the subject field
        // gets none.
        if (m_job.isReadOnly())
        {
            if (v.getId() != R.id.srTextViewId)
                return;
        }
		// The exact class is compared, so only a plain EditText gets the barcode item. The item is
		// greyed out when the scanner is not available.
		if (v.getClass() == EditText.class)
		{
			MenuItem menuScanBarcode = menu.add(Menu.NONE, R.id.barcodescanid,Menu.NONE, WsAndroidApplication.getTranslateString("Scan barcode"));
			menuScanBarcode.setEnabled(WsAndroidApplication.mZXingAvaialbe);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.barcodescanid)
		{
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			// The scan result reaches onActivityResult's barcode branch.
			startActivityForResult(intent, ACTIVITY_BARCODE_SCAN_VIEW);
			return false;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Moves the job to the chosen type and reloads the key field for it. An exception, for example
	 * from a position outside the adapter, leaves the job and the field unchanged.
	 */
	private void JobTypeSelected(int pos)
	{
		try
		{
			WsTableJobType jobType = m_jobtype_adapter.getItem(pos);	
			m_job.setNewJobType(jobType.mJobTypeID);
			LoadJobKeyFields();
		}
		catch(Exception ex) { }
	}
	  
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
    { 
    	switch (requestCode)
    	{
    		case ACTIVITY_JOB_PROFILE_VIEW:
    		{
    			// Unless profiling happens before recording, a profile screen that ended with
    			// draft, send or delete also closes this screen, because the job has already been
    			// dealt with.
    			if (WsAndroidDbAdapter.getWsTableSettingProfiling() != WsGlobal.WS_PROFILING_PRIOR_RECORDING)
    			{
    				if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_DRAFT || resultCode == WsGlobal.WS_ACTIVITY_RESULT_SEND || resultCode == WsGlobal.WS_ACTIVITY_RESULT_DELETE)
    				{
    					super.finish();
    				}
    			}
    			break;
    		}
    		case ACTIVITY_BARCODE_SCAN_VIEW:
    		{
    			if (resultCode == RESULT_OK) 
    			{ 
    	    		String contents = intent.getStringExtra("SCAN_RESULT"); 
                    // The scanned text replaces the current key field value, in the job and on
                    // screen (onStart has already loaded the field before this result arrives).
                    UpdateJobKeyFields(contents);
                    m_editSubject.setText(contents);
    			} 
    			break;
    		}
    	}    	
    }
	
	/**
	 * Speaker output uses normal mode with the speakerphone on. Headphone output uses
	 * communication mode with the speakerphone off. Errors from the audio manager are ignored.
	 */
	private void setSpeaker(boolean speakerOn)
	{
		try
		{
			if (m_speakerOn)
			{
				m_audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			else
			{
				m_audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			
	   	m_audioManager.setSpeakerphoneOn(m_speakerOn);
		}
		catch(Exception ex) { }
	}


	private void SetAudioModeMuteForRecording(boolean mute) 
	{
		// Streams are muted or unmuted only when the setting asks for it. The same call with false
		// undoes a mute.
		if(WsAndroidDbAdapter.MuteNotification())
		{
			Log.i("lorvavo", "do mute sound during recording");
			SetAudioStreamMute(AudioManager.STREAM_ALARM, mute);
			SetAudioStreamMute(AudioManager.STREAM_MUSIC, mute);
			SetAudioStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
			SetAudioStreamMute(AudioManager.STREAM_RING, mute);
			SetAudioStreamMute(AudioManager.STREAM_SYSTEM, mute);
			SetAudioStreamMute(AudioManager.STREAM_VOICE_CALL, mute);
			SetAudioStreamMute(AudioManager.STREAM_SYSTEM, mute);
	    }
		else
        {
            Log.i("lorvavo", "do not mute sound during recording");

        }
	}
	
	private void SetAudioStreamMute(int nStreamType,boolean bMute)
	{
		// From API 23 a stream is muted with adjustStreamVolume. Only streams that were not muted
		// already are marked, so unmuting leaves streams the user had muted alone. Older versions
		// use setStreamMute directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	           {
	            if (bMute)
	            {
	               if(!m_audioManager.isStreamMute(nStreamType))
	               {
	            	   m_streamMuteArray[nStreamType] = true;
	            	   m_audioManager.adjustStreamVolume(nStreamType, AudioManager.ADJUST_MUTE,0);
	               }
	               else
	               {
	            	   // A stream this class has muted already (STREAM_SYSTEM is muted twice)
	            	   // stays marked, so the unmute still restores it.
	            	   m_streamMuteArray[nStreamType] = Boolean.TRUE.equals(m_streamMuteArray[nStreamType]);
	               }
	            }
	           else
	           {
	        	   if(m_streamMuteArray[nStreamType]==true)
	        	   {
	        		   m_audioManager.adjustStreamVolume(nStreamType, AudioManager.ADJUST_UNMUTE,0);
	        		   m_streamMuteArray[nStreamType]=false;
	        	   }
	           }
	        }
	        else
	        {
	        	m_audioManager.setStreamMute(nStreamType, bMute);
	        }
	}
	
	
	/**
	 * With a Bluetooth headset connected, SCO is turned on and the method returns true. Otherwise
	 * SCO is turned off and it returns false, and an exception also returns false.
	 */
	private boolean setAudioModeForRecording() 
	{
		try
		{
 		if (WsAndroidApplication.isBluetoothHeadsetConnected())
        {
			m_audioManager.setSpeakerphoneOn(true);
			m_audioManager.setBluetoothScoOn(true);
			return true;
        }
		else
		{
			m_audioManager.setSpeakerphoneOn(true);
			m_audioManager.setBluetoothScoOn(false);
		}
		}
		catch(Exception ex) { }

		return false;
	}
	
	private void ProcessWaitingCommand()
	{
		if (m_processingCommand == processingCommandNone)
			return;
		
		// The command is cleared before it is dispatched. The replayed action calls
		// NeedWaitingForProcessingCommand again and would defer itself once more only if audio
		// were still running.
		int tmpCommand = m_processingCommand;
		m_processingCommand = processingCommandNone;
		switch (tmpCommand)
		{
			case processingCommandProfile:
			{
				MenuOnProfile();
				break;
			}
			case processingCommandSend:
			{
				send_OnClick();
				break;
			}
			case processingCommandDraft:
			{
				savetodraft_OnClick();
				break;
			}
			case processingCommandDelete:
			{
				trash_OnClick();
				break;
			}
			case processingCommandBack:
			{
				onBackPressed();
				break;
			}
		}
	}
	
	/**
	 * Returns true and stops the controller when it is playing or recording, keeping newCommand
	 * for later. For example, tapping Send during playback stores the send code and stops
	 * playback, and the send runs from ProcessWaitingCommand once setAudioButtonState is called
	 * again.
	 */
	private boolean NeedWaitingForProcessingCommand(int newCommand)
	{
		if (m_audioController == null)
		{
			m_processingCommand = processingCommandNone;

			return false;
		}
		
		int currentStatus = m_audioController.getAudioStatus();
		if (currentStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING || currentStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING)
		{
			m_processingCommand = newCommand;
			m_audioController.StopAll();
			return true;
		}
		
		m_processingCommand = processingCommandNone;
		return false;
	}
	
	@Override
	public void setAudioButtonState()
	{
		// The activity time is refreshed even when the early returns below skip the rest.
		WsAndroidApplication.SetLastActivityDateTime();
		if(m_ivPlay == null || m_ivRecorder == null)
			return;
		if ( ! m_isShow)
            return;

        if(m_audioController== null)
			return;
		
        int status = m_audioController.getAudioStatus();
        
        // On that device the LEDs are switched off in every state except recording.
        if (m_isPhilipsDevice && status != WsGlobal.WS_AUDIO_STATUS_RECORDING)
        {
            SwitchLed.turnOffRedLED();
            SwitchLed.turnOffGreenLED();
        }

		switch (m_audioController.getAudioStatus())
		{
			// Covers stopped and any status code other than recording or playing.
			default: // stopped
				m_stopRepeatMessage = false;

				m_ivPlay.setEnabled(true);
		   	// This condition governs only the next line, so the record button is re-enabled only
		   	// for a draft job.
		   	if (m_job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
		    	m_ivRecorder.setEnabled(! m_job.isReadOnly());
			   	m_seekBar.setEnabled(true);
			   	m_ivRecorder.setKeepScreenOn(false);
		    	m_ivPlay.setImageResource(R.drawable.new_play);
		    	if (m_job.isReadOnly())
		    		m_ivRecorder.setImageResource(R.drawable.new_recording_disable);
		    	else
			    	m_ivRecorder.setImageResource(R.drawable.new_recording_normal);
			   	m_ivForward.setImageResource(R.drawable.new_forward);			   		
			   	m_ivForward.setEnabled(true);			   	
			   	m_ivRewind.setImageResource(R.drawable.new_rewind);
			   	m_ivRewind.setEnabled(true);

						m_llTop.setVisibility(View.VISIBLE);
        		m_llInsertParent.setVisibility(m_job.isReadOnly() ? View.INVISIBLE : View.VISIBLE);
            	m_llSpeakerParent.setVisibility(View.VISIBLE);
            	m_lbRecording.setVisibility(View.INVISIBLE);
				m_audioStatus = WsGlobal.WS_AUDIO_STATUS_STOPPED;

	          // The normal audio mode is restored every time the stopped state is shown.
	          RestoreAudioMode();
				break;
				
			case WsGlobal.WS_AUDIO_STATUS_RECORDING: // recording
                m_ivPlay.setEnabled(false);
            	m_ivPlay.setImageResource(R.drawable.new_play_disable);
          			m_ivRecorder.setImageResource(R.drawable.new_recording_recording);
            	m_ivRecorder.setEnabled(true);
			   	m_seekBar.setEnabled(false);
			   	m_ivRecorder.setKeepScreenOn(true);
			   	m_ivForward.setImageResource(R.drawable.new_forward_disable);			   		
			   	m_ivForward.setEnabled(false);			   	
			   	m_ivRewind.setImageResource(R.drawable.new_rewind_disable);
			   	m_ivRewind.setEnabled(false);

  		  	// Recording and playing both close the repeat gate, so a held rewind or forward stops
  		  	// stepping.
  		  	m_stopRepeatMessage = true;
              
            if (m_isPhilipsDevice)
            {
            	
                // Green shows that recording inserts and red shows that it overwrites.
                if(m_insertOn)
                {
                    SwitchLed.turnOffRedLED();
                    SwitchLed.turnOnGreenLED();
                }
                else
                {
                    SwitchLed.turnOnRedLED();
                    SwitchLed.turnOffGreenLED();
                }
            }            
            	m_llTop.setVisibility(View.INVISIBLE);
                m_llInsertParent.setVisibility(View.INVISIBLE);
            	m_llSpeakerParent.setVisibility(View.INVISIBLE);
            	m_lbRecording.setVisibility(View.VISIBLE);
            	

				m_audioStatus = WsGlobal.WS_AUDIO_STATUS_RECORDING;
                break;

        case WsGlobal.WS_AUDIO_STATUS_PLAYING: // playing
        	
            m_ivPlay.setEnabled(true);
            m_ivPlay.setImageResource(R.drawable.new_play_stop);
			m_ivRecorder.setEnabled(false);

        	m_ivRecorder.setImageResource(R.drawable.new_recording_disable);
            m_ivForward.setImageResource(R.drawable.new_forward_disable);			   		
		   	m_ivForward.setEnabled(false);			   	
		   	m_ivRewind.setImageResource(R.drawable.new_rewind_disable);
		   	m_ivRewind.setEnabled(false);

		   	m_seekBar.setEnabled(false);
		   	m_ivRecorder.setKeepScreenOn(true);

  		  	m_stopRepeatMessage = true;
                break;
        }
		
		// In append-only mode the insert toggle stays hidden in every state.
		if (WsAndroidDbAdapter.RecordingAppendOnly())
		{
           	m_llInsertParent.setVisibility(View.INVISIBLE);
		}

		// Runs last, so a deferred command finds the buttons and m_audioStatus already updated to
		// the new status.
		ProcessWaitingCommand();
	}

	// formats milliseconds as h:mm:ss, or mm:ss.t below one hour
	public static String ConvertTimeString(long timeMS)
	{
		// Worked examples: 3725400 ms is 3725 s, which is 1 h with 125 s left, 2 min and 5 s,
		// giving "1:02:05" with the tenths dropped. 65432 ms is 1 min 5 s with (65432 - 65000) /
		// 100 = 4 tenths, giving "01:05.4".
		long totalSeconds = timeMS / 1000;
		long hours = totalSeconds / 3600;
		long hourPart = hours * 3600;
		long remain = totalSeconds - hourPart;
		long minutes = remain / 60;
		long minutePart = minutes * 60;
		long seconds = remain - minutePart;
		long tenths = (timeMS - (hourPart + minutePart + seconds) * 1000) / 100;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%02d:%02d.%d", minutes, seconds, tenths);
	}
	
	@Override
	public void onRecordingProgressChanged(long timeMS, long totalTimeMS)
	{
        if ( ! m_isShow)
            return;

        WsAndroidApplication.SetLastActivityDateTime();
        // During recording both the maximum and the position grow, with totalTimeMS used as
        // the total length.
        m_seekBar.setMax((int)totalTimeMS);
        int totalLength = m_seekBar.getMax();
        m_textTotalSeconds.setText(ConvertTimeString(totalLength));
        m_textPosition.setText(ConvertTimeString(timeMS));
        // The programmatic progress change skips the relabelling in onProgressChanged while
        // recording, so the labels set here stay.
        m_seekBar.setProgress((int)timeMS);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("lorvavo", "OnStart");
		if(m_spinner_jobtype == null)
			return;
		
		// Rebuilt on every start, so job type and key field changes made on the profile screen
		// show up on return. The fields are loaded first: the spinner's selection stores the
		// on-screen text into the job, which must already be the job's own.
		LoadJobKeyFields();
		setJobTypeSpinner();		
		
		// The request is repeated on every start until a grant arrives in
		// onRequestPermissionsResult.
		if (m_needRequestPermission)
		{
 			m_allowRecording = RequesAppPermission(android.Manifest.permission.RECORD_AUDIO,
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			RequesAppPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS,
					MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS);

		}
		
	}
	/**
	 * Stops playback, and stops recording unless background recording is enabled, in which case it
	 * returns with the recording still running and nothing saved. It decides from m_audioStatus,
	 * the screen's own record, rather than asking the controller.
	 */
	private void StopAudioSaveJob()
	{
	    if(m_audioController== null)
	        return;

		if(m_audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING)
			m_audioController.StopAll();
		else if(m_audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING)
		{
            if (WsAndroidDbAdapter.BackgroundRecording())
                return;
			m_audioController.StopAll();
		}

            SaveJobInfo();
	    setAudioButtonState();
	    RestoreAudioMode();
	}
	
	@Override
	protected void onPause()
	{
		try
		{ 
            Log.i("lorvavo", "OnPause");
             // Cleared first, so setAudioButtonState inside StopAudioSaveJob leaves the views
             // alone and runs no deferred command.
             m_isShow = false;
  		      StopAudioSaveJob();
  		}
  		finally
  		{
  			// The finally block ensures the platform's onPause still runs even if saving throws.
  			super.onPause();
  		}
	}

	@Override
	protected void onDestroy() 
	{
		Log.i("lorvavo", "OnDestroy");
		// Pending repeat ticks are removed so that they do not touch the seek bar after the screen
		// is gone.
		m_handler.removeCallbacks(m_updateTask);
		// A newer screen may already have replaced this one's controller with its own.
		if(m_audioController!= null && m_audioController == m_ownAudioController)
		{
			m_audioController.StopAll();
			m_audioController.Release();
			 
			m_audioController = null;
		}
		// Asks the tab view to update its list adapter once this screen is closing.
		WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
		super.onDestroy();
	}

	@Override
	protected void onStop() 
	{
    Log.i("lorvavo", "OnStop");
 		super.onStop();
	}


    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("lorvavo", "OnResume");
        m_isShow = true;
        WsAndroidApplication.ResetCanDispatchEvent();

        // A command deferred before the pause is dropped.
        m_processingCommand = processingCommandNone;

        setAudioButtonState();
        // Comes after setAudioButtonState because its RestoreAudioMode turns the speakerphone on.
        // This re-applies the user's speaker or headphone choice.
        setSpeaker(m_speakerOn);
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The F1 to F4 hardware keys are mapped only on that device. Every other key, and every
		// key elsewhere, goes to the default handling.
		if (!m_isPhilipsDevice)
		{
			return super.onKeyDown(keyCode, event);
		}
		
		if (m_audioController == null)
		{
			return super.onKeyDown(keyCode, event);
		}
		
		final int audioStatus = m_audioController.getAudioStatus();
		switch(keyCode) 
		{
			case KeyEvent.KEYCODE_F1: // rewind
				// F1 stops any running audio and then posts the rewind repeat. The repeat keeps
				// stepping back until another of these keys removes it or the gate closes.
				m_comefromRewind = true;
				if (audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING)
					recording_OnClick();
				else if (audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING)
					play_OnClick();
				m_handler.removeCallbacks(m_updateTask);
				m_repeatForRewindButton = true;
				m_handler.postAtTime(m_updateTask, SystemClock.uptimeMillis() + repeatButtonInterval * 2);
				return true;

			case KeyEvent.KEYCODE_F2: // play
				m_handler.removeCallbacks(m_updateTask);
				play_OnClick();
				return true;

			case KeyEvent.KEYCODE_F3: // stop
				m_handler.removeCallbacks(m_updateTask);
				m_comefromRewind = false;
				// F3 acts only while audio is running. It calls the record or play toggle, which
				// stops it.
				if (audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING)
					recording_OnClick();
				else if (audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING)
					play_OnClick();
				m_handler.removeCallbacks(m_updateTask);
				return true;

			case KeyEvent.KEYCODE_F4: // record
				m_handler.removeCallbacks(m_updateTask);
				m_comefromRewind = false;
				recording_OnClick();
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override 
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Any interaction with the activity dismisses the Samsung Edge popup menu.
		if (mPopupWindow != null)
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		WsAndroidApplication.SetLastActivityDateTime();
	}

	private boolean CheckIfTouchOnTextEdit(int touchX, int touchY)
	{
	    try
		{
			if ( ! m_isShow)
				return false;
	    	if (m_editSubject == null)
	    		return false;
	    	// The touch point is compared with the field's visible rectangle, as reported by
	    	// getGlobalVisibleRect.
	    	Rect rect = new Rect();
	    	m_editSubject.getGlobalVisibleRect(rect);
			return rect.contains(touchX, touchY);
	    }
	    catch(Exception ex)
		{
			Log.i("lorvavo", ex.getMessage());
	    	return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The activity receives only touches that no view consumed. Such touches hide the keyboard
		// unless they land on the subject field.
		boolean needHideKeyboard = true;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        needHideKeyboard = !CheckIfTouchOnTextEdit(x, y);
		if (needHideKeyboard)
		{
			HideKeyboardRemoveFocus();
		}
		return super.onTouchEvent(event);
	}
	
	
	private void savetodraft_OnClick() 
	{
        // While audio runs, the draft is deferred and replayed after the stop.
        if (NeedWaitingForProcessingCommand(processingCommandDraft))
            return;

		if (m_job == null)
			return;
		
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT,null);
		m_isShow = false;

		SaveJobInfo();

		// Unless profiling happens before recording, an empty job is deleted instead of being kept
		// as a draft.
		if (WsAndroidDbAdapter.getWsTableSettingProfiling() != WsGlobal.WS_PROFILING_PRIOR_RECORDING)
			if (m_job.IsEmpty())
				WsAndroidDbAdapter.DeleteJob(m_job);

        super.finish();
	}
	
	private void sendJob()
	{
		// A read-only job is neither saved nor queued, but the screen still closes with the send
		// result.
		if (!m_job.isReadOnly())
		{
			SaveJobInfo();
  			// The job is marked for the outbox and a sync with upload is started.
  			WsAndroidDbAdapter.UpdateJobStatusQueue(m_job, WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);
  			WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		}
		setResult(WsGlobal.WS_ACTIVITY_RESULT_SEND,null);
		super.finish();		
	}
	
	private void deleteJob()
	{
		WsAndroidDbAdapter.DeleteJob(m_job);
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DELETE,null);
		super.finish();
	}

	//used on Samsung Edge devices instead of the PopupMenu
	private void ShowPopupWindowMenu()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout;
		// The layout depends on the profiling setting, and the item lookups below skip any item
		// the chosen layout does not have.
		if (WsAndroidDbAdapter.getWsTableSettingProfiling() == WsGlobal.WS_PROFILING_PRIOR_RECORDING)
			layout = inflater.inflate(R.layout.pop_recordingview_menu_profile, null);
		else
			layout = inflater.inflate(R.layout.pop_recordingview_menu, null);
		
		// The popup is kept in mPopupWindow so that onUserInteraction and the item handlers can
		// dismiss it.
		mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	    {
	    	mPopupWindow.setElevation(5.0f);
	    }
		TextView tv = (TextView) layout.findViewById(R.id.tvProfile); 
		if (tv != null)
			tv.setText(WsAndroidApplication.getTranslateString("Profile"));
		tv = (TextView) layout.findViewById(R.id.tvDelete); 
		if (tv != null)
			tv.setText(WsAndroidApplication.getTranslateString("Delete") + "  ");
		tv = (TextView) layout.findViewById(R.id.tvDraft); 
		if (tv != null)
		{
			if (m_job.isReadOnly())
				tv.setText(WsAndroidApplication.getTranslateString("Close"));
			else
				tv.setText(WsAndroidApplication.getTranslateString("Draft"));
		}
		
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.action_jobprofile);
        if (linearLayout != null)
        {
            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Each item dismisses and forgets the popup before running its action.
                    mPopupWindow.dismiss(); 
                    mPopupWindow = null;
                    profile_OnClick();
                }
            });
        }
        linearLayout = (LinearLayout) layout.findViewById(R.id.action_delete);
        if (linearLayout != null)
        {
            linearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mPopupWindow.dismiss(); 
                    mPopupWindow = null;
                    trash_OnClick();
                }
            });
        }
      linearLayout = (LinearLayout) layout.findViewById(R.id.action_jobDraft);
      if (linearLayout != null)
      {
          linearLayout.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View view)
              {mPopupWindow.dismiss(); 
              mPopupWindow = null;
              MenuOnDraft();
              }
          });
      }
        int[] location = new int[2];
        m_ivOverflow.getLocationInWindow(location);
        int shift = m_ivOverflow.getHeight();
        // Anchored at the top right of the window, just below the overflow icon. For example, an
        // icon at window y 48 with a height of 56 puts the popup's top at 104.
        mPopupWindow.showAtLocation(m_ivOverflow, Gravity.TOP|Gravity.RIGHT, 0, location[1] + shift);
	}

	private void ShowPopupMenu()
	{
			PopupMenu menu = new PopupMenu(this, m_ivOverflow);
		// The menu resource depends on the profiling setting, and any item the chosen menu does
		// not have is skipped.
		if (WsAndroidDbAdapter.getWsTableSettingProfiling() == WsGlobal.WS_PROFILING_PRIOR_RECORDING)
			menu.getMenuInflater().inflate(R.menu.wsnewrecord_menu_profile, menu.getMenu());
		else
			menu.getMenuInflater().inflate(R.menu.wsnewrecord_menu, menu.getMenu());

		MenuItem item = menu.getMenu().findItem(R.id.action_jobDraft);
		if (item != null)
		{
			if (m_job.isReadOnly())
				item.setTitle(WsAndroidApplication.getTranslateString("Close"));
			else
				item.setTitle(WsAndroidApplication.getTranslateString("Draft"));
		}
		item = menu.getMenu().findItem(R.id.action_delete);
		if (item != null)
			item.setTitle(WsAndroidApplication.getTranslateString("Delete"));
		item = menu.getMenu().findItem(R.id.action_jobprofile);
		if (item != null)
			item.setTitle(WsAndroidApplication.getTranslateString("Profile"));


		// force the popup menu to show icons
		Field field = null;
		// Reflection reaches the menu's internal popup helper to force icons. If any step fails,
		// the stack trace is printed and the menu shows without icons.
		try {
			field = menu.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			Object menuPopupHelper = field.get(menu);
			Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");

			Method methodSetForceIcons = classPopupHelper.getDeclaredMethod(
					"setForceShowIcon", boolean.class);

			methodSetForceIcons.setAccessible(true);
			methodSetForceIcons.invoke(menuPopupHelper, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_delete: {
						trash_OnClick();
						break;
					}
					case R.id.action_jobDraft: {MenuOnDraft();
						break;
					}
					case R.id.action_jobprofile: {profile_OnClick();
						break;
					}
				}
				return true;
			}
		});
		menu.show();
	
	}
	//for action bar begin
	private void overflow_OnClick() 
	{	
        // Samsung Edge devices get the PopupWindow variant and all other devices get the standard
        // PopupMenu.
        if (WsAndroidApplication.mIsSamsungEdgeDevice.get())
            ShowPopupWindowMenu();
        else
            ShowPopupMenu();
	}
	
	private void MenuOnDraft()
	{
        // Same steps as savetodraft_OnClick, reached from the overflow menu.
        if (NeedWaitingForProcessingCommand(processingCommandDraft))
            return;
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT,null);
		m_isShow = false;
		SaveJobInfo();
		if (WsAndroidDbAdapter.getWsTableSettingProfiling() != WsGlobal.WS_PROFILING_PRIOR_RECORDING)
			if (m_job.IsEmpty())
				WsAndroidDbAdapter.DeleteJob(m_job);
		super.finish();
	}
	
	private void send_OnClick() 
	{

    	// The checks run in this order: defer while audio runs, profile mode, read-only, mandatory
    	// user fields, minimum length and confirmation. Each one that applies ends the call.
    	if (NeedWaitingForProcessingCommand(processingCommandSend))
    		return;
      
		if (m_job == null)
			return;
		if (m_bAfterRecording)
		{
			profile_OnClick();
			return;
		}
		
		if (m_job.isReadOnly())
		{
  			sendJob();
  			return;
		}
		
		if(WsAndroidDbAdapter.JobNeedUDFMandatory() && !m_job.CanSendJobWithUDFMandatory())
		{
			String errMsg = "Some user fields do not have value. Please use Job Profile screen to populate all mandatory fields.";
			// When the recording-view key field is the only user field, the message leaves out the
			// reference to the profile screen.
			if(m_job.KeyFieldRecording() && m_job.NumberOfUDF() == 1)
				errMsg = "Some user fields do not have value. Please populate all mandatory fields.";
			WsAndroidApplication.createDialogOKAlert(this,(String)getText(R.string.app_fullname), 
					WsAndroidApplication.getTranslateString(errMsg)).show();        		
			return;
		}
       	
        // Audio shorter than the minimum can still be sent, but only when the job has attachments
        // and the database allows upload without audio, and only after the user confirms.
        if (m_audioController != null && m_audioController.getAudioTotalLength() < WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH)
        {
            if (m_job.mAttachments > 0 && WsAndroidDbAdapter.CanUploadJobWithoutAudio())
            {
        		WsAndroidApplication.createDialogOKCancelAlert(this,(String)getText(R.string.app_fullname),
        				WsAndroidApplication.getTranslateString("Send current job without audio."),WsAndroidApplication.getTranslateString("Send"),WsAndroidApplication.getTranslateString("Cancel"),                       
    					new DialogInterface.OnClickListener(){
    			             @Override
    			            public void onClick(DialogInterface dialog, int id){
    					    	  sendJob();
    					     }
    				},null).show();
            }
        	else
        	{
				WsAndroidApplication.createDialogOKAlert(this,(String)getText(R.string.app_fullname),
						WsAndroidApplication.getTranslateString("No dictation has been recorded.")).show();        		
        	}
            return;
        }
        
        // With confirmation on, the job is saved and the buttons refreshed before the dialog. Send
        // then happens only from the dialog's Send button.
        if (WsAndroidDbAdapter.confirmEndJob())
        {
  			SaveJobInfo(); 
  			setAudioButtonState();
    		WsAndroidApplication.createDialogOKCancelAlert(this,(String)getText(R.string.app_fullname),
                    WsAndroidApplication.getTranslateString("Send current job."),WsAndroidApplication.getTranslateString("Send"),WsAndroidApplication.getTranslateString("Cancel"),                       
					new DialogInterface.OnClickListener(){
			             @Override
			            public void onClick(DialogInterface dialog, int id){
					    	  sendJob();
					     }
				},null).show();
			
		     return;
    	} 
		sendJob();  
	} 
	
	private void MenuOnScanBarcode()
	{
		// Sends the same scan intent as the context menu item, so the result arrives in the same
		// branch of onActivityResult.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, ACTIVITY_BARCODE_SCAN_VIEW);
	}
	
	private void trash_OnClick()
	{
		if (NeedWaitingForProcessingCommand(processingCommandDelete))
			return;
		// With confirmation on, the job is saved before the dialog, and it is deleted only from
		// the dialog's Delete button. Without confirmation it is deleted at once.
		if (WsAndroidDbAdapter.confirmDeleteJob())
		{
  			SaveJobInfo(); 
  			setAudioButtonState();
    		WsAndroidApplication.createDialogOKCancelAlert(this,(String)getText(R.string.app_fullname), 
    				WsAndroidApplication.getTranslateString("Delete current job."), WsAndroidApplication.getTranslateString("Delete"), WsAndroidApplication.getTranslateString("Cancel"),                      
					new DialogInterface.OnClickListener(){
			             @Override
			            public void onClick(DialogInterface dialog, int id){
					    	  deleteJob();
					     }
				},null).show();
			return; 
      } 
      SaveJobInfo();
      deleteJob();
	}
	private void MenuOnProfile() 
	{		
		// The profile action as replayed by ProcessWaitingCommand. It waits for running audio to
		// stop before opening the profile.
		if (NeedWaitingForProcessingCommand(processingCommandProfile))
			return;
  		profile_OnClick();
	}
	public static SpannableString addRedStarAtTheEnd(String text)
	{
		// The star is added only when user fields are mandatory.
		if ( ! WsAndroidDbAdapter.JobNeedUDFMandatory())
			return new SpannableString(text);
		
		// For example, "Patient ID" has length 10, so the "*" at index 10 to 11 is drawn 1.2 times
		// larger and in red. Empty text returns a plain "*" with no spans.
		SpannableString s = new SpannableString(text + "*");
		if (TextUtils.isEmpty(text))
			return s;
		
		int length = text.length();
		s.setSpan(new RelativeSizeSpan(1.2f), length , length+1, 0);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
		s.setSpan(fcs, length , length+1, 0);
		return s;
	}
	
	private void LoadJobKeyFields()
	{
		try 
    {
			WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW);
			WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(m_job.getJobType());
			// mReviewF selects which of the job type's five user fields is shown. A zero in it or
			// in the setting means the subject edits the notes instead. A setting value that does
			// not parse counts as 1.
			int jobtypeVal = jobType.mReviewF;
			int settingVal = WsConvert.parseInt(setting.mSettingValue, 1);
			// without a key field the subject edits the job notes
			if(settingVal == 0 || jobtypeVal == 0)
			{
  			m_jobKeyfieldLabel.setText(WsAndroidApplication.getTranslateString("Subject"));
  			m_editSubject.setText(m_job.mNotes);
  			m_editSubject.setHint("");
  			m_editSubject.setFilters(new InputFilter[0]);
  			m_editSubject.setInputType(InputType.TYPE_CLASS_TEXT);
  			return;
			}

			// The selector is clamped to 1 to 5 and made zero-based. For example, 7 becomes 5 and
			// then index 4, and -2 becomes 1 and then index 0.
			if(jobtypeVal < 1)
      {
       	jobtypeVal = 1;
      }
			if(jobtypeVal > 5)
      {
       	jobtypeVal = 5;
      }
      jobtypeVal -= 1;
			int value = jobtypeVal;
			
			String[] desList = jobType.mUserDesc;
			String key = desList[value];
			String udf = m_job.mUsers[value];
			
          // label gets a red "*" if the user fields are mandatory
            m_jobKeyfieldLabel.setText( addRedStarAtTheEnd(key) );
			m_editSubject.setText(udf);
			// The field's length limit, hint and keyboard come from the selected user field, and
			// type "T" gets a numeric keyboard. Any exception, such as a missing job type, leaves
			// the field as it was.
			m_editSubject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(jobType.mUserLength[value])});
			m_editSubject.setHint(String.format("< max length:%d >", jobType.mUserLength[value]) );
			if(jobType.mUserType[value].compareToIgnoreCase("T") == 0)
			{
				m_editSubject.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else
			{
				m_editSubject.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
    	catch(Exception ex)
    	{ }
	}
	
	private void UpdateJobKeyFields(String strNewValue)
	{
	    try
		{
			// A read-only job is never changed.
			if (m_job.isReadOnly())
				return;
  			WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW);
  			int value = 0;
  			WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(m_job.getJobType());
  			int jobtypeVal = jobType.mReviewF;
  			int settingVal = WsConvert.parseInt(setting.mSettingValue, 1);
        
  			// Uses the same selector and clamping as LoadJobKeyFields, so the value goes back into
  			// the field it was loaded from. Notes are stored trimmed, and user fields are stored
  			// as given.
  			if(settingVal == 0 || jobtypeVal == 0)
  			{
  				m_job.mNotes = strNewValue;
          if (m_job.mNotes != null)
          	m_job.mNotes = m_job.mNotes.trim();
          return;
  			}   			
  			if(jobtypeVal < 1)
        {
	  			jobtypeVal = 1;
        }
  			if(jobtypeVal > 5)
        {
	  			jobtypeVal = 5;
        }   	
  			jobtypeVal -= 1;
  			value = jobtypeVal;
  			
  			m_job.mUsers[value] = strNewValue;
		}
    	catch(Exception ex)
    	{ }
	}
	
	private void LoadJobInfo() 
    {
		// The job's length is taken from the controller's audio, so the stored length matches the
		// file.
		m_job.mLength = (int)m_audioController.getAudioTotalLength();
		LoadJobKeyFields();
		m_seekBar.setMax(m_job.mLength);
		// A read-only job opens at the start, ready to play. An editable job opens at the end, so
		// recording continues after the existing audio.
		if(m_job.isReadOnly())
		{
			m_seekBar.setProgress(0);		
			m_textPosition.setText(ConvertTimeString(0));			
		}
		else
		{
		m_seekBar.setProgress(m_job.mLength);
		m_textPosition.setText(ConvertTimeString(m_job.mLength));
		}
		
		m_textTotalSeconds.setText(ConvertTimeString(m_job.mLength));
     }
   
	private void SaveJobInfo() 
	{
		try
		{
			if (m_job == null)
				return;
			
			if (m_job.isReadOnly())
				return;
			
			// The on-screen text is stored under the current job type, the audio length is
			// refreshed, and then Dehydrate is called on the job. Any exception is logged and the
			// save is skipped.
			String curValue = m_editSubject.getText().toString().trim();
			UpdateJobKeyFields(curValue);

  			if (m_audioController != null)
  				m_job.mLength = (int) m_audioController.getAudioTotalLength();
  			m_job.Dehydrate();
		}
	    catch(Exception ex)
		{
			Log.i("lorvavo", ex.getMessage());
		}
	}
	
    private void SetAudioSeekBar() 
    {
    }

	/**
	 * Drag start and end need no work, because every position change arrives through
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}
	//listeners ends; 
}
