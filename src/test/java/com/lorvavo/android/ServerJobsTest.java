/*
 * Runs the app's server work end to end against DictationServerStub: chunked upload of recorded
 * audio and its resume, sync of tables, settings and sent jobs, network checks, the lock screen's
 * password check, server search and the untrusted-certificate question over https. record feeds a
 * fixed PCM buffer to the recorder through a ShadowAudioRecord source; the job is then sent and
 * runStartedServices runs the upload service to its end. The server can be stopped, made to fail
 * after some requests or never answer, and counts requests by name, which shows what was sent
 * again. Results are read from the app's tables, its statics and the latest toast.
 */
package com.lorvavo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.android.audioview.WsNewRecordView;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.setting.WsSetting;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.view.SearchJobList;
import com.lorvavo.android.webservice.UploadJobIntentService;
import com.lorvavo.android2.R;
import com.lorvavo.stubs.DictationServerStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs that talk to the dictation server, run from the app's screens against its stand-in. */
public class ServerJobsTest extends AppTestBase {

	@After
	public void clearAudioSource() {
		// The audio source is a static of the shadow, so it is cleared to keep one test's PCM out
		// of the next.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordedJobGoesUpInChunksResumesAfterAnOutageAndLandsInSent() throws Exception {
		RootViewActivity root = startOnline();
		byte[] pcm = pcm(300000); // 9.4 s at 16 kHz: two chunks of the 262144-byte buffer
		WsNewRecordView recorder = record(root, pcm);
		server.goDownAfter("UploadiPhoneAudioFile", 1); // the second chunk finds the server down
		click(recorder, R.id.btsendParent);
		runStartedServices();
		// The failed chunk leaves the job in Outbox, not Draft.
		assertEquals(1, WsAndroidDbAdapter.getJobOutbox().size());
		// 300044 is the 300000 PCM bytes plus a 44-byte WAV header, and 262144 / 300044 × 0.9 ≈
		// 0.786, shown as 78%.
		click(root, R.id.btOutbox);
		assertEquals("78%", text(row(root, 0), R.id.lbUploadPercentage)); // 262144 of 300044 bytes, scaled by 0.9

		// Clears the failure, so the pull-to-refresh sync finishes the upload.
		server.goDownAfter(null, 0);
		pullToRefresh(root);
		assertEquals(0, WsAndroidDbAdapter.getJobOutbox().size());
		WsTableJob sent = WsAndroidDbAdapter.getJobSent().get(0);
		// The job number the app stored is the one the server gave its newest job.
		assertEquals(String.valueOf(sent.mJobNumber), server.jobs().get(server.jobs().size() - 1).get("j_jnumber"));
		byte[] wav = server.audioOf(sent.mJobNumber);
		// The server's file is a WAV: RIFF first, then the PCM unchanged after the 44-byte header.
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
		assertEquals(3, server.requests("UploadiPhoneAudioFile")); // the resume sent only the second chunk again
		assertEquals(1, server.requests("UploadNewJobRecord3"));
		assertEquals(2, wav[32] | wav[33] << 8); // block align of 16-bit mono
	}

	@Test
	public void outboxJobWhoseAudioIsGoneNeitherHidesTheOthersNorStaysStuck() throws Exception {
		RootViewActivity root = startOnline();
		server.stop(); // both jobs are sent while the server is down
		click(record(root, pcm(40000)), R.id.btsendParent); // older job, sent from the recorder
		click(record(root, pcm(40000)), R.id.btBackParent); // newer job (user fields empty, not mandatory), a draft...
		// Runs the fragment transactions queued so far, so the Draft list reflects the new job
		// before it is used.
		root.getSupportFragmentManager().executePendingTransactions();
		click(root, R.id.btDraft);
		ListView list = root.findViewById(R.id.JobListView);
		list.getOnItemLongClickListener().onItemLongClick(list, row(root, 0), 0, 0);
		root.getSupportFragmentManager().executePendingTransactions();
		click(root, R.id.llSend); // ...then sent from the list's edit mode
		runStartedServices();
		assertEquals(2, WsAndroidDbAdapter.getJobOutbox().size());
		WsTableJob newer = WsAndroidDbAdapter.getJobOutbox().get(0);
		// The newer Outbox job loses both its segment info file and its WAV file, so it has no
		// audio left to upload.
		assertTrue(WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(newer).delete());
		assertTrue(WsAndroidApplication.mWsStorage.getJobWavFile(newer).delete());

		// the app starts again in a new process, with the server up, and loads both outbox jobs
		rootController.pause().stop().destroy();
		// Closing the database and resetting the statics leave nothing of the first run but what
		// is stored.
		app.CloseDB();
		resetStatics();
		startServer(false);
		root = startApp();
		assertEquals("2", text(root, R.id.textOutboxNo));
		// The start's upload sends the job that has audio and returns the other to Draft, leaving
		// Outbox empty.
		runStartedServices();
		assertEquals(1, WsAndroidDbAdapter.getJobSent().size());
		assertEquals(1, WsAndroidDbAdapter.getJobDraft().size()); // the job without audio is back in Draft
		assertEquals(0, WsAndroidDbAdapter.getJobOutbox().size());
	}

