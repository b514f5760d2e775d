/*
 * Robolectric tests drive the job profile screen from end to end. Each test calls start() to bring
 * up the local server, grant permissions and switch profiling on. It then opens a profile from the
 * job list, the search list or the recorder, works its spinners, fields and buttons, and hands the
 * profile's result back to the parent with finishTo. Checks read the job's database row through
 * row(), the job list's Draft, Outbox and Sent counters through counts(), and what the server
 * received through requests, audioOf and attachmentOf. The helpers call idle() after acting, so
 * that queued work has run before the next assertion.
 */
package com.lorvavo.android.jobview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.lorvavo.android.AppTestBase;
import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobAttachment;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.view.SearchJobList;
import com.lorvavo.android2.R;
import com.lorvavo.stubs.Camera;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/** The job profile screen, reached from the job list with setting 95 (Profiling) at 1. */
public class WsJobProfileTest extends AppTestBase {

	@Test
	public void tapOnDraftOpensTheProfileOnThatJob() throws Exception {
		RootViewActivity root = start();
		finishTo(root, newJob(root), R.id.btJobProfileDraft);
		// The draft just saved is the first entry of the draft list, and the assertSame below
		// requires the list click to put that very object into app.mJob.
		WsTableJob draft = WsAndroidDbAdapter.getJobDraft().get(0);

		ListView list = root.findViewById(R.id.JobListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<WsJobProfile> profile = startedActivity(root, WsJobProfile.class);
		assertSame(draft, app.mJob);
		// A profile opened on a local draft keeps Send visible, unlike the read-only server result
		// at the end of this file.
		assertTrue(profile.get().findViewById(R.id.btJobProfileSend).isShown());
	}

	@Test
	public void profileEditsReachTheJobsRow() throws Exception {
		RootViewActivity root = start();
		setSetting(1008, "2"); // any typist may be chosen
		setSetting(20, "2"); // the default job type, Clinic Note, only Radiology offers
		ActivityController<WsJobProfile> profile = newJob(root);
		WsJobProfile screen = profile.get();
		// Radiology is chosen first because only it offers Clinic Note, the default type set
		// above.
		select(screen, R.id.spinnerJobProfileDept, "Radiology");
		select(screen, R.id.spinnerJobProfileJobType, "Clinic Note");
		// a department without the job's type gives the job its first type
		select(screen, R.id.spinnerJobProfileDept, "Legal & Contracts");
		Spinner types = screen.findViewById(R.id.spinnerJobProfileJobType);
		// The three values are joined into one string so that a single assert shows them all: 2
		// types in the new department, Letter selected, and job type id 1.
		assertEquals("2 Letter 1", types.getCount() + " " + types.getSelectedItem() + " " + app.mJob.getJobType());
		select(screen, R.id.spinnerJobProfileJobType, "Letter");
		select(screen, R.id.spinnerJobProfileTypist, "Brian Jones");
		((CheckBox) screen.findViewById(R.id.cbJobProfileUrgent)).setChecked(true);
		assertEquals("Recipient", text(screen, R.id.lbJobProfileUser1));
		assertEquals("Subject", text(screen, R.id.lbJobProfileUser2));
		// The Letter type shows two user fields, so the third edit box stays hidden.
		assertFalse(screen.findViewById(R.id.editJobProfileUser3).isShown());
		type(screen, R.id.editJobProfileUser1, "Acme Ltd");
		type(screen, R.id.editJobProfileUser2, "Renewal");
		type(screen, R.id.editJobProfileNotes, "call back");
		finishTo(root, profile, R.id.btJobProfileDraft);

		WsTableJob row = row(app.mJob);
		// The spinner choices are stored as ids: department 3, job type 1, and typist 12 for Brian
		// Jones.
		assertEquals(3, row.mDept);
		assertEquals(1, row.getJobType());
		assertEquals(12, row.mTrans);
		// A checked Urgent box is stored as priority 0, and the list row then shows its priority
		// mark.
		assertEquals(0, row.mPriority);
		assertEquals("Acme Ltd", row.mUsers[0]);
		assertEquals("Renewal", row.mUsers[1]);
		assertEquals("call back", row.mNotes);
		assertTrue(((ListView) root.findViewById(R.id.JobListView)).getChildAt(0).findViewById(R.id.jobPriority).isShown());
	}

	@Test
	public void attachedFileReachesItsAttachmentRowAndFile() throws Exception {
		RootViewActivity root = start();
		ActivityController<WsJobProfile> profile = newJob(root);
		WsJobProfile screen = profile.get();
		// The first attachment comes from the file picker, so setting 1025 is changed only after
		// it.
		pickFile(screen, "scan.pdf");
		// With camera attachments only, the camera writes its photo where EXTRA_OUTPUT points.
		setSetting(1025, "1");
		click(screen, R.id.btJobProfileAttach);
		Intent shot = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// Without this write the camera intent would return with no photo at its EXTRA_OUTPUT
		// location.
		Camera.takePhoto(app, shot, "a photo".getBytes());
		shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null);
		idle();

		WsTableJob job = app.mJob;
		ArrayList<WsTableJobAttachment> rows = new ArrayList<>();
		WsAndroidDbAdapter.LoadJobAttachments(job, rows);
		// Rows load in the order they were attached, so index 0 is the picked file and index 1 is
		// the photo.
		assertEquals(2, rows.size());
		assertEquals("scan.pdf pdf content of scan.pdf", attachment(job, rows.get(0)));
		assertEquals("photo.jpg jpg a photo", attachment(job, rows.get(1)));
		ViewGroup shown = screen.findViewById(R.id.llJobProfileAttachList);
		assertEquals("scan.pdf", ((TextView) shown.getChildAt(0)).getText().toString());
		// Both attachments are listed on the screen, and the picked file's name comes first.
		assertEquals(2, shown.getChildCount());

		finishTo(root, profile, R.id.btJobProfileDraft);
		View row = ((ListView) root.findViewById(R.id.JobListView)).getChildAt(0);
		assertTrue(row.findViewById(R.id.imgJobAttach).isShown());
	}

