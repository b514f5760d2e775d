/*
 * Builds the header bar for editing jobs: a title naming the job list being shown, a back button,
 * and delete and send buttons with counts. onCreateView inflates the layout, stores its views and
 * wires clicks to the host RootViewActivity, which receives the pressed view's id through
 * OnImageClicked. setJobSourceName reads the host's job adapter type to pick the title and to
 * decide whether sending is offered. resetJobCount must run only after onCreateView, since it
 * writes to the stored views.
 */
package com.lorvavo.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android2.R;

public class RVHeaderControlEdit extends Fragment
{		
	/**
	 * Icons whose alpha resetJobCount lowers to 64 to show that an action is unavailable.
	 */
	ImageView m_ivDelete;
	ImageView m_ivSend;
	/**
	 * Tappable containers; they stay null if the layout lacks them, so each later use checks for
	 * null.
	 */
	RelativeLayout m_llDelete;
	RelativeLayout m_llSent;
	TextView m_deleteNo;
	TextView m_sentNo;
	TextView m_editTitle;
	/**
	 * Host activity, set in onAttach; it stays null when the host is not a RootViewActivity.
	 */
	public RootViewActivity m_activity = null;
	
	/**
	 * Callbacks a host can implement; OnImageClicked gets the id of the pressed header view.
	 */
	public interface OnJobTabSelectedListener
	{
		public void OnImageClicked(int viewId);
		public void OnJobTabSelected(int jobtabIndex);		
	}
	private void setJobSourceName()
	{
		int adapterType=m_activity.m_jobAdapter.m_currentAdapterType;
		// Any adapter type other than outbox or sent keeps this default, so the title reads Draft.
		String jobSource="Draft";
		
		boolean isDraft=false;
		if(adapterType==WsGlobal.JOBVIEW_DRAFT)
		{
			jobSource="Draft";
			isDraft=true;
		}
		else if(adapterType==WsGlobal.JOBVIEW_OUTBOX)
		{
			jobSource="Outbox";
		}
		else if(adapterType==WsGlobal.JOBVIEW_SENT)
		{
			jobSource="Sent";
		}
		m_editTitle.setText(WsAndroidApplication.getTranslateString(jobSource));
		
		// the send button is only shown for drafts
		if(m_llSent!=null)
			m_llSent.setVisibility((isDraft?View.VISIBLE:View.INVISIBLE));
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public void onAttach(Activity activity) 
	{
        super.onAttach(activity);
        // A failed cast is silently ignored, leaving m_activity null.
        try { m_activity = (RootViewActivity) activity; }
        catch (ClassCastException e) {}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
	}
	/**
	 * Sets both counters and enables each button only when its count is positive; for example
	 * delNo 0 disables delete and dims its icon to alpha 64, while delNo 3 enables it at full
	 * alpha 255.
	 */
	public void resetJobCount(int delNo, int sentNo)
	{
		Log.i("lorvavo", "RVHeaderControlEdit::resetJobCount");
		m_deleteNo.setText(String.valueOf(delNo));
		m_sentNo.setText(String.valueOf(sentNo));
		if(m_llDelete!=null)
		{
			m_llDelete.setEnabled(delNo>0);
			if(delNo>0)
				m_ivDelete.setAlpha(255);
			else
				m_ivDelete.setAlpha(64);
		}
				
		if(m_llSent!=null)
		{
			m_llSent.setEnabled(sentNo>0);
			if(sentNo>0)
				m_ivSend.setAlpha(255);
			else
				m_ivSend.setAlpha(64);
		}
	}
	/**
	 * Greys the view while pressed and restores white on release.
	 */
	private void setTouchColor(final View v)
	{
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
			    {
			        case MotionEvent.ACTION_DOWN:
			        {
			        	v.setBackgroundColor(Color.argb(255, 230, 230, 230));
			            break;
			        }
			        case MotionEvent.ACTION_UP:
			        {
			        	v.setBackgroundColor(Color.WHITE);
			            break;
			        }                                    
			    }
			    // Returning true consumes every touch event, so a click listener on the same view
			    // does not fire.
			    return true;
			}

		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Passing false leaves attaching the view to the fragment manager.
		View root=inflater.inflate(R.layout.rvcontrolheader2, container, false);
    	RelativeLayout back=(RelativeLayout)root.findViewById(R.id.btBackParent);
		if(back!=null)
			back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					m_activity.onBackPressed();
				}
        	});
    	RelativeLayout delete=(RelativeLayout)root.findViewById(R.id.llDelete);
		if(delete!=null)
		{
			m_llDelete=delete;
			m_llDelete.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// Delete and send only report the view id; the host activity performs the
					// action.
					m_activity.OnImageClicked(R.id.llDelete);
					Log.i("lorvavo", "R.id.llDelete clicked");
					WsAndroidApplication.SetLastActivityDateTime();	
				}
			});
		}
    	RelativeLayout send=(RelativeLayout)root.findViewById(R.id.llSend);
		if(send!=null)
		{
			m_llSent=send;
			m_llSent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					m_activity.OnImageClicked(R.id.llSend);
					Log.i("lorvavo", "R.id.llSend clicked");
					WsAndroidApplication.SetLastActivityDateTime();	
				}
			});
		}
		
		// These views must be stored before setJobSourceName runs, because it writes the title
		// into m_editTitle.
		m_editTitle=(TextView)root.findViewById(R.id.lbTitle);
		m_deleteNo=(TextView)root.findViewById(R.id.DeleteNo);
		m_sentNo=(TextView)root.findViewById(R.id.SendNo);
		m_ivDelete=(ImageView)root.findViewById(R.id.btTrash);
		m_ivSend=(ImageView)root.findViewById(R.id.btSend);
		
		setJobSourceName();
	    m_activity.m_jobAdapter.resetJobSelectedCount();		
	    
		return root;
	}

}
