/*
 * Gives date-slider cells whose end time falls on a Sunday a reddish text palette and all others a
 * grey one. Both setVals overloads first let the base class copy the values, then update the
 * isSunday flag, and recolor only when that flag flips. Repeated calls for the same kind of day
 * therefore skip the setTextColor calls. Coloring is skipped while the cell is out of bounds, and
 * center cells use different shades from side cells.
 */
package com.lorvavo.android.DateSlider.timeview;

import android.content.Context;

import com.lorvavo.android.DateSlider.TimeObject;

import java.util.Calendar;

public class DayTimeLayoutView extends TimeLayoutView 
{

	
	protected boolean isSunday = false;

	public DayTimeLayoutView(Context context, boolean bCenter,int width,int height,float textSize) 
	{
		super(context,bCenter,width,height,textSize);
	}

	//use end time to pick the color
	public void setVals(TimeObject to)
	{		
		super.setVals(to);
		// The end time is the one tested, so a slot that ends on a Sunday counts as Sunday.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(to.endTime);
		if(ca.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY )
		{
			if(!isSunday )
			{
				isSunday = true;
				colorMeSunday();
			}
		}
		else
		{
			if(isSunday )
			{
				isSunday = false;
				colorMeWorkday();
			}
		}
	}
	protected void colorMeSunday() 
	{	
		if(!isOutOfBounds )
		{
			if(isCenter )
			{
				topView.setTextColor(0xff553333);
		    	bottomView.setTextColor(0xff773333);	
			}
			else
			{
				bottomView.setTextColor(0xff442222);
		    	topView.setTextColor(0xff553333);	
			}
		}
	}

	protected void colorMeWorkday() {
		if(!isOutOfBounds )
		{
			if(isCenter )
			{
		    	topView.setTextColor(0xff333333);
		    	bottomView.setTextColor(0xff444444);
			}
			else
			{
		    	topView.setTextColor(0xff666666);
		    	bottomView.setTextColor(0xff666666);
			}
		}
	}
	public void setVals(TimeView timeView) 
	{
		super.setVals(timeView);
		// The source must also be a DayTimeLayoutView, or this cast throws ClassCastException.
		if(((DayTimeLayoutView)timeView).isSunday)
		{
			if(!isSunday )
			{
				isSunday = true;
				colorMeSunday();
			}
		}
		else
		{
			if(isSunday )
			{
				isSunday = false;
				colorMeWorkday();
			}
		}
	}
}