	@Test
	public void jobUnderOneSecondAtItsFilesOwnRateIsRefusedAtUploadAndStaysADraft() throws Exception {
		RootViewActivity root = startOnline();
		setSetting(80, "1"); // Medium, 11025 Hz
		click(record(root, pcm(17640)), R.id.btBackParent); // 0.8 s, a draft sent from the list
		root.getSupportFragmentManager().executePendingTransactions();
		click(root, R.id.btDraft);
		ListView list = root.findViewById(R.id.JobListView);
		list.getOnItemLongClickListener().onItemLongClick(list, row(root, 0), 0, 0);
		root.getSupportFragmentManager().executePendingTransactions();
		click(root, R.id.llSend);
		runStartedServices();
		// 17640 bytes of 16-bit mono at 11025 Hz are 8820 samples, 0.8 s; under one second the job
		// is never announced to the server and stays a draft of 800 ms.
		assertEquals(0, server.requests("UploadNewJobRecord3"));
		assertEquals(800, WsAndroidDbAdapter.getJobDraft().get(0).mLength);
	}

	@Test
	public void newJobAfterTheStartsSyncTakesADepartmentTheServerHas() throws Exception {
		// the server lacks department 1, the fresh database's default
		File data = File.createTempFile("server-data", ".txt");
		// A copy of the server data without its General line, department 1.
		Files.writeString(data.toPath(), Files.readString(Path.of("stubs/server-data.txt")).replace("1  | General\n", ""));
		server = DictationServerStub.start(data, false);
		RootViewActivity root = startApp();
		runStartedServices();
		click(root, R.id.btNewJob);
		// After the start's sync a new job takes department 2, not the missing 1.
		assertEquals(2, startedActivity(root, WsNewRecordView.class).get().m_job.mDept);
	}

