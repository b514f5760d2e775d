package com.lorvavo.android.DateSlider;

/**
 * One slot of a date slider: the text it shows and the time span it stands for.
 */
public class TimeObject {
	public final CharSequence text;
	public final long startTime, endTime;

	public TimeObject(CharSequence text, long startTime, long endTime) {
		this.text = text;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
