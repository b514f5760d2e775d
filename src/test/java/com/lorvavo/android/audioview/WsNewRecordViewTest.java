/*
 * Tests the recorder screen as the job list opens it, with Robolectric's shadow audio in place of
 * real devices: a shared Mic feeds the shadow recorder, and a listener copies every shadow
 * AudioTrack write into the speaker buffer. Helpers drive the screen as a user would. record feeds
 * the mic, taps record, waits until the mic is drained and taps a stop button. play resets the
 * speaker, taps Play and waits for the player to stop. leave hands the finishing screen's result
 * back to the job list. The setup and teardown methods install and remove the static shadow hooks
 * and restore Build.MANUFACTURER, because one test rewrites it.
 */
package com.lorvavo.android.audioview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavo.android.AppTestBase;
import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audio.WsPCMAudioController;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.jobview.WsJobProfile;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.webservice.UploadJobIntentService;
import com.lorvavo.android2.R;
import com.lorvavo.stubs.ScannerApp;
import com.sps.switchled.SwitchLed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/**
 * The recorder screen (WsNewRecordView) as the job list opens it, with Robolectric's audio devices
 * standing in for the microphone (fed by the test) and the speaker (captured by the test).
 */
public class WsNewRecordViewTest extends AppTestBase {
	/**
	 * One microphone serves every recording in a test; each feed replaces what it will give next.
	 */
	private final Mic mic = new Mic();
	/**
	 * Collects the bytes of each track write in order. Access is synchronized on the stream
	 * itself, because the listener writes from the player thread while the test reads.
	 */
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	/** While set, each write to the speaker waits until the track is stopped, as playing in real time would. */
	private volatile boolean slowSpeaker;
	/**
	 * The first "mode/speakerphone" pair the listener saw after the test cleared this to null, for
	 * example MODE_NORMAL + "/true"; later writes leave it alone.
	 */
	private volatile String modeWhilePlaying;
	/**
	 * Runs on each shadow AudioTrack write. It records the route once, appends the data, and then,
	 * with slowSpeaker set, parks in 1 ms steps until the track leaves PLAYING. The wait is capped
	 * at 20 s so a track that never stops cannot hang the test.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		if (modeWhilePlaying == null)
			modeWhilePlaying = am.getMode() + "/" + am.isSpeakerphoneOn();
		synchronized (speaker) {
			speaker.write(data, 0, data.length);
		}
		long end = System.currentTimeMillis() + 20000;
		while (slowSpeaker && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && System.currentTimeMillis() < end)
			LockSupport.parkNanos(1000000);
	};
	/**
	 * Saved in setup so teardown can put back the value that the Philips test overwrites.
	 */
	private String manufacturer;

	/** The microphone: gives what the test fed it, then nothing until fed again. */
	static class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * pos is the next byte to hand out. With the initial empty array, drained() is true from
		 * the start.
		 */
		private byte[] data = new byte[0];
		private int pos;

		/**
		 * Replaces, not appends: any unread bytes of an earlier feed are lost, and reading
		 * restarts at the new array's first byte.
		 */
		synchronized void feed(byte[] pcm) { data = pcm; pos = 0; }

		synchronized boolean drained() { return pos == data.length; }

