package com.lorvavo.android.jobview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableDept;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobAttachment;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.database.WsTableTrans;
import com.lorvavo.android.storage.WsJobPhoto;
import com.lorvavo.android.storage.WsStorage;
import com.lorvavo.android2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Job profile screen. It shows and edits the profile of the application's current job
 * (WsAndroidApplication.mJob) in place: department, job type, typist, priority, the job type's
 * user fields, notes and attachments. It ends with the recorder's result codes: 1 draft, 2 send,
 * 3 delete. Under profiling setting 1 it is the entry screen and opens the recorder itself,
 * passing the recorder's result codes on.
 */
public class WsJobProfile extends Activity {
	private static final int ACTIVITY_RECORDER_VIEW = 0;
	private static final int ACTIVITY_PICK_FILE = 1;
	private static final int ACTIVITY_CAMERA = 2;
	/**
	 * Must match the authority of the FileProvider entry in the manifest, whose paths
	 * (res/xml/jobprofile_paths.xml) cover WsStorage.getTempPhotoFileName.
	 */
	private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

	private WsTableJob m_job = null;
	private boolean m_readOnly = true;
	/**
	 * Set once the job is deleted, or saved by the recorder that ended this screen, so that
	 * onPause writes nothing more.
	 */
	private boolean m_closed = false;