	@Test
	public void pullToRefreshAndTheReturnFromSettingsSyncTablesSettingsAndSentJobs() throws Exception {
		startServer(false);
		RootViewActivity root = startApp();
		// Started services are taken off the queue without being run, so nothing syncs until the
		// pull.
		while (shadowOf(app).getNextStartedService() != null)
			; // no sync at the start
		assertFalse(WsAndroidApplication.IsOnLine());
		pullToRefresh(root);

		// The sync marks the app online, and the online indicator's drawable follows.
		assertTrue(WsAndroidApplication.IsOnLine());
		assertEquals(R.drawable.onlineindicator_on,
				shadowOf(root.findViewById(R.id.vOnline).getBackground()).getCreatedFromResId());
		List<String> depts = new ArrayList<>();
		WsAndroidDbAdapter.getDept().forEach(d -> depts.add(d.mDeptID + " " + d.mDeptDesc));
		assertEquals("[1 General, 2 Radiology, 3 Legal & Contracts]", depts.toString());
		WsTableJobType clinic = WsAndroidDbAdapter.getWsTableJobType(2);
		assertEquals("Clinic Note 2 Patient MRN T 8", clinic.mJobTypeDesc + " " + clinic.mReviewF + " "
				+ clinic.mUserDesc[0] + " " + clinic.mUserDesc[1] + " " + clinic.mUserType[1] + " " + clinic.mUserLength[1]);
		List<String> trans = new ArrayList<>();
		WsAndroidDbAdapter.getAllTrans().forEach(t -> trans.add(t.mTID + " " + t.mSurname + "," + t.mFname));
		assertTrue(trans.toString(), trans.containsAll(List.of("11 Smith,Anna", "12 Jones,Brian", "13 Lee,Carol")));
		assertEquals(6, WsAndroidDbAdapter.getDeptType().size());
		assertEquals(4, WsAndroidDbAdapter.getTrangrpm().size());
		StringBuilder settings = new StringBuilder();
		// Settings the sync wrote from the server, among them the author's name in 100 and setting
		// 108 at 3, which makes the live timeout 15.
		for (int id : new int[] {100, 1001, 1002, 1003, 1004, 1005, 1006, 1008, 30, 1011, 108, 1020, 80, 1024, 1025, 1022, 1023})
			settings.append(id).append('=').append(WsAndroidDbAdapter.getWsTableSetting(id).mSettingValue).append(' ');
		assertEquals("100=Dr John Doe 1001=1 1002=1 1003=2 1004=2 1005=13 1006=11 1008=0 30=13 1011=3 108=3 "
				+ "1020=2 80=2 1024=0 1025=0 1022=0 1023=0", settings.toString().trim());
		assertEquals(15, WsAndroidApplication.mScreenLogonTimeOut.get());

		// a sent job takes what the server's typist did to it at the next sync, here on the return from settings
		click(record(root, pcm(40000)), R.id.btsendParent);
		runStartedServices();
		WsTableJob sent = WsAndroidDbAdapter.getJobSent().get(0);
		// The server's copy of the job changes as a typist would change it: status 11 and typed
		// text.
		server.updateJob(sent.mJobNumber, "status", "11");
		server.updateJob(sent.mJobNumber, "job_text", "Typed.");
		WsSetting setting = openSettings(root);
		click(setting, R.id.btCancelParent);
		// Even a cancelled return from settings starts a sync, which brings the server's status
		// and text into the sent job.
		shadowOf(root).receiveResult(setting.getIntent(), Activity.RESULT_CANCELED, null);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
		click(root, R.id.btSent);
		// Status 11 shows as Completed, and the job's SR text makes the row's srText view visible.
		assertEquals("Completed", text(row(root, 0), R.id.jobStatusLabel));
		assertEquals("Typed.", sent.mSRtext);
		assertEquals(View.VISIBLE, row(root, 0).findViewById(R.id.srText).getVisibility());
	}

	@Test
	public void checkNetworkConnectionTellsAGoodLoginAWrongPasswordAndNoServer() throws Exception {
		RootViewActivity root = startOnline();
		WsSetting setting = openSettings(root);
		assertEquals("Network connection is OK.", checkNetwork(setting));
		// The password field is found by the text it shows, the stored password, and changed to a
		// wrong one before checking again.
		editWithText(setting, AUTHOR_PASSWORD).setText("wrong");
		assertEquals("The userID or password is incorrect.", checkNetwork(setting));
		server.stop();
		// With the server gone the check fails and the app goes offline.
		assertTrue(checkNetwork(setting).endsWith("WsPPCServer is not available!"));
		assertFalse(WsAndroidApplication.IsOnLine());
	}