		@Override
		public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
			synchronized (this) {
				int n = Math.min(size, data.length - pos);
				if (n > 0) {
					System.arraycopy(data, pos, buf, off, n);
					pos += n;
					return n;
				}
			}
			// Once empty it sleeps 2 ms outside the lock and returns 0. This keeps a polling
			// recorder from spinning, and feed or drained are not blocked meanwhile.
			try { Thread.sleep(2); } catch (InterruptedException e) { }
			return 0;
		}
	}

	@Before
	public void devices() {
		manufacturer = Build.MANUFACTURER;
		ShadowAudioRecord.setSourceProvider(record -> mic);
		ShadowAudioTrack.addAudioDataListener(listener);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		SwitchLed.turnOffRedLED();
		SwitchLed.turnOffGreenLED();
	}

	@After
	public void releaseDevices() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
	}

	/**
	 * Seeded, so the same length and seed give the same bytes on every run and different seeds
	 * give different audio.
	 */
	private static byte[] pcm(int length, int seed) {
		byte[] b = new byte[length];
		new Random(seed).nextBytes(b);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/**
	 * Taps New Job on the job list and returns the recorder screen that the tap started.
	 */
	private ActivityController<WsNewRecordView> openNewJob(RootViewActivity root) {
		click(root, R.id.btNewJob);
		return startedActivity(root, WsNewRecordView.class);
	}

	/** A tap on the job's row in the job list's current tab. */
	private ActivityController<WsNewRecordView> openJob(RootViewActivity root, long rowid) {
		ListView list = root.findViewById(R.id.JobListView);
		// Goes through the adapter of the tab now shown, skipping items that are not jobs; a job
		// in another tab ends in the AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof WsTableJob && ((WsTableJob) item).mRowid == rowid) {
				// Clicks with the row's own view and passes i as both position and id, as a tap on
				// that row would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return startedActivity(root, WsNewRecordView.class);
			}
		}
		throw new AssertionError("no row for job " + rowid);
	}

	/** Android's part when the recorder finishes: it goes away and the job list gets its result. */
	private int leave(ActivityController<WsNewRecordView> c, RootViewActivity root) {
		WsNewRecordView rec = c.get();
		// The screen must already have called finish with its result. In these tests the code is 1
		// for draft or back, 2 for send and 3 for delete.
		assertTrue(rec.isFinishing());
		int result = shadowOf(rec).getResultCode();
		// The recorder is torn down before the list receives the result, the order Android uses
		// when the list comes back to the front.
		c.pause().stop().destroy();
		shadowOf(root).receiveResult(rec.getIntent(), result, null);
		idle();
		return result;
	}

	private void record(Activity rec, byte[] pcm, int stopButton) throws Exception {
		// Feeding before the tap means the recorder's first reads already find data.
		mic.feed(pcm);
		click(rec, R.id.btRecording);
		// Waiting until every fed byte is read makes the recorded length exactly the fed length;
		// stopping earlier would cut it short.
		waitFor(mic::drained);
		// stopButton is whichever control ends recording in that test: the record button again, or
		// Play.
		click(rec, stopButton);
	}

	/** Plays from the seek bar's position to the end; returns what the speaker got. */
	private byte[] play(WsNewRecordView rec) throws Exception {
		// Cleared first so the result holds only this playback.
		speaker.reset();
		click(rec, R.id.btPlay);
		waitForPlayerStop(rec);
		synchronized (speaker) {
			return speaker.toByteArray();
		}
	}

	/** Until playing has stopped and the player thread's last report to the screen has run. */
	private static void waitForPlayerStop(WsNewRecordView rec) throws InterruptedException {
		// Both conditions are needed: the record button comes back enabled when playing stops, and
		// the player thread has to be gone so its last update to the screen has landed.
		waitFor(() -> rec.findViewById(R.id.btRecording).isEnabled() && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("AudioRecorder Thread") && t.isAlive()));
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// x is given by the caller and y is the view's vertical middle, with no meta state.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Holds the button down for the given time, as the clock runs. */
	private static void hold(Activity rec, int id, long ms) {
		// Between DOWN and UP the main looper's clock advances in 100 ms steps so timed repeats
		// fire. Times round up to whole steps, so 250 ms runs three steps.
		View b = rec.findViewById(id);
		touch(b, MotionEvent.ACTION_DOWN, 1);
		for (long t = 0; t < ms; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(b, MotionEvent.ACTION_UP, 1);
		// Runs what the UP posted before the caller reads the seek bar.
		idle();
	}

	private static void key(Activity rec, int keyCode) {
		// A full press: down, then up, then idle, so the screen's key handling has run before any
		// check.
		rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		rec.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searches the window's whole view tree, not only the content view.
		return text(a.getWindow().getDecorView(), id);
	}

	private static WsTableJob row(long rowid) {
		WsTableJob job = new WsTableJob();
		job.mRowid = rowid;
		// Hydrate reloads the row from storage. The result is null when that fails or mLocalStatus
		// is negative, which is how the tests check that a job is gone.
		return job.Hydrate() && job.mLocalStatus >= 0 ? job : null;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private void overflow(Activity rec, int item) {
		// Opens the overflow menu, which shows as a popup, and taps the item inside it.
		click(rec, R.id.ActionOverflowParent);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		idle();
	}

	/**
	 * Recording 32000 bytes writes the audio file, its segment file and the row. At 16 bytes per
	 * millisecond (8 kHz, 16-bit mono) that is 2000 ms, shown as 00:02.0.
	 */
	@Test
	public void recordAndStopWritesTheJobAndItsDraftRow() throws Exception {
		RootViewActivity root = startApp();
		ActivityController<WsNewRecordView> c = openNewJob(root);
		WsNewRecordView rec = c.get();
		record(rec, pcm(32000, 1), R.id.btRecording);

		WsTableJob job = rec.m_job;
		File wav = WsAndroidApplication.mWsStorage.getJobWavFile(job);
		assertTrue(wav.getName().endsWith(".wwc"));
		// A 44-byte header followed by every recorded byte.
		assertEquals(44 + 32000, wav.length());
		assertEquals(16, WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(job).length());
		assertEquals(2000, row(job.mRowid).mLength);
		assertEquals("00:02.0", text(rec, R.id.lbAudioTotalLength));

		click(rec, R.id.btBackParent);
		// Back returns 1, and the list then counts one draft with this job in its first row.
		assertEquals(1, leave(c, root));
		assertEquals("1", text(root, R.id.textDraftNo));
		ListView list = root.findViewById(R.id.JobListView);
		assertEquals(job.mRowid, ((WsTableJob) list.getAdapter().getItem(0)).mRowid);
		assertEquals("00:02.0", text(list.getAdapter().getView(0, null, list), R.id.lbJobLength));
	}

	/**
	 * The recorded bytes come back from the speaker exactly, starting from wherever the seek bar
	 * stands. Holds and drags move the bar.
	 */
	@Test
	public void playAndStopGiveBackTheRecordingFromTheSeekBarPosition() throws Exception {
		RootViewActivity root = startApp();
		WsNewRecordView rec = openNewJob(root).get();
		byte[] in = pcm(48000, 2);
		record(rec, in, R.id.btRecording);
		WsSeekBar bar = rec.findViewById(R.id.positionSeek);
		assertEquals(3000, bar.getProgress());
		byte[] onDisk = Files.readAllBytes(WsAndroidApplication.mWsStorage.getJobWavFile(rec.m_job).toPath());
		// The stored data differs from the recorded bytes, yet playback gives the recorded bytes
		// back, so playback restores them.
		assertFalse(Arrays.equals(in, Arrays.copyOfRange(onDisk, 44, onDisk.length)));

		// at the end, play starts again from the beginning
		assertArrayEquals(in, play(rec));
		assertEquals(3000, bar.getProgress());

		// Holding rewind for 300 ms moves 3000 to 1000; holding forward for 200 ms then moves 1000
		// to 2000.
		hold(rec, R.id.btRewind, 300);
		assertEquals(1000, bar.getProgress());
		hold(rec, R.id.btForward, 200);
		assertEquals(2000, bar.getProgress());
		touch(bar, MotionEvent.ACTION_DOWN, 100);
		// The drag treats width minus 60 as the track, so a sixth of it is a sixth of 3000 ms:
		// 2000 − 500 = 1500.
		touch(bar, MotionEvent.ACTION_MOVE, 100 - (bar.getWidth() - 60) / 6f);
		touch(bar, MotionEvent.ACTION_UP, 100 - (bar.getWidth() - 60) / 6f);
		idle();
		assertEquals(1500, bar.getProgress());
		// 1500 ms × 16 bytes per ms = byte 24000 of the recording.
		int from = 1500 * 16;
		assertArrayEquals(Arrays.copyOfRange(in, from, in.length), play(rec));

		hold(rec, R.id.btRewind, 400);
		// With a slow speaker, the second Play tap lands while the first buffer is still playing,
		// so it stops playback partway.
		slowSpeaker = true;
		speaker.reset();
		click(rec, R.id.btPlay);
		waitFor(() -> speaker.size() > 0);
		click(rec, R.id.btPlay);
		waitForPlayerStop(rec);
		byte[] out = speaker.toByteArray();
		assertTrue(out.length < in.length);
		// the bar stops where the player stopped reading: what was played, or a buffer read but not yet played
		int buffer = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		assertTrue(bar.getProgress() == out.length / 16 || bar.getProgress() == (out.length + buffer) / 16);
		assertArrayEquals(Arrays.copyOf(in, out.length), out);
	}

	/**
	 * Overwrite replaces from the bar position; insert pushes the rest later. The spliced audio
	 * reads back the same after the job is closed and reopened.
	 */
	@Test
	public void insertAndOverwriteSpliceTheAudioAndSurviveReopening() throws Exception {
		RootViewActivity root = startApp();
		ActivityController<WsNewRecordView> c = openNewJob(root);
		WsNewRecordView rec = c.get();
		WsSeekBar bar = rec.findViewById(R.id.positionSeek);
		// a is 2000 ms, d is 1500 ms, and b is 8002 bytes, just over 500 ms.
		byte[] a = pcm(32000, 3), d = pcm(24000, 4), b = pcm(8002, 5);
		record(rec, a, R.id.btRecording);

		// overwrite from 1 s: only what runs past the end adds to the length
		assertEquals("Overwrite", text(rec, R.id.lbInsert));
		hold(rec, R.id.btRewind, 200);
		record(rec, d, R.id.btRecording);
		// d, written from 1000 ms, ends at 1000 + 1500 = 2500 ms, past a's 2000 ms end.
		assertEquals(2500, rec.m_job.mLength);
		assertEquals(2500, bar.getProgress());

		// insert at 1.5 s: the length grows by what was recorded
		click(rec, R.id.btInsertParent);
		assertEquals("Insert", text(rec, R.id.lbInsert));
		// Rewinding 200 ms from 2500 puts the insert point at 1500 ms.
		hold(rec, R.id.btRewind, 200);
		record(rec, b, R.id.btPlay);
		// 32000 + 8000 + 8002 bytes = 48002. By integer division that is 3000 ms.
		assertEquals(48002 * 1000 / 16000, rec.m_job.mLength);
		// The first 1 s of a, then d up to 1.5 s, then all of b, then the rest of d, which the
		// insert pushed later.
		byte[] spliced = concat(Arrays.copyOf(a, 16000), Arrays.copyOf(d, 8000), b, Arrays.copyOfRange(d, 8000, 24000));
		hold(rec, R.id.btRewind, 400);
		assertArrayEquals(spliced, play(rec));

		long rowid = rec.m_job.mRowid;
		click(rec, R.id.btBackParent);
		leave(c, root);
		rec = openJob(root, rowid).get();
		assertEquals("00:03.0", text(rec, R.id.lbAudioTotalLength));
		assertArrayEquals(spliced, play(rec));
	}

	/**
	 * Each tap on the speaker control flips the route. The icon, the AudioManager mode, the
	 * speakerphone flag and the route seen during playback all have to agree.
	 */
	@Test
	public void speakerAndHeadphoneSetTheAudioRoute() throws Exception {
		RootViewActivity root = startApp();
		WsNewRecordView rec = openNewJob(root).get();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		record(rec, pcm(16000, 6), R.id.btRecording);

		click(rec, R.id.btSpeakerParent);
		assertEquals(R.drawable.new_headphone, shadowOf(((ImageView) rec.findViewById(R.id.btSpeaker)).getDrawable()).getCreatedFromResId());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertFalse(am.isSpeakerphoneOn());
		modeWhilePlaying = null;
		play(rec);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION + "/false", modeWhilePlaying);

		click(rec, R.id.btSpeakerParent);
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		modeWhilePlaying = null;
		play(rec);
		assertEquals(AudioManager.MODE_NORMAL + "/true", modeWhilePlaying);
		// the streams that recording muted (setting 85 is on) are all back
		for (int stream : new int[] {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
				AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL})
			assertFalse(am.isStreamMute(stream));
	}

	/**
	 * Clearing the static key before the first run and again before playback means the audio is
	 * read back without anything carried over in this process.
	 */
	@Test
	public void aJobsAudioPlaysBackInTheNextRunOfTheApp() throws Exception {
		WsPCMAudioController.m_audioKey = null;
		RootViewActivity root = startApp();
		ActivityController<WsNewRecordView> c = openNewJob(root);
		byte[] in = pcm(16000, 11);
		record(c.get(), in, R.id.btRecording);
		long rowid = c.get().m_job.mRowid;
		click(c.get(), R.id.btBackParent);
		leave(c, root);
		// a new process has none of this one's statics, the audio key among them
		WsPCMAudioController.m_audioKey = null;
		assertArrayEquals(in, play(openJob(root, rowid).get()));
	}

	@Test
	public void aRecorderDestroyedAfterTheNextOneOpensLeavesItsAudio() throws Exception {
		RootViewActivity root = startApp();
		ActivityController<WsNewRecordView> first = openNewJob(root);
		click(first.get(), R.id.btBackParent);
		first.pause().stop();
		// Android destroys a finished screen only once the next one is idle
		WsNewRecordView rec = openNewJob(root).get();
		first.destroy();
		record(rec, pcm(16000, 12), R.id.btRecording);
		assertEquals(1000, rec.m_job.mLength);
	}

	@Test
	public void recordTapWhenTheAudioFileCannotBeOpenedRecordsNothing() throws Exception {
		RootViewActivity root = startApp();
		WsNewRecordView rec = openNewJob(root).get();
		File wav = WsAndroidApplication.mWsStorage.getJobWavFile(rec.m_job);
		// Replacing the audio file with a directory makes it impossible to open. The tap must then
		// leave Play enabled and the length at zero.
		assertTrue(wav.delete() && wav.mkdir());
		click(rec, R.id.btRecording);
		assertTrue(rec.findViewById(R.id.btPlay).isEnabled());
		assertEquals(0, rec.m_job.mLength);
	}

	/**
	 * Settings 77, 10 and 20 make the subject field a numeric key field. Turning 77 off while the
	 * screen is stopped must bring back the text Subject field on the same EditText after restart
	 * and resume.
	 */
	@Test
	public void theSubjectTakesTextAgainAfterANumericKeyField() throws Exception {
		RootViewActivity root = startOnline();
		setSetting(77, "1");
		setSetting(10, "2");
		setSetting(20, "2");
		ActivityController<WsNewRecordView> c = openNewJob(root);
		EditText field = c.get().findViewById(R.id.editSubject);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		// the key field is switched off while the screen is in the background
		setSetting(77, "0");
		c.pause().stop();
		c.restart();
		c.resume();
		idle();
		assertEquals("Subject", text(c.get(), R.id.lbSubject));
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
	}

	@Test
	public void philipsKeysDriveRewindPlayAndRecordWithTheLeds() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Philips");
		RootViewActivity root = startApp();
		WsNewRecordView rec = openNewJob(root).get();
		WsSeekBar bar = rec.findViewById(R.id.positionSeek);
		byte[] a = pcm(32000, 7);
		mic.feed(a);
		key(rec, KeyEvent.KEYCODE_F4);
		assertTrue(SwitchLed.redOn.get());
		assertFalse(SwitchLed.greenOn.get());
		waitFor(mic::drained);
		key(rec, KeyEvent.KEYCODE_F4);
		assertFalse(SwitchLed.redOn.get());
		assertEquals(2000, rec.m_job.mLength);

		key(rec, KeyEvent.KEYCODE_F1);
		// Two 100 ms steps move the bar back from 2000 to 1000 ms.
		for (int t = 0; t < 200; t += 100)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1000, bar.getProgress());
		speaker.reset();
		key(rec, KeyEvent.KEYCODE_F2);
		waitForPlayerStop(rec);
		// Playback from 1000 ms is the second half of a, from byte 16000.
		assertArrayEquals(Arrays.copyOfRange(a, 16000, 32000), speaker.toByteArray());

		click(rec, R.id.btInsertParent);
		mic.feed(pcm(1600, 8));
		key(rec, KeyEvent.KEYCODE_F4);
		assertTrue(SwitchLed.greenOn.get());
		assertFalse(SwitchLed.redOn.get());
		waitFor(mic::drained);
		key(rec, KeyEvent.KEYCODE_F3);
		assertFalse(SwitchLed.greenOn.get());
		// 1600 inserted bytes are 100 ms, so 2000 grows to 2100.
		assertEquals(2100, rec.m_job.mLength);
	}

	@Test
	public void overflowDraftDeleteAndProfile() throws Exception {
		RootViewActivity root = startApp();
		// Draft keeps a job with audio (result 1) and deletes an empty one
		ActivityController<WsNewRecordView> c = openNewJob(root);
		WsTableJob empty = c.get().m_job;
		overflow(c.get(), R.id.action_jobDraft);
		assertEquals(1, leave(c, root));
		assertNull(row(empty.mRowid));
		assertEquals("0", text(root, R.id.textDraftNo));

		c = openNewJob(root);
		record(c.get(), pcm(16000, 9), R.id.btRecording);
		WsTableJob job = c.get().m_job;
		overflow(c.get(), R.id.action_jobDraft);
		assertEquals(1, leave(c, root));
		assertEquals(1000, row(job.mRowid).mLength);
		assertEquals("1", text(root, R.id.textDraftNo));

		// Delete asks first when setting 60 is on; the files and the row go, result 3
		c = openJob(root, job.mRowid);
		setSetting(60, "1");
		File wav = WsAndroidApplication.mWsStorage.getJobWavFile(job);
		File spm = WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(job);
		overflow(c.get(), R.id.action_delete);
		assertEquals("Delete current job.", message(dialog()));
		assertFalse(c.get().isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, leave(c, root));
		assertFalse(wav.exists() || spm.exists());
		assertNull(row(job.mRowid));
		assertEquals("0", text(root, R.id.textDraftNo));
		setSetting(60, "0");
		c = openNewJob(root);
		overflow(c.get(), R.id.action_delete);
		assertEquals(3, leave(c, root));

		// Profile opens the job profile on this job, and its edits show on the recorder on the return
		c = openNewJob(root);
		((EditText) c.get().findViewById(R.id.editSubject)).setText("site visit");
		overflow(c.get(), R.id.action_jobprofile);
		// The recorder is paused and stopped before the profile screen runs, as it would be when
		// the profile screen covers it.
		c.pause().stop();
		ActivityController<WsJobProfile> profile = startedActivity(c.get(), WsJobProfile.class);
		assertEquals(c.get().m_job, ((WsAndroidApplication) profile.get().getApplication()).mJob);
		((EditText) profile.get().findViewById(R.id.editJobProfileNotes)).setText("site visit, Tuesday");
		click(profile.get(), R.id.btJobProfileBack);
		profile.pause();
		// restart, then the result, then resume: Android delivers an activity result before
		// onResume.
		c.restart();
		shadowOf(c.get()).receiveResult(profile.getIntent(), shadowOf(profile.get()).getResultCode(), null);
		c.resume();
		idle();
		assertEquals("site visit, Tuesday", text(c.get(), R.id.editSubject));
		assertEquals("site visit, Tuesday", c.get().m_job.mNotes);
	}

	@Test
	public void jobTypeAndKeyFieldWithTheBarcodeScanner() throws Exception {
		ScannerApp.install(app);
		RootViewActivity root = startOnline();
		setSetting(77, "1");
		setSetting(10, "2");
		setSetting(20, "2");

		// Clinic Note's key field is its numeric user field 2, MRN
		ActivityController<WsNewRecordView> c = openNewJob(root);
		WsNewRecordView rec = c.get();
		Spinner types = rec.findViewById(R.id.spinnerJobType);
		EditText field = rec.findViewById(R.id.editSubject);
		assertEquals("Clinic Note", types.getSelectedItem().toString());
		assertEquals("MRN", text(rec, R.id.lbSubject));
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
		field.setText("12345678");

		// Letter's is its text user field 1, Recipient
		types.setSelection(1);
		idle();
		assertEquals(1, rec.m_job.getJobType());
		assertEquals("Recipient", text(rec, R.id.lbSubject));
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
		assertEquals(40, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());

		// the scanner app fills it
		field.showContextMenu();
		ListView items = dialog().getListView();
		assertEquals("Scan barcode", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		idle();
		Intent scan = shadowOf(rec).getNextStartedActivityForResult().intent;
		assertEquals(ScannerApp.SCAN, scan.getAction());
		c.pause().stop();
		c.restart();
		// ScannerApp.scanned builds the reply data that the scanner app would return with
		// RESULT_OK.
		shadowOf(rec).receiveResult(scan, Activity.RESULT_OK, ScannerApp.scanned("Acme Ltd"));
		c.resume();
		idle();
		assertEquals("Acme Ltd", field.getText().toString());
		click(rec, R.id.btBackParent);
		leave(c, root);
		WsTableJob saved = row(rec.m_job.mRowid);
		assertEquals(1, saved.getJobType());
		assertEquals("Acme Ltd", saved.mUsers[0]);
		assertEquals("12345678", saved.mUsers[1]);

		// with setting 77 off it is the subject, kept in the notes
		setSetting(77, "0");
		c = openJob(root, saved.mRowid);
		rec = c.get();
		assertEquals("Subject", text(rec, R.id.lbSubject));
		((EditText) rec.findViewById(R.id.editSubject)).setText("call back ");
		click(rec, R.id.btBackParent);
		leave(c, root);
		// Stored without the trailing space that was typed.
		assertEquals("call back", row(saved.mRowid).mNotes);
	}

	@Test
	public void sendChecksTheJobThenQueuesItForUpload() throws Exception {
		RootViewActivity root = startOnline();
		setSetting(1022, "1");
		setSetting(70, "1");
		setSetting(77, "1");
		ActivityController<WsNewRecordView> c = openNewJob(root);
		WsNewRecordView rec = c.get();
		EditText field = rec.findViewById(R.id.editSubject);
		assertEquals(40, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());

		// Letter's user fields are mandatory and empty
		click(rec, R.id.btsendParent);
		assertEquals("Some user fields do not have value. Please use Job Profile screen to populate all mandatory fields.", message(dialog()));
		dialog().dismiss();
		// Memo has none, but there is no audio yet
		((Spinner) rec.findViewById(R.id.spinnerJobType)).setSelection(1);
		idle();
		assertEquals(3, rec.m_job.getJobType());
		assertEquals(0, field.getFilters().length); // the subject, which has no length limit
		click(rec, R.id.btsendParent);
		assertEquals("No dictation has been recorded.", message(dialog()));
		dialog().dismiss();

		record(rec, pcm(48000, 10), R.id.btRecording);
		while (shadowOf(app).getNextStartedService() != null) ;
		click(rec, R.id.btsendParent);
		assertEquals("Send current job.", message(dialog()));
		assertFalse(rec.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, leave(c, root));
		assertEquals(1, row(rec.m_job.mRowid).mLocalStatus);
		assertEquals("0", text(root, R.id.textDraftNo));
		assertEquals("1", text(root, R.id.textOutboxNo));
		assertEquals(UploadJobIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
