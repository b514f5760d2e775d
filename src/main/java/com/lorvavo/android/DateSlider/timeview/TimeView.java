/*
 * Contract for a slider cell that holds a time range and label, copies another cell, and can be
 * marked out of bounds.
 */
package com.lorvavo.android.DateSlider.timeview;

import com.lorvavo.android.DateSlider.TimeObject;

public interface TimeView 
{
	public void setVals(TimeObject timeObject);
	public void setVals(TimeView timeView);
	
	public long getStartTime();
	public long getEndTime();
	public String getTimeText();
	
	public boolean isOutOfBounds();
	public void setOutOfBounds(boolean bOutOfBounds);
}