	@Test
	public void checkNetworkConnectionGivesUpOnAServerThatNeverAnswers() throws Exception {
		RootViewActivity root = startOnline();
		WsSetting setting = openSettings(root);
		server.neverAnswer("CheckNetworkConnection");
		int toasts = ShadowToast.shownToastCount();
		click(setting, R.id.button_check_network);
		Thread.sleep(20000); // the app waits 20 seconds for an answer
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("WsPPCServer is not available!"));
	}

	@Test
	public void lockScreenAsksTheServerAndFallsBackToTheStoredPasswordWhenItIsDown() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the lock screen's sound
		RootViewActivity root = startOnline(); // the server's inactivity timeout: 15 minutes
		setSetting(102, "old44"); // the password was changed on the server since it was stored here

		// While the server is up the lock asks it, so the stored old44 fails and the server's
		// password succeeds and replaces the stored one.
		assertFalse(unlock("old44"));
		assertEquals(View.VISIBLE, RootViewActivity.m_autoLockDialog.findViewById(R.id.lbMessage).getVisibility());
		assertTrue(unlock(AUTHOR_PASSWORD));
		assertEquals(AUTHOR_PASSWORD, WsAndroidDbAdapter.getWsTableSetting(102).mSettingValue);

		// With the server down, only the stored password, now the right one, opens the lock.
		server.stop();
		assertFalse(unlock("dictate45"));
		assertTrue(unlock(AUTHOR_PASSWORD));
	}

	@Test
	public void searchFindsTheServersJobsByFieldAndAuthor() throws Exception {
		RootViewActivity root = startOnline();
		click(root, R.id.btSearchParent);
		SearchJobList search = startedActivity(root, SearchJobList.class).get();
		// The search ignores case, and a trailing " a" widens it from the author's own jobs to
		// every author's.
		assertEquals("[901 Archer, Tom knee follow-up]", search(search, "KNEE"));
		assertEquals("[]", search(search, "renewal")); // the author's own jobs only
		assertEquals("[902 Acme Ltd contract renewal]", search(search, "renewal a")); // all authors
		assertEquals(5, WsAndroidDbAdapter.getJobSearch().get(0).mJobStatus);
	}

	@Test
	public void httpsWithASelfSignedCertificateAsksAndOnlyAllowLetsTheSyncThrough() throws Exception {
		startServer(true);
		RootViewActivity root = startApp();
		// The sync is started but not waited for, so its question can be answered while it waits.
		ServiceController<UploadJobIntentService> sync = startNextService();
		AlertDialog question = untrustedQuestion();
		assertEquals("This connection is untrusted", shadowOf(question).getTitle().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Don't allow
		waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
		runStartedServices();
		assertFalse(WsAndroidApplication.IsOnLine());
		// Refusing ends the sync before it asks for the user info.
		assertEquals(0, server.requests("GetUserInfo"));

		WsSetting setting = openSettings(root);
		int toasts = ShadowToast.shownToastCount();
		click(setting, R.id.button_check_network); // starts afresh: asks again
		untrustedQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Allow
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Network connection is OK.", ShadowToast.getTextOfLatestToast());
		runStartedServices();
		assertTrue(WsAndroidApplication.IsOnLine());
		// After Allow, the next sync gets through and stores the author's name.
		assertEquals(1, server.requests("GetUserInfo"));
		assertEquals("Dr John Doe", WsAndroidDbAdapter.getWsTableSetting(100).mSettingValue);
	}

	@Test
	public void aSyncAndTheSettingsCheckAskingAtOnceBothGoOnAfterOneAllow() throws Exception {
		startServer(true);
		RootViewActivity root = startApp();
		WsSetting setting = openSettings(root);
		// The sync asks from its service thread while the settings check is still to come.
		ServiceController<UploadJobIntentService> sync = startNextService();
		// the main looper is not run until both have asked, so neither question is built yet
		waitingForTheQuestion(1);
		int toasts = ShadowToast.shownToastCount();
		setting.findViewById(R.id.button_check_network).performClick();
		waitingForTheQuestion(2);
		untrustedQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Allow, once
		waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
		waitFor(() -> ShadowToast.shownToastCount() >= toasts + 2); // the asking check and the one started again
		assertEquals("Network connection is OK.", ShadowToast.getTextOfLatestToast());
		runStartedServices();
		assertTrue(WsAndroidApplication.IsOnLine());
	}

	// ---------------------------------------------------------------- helpers

	private static byte[] pcm(int length) {
		// A byte pattern that does not simply repeat every 256 bytes: byte i is (7i + i/251) mod
		// 256, so i = 251 gives 1758 mod 256 = 222.
		byte[] pcm = new byte[length];
		for (int i = 0; i < length; i++)
			pcm[i] = (byte) (i * 7 + i / 251);
		return pcm;
	}

	/** Records the PCM through the recorder screen, opened from the job list's new-job button. */
	private WsNewRecordView record(RootViewActivity root, byte[] pcm) throws Exception {
		// The recorder needs the audio permission granted before it starts.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read hands out the next slice of the buffer, at most size bytes; once all
				// is fed it sleeps 2 ms and returns 0, so the recording thread keeps polling
				// without data.
				int n = Math.min(size, pcm.length - fed.get());
				if (n <= 0) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return 0;
				}
				System.arraycopy(pcm, fed.get(), data, offset, n);
				fed.addAndGet(n);
				return n;
			}
		});
		click(root, R.id.btNewJob);
		WsNewRecordView recorder = startedActivity(root, WsNewRecordView.class).get();
		// The first tap starts recording; the second, after every byte has been read, stops it.
		click(recorder, R.id.btRecording);
		waitFor(() -> fed.get() == pcm.length);
		click(recorder, R.id.btRecording);
		return recorder;
	}

	private void pullToRefresh(RootViewActivity root) throws Exception {
		// SwipeRefreshLayout keeps its listener private, so it is read by reflection and called as
		// a pull would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipe_container))).onRefresh();
		// Runs work posted for the next 10 ms, then waits for the sync service the refresh asks
		// for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedServices();
	}

	/**
	 * Builds and starts the next started service without waiting for it to stop.
	 */
	private ServiceController<UploadJobIntentService> startNextService() {
		return Robolectric.buildService(UploadJobIntentService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	private static AlertDialog untrustedQuestion() throws InterruptedException {
		// The question dialog is kept in a static of RootViewActivity once it is built on the main
		// looper.
		waitFor(() -> RootViewActivity.m_allowUntructCertificateDialog != null);
		return RootViewActivity.m_allowUntructCertificateDialog;
	}

	/** Waits, without running the main looper, until that many threads wait for the certificate question's answer. */
	private static void waitingForTheQuestion(int threads) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Counts live threads whose stack holds CheckIfNeedToShowUntructdialog, for at most 20
		// seconds.
		while (Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getMethodName().equals("CheckIfNeedToShowUntructdialog"))).count() < threads) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	private WsSetting openSettings(RootViewActivity root) {
		// Taps Settings in the overflow popup and builds the started screen; the root is not
		// paused first.
		click(root, R.id.ActionOverflowParent);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_setting).performClick();
		return startedActivity(root, WsSetting.class).get();
	}

	private static String checkNetwork(WsSetting setting) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		click(setting, R.id.button_check_network);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Locks the screen as 16 minutes without use do, types the password and presses Unlock: is it open again? */
	private boolean unlock(String password) {
		if (RootViewActivity.m_autoLockDialog == null) {
			// Sixteen minutes without use passes the server's 15 minute timeout, and the pause and
			// resume make the root check it.
			WsAndroidApplication.mLastActivityTime.set(System.currentTimeMillis() - 16 * 60000);
			rootController.pause().resume();
			idle();
		}
		AutoLockDialog lock = RootViewActivity.m_autoLockDialog;
		assertNotNull(lock);
		((EditText) lock.findViewById(R.id.password_edit)).setText(password);
		lock.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// An unlock clears the static dialog, so null means the screen opened.
		return RootViewActivity.m_autoLockDialog == null;
	}

	/** Searches as the search field's Search key does; the results as "number user1 notes". */
	private static String search(SearchJobList search, String text) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		EditText field = search.findViewById(R.id.editSubject);
		field.setText(text);
		// The Search key's editor action, not the Go button, starts this search; the results are
		// read from the search table, not the list.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		List<String> found = new ArrayList<>();
		for (WsTableJob job : WsAndroidDbAdapter.getJobSearch())
			found.add(job.mJobNumber + " " + job.mUsers[0] + " " + job.mNotes);
		return found.toString();
	}

	private static View row(RootViewActivity root, int position) {
		// Builds the row from the adapter, so it exists whether or not the list has laid it out.
		ListView list = root.findViewById(R.id.JobListView);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static EditText editWithText(Activity activity, String value) {
		// A breadth-first walk over the window's views, adding children to the list while it is
		// scanned.
		List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof EditText && value.equals(((EditText) v).getText().toString()))
				return (EditText) v;
			if (v instanceof ViewGroup)
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
					views.add(((ViewGroup) v).getChildAt(c));
		}
		throw new AssertionError("no field showing " + value);
	}
}
