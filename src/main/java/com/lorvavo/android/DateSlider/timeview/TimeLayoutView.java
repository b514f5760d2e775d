/*
 * Shows one date-slider slot as a vertical pair of text lines and remembers the start and end time
 * the slot stands for. The constructor fixes the slot's size and text sizes, with the bottom line
 * at 0.8 of the top. The center view gets bold, darker text. Either setVals copies text and times
 * from a TimeObject or from another TimeView, then re-splits the text over the two lines.
 * setOutOfBounds dims both lines, or undims them, only when the state actually flips.
 */
package com.lorvavo.android.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.android.DateSlider.TimeObject;

/**
 * A slider slot in two lines: the text up to its first space on top, the rest below.
 */
public class TimeLayoutView extends LinearLayout implements TimeView {
	protected long startTime, endTime;
	protected String text;
	protected boolean isCenter;
	/**
	 * Starts false, so a first setOutOfBounds(false) leaves the colours as the constructor set
	 * them.
	 */
	protected boolean isOutOfBounds = false;
	protected TextView topView, bottomView;

	public TimeLayoutView(Context context, boolean isCenterView, int width, int height, float textSize) {
		super(context);
		isCenter = isCenterView;
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(width, height));
		topView = new TextView(context);
		topView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		topView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		bottomView = new TextView(context);
		bottomView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		bottomView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize * 0.8f);
		if (isCenter) {
			topView.setTypeface(Typeface.DEFAULT_BOLD);
			topView.setTextColor(0xff333333);
			bottomView.setTypeface(Typeface.DEFAULT_BOLD);
			bottomView.setTextColor(0xff444444);
		} else {
			topView.setTextColor(0xff666666);
			bottomView.setTextColor(0xff666666);
		}
		addView(topView);
		addView(bottomView);
	}

	public void setVals(TimeObject to) {
		text = to.text.toString();
		setText();
		startTime = to.startTime;
		endTime = to.endTime;
	}

	public void setVals(TimeView other) {
		text = other.getTimeText();
		setText();
		startTime = other.getStartTime();
		endTime = other.getEndTime();
	}

	private void setText() {
		// Splits at the first space only. "12 Mon" gives top "12" and bottom "Mon"; "Tue 3 May"
		// gives "Tue" and "3 May"; text with no space goes wholly on top with an empty bottom
		// line.
		int space = text.indexOf(' ');
		topView.setText(space < 0 ? text : text.substring(0, space));
		bottomView.setText(space < 0 ? "" : text.substring(space + 1));
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getTimeText() {
		return text;
	}

	public boolean isOutOfBounds() {
		return isOutOfBounds;
	}

	public void setOutOfBounds(boolean outOfBounds) {
		// Both lines are recoloured only on a change of state. The dimmed colour is the same grey
		// at a low alpha.
		if (outOfBounds && !isOutOfBounds) {
			topView.setTextColor(0x44666666);
			bottomView.setTextColor(0x44666666);
		} else if (!outOfBounds && isOutOfBounds) {
			topView.setTextColor(0xff666666);
			bottomView.setTextColor(0xff666666);
		}
		isOutOfBounds = outOfBounds;
	}
}
