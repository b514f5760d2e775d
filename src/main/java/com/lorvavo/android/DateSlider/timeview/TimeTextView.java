/*
 * Shows one slot of a date slider as a centered TextView and remembers the time range that slot
 * stands for. setVals copies the text and start and end times either from a TimeObject or from
 * another TimeView, so one view can take over another's contents. Out-of-bounds slots are drawn in
 * a translucent grey.
 */
package com.lorvavo.android.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.lorvavo.android.DateSlider.TimeObject;

public class TimeTextView extends TextView implements TimeView 
{
	protected long 	startTime,endTime;


	protected boolean isOutOfBounds =false;
	public TimeTextView(Context context,boolean bFontBold, int fontSize) 
	{
		super(context);
		setupView(bFontBold,fontSize);

	}
	/**
	 * Bold views start with a darker grey than regular ones.
	 */
	protected void setupView(boolean bFontBold,int size)
	{
		this.setGravity(Gravity.CENTER);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		if(bFontBold )
		{
			this.setTypeface(Typeface.DEFAULT_BOLD);
			setTextColor(0xff333333);
		}
		else
			setTextColor(0xff666666);
	}
	
	public void setVals(TimeObject timeObject)
	{
		setText(timeObject.text);
		startTime = timeObject.startTime;
		endTime = timeObject.endTime;
	}
	
	public void setVals(TimeView timeView)
	{
		setText(timeView.getTimeText());
		startTime = timeView.getStartTime();
		endTime = timeView.getEndTime();
	}

	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public String getTimeText()
	{
		return getText().toString();
	}
	public boolean isOutOfBounds() 
	{
		return isOutOfBounds;
	}

	/**
	 * The color changes only on a transition, so repeating the same value leaves it alone. Leaving
	 * bounds restores the regular grey, 0xff666666, for bold views too.
	 */
	public void setOutOfBounds(boolean bOutOfBounds) 
	{
		if(bOutOfBounds && !isOutOfBounds)
	    {
	    	setTextColor(0x44666666);
	    } 
	    else if(!bOutOfBounds && isOutOfBounds)
	    {
	    	setTextColor(0xff666666);
	    } 
		this.isOutOfBounds = bOutOfBounds;	
	}

}