	/** An attachment row's note, extension and file content. */
	private String attachment(WsTableJob job, WsTableJobAttachment row) throws Exception {
		// This reads the file that the app's storage keeps for the row, so a wrong or empty copy
		// would fail the content check.
		File copy = app.mWsStorage.getJobAttachFileName(job, row);
		return row.mNote + " " + row.mFileExt + " " + new String(Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void recordOpensTheRecorderOnTheSameJobAndPassesItsResultOn() throws Exception {
		RootViewActivity root = start();
		ActivityController<WsJobProfile> profile = newJob(root);
		WsTableJob job = app.mJob;
		type(profile.get(), R.id.editJobProfileNotes, "call back"); // the recorder's subject, with setting 77 at 0
		click(profile.get(), R.id.btJobProfileRecord);
		ActivityController<WsNewRecordView> recorder = startedActivity(profile.get(), WsNewRecordView.class);
		// The recorder works on the same job object as the profile that opened it.
		assertSame(job, app.mJob);
		assertEquals("call back", text(recorder.get(), R.id.editSubject));

		// The recorder's Profile: there Record goes back to that recorder rather than opening another.
		menuItem(recorder.get(), R.id.action_jobprofile);
		ActivityController<WsJobProfile> second = startedActivity(recorder.get(), WsJobProfile.class);
		// Marking the recorder as the caller makes this profile's Record button finish back to it,
		// which is why no new activity is expected next.
		shadowOf(second.get()).setCallingActivity(recorder.get().getComponentName());
		finishTo(recorder.get(), second, R.id.btJobProfileRecord);
		assertNull(shadowOf(recorder.get()).getNextStartedActivity());

		// The recorder's Draft ends the profile with the same result, and the profile keeps the recorder's edits.
		type(recorder.get(), R.id.editSubject, "call back at 5");
		menuItem(recorder.get(), R.id.action_jobDraft);
		// The button is 0 because the Draft menu item has already finished the recorder.
		finishTo(profile.get(), recorder, 0);
		finishTo(root, profile, 0);
		// The recorder's draft result code is passed on unchanged through the profile to the job
		// list.
		assertEquals(WsGlobal.WS_ACTIVITY_RESULT_DRAFT, shadowOf(profile.get()).getResultCode());
		assertEquals("call back at 5", row(job).mNotes);
	}

	@Test
	public void draftSendAndDeleteGiveTheJobListTheRightTab() throws Exception {
		RootViewActivity root = start();
		ActivityController<WsJobProfile> profile = newJob(root);
		type(profile.get(), R.id.editJobProfileNotes, "to delete");
		finishTo(root, profile, R.id.btJobProfileDraft);
		// The counts read drafts, outbox and sent, in that order.
		assertEquals("1 0 0", counts(root));

		ListView list = root.findViewById(R.id.JobListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		profile = startedActivity(root, WsJobProfile.class);
		click(profile.get(), R.id.btJobProfileDelete);
		confirm("Delete current job.");
		finishTo(root, profile, 0);
		// After the delete is confirmed, the draft is gone from every counter.
		assertEquals("0 0 0", counts(root));

		// No dictation: the job may go with its attachment alone (server 4.5), after a confirmation.
		profile = newJob(root);
		pickFile(profile.get(), "scan.pdf");
		click(profile.get(), R.id.btJobProfileSend);
		confirm("Send current job without audio.");
		finishTo(root, profile, 0);
		// The job waits in the outbox until the started upload services run, and it moves to sent
		// only after that.
		assertEquals("0 1 0", counts(root));
		runStartedServices();
		assertEquals("0 0 1", counts(root));
		assertEquals("content of scan.pdf", uploadedAttachment());
	}

	@Test
	public void recordedJobWithAnAttachmentGoesUpWithBoth() throws Exception {
		RootViewActivity root = start();
		ActivityController<WsJobProfile> profile = newJob(root);
		pickFile(profile.get(), "scan.pdf");
		click(profile.get(), R.id.btJobProfileRecord);
		ActivityController<WsNewRecordView> recorder = startedActivity(profile.get(), WsNewRecordView.class);
		// Adding i / 251 breaks the 256-byte period that i * 7 alone would give, so a chunk that
		// is misplaced or repeated changes the bytes compared at the end. For example, i = 251
		// gives 1757 + 1 = 1758, which is 222 as a byte.
		byte[] pcm = new byte[64000];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7 + i / 251);
		ByteArrayInputStream mic = new ByteArrayInputStream(pcm);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// ByteArrayInputStream.read returns -1 once the stream is drained, and Math.max
				// turns that into 0 bytes read.
				return Math.max(0, mic.read(data, offset, size));
			}
		});
		click(recorder.get(), R.id.btRecording);
		// Recording is stopped only after the whole source has been consumed, so the WAV must hold
		// all 64000 bytes.
		waitFor(() -> mic.available() == 0);
		click(recorder.get(), R.id.btRecording);
		// The audio source is cleared so that the shadow is not left feeding this stream.
		ShadowAudioRecord.clearSource();
		finishTo(profile.get(), recorder, R.id.btsendParent);
		finishTo(root, profile, 0);
		runStartedServices();

