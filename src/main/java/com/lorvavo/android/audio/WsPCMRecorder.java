/*
 * Captures 16-bit mono microphone PCM with AudioRecord and streams it into mPCMSegFile on a
 * dedicated writer thread. startRecording first ends any earlier session, then builds the recorder
 * at mPCMSegFile.mSampleRate and waits for it to report the recording state before it sets
 * isRecording and starts the thread. The thread reads while isRecording is set. As it exits it
 * releases the recorder, calls mPCMSegFile.stopRecording and posts m_updateStatus, so the
 * controller's RecordCompletedCallBack runs on m_handler's thread. Periodic position notifications
 * turn the frame count into an elapsed-time total for mPCMAudioController.
 */
package com.lorvavo.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class WsPCMRecorder implements AudioRecord.OnRecordPositionUpdateListener {
	private AudioRecord recorder = null;
	/**
	 * Four times the device minimum, and also the size of the writer's array and of each read; for
	 * example a minimum of 4096 gives 16384 bytes per read.
	 */
	private int bufferSize = 0;
	private Thread recordingThread = null;
	/**
	 * Loop condition for the writer thread. stopRecording clears it, and so does the writer itself
	 * on an exception; onPeriodicNotification also checks it, so no time is reported once a
	 * session ends.
	 */
	private final AtomicBoolean isRecording = new AtomicBoolean(false);
	public WsPCMSegmentFile mPCMSegFile = null;
	public WsPCMAudioController mPCMAudioController = null;
	
	public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final int RECORDER_BPP = 16;
	public static final boolean WRITE_WAVE_HEADER = true;
	
	/**
	 * Frames counted from position notifications, reset to 0 at each successful start.
	 */
	private int m_recordingFrames=0;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed this recorder, not to the writer thread.
	 */
	private final Handler m_handler = new Handler();
	
	final Runnable m_updateStatus = new Runnable() {
		public void run(){
			mPCMAudioController.RecordCompletedCallBack();
		}
	};
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Reports true only when all three checks pass: the recorder exists, it is initialized, and it
	 * is in RECORDSTATE_RECORDING. If any of these queries throws, the result is false.
	 */
	public synchronized Boolean IsRecording() {
		try{
			if(null==recorder)
				return false;
			
			if(AudioRecord.STATE_INITIALIZED!=recorder.getState())
				return false;
			
			if(AudioRecord.RECORDSTATE_RECORDING!=recorder.getRecordingState())
				return false;
			
		}catch(Exception e) {
			return false;
		}
		return true;
	}

	public synchronized boolean startRecording() {
		// Ends any earlier session first, so the old writer thread has finished its cleanup before
		// recorder is replaced.
		stopRecording();
		int state=0;
		try{
	        int minBufferSize = AudioRecord.getMinBufferSize(
	        			mPCMSegFile.mSampleRate, 
	        			RECORDER_CHANNELS, 
	        			RECORDER_AUDIO_ENCODING);
	        bufferSize = 4 * minBufferSize;

	        Log.i("lorvavo",String.format("WsPCMRecorder startRecording on sample rate:%d", mPCMSegFile.mSampleRate));
	        recorder = new AudioRecord(
	                MediaRecorder.AudioSource.MIC, 
	                mPCMSegFile.mSampleRate,
	                RECORDER_CHANNELS, 
	                RECORDER_AUDIO_ENCODING,
	                bufferSize);
	        
    		state = recorder.getState();
    		// An uninitialized recorder, for example one with an unsupported sample rate, is
    		// released and no thread is started.
    		if(AudioRecord.STATE_INITIALIZED!=state) {
    			Log.i("lorvavo","Error: recorder.getState() != AudioRecord.STATE_INITIALIZED");
        		recorder.release();
        		recorder = null;
        		return false;
    		}
    		else {
    			// Requests a notification every 500 frames; at 8000 Hz that is every 62.5 ms. Each
    			// notification adds to m_recordingFrames.
    			recorder.setPositionNotificationPeriod(500);
    			recorder.setRecordPositionUpdateListener(this);
    		}
    		
    		recorder.startRecording();
    		// wait up to about 2 seconds for the recorder to actually start
    		for(int i=0; i<200 && recorder.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING; i++) {
    			Log.i("lorvavo","waiting recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING");
    			Thread.sleep(10);    			
    		}
    		
    		// The flag is set before the thread starts; otherwise the writer loop would see false
    		// and exit at once.
    		if(IsRecording()) {
    			isRecording.set(true);
    			m_recordingFrames=0;
    			recordingThread = new Thread(new Runnable() {
    				public void run() { writeAudioDataToFile(); }
    			}, "AudioRecorder Thread");
    			recordingThread.start();
    			return true;
    		}
    		
    		Log.i("lorvavo","Unable to start AudioRecord to record");
			stopRecording();
			// No writer thread was started to release it, so it is released here.
			recorder.release();
			recorder = null;
    		return false;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Runs on the writer thread and owns the recorder's release. Each pass reads up to bufferSize
	 * bytes and hands the returned count to mPCMSegFile.writeAudioData. Only
	 * ERROR_INVALID_OPERATION results are dropped.
	 */
	private void writeAudioDataToFile() {
		byte data[] = new byte[bufferSize];
		int read = 0;
		try {
			while (isRecording.get()) {
				read = recorder.read(data, 0, bufferSize);
				if (AudioRecord.ERROR_INVALID_OPERATION != read) {
					mPCMSegFile.writeAudioData(data, read);
				}
			}
		} catch (Exception e) {
			// Clearing the flag here stops onPeriodicNotification from adding time after a read
			// failure.
			isRecording.set(false);
		} finally {
			// Runs on every exit from the loop. An exception in any step skips the steps after it.
			try {
				if (null != recorder) {
					recorder.release();
				}
				recorder = null;
				recordingThread = null;
				mPCMSegFile.stopRecording();
				m_handler.post(m_updateStatus);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clears the flag, stops the device and waits for the writer thread, which releases the
	 * recorder and stops the file as it exits, so a new session cannot lose them to it. Returns
	 * false only if stop throws.
	 */
	public synchronized boolean stopRecording() {
		// Copied before anything else because the writer sets recordingThread to null in its
		// finally; without the local copy, join could be skipped.
		Thread writerThread = recordingThread;
		try {
			if (null != recorder) {
				isRecording.set(false);
				recorder.stop();
			}
			// When no session exists, both checks are skipped and the result is true.
			if (null != writerThread)
				writerThread.join();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Left empty; this class never sets a notification marker.
	 */
	@Override
	public void onMarkerReached(AudioRecord audioRecord) {
		
	}
	
	@Override
	public void onPeriodicNotification(AudioRecord audioRecord) {
		if(!isRecording.get())
			return;
		
		// Frames are multiplied by 2 because each 16-bit mono frame is two bytes. After four
		// 500-frame notifications, 2000 frames become 4000 bytes, which are passed on for
		// conversion to milliseconds.
		m_recordingFrames += audioRecord.getPositionNotificationPeriod();
		long total = mPCMAudioController.BytesToMillionSeconds(m_recordingFrames*2);
		mPCMAudioController.onRecorderTotalMillis(total);
	}
}
