/*
 * Base activity for the audio screens. On start it notifies the application object and records
 * itself as WsAndroidApplication.mTopActivity. On stop it asks the application to save its
 * foreground state. Subclasses supply the playback-progress, recording-progress and button-state
 * callbacks, and ConvertTimeString formats millisecond counts for them.
 */
package com.lorvavo.android.audioview;

import android.app.Activity;
import android.widget.SeekBar;

import com.lorvavo.android.WsAndroidApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WsAudioViewBase extends Activity{
	/**
	 * Starts true; as an AtomicBoolean it can be read and set from different threads.
	 */
	public AtomicBoolean mAudioStatusChanged = new AtomicBoolean(true);
	
	@Override
	protected void onStart() {
		super.onStart();
		WsAndroidApplication app = (WsAndroidApplication) this.getApplication();
		app.ApplicationActivityOnStart();
		WsAndroidApplication.mTopActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		WsAndroidApplication app = (WsAndroidApplication) this.getApplication();
		app.saveApplicationForegroundState();
	}
	
	public abstract void onProgressChanged(SeekBar seekBar, long milliseconds, boolean fromUser);
	public abstract void onRecordingProgressChanged(long milliSeconds, long totalMilliSeconds);
	public abstract void setAudioButtonState();
	
	/**
	 * Splits milliseconds into whole hours, minutes and seconds. With hours the format is
	 * "h:mm:ss" and tenths are dropped; without hours it is "mm:ss.t". For example, 65432 ms
	 * becomes 65 s, so 1 minute, 5 seconds and 4 tenths, giving "01:05.4"; 3725400 ms gives
	 * "1:02:05".
	 */
	public static String ConvertTimeString(long milliSeconds) {
		long seconds = milliSeconds/1000L;
		long hours = (seconds)/3600L;
		long minutes = (seconds - (hours*3600L))/60L;
		seconds = seconds - (hours*3600L) - (minutes*60L);
		// Tenths of a second: the leftover milliseconds divided by 100, so 432 leftover ms becomes
		// 4.
		long fraction = ((milliSeconds - (((hours*3600L) + (minutes*60L) + seconds) * 1000L)) / 100);
		
		String str = "";
		if(hours>0L)
			str = String.format("%d:%02d:%02d",hours, minutes, seconds);
		else
			str = String.format("%02d:%02d.%d", minutes, seconds, fraction);
		return str;
	}
}