		assertEquals("0 0 1", counts(root));
		// A job carrying both audio and an attachment goes up through UploadNewJobRecord4, exactly
		// once.
		assertEquals(1, server.requests("UploadNewJobRecord4"));
		byte[] wav = server.audioOf(app.mJob.mJobNumber);
		// The first 44 bytes are the WAV header, and every byte after it must equal the recorded
		// PCM.
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
		assertEquals("content of scan.pdf", uploadedAttachment());
	}

	@Test
	public void sendKeepsTheRecordersRules() throws Exception {
		RootViewActivity root = start();
		setSetting(1022, "1"); // user fields mandatory
		WsJobProfile screen = newJob(root).get();
		// The asterisk on the label marks the field as mandatory once setting 1022 is on.
		assertEquals("Recipient*", text(screen, R.id.lbJobProfileUser1));
		click(screen, R.id.btJobProfileSend);
		assertEquals("Some user fields do not have value. Please populate all mandatory fields.", alert());
		type(screen, R.id.editJobProfileUser1, "Acme Ltd");
		type(screen, R.id.editJobProfileUser2, "Renewal");
		click(screen, R.id.btJobProfileSend);
		// The mandatory-field rule is checked before the no-dictation rule, so both messages
		// appear one after the other.
		assertEquals("No dictation has been recorded.", alert());
		assertFalse(screen.isFinishing());
		// The refused sends leave the job open and its local status at 0.
		assertEquals(0, app.mJob.mLocalStatus);
	}

	@Test
	public void serverOnlySearchResultOpensReadOnly() throws Exception {
		RootViewActivity root = start();
		click(root, R.id.btSearchParent);
		ActivityController<SearchJobList> search = startedActivity(root, SearchJobList.class);
		type(search.get(), R.id.editSubject, "knee");
		click(search.get(), R.id.button_go);
		ListView list = search.get().findViewById(R.id.SearchListView);
		// The wait also requires the search thread to have stopped, so the list is complete before
		// the first item is read.
		waitFor(() -> list.getCount() > 0 && !WsAndroidApplication.mSyncWithServe.IsSearchThreadRunning());
		WsTableJob found = (WsTableJob) list.getItemAtPosition(0);
		assertEquals(901, found.mJobNumber);
		// Job 901 is held only by the server and arrives in the list with local status 3.
		assertEquals(3, found.mLocalStatus);

		list.performItemClick(list.getChildAt(0), 0, 0);
		WsJobProfile screen = startedActivity(search.get(), WsJobProfile.class).get();
		assertSame(found, app.mJob);
		assertEquals("Radiology", ((Spinner) screen.findViewById(R.id.spinnerJobProfileDept)).getSelectedItem().toString());
		assertEquals("Clinic Note", ((Spinner) screen.findViewById(R.id.spinnerJobProfileJobType)).getSelectedItem().toString());
		assertEquals("12345678", text(screen, R.id.editJobProfileUser2));
		assertEquals("knee follow-up", text(screen, R.id.editJobProfileNotes));
		// Every editable control is disabled, and every action button below is hidden.
		for (int id : new int[] {R.id.spinnerJobProfileDept, R.id.spinnerJobProfileJobType, R.id.spinnerJobProfileTypist,
				R.id.cbJobProfileUrgent, R.id.editJobProfileUser1, R.id.editJobProfileNotes})
			assertFalse(screen.findViewById(id).isEnabled());
		assertFalse(screen.findViewById(R.id.btJobProfileAttach).isShown());
		assertFalse(screen.findViewById(R.id.btJobProfileRecord).isShown());
		assertFalse(screen.findViewById(R.id.btJobProfileDraft).isShown());
		assertFalse(screen.findViewById(R.id.btJobProfileSend).isShown());
		assertFalse(screen.findViewById(R.id.btJobProfileDelete).isShown());
	}

	private static String alert() {
		// The message of the newest alert dialog, read through its shadow.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm(String message) {
		assertEquals(message, alert());
		// Pressing the positive button accepts the dialog, and idle() then lets its handler run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String counts(RootViewActivity root) {
		return text(root, R.id.textDraftNo) + " " + text(root, R.id.textOutboxNo) + " " + text(root, R.id.textSentNo);
	}

	/** The job's row as the database holds it. */
	private static WsTableJob row(WsTableJob job) {
		// A fresh object that carries only the row id is hydrated from the database, so the
		// asserts see what was saved rather than the in-memory app.mJob.
		WsTableJob row = new WsTableJob();
		row.mRowid = job.mRowid;
		row.Hydrate();
		return row;
	}

	/** The first file in the zip that the server received with the job. */
	private String uploadedAttachment() throws Exception {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.attachmentOf(app.mJob.mJobNumber)));
		// The attachment upload must be a zip with at least one entry.
		assertNotNull(zip.getNextEntry());
		return new String(zip.readAllBytes());
	}

	/** Taps an item of the recorder's overflow menu. */
	private static void menuItem(WsNewRecordView recorder, int id) {
		click(recorder, R.id.ActionOverflowParent);
		// The overflow button opens a popup window, and the item is looked up in the latest
		// popup's content.
		shadowOf(recorder.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/** Taps Add attachment and answers the file picker with a file the test made. */
	private static File pickFile(WsJobProfile screen, String name) throws Exception {
		click(screen, R.id.btJobProfileAttach);
		// The Attach button must start a content picker for a result, and the picker is answered
		// with a file URI pointing into the app's cache.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = new File(screen.getCacheDir(), name);
		// The file's content is "content of " followed by its name, which the attachment asserts
		// depend on.
		Files.write(file.toPath(), ("content of " + name).getBytes());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return file;
	}

	private RootViewActivity start() throws Exception {
		startServer(false);
		// The permissions are granted before the app starts, so that no runtime request interrupts
		// the test.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.MODIFY_AUDIO_SETTINGS);
		RootViewActivity root = startApp();
		// This runs the services started on launch before the profiling setting is switched on.
		runStartedServices();
		setSetting(95, "1");
		return root;
	}

	/** The new-job button's profile screen. */
	private ActivityController<WsJobProfile> newJob(RootViewActivity root) {
		// Each call creates a new job and returns the profile opened for it.
		click(root, R.id.btNewJob);
		return startedActivity(root, WsJobProfile.class);
	}

	private static void select(Activity screen, int id, String item) {
		Spinner spinner = screen.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				// idle() lets the spinner's selection listener run before the next step reads the
				// screen.
				idle();
				return;
			}
		throw new AssertionError("no " + item + " in " + id);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the button that ends the child screen and hands its result to the parent, as Android would. */
	private static void finishTo(Activity parent, ActivityController<? extends Activity> child, int button) {
		// A button of 0 means the child has already finished itself, for example through a menu
		// item or a confirmed dialog.
		if (button != 0)
			click(child.get(), button);
		assertTrue(child.get().isFinishing());
		// The child's result code is handed to the parent with no data intent, and the parent is
		// then driven through its result handling.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), null);
		// The child is then taken through pause, stop and destroy so that its teardown code runs
		// as well.
		child.pause().stop().destroy();
		idle();
	}
}