	private ArrayAdapter<WsTableDept> m_dept_adapter = null;
	private ArrayAdapter<WsTableJobType> m_jobtype_adapter = null;
	private ArrayAdapter<WsTableTrans> m_trans_adapter = null;
	private Spinner m_spinner_dept = null;
	private Spinner m_spinner_jobtype = null;
	private Spinner m_spinner_trans = null;
	private CheckBox m_cbUrgent = null;
	private final TextView[] m_lbUsers = new TextView[5];
	private final EditText[] m_editUsers = new EditText[5];
	private EditText m_editNotes = null;
	private LinearLayout m_llAttachList = null;
	private final WsJobPhoto m_jobPhoto = new WsJobPhoto();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_job = ((WsAndroidApplication) getApplication()).mJob;
		// Nothing to show without a job.
		if (m_job == null) {
			finish();
			return;
		}
		m_readOnly = m_job.isReadOnly();
		// Same as the recorder: a job without a valid department, job type or typist gets them
		// from the settings before it is shown. A read-only job keeps what the server sent.
		if (!m_readOnly)
			m_job.CheckDeptJobtypeTranValid();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.jobprofile);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		GetControlID();
		LoadJobInfo();
	}

	private void GetControlID() {
		((TextView) findViewById(R.id.tvJobProfileTitle)).setText(WsAndroidApplication.getTranslateString("Job profile"));
		((TextView) findViewById(R.id.lbJobProfileDept)).setText(WsAndroidApplication.getTranslateString("Dept"));
		((TextView) findViewById(R.id.lbJobProfileJobType)).setText(WsAndroidApplication.getTranslateString("Job type"));
		((TextView) findViewById(R.id.lbJobProfileTypist)).setText(WsAndroidApplication.getTranslateString("Typist"));
		((TextView) findViewById(R.id.lbJobProfileNotes)).setText(WsAndroidApplication.getTranslateString("Notes"));
		((TextView) findViewById(R.id.lbJobProfileAttachments)).setText(WsAndroidApplication.getTranslateString("Attachments"));

		findViewById(R.id.btJobProfileBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		m_spinner_dept = (Spinner) findViewById(R.id.spinnerJobProfileDept);
		m_dept_adapter = new ArrayAdapter<WsTableDept>(this, android.R.layout.simple_spinner_item);
		m_dept_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_dept.setAdapter(m_dept_adapter);
		m_spinner_dept.setPrompt(WsAndroidApplication.getTranslateString("Choose department"));
		m_spinner_dept.setEnabled(!m_readOnly && WsAndroidDbAdapter.canChangeDept());
		m_spinner_dept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DeptSelected(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		m_spinner_jobtype = (Spinner) findViewById(R.id.spinnerJobProfileJobType);
		m_jobtype_adapter = new ArrayAdapter<WsTableJobType>(this, android.R.layout.simple_spinner_item);
		m_jobtype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_jobtype.setAdapter(m_jobtype_adapter);
		m_spinner_jobtype.setPrompt(WsAndroidApplication.getTranslateString("Choose job type"));
		m_spinner_jobtype.setEnabled(!m_readOnly && WsAndroidDbAdapter.canChangeJobType());
		m_spinner_jobtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				JobTypeSelected(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		m_spinner_trans = (Spinner) findViewById(R.id.spinnerJobProfileTypist);
		m_trans_adapter = new ArrayAdapter<WsTableTrans>(this, android.R.layout.simple_spinner_item);
		m_trans_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_trans.setAdapter(m_trans_adapter);
		m_spinner_trans.setPrompt(WsAndroidApplication.getTranslateString("Choose typist"));
		m_spinner_trans.setEnabled(!m_readOnly && WsAndroidDbAdapter.canChangeTypist());
		m_spinner_trans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TransSelected(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		m_cbUrgent = (CheckBox) findViewById(R.id.cbJobProfileUrgent);
		m_cbUrgent.setText(WsAndroidApplication.getTranslateString("Urgent"));
		m_cbUrgent.setEnabled(!m_readOnly);

		int[] lbIds = {R.id.lbJobProfileUser1, R.id.lbJobProfileUser2, R.id.lbJobProfileUser3,
				R.id.lbJobProfileUser4, R.id.lbJobProfileUser5};
		int[] editIds = {R.id.editJobProfileUser1, R.id.editJobProfileUser2, R.id.editJobProfileUser3,
				R.id.editJobProfileUser4, R.id.editJobProfileUser5};
		for (int q = 0; q < 5; q++) {
			m_lbUsers[q] = (TextView) findViewById(lbIds[q]);
			m_editUsers[q] = (EditText) findViewById(editIds[q]);
			m_editUsers[q].setEnabled(!m_readOnly);
		}
		m_editNotes = (EditText) findViewById(R.id.editJobProfileNotes);
		m_editNotes.setEnabled(!m_readOnly);

		// Attachments: hidden when the server disables them; a read-only job only lists them.
		if (WsAndroidDbAdapter.DisableAttachment())
			findViewById(R.id.llJobProfileAttachments).setVisibility(View.GONE);
		m_llAttachList = (LinearLayout) findViewById(R.id.llJobProfileAttachList);
		Button btAttach = (Button) findViewById(R.id.btJobProfileAttach);
		if (WsAndroidDbAdapter.CameraAttachmentOnly())
			btAttach.setText(WsAndroidApplication.getTranslateString("Take photo"));
		else
			btAttach.setText(WsAndroidApplication.getTranslateString("Add attachment"));
		btAttach.setVisibility(m_readOnly ? View.GONE : View.VISIBLE);
		btAttach.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attach_OnClick();
			}
		});

		SetActionButton(R.id.btJobProfileRecord, "Record", new View.OnClickListener() {
			public void onClick(View v) {
				record_OnClick();
			}
		});
		SetActionButton(R.id.btJobProfileDraft, "Draft", new View.OnClickListener() {
			public void onClick(View v) {
				draft_OnClick();
			}
		});
		SetActionButton(R.id.btJobProfileSend, "Send", new View.OnClickListener() {
			public void onClick(View v) {
				send_OnClick();
			}
		});
		SetActionButton(R.id.btJobProfileDelete, "Delete", new View.OnClickListener() {
			public void onClick(View v) {
				trash_OnClick();
			}
		});
		// A read-only job has no actions but Back.
		if (m_readOnly)
			findViewById(R.id.llJobProfileActions).setVisibility(View.GONE);
	}

	private void SetActionButton(int id, String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setText(WsAndroidApplication.getTranslateString(text));
		button.setOnClickListener(listener);
	}

	/**
	 * Fills every view from the job. Also run when the recorder returns, since it edits the same
	 * job.
	 */
	private void LoadJobInfo() {
		LoadDeptSpinner();
		LoadJobTypeSpinner();
		LoadTransSpinner();
		m_cbUrgent.setChecked(m_job.mPriority == 0);
		LoadUserFields();
		m_editNotes.setText(m_job.mNotes);
		LoadAttachments();
	}

	private void LoadDeptSpinner() {
		m_dept_adapter.clear();
		int itemIndex = -1;
		ArrayList<WsTableDept> list = WsAndroidDbAdapter.getDept();
		for (int i = 0; i < list.size(); i++) {
			m_dept_adapter.add(list.get(i));
			if (list.get(i).mDeptID == m_job.mDept)
				itemIndex = i;
		}
		m_dept_adapter.notifyDataSetChanged();
		if (itemIndex > -1)
			m_spinner_dept.setSelection(itemIndex);
	}

	private void LoadJobTypeSpinner() {
		m_jobtype_adapter.clear();
		int itemIndex = -1;
		ArrayList<WsTableJobType> list = WsAndroidDbAdapter.getJobTypesForDept(m_job.mDept);
		for (int i = 0; i < list.size(); i++) {
			m_jobtype_adapter.add(list.get(i));
			if (list.get(i).mJobTypeID == m_job.getJobType())
				itemIndex = i;
		}
		// An editable job takes the department's first type when the list lacks its own, as the
		// recorder does; a read-only (server) job keeps its own type, added to the list.
		if (itemIndex < 0 && !m_readOnly && list.size() > 0) {
			m_job.setNewJobType(list.get(0).mJobTypeID);
			m_job.CheckDeptJobtypeTranValid();
			itemIndex = 0;
		}
		if (itemIndex < 0) {
			WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(m_job.getJobType());
			if (jobType != null && jobType.mJobTypeID == m_job.getJobType()) {
				m_jobtype_adapter.add(jobType);
				itemIndex = m_jobtype_adapter.getCount() - 1;
			}
		}
		m_jobtype_adapter.notifyDataSetChanged();
		if (itemIndex > -1)
			m_spinner_jobtype.setSelection(itemIndex);
	}

	private void LoadTransSpinner() {
		m_trans_adapter.clear();
		// The system default typist comes first, as on the settings screen.
		m_trans_adapter.add(WsAndroidDbAdapter.getTranSystemDefault());
		ArrayList<WsTableTrans> list = WsAndroidDbAdapter.getTranArrayOfDeptJobType(m_job.mDept, m_job.getJobType());
		for (int i = 0; i < list.size(); i++)
			m_trans_adapter.add(list.get(i));
		int itemIndex = -1;
		for (int i = 0; i < m_trans_adapter.getCount(); i++) {
			if (m_trans_adapter.getItem(i).mTID == m_job.mTrans) {
				itemIndex = i;
				break;
			}
		}
		if (itemIndex < 0) {
			WsTableTrans trans = WsAndroidDbAdapter.getWsTableTrans(m_job.mTrans);
			if (trans != null) {
				m_trans_adapter.add(trans);
				itemIndex = m_trans_adapter.getCount() - 1;
			}
		}
		m_trans_adapter.notifyDataSetChanged();
		if (itemIndex > -1)
			m_spinner_trans.setSelection(itemIndex);
	}

	/**
	 * One row per user field of the job type, under the rule NumberOfUDF and
	 * CanSendJobWithUDFMandatory use: a description longer than one character. Label, length and
	 * numeric type as the recorder's LoadJobKeyFields reads them.
	 */
	private void LoadUserFields() {
		WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(m_job.getJobType());
		for (int q = 0; q < 5; q++) {
			boolean shown = jobType != null && jobType.mUserDesc[q] != null && jobType.mUserDesc[q].length() > 1;
			m_lbUsers[q].setVisibility(shown ? View.VISIBLE : View.GONE);
			m_editUsers[q].setVisibility(shown ? View.VISIBLE : View.GONE);
			if (!shown)
				continue;
			// red "*" when the user fields are mandatory
			m_lbUsers[q].setText(WsNewRecordView.addRedStarAtTheEnd(jobType.mUserDesc[q]));
			if ("T".equalsIgnoreCase(jobType.mUserType[q]))
				m_editUsers[q].setInputType(InputType.TYPE_CLASS_NUMBER);
			else
				m_editUsers[q].setInputType(InputType.TYPE_CLASS_TEXT);
			if (jobType.mUserLength[q] > 0) {
				m_editUsers[q].setFilters(new InputFilter[]{new InputFilter.LengthFilter(jobType.mUserLength[q])});
				m_editUsers[q].setHint(String.format("< max length:%d >", jobType.mUserLength[q]));
			} else {
				m_editUsers[q].setFilters(new InputFilter[0]);
				m_editUsers[q].setHint("");
			}
			m_editUsers[q].setText(m_job.mUsers[q]);
		}
	}

	private void LoadAttachments() {
		m_llAttachList.removeAllViews();
		// A server-only job has no local row, so no attachments either.
		if (m_job.mRowid < 1)
			return;
		// LoadJobPhotoItems needs the job's audio file type.
		if (m_job.mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_NONE)
			WsAndroidApplication.mWsStorage.getJobWavFile(m_job);
		m_jobPhoto.LoadJobPhotoItems(m_job);
		for (WsJobPhoto.WsJobAttachmentFile file : m_jobPhoto.jobPhotoFileList()) {
			TextView tv = new TextView(this);
			String name = file.mFile.getName();
			if (file.mJobAttachment != null && file.mJobAttachment.mNote != null && file.mJobAttachment.mNote.length() > 0)
				name = file.mJobAttachment.mNote;
			tv.setText(name);
			tv.setPadding(0, 8, 0, 8);
			m_llAttachList.addView(tv);
		}
	}

	private void DeptSelected(int position) {
		if (m_readOnly || !WsAndroidDbAdapter.canChangeDept())
			return;
		WsTableDept dept = m_dept_adapter.getItem(position);
		if (dept == null || dept.mDeptID == m_job.mDept)
			return;
		UpdateJobFromViews();
		m_job.mDept = dept.mDeptID;
		// The job type and typist must be valid for the new department.
		m_job.CheckDeptJobtypeTranValid();
		LoadJobTypeSpinner();
		LoadTransSpinner();
		LoadUserFields();
	}

	private void JobTypeSelected(int position) {
		if (m_readOnly || !WsAndroidDbAdapter.canChangeJobType())
			return;
		WsTableJobType jobType = m_jobtype_adapter.getItem(position);
		if (jobType == null || jobType.mJobTypeID == m_job.getJobType())
			return;
		// The values typed so far stay in the job's user fields, as in the recorder.
		UpdateJobFromViews();
		m_job.setNewJobType(jobType.mJobTypeID);
		// The typist must be valid for the new job type.
		m_job.CheckDeptJobtypeTranValid();
		LoadTransSpinner();
		LoadUserFields();
	}

	private void TransSelected(int position) {
		if (m_readOnly || !WsAndroidDbAdapter.canChangeTypist())
			return;
		WsTableTrans trans = m_trans_adapter.getItem(position);
		if (trans != null)
			m_job.mTrans = trans.mTID;
	}

	/**
	 * Copies the priority, user fields and notes from the views into the job. The spinners write
	 * the job as they change.
	 */
	private void UpdateJobFromViews() {
		if (m_cbUrgent.isChecked())
			m_job.mPriority = 0;
		else if (m_job.mPriority == 0)
			m_job.mPriority = 1;
		for (int q = 0; q < 5; q++) {
			if (m_editUsers[q].getVisibility() == View.VISIBLE)
				m_job.mUsers[q] = m_editUsers[q].getText().toString().trim();
		}
		m_job.mNotes = m_editNotes.getText().toString().trim();
	}

	private void SaveJobInfo() {
		// A sent job is read-only from then on.
		if (m_job.isReadOnly() || m_closed)
			return;
		UpdateJobFromViews();
		m_job.Dehydrate();
	}

	//button responds starts
	private void record_OnClick() {
		SaveJobInfo();
		// Opened by the recorder: go back to it rather than stacking a second one.
		if (getCallingActivity() != null
				&& WsNewRecordView.class.getName().equals(getCallingActivity().getClassName())) {
			finish();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, WsNewRecordView.class);
		startActivityForResult(intent, ACTIVITY_RECORDER_VIEW);
	}

	private void draft_OnClick() {
		SaveJobInfo();
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT, null);
		finish();
	}

	private void send_OnClick() {
		SaveJobInfo();
		if (WsAndroidDbAdapter.JobNeedUDFMandatory() && !m_job.CanSendJobWithUDFMandatory()) {
			ShowAlert("Some user fields do not have value. Please populate all mandatory fields.");
			return;
		}
		// Under the minimum length there is no dictation; such a job may only go with its
		// attachments, when the server takes them alone.
		if (m_job.mLength < WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH) {
			if (m_job.mAttachments > 0 && WsAndroidDbAdapter.CanUploadJobWithoutAudio())
				ShowConfirm("Send current job without audio.", "Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sendJob();
					}
				});
			else
				ShowAlert("No dictation has been recorded.");
			return;
		}
		if (WsAndroidDbAdapter.confirmEndJob()) {
			ShowConfirm("Send current job.", "Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					sendJob();
				}
			});
			return;
		}
		sendJob();
	}

	private void sendJob() {
		WsAndroidDbAdapter.UpdateJobStatusQueue(m_job, WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);
		WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		setResult(WsGlobal.WS_ACTIVITY_RESULT_SEND, null);
		finish();
	}

	private void trash_OnClick() {
		SaveJobInfo();
		if (WsAndroidDbAdapter.confirmDeleteJob()) {
			ShowConfirm("Delete current job.", "Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteJob();
				}
			});
			return;
		}
		deleteJob();
	}

	private void deleteJob() {
		WsAndroidDbAdapter.DeleteJob(m_job);
		m_closed = true;
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DELETE, null);
		finish();
	}

	private void attach_OnClick() {
		if (m_jobPhoto.jobPhotoFileList().size() >= WsGlobal.WS_JOB_MAXIMUM_NUMBER_OF_PHOTOS) {
			ShowAlert("The maximum number of attachments has been reached.");
			return;
		}
		SaveJobInfo();
		try {
			if (WsAndroidDbAdapter.CameraAttachmentOnly()) {
				File temp = WsAndroidApplication.mWsStorage.getTempPhotoFileName();
				if (temp.isFile())
					temp.delete();
				// The camera app writes the photo through this screen's file provider.
				Uri output = FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_SUFFIX, temp);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, ACTIVITY_CAMERA);
			} else {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, ACTIVITY_PICK_FILE);
			}
		} catch (Exception ex) {
			Log.e("lorvavo", "attach: " + ex.getMessage());
			ShowAlert("Unable to add an attachment.");
		}
	}
	//button responds ends

	/**
	 * Copies the picked file (srcUri) or the camera photo (srcFile) beside the job under a new
	 * attachment row, then recounts the job's attachments.
	 */
	private void AddAttachment(String fileName, Uri srcUri, File srcFile) {
		WsStorage storage = WsAndroidApplication.mWsStorage;
		String ext;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0 && dot < fileName.length() - 1)
			ext = fileName.substring(dot + 1);
		else
			ext = "dat";

		WsTableJobAttachment attach = new WsTableJobAttachment();
		attach.mJobID = (int) m_job.mRowid;
		attach.mAttachType = WsGlobal.getMimeTypeFromFileName("attach." + ext);
		attach.mFileExt = ext.toLowerCase();
		attach.mNote = fileName;
		boolean copied = false;
		if (attach.Insert() && attach.mRowid > 0) {
			File dst = storage.getJobAttachFileName(m_job, attach);
			// Only jobs whose audio is a wwc file keep attachment rows (WsJobPhoto, WsZipCompress).
			if (dst != null && m_job.mWavFileType == WsGlobal.WS_AUDIO_FILE_TYPE_WWC)
				copied = (srcUri != null) ? storage.CopyFileUrl(srcUri, dst) : storage.CopyFile(srcFile, dst);
			if (!copied) {
				attach.Delete();
				if (dst != null && dst.isFile())
					dst.delete();
			}
		}
		if (!copied)
			ShowAlert("Unable to add an attachment.");

		LoadAttachments();
		m_job.mAttachments = m_jobPhoto.jobPhotoFileList().size();
		SaveJobInfo();
	}

	private String GetDisplayName(Uri uri) {
		String name = null;
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (c != null && c.moveToFirst())
				name = c.getString(0);
		} catch (Exception ex) {
			Log.e("lorvavo", "attach name: " + ex.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		if (name == null || name.length() < 1)
			name = uri.getLastPathSegment();
		return (name == null) ? "attachment" : name;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case ACTIVITY_RECORDER_VIEW: {
				// The recorder's draft, send and delete end this screen with the same result. The
				// recorder has saved the job, and these views still hold what it had before.
				if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_DRAFT
						|| resultCode == WsGlobal.WS_ACTIVITY_RESULT_SEND
						|| resultCode == WsGlobal.WS_ACTIVITY_RESULT_DELETE) {
					m_closed = true;
					setResult(resultCode, null);
					finish();
					return;
				}
				// The recorder may have changed the job type, a key field or the length.
				LoadJobInfo();
				break;
			}
			case ACTIVITY_PICK_FILE: {
				if (resultCode == RESULT_OK && intent != null && intent.getData() != null)
					AddAttachment(GetDisplayName(intent.getData()), intent.getData(), null);
				break;
			}
			case ACTIVITY_CAMERA: {
				File temp = WsAndroidApplication.mWsStorage.getTempPhotoFileName();
				if (resultCode == RESULT_OK && temp.isFile() && temp.length() > 0)
					AddAttachment("photo.jpg", null, temp);
				if (temp.isFile())
					temp.delete();
				break;
			}
		}
	}

	private void ShowAlert(String message) {
		WsAndroidApplication.createDialogOKAlert(this, (String) getText(R.string.app_fullname),
				WsAndroidApplication.getTranslateString(message)).show();
	}

	private void ShowConfirm(String message, String okText, DialogInterface.OnClickListener okListener) {
		WsAndroidApplication.createDialogOKCancelAlert(this, (String) getText(R.string.app_fullname),
				WsAndroidApplication.getTranslateString(message), WsAndroidApplication.getTranslateString(okText),
				WsAndroidApplication.getTranslateString("Cancel"), okListener, null).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Back and leaving the app keep the edits too.
		SaveJobInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		WsAndroidApplication app = (WsAndroidApplication) getApplication();
		app.ApplicationActivityOnStart();
		WsAndroidApplication.mTopActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		((WsAndroidApplication) getApplication()).saveApplicationForegroundState();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		WsAndroidApplication.SetLastActivityDateTime();
	}
}
