/*
 * SeekBar with relative dragging. On touch-down it remembers the finger x and the current
 * progress; on each move it adds the x change, scaled from pixels to progress units. The farther
 * the finger drifts above or below the bar, the smaller the change it adds, which gives finer
 * control. On release the tracked float value is written with setProgress.
 */
package com.lorvavo.android.audioview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.lorvavo.android.WsAndroidApplication;

public class WsSeekBar extends SeekBar{
	float m_x;
	float m_upHeight;
	float m_downHeight;
	float m_currentValue;
	float m_sliderWidth;
	boolean m_touchDown=false;
	
	public WsSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WsSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WsSeekBar(Context context) {
		super(context);
	}
	
	private void getViewLocation() {
		int location[] = new int[2]; // 0 = x, 1 = y on screen
		this.getLocationOnScreen(location);
		m_upHeight = location[1];
		// Distance from the bar's top to the bottom of the screen. It is compared with
		// view-relative y, so newY equal to this value means the finger is at the screen bottom.
		m_downHeight = WsAndroidApplication.mDeviceScreenHeight-m_upHeight;
		
		m_upHeight -= 10;
		// Track width used for scaling: the view width less 60 px. For example, max 1000 with a
		// 560 px view gives a ratio of 2, so a 10 px move adds 20.
		m_sliderWidth = this.getWidth()-60;
	}

	private void processActionDown(MotionEvent ev) {
		getViewLocation();
		m_x = ev.getX();
		m_currentValue = super.getProgress();
	}

	private void processActionMove(MotionEvent ev) {
		float value = m_currentValue;
		float newX = ev.getX();
		float newY = ev.getY();
		float delta = newX - m_x;
		float ratio = (float)getMax()/m_sliderWidth;
		delta *= ratio;
		// The band from one bar height above the bar to two heights below it counts as the same
		// row, and the delta applies unscaled.
		if(newY>-1.0*getHeight() && newY<2.0*getHeight()) {
			//if the movement is in the same row of the seek bar, then increase/decrease directly.
			value += delta;
		}
		else if(newY<=-1.0*getHeight()) {
			// Scales the delta linearly. At newY of -getHeight() the factor is 1, and it falls to
			// 0 as newY nears -m_upHeight, 10 px below the screen top.
			delta = (float)(delta*(newY+m_upHeight) - (0.000001*(newY+getHeight())));
			delta /= (m_upHeight-getHeight());
			value += delta;
		}
		else {
			// Mirror of the case above. The factor is 1 at twice the bar height and falls to 0 as
			// newY reaches m_downHeight at the screen bottom.
			delta = (float)(delta*(newY-m_downHeight) + (0.000001*(2.0*getHeight()-newY)));
			delta /= (2.0*getHeight()-m_downHeight);
			value += delta;
		}
		
		if(value<0.0f)
			value=0.0f;
		
		if(value>getMax())
			value=getMax();
		
		// m_x moves with the finger, so each move adds only its own increment. m_currentValue
		// stays a float, so small fractional steps add up instead of being cut off by the int
		// progress.
		m_x = newX;
		m_currentValue = value;
		super.setProgress((int)value);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			int action = ev.getAction();
			if(action==MotionEvent.ACTION_DOWN) {
				m_touchDown=true;
				processActionDown(ev);
				return super.onTouchEvent(ev);
			}
			else if(action==MotionEvent.ACTION_MOVE) {
				// The default handling runs first so listeners still see the drag; its jump to the
				// touch point is then overwritten by processActionMove.
				super.onTouchEvent(ev);
				processActionMove(ev);
				return true;
			}
			else if(action==MotionEvent.ACTION_UP) {
				m_touchDown=false;
				super.onTouchEvent(ev);
				// Re-applies the tracked value after the default up handling, which may have moved
				// progress to the touch point.
				this.setProgress((int)m_currentValue);
				return true;
			}
			else {
				m_touchDown=false;
				return super.onTouchEvent(ev);
			}
		}
		catch(Exception e) {
			// Any exception in the custom handling falls back to the default SeekBar behaviour.
			return super.onTouchEvent(ev);
		}
	}
}
