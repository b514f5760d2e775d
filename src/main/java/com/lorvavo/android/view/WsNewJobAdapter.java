/*
 * Adapts job records from the local database into list rows and lets the user check them in edit
 * mode. Each call to notifyDataSetChanged requeries the list chosen by m_currentAdapterType, and
 * getCount pads that list with empty placeholder rows up to a minimum. getItemViewType and getView
 * pick one of four row layouts from each job's local status, and fillJobInfo fills the row's
 * labels, icons and progress bar. Each row and its buttons carry their job as a view tag. The
 * touch and click handlers read that tag, toggle the job's mChecked flag and report checked counts
 * to the hosting RootViewActivity.
 */
package com.lorvavo.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audioview.WsAudioViewBase;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android2.R;

import java.util.ArrayList;
import java.util.Date;

public class WsNewJobAdapter extends BaseAdapter {
	 /**
	  * Holds only the non-null jobs from the last reload; any position at or beyond its size is a
	  * padding row with no job.
	  */
	 private final ArrayList<WsTableJob> m_jobs = new ArrayList<WsTableJob>();
    private final Activity m_activity;
    Context m_context;
    
    /**
     * When true, touching a job row toggles its check instead of the normal click behaviour, and
     * the status icon shows checkbox images; callers set this field directly and must rebind rows
     * to apply it.
     */
    public boolean mEditMode = false;

    /**
     * Chooses which database query notifyDataSetChanged runs; any value other than draft, outbox
     * or sent falls through to the search query.
     */
    public int m_currentAdapterType = WsGlobal.JOBVIEW_DRAFT;
    /**
     * A position set by setJobChecked whose row is highlighted on its next bind; getView resets it
     * to -1, meaning none, so the highlight is applied once and not carried onto recycled rows.
     */
    private int m_firstJobPos = -1;

    /**
     * The reload inside LoadAdapterType reads only m_currentAdapterType and the database, not
     * m_activity, so it can run before m_activity is assigned.
     */
    WsNewJobAdapter(int adapterType, Activity activity) {
        this.LoadAdapterType(adapterType);
        this.m_activity = activity;
    }

    /**
     * Switching the type reloads the rows at once through the overridden notifyDataSetChanged.
     */
    public void LoadAdapterType(int adapterType) {
        this.m_currentAdapterType = adapterType;
        
        notifyDataSetChanged();
    }

    /**
     * Pads the row count so the list is never shorter than the minimum; for example, if the
     * minimum were 8 and 3 jobs were loaded, this returns 8 and positions 3 to 7 render as empty
     * rows.
     */
    public int getCount() {
		int count = m_jobs.size();
		
		// show position when empty
		if (count < WsGlobal.mMinimumJobRows)
			return WsGlobal.mMinimumJobRows;
		
        return count;
    }
    
    /**
     * Real number of loaded jobs, without the padding rows counted by getCount.
     */
    public int GetTotalJobs() {
    	return m_jobs.size();
    }

	/**
	 * Returns null for padding positions, so callers must handle a null item.
	 */
	public Object getItem(int position) {
        if (m_jobs.size() > position)
        	return m_jobs.get(position);
        else {
        	return null;
        }
    }

    /**
     * The id is just the position, so ids do not stay with a job across reloads.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches the four values getItemViewType can return (empty, draft, outbox, sent); the list
     * recycles a convertView only within its own type, which lets getView reuse it without
     * checking its layout.
     */
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Padding positions and the placeholder row both use the empty layout; unknown local statuses
     * fall back to the draft layout, which matches the default branch of the inflate switch in
     * getView.
     */
    public int getItemViewType(int position) {
        WsTableJob job = null;
        
        if (m_jobs.size() > position) {
        	job = m_jobs.get(position);
        }
        
        if (job == null) {
            return WsGlobal.Tablerow_job_layout_empty;
        }
        else if (job.mRowid == WsGlobal.WS_JOB_EMPTY_ROWID) {
            return WsGlobal.Tablerow_job_layout_empty;
        }
        else if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT) {
            return WsGlobal.Tablerow_job_layout_draft;
        }
        else if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) {
            return WsGlobal.Tablerow_job_layout_outbox;
        }
        else if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_SENT || job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_SERVER)
            return WsGlobal.Tablerow_job_layout_sent;

        return WsGlobal.Tablerow_job_layout_draft;
    }
    
    /**
     * Consumes every touch on the row by returning true, so the view's own click handling does not
     * run; a press shows grey, and the release toggles the job's check.
     */
    private void setTouchColor(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.argb(255, 230, 230, 230));
					break;
				case MotionEvent.ACTION_UP:
					// JobStatusCheckClicked replaces the grey press colour with the checked or
					// unchecked background, but only when the row contains the status icon.
					JobStatusCheckClicked(v);

					break;
				}
				return true;
			}
		});
    }
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        WsTableJob job = null;
        
        if (m_jobs.size() > position) {
        	job = m_jobs.get(position);
        }
        
        // The placeholder job takes the empty row, the layout getItemViewType gives it.
        if (job != null && job.mRowid == WsGlobal.WS_JOB_EMPTY_ROWID) {
        	job = null;
        }
        
        // Padding rows have no job to fill, so a recycled empty row is returned unchanged.
        if (job == null) {
            LayoutInflater inflater = m_activity.getLayoutInflater();
            
            if (convertView == null)
                view = inflater.inflate(R.layout.tablerow_job_empty, parent, false);
            else
            	view = convertView;
        }
        else {
        	view = convertView;
            if (view == null) {
                LayoutInflater inflater = m_activity.getLayoutInflater();

                // Mirrors the mapping in getItemViewType, so a newly inflated layout matches the
                // type the list later recycles it under.
                switch (job.mLocalStatus) {
	                case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
	                    view = inflater.inflate(R.layout.tablerow_job_outbox, parent, false);
	                }break;
	                case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
	                case WsGlobal.WS_JOB_LOCAL_STATUS_SERVER: {
	                    view = inflater.inflate(R.layout.tablerow_job_sent, parent, false);
	                }break;
	                case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
	                default: {
	                    view = inflater.inflate(R.layout.tablerow_job_draft, parent, false);
	                }break;
                }
                
            	// The listener is attached only when the row is inflated; recycled rows keep it,
            	// and it finds the current job through the button's tag, which fillJobInfo
            	// refreshes on each bind.
            	Button btnSRStatus = (Button)view.findViewById(R.id.srstatusicon);            
            	if (btnSRStatus != null) {
            		btnSRStatus.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				SRText_ButtonClicked(v);
            				WsAndroidApplication.SetLastActivityDateTime();
            			}
            		});
            	}
            }
        }
        
        if (job != null) {
	        // Set or cleared on every bind, because a recycled row may still carry the listener
	        // from the other mode.
	        if (mEditMode) {
	        	setTouchColor(view);
	        } else {
	        	view.setOnTouchListener(null);
	        }
	            
        	fillJobInfo(view, job);
    	}
        
        // Runs after fillJobInfo because that method resets the background; the position is
        // cleared so the highlight is shown only once.
        if (job != null && position == m_firstJobPos) {
        	m_firstJobPos = -1;
        	view.setBackgroundColor(Color.argb(255, 229, 243, 252));
        }

        return view;
    }

    private void fillJobInfo(View row, WsTableJob job) {
		// JobStatusCheckClicked reads the job back from this tag when the row is touched in edit
		// mode.
		row.setTag(job);
		if (mEditMode && job.mChecked) {
			row.setBackgroundColor(Color.argb(255, 229, 243, 252));
		} else {
			row.setBackgroundColor(Color.WHITE);
		}

        Boolean keyfieldForRecording = WsAndroidDbAdapter.mKeyfieldForRecording.get();
        WsTableJobType jobType = WsAndroidDbAdapter.getWsTableJobType(job.getJobType());

        // With no job type, only the tag and background are updated, and the rest of a recycled
        // row keeps the previous job's values.
        if (jobType == null) {
        	return;
        }

        // With a key field for recording, the two lines show the first two user fields, and a
        // description such as "Ref" becomes the title "Ref:" while an empty or null description
        // clears the title; both index 0 and index 1 are read, so the arrays need at least two
        // entries.
        if (jobType.getNumberOfUserFields() >= 1 && keyfieldForRecording) {
            TextView userTitle1 = (TextView)row.findViewById(R.id.userTitle1);
            String userTitle1Text = jobType.mUserDesc[0];
            if (userTitle1Text != null && userTitle1Text.length() > 0) {
                userTitle1Text = userTitle1Text + ":";
            }
            else {
            	userTitle1Text = null;
            }

            if (userTitle1 != null) {
                userTitle1.setText(userTitle1Text);
            }

            TextView userValue1 = (TextView)row.findViewById(R.id.userValue1);
            if (userValue1 != null) {
            	userValue1.setText(job.mUsers[0]);
            }
            
            TextView userTitle2 = (TextView)row.findViewById(R.id.userTitle2);
            String userTitle2Text = jobType.mUserDesc[1];
            if (userTitle2Text != null && userTitle2Text.length() > 0) {
            	userTitle2Text = userTitle2Text + ":";
            }
            else {
            	userTitle2Text = null;
            }

            if (userTitle2 != null) {
                userTitle2.setText(userTitle2Text);
            }
            
            TextView userValue2 = (TextView)row.findViewById(R.id.userValue2);
            if (userValue2 != null) {
            	userValue2.setText(job.mUsers[1]);
            }
        }
        else {
            // Otherwise the first line shows the translated "Subject:" with the job notes, and the
            // second line shows the first user field.
            TextView userTitle1 = (TextView)row.findViewById(R.id.userTitle1);
            if (userTitle1 != null) {
                userTitle1.setText(WsAndroidApplication.getTranslateString("Subject") + ":");
            }
            
            TextView userValue1 = (TextView)row.findViewById(R.id.userValue1);
            if (userValue1 != null) {
            	userValue1.setText(job.mNotes);
            }

            TextView userTitle2 = (TextView)row.findViewById(R.id.userTitle2);
            String userTitle2Text = jobType.mUserDesc[0];
            if (userTitle2Text != null && userTitle2Text.length() > 0) {
            	userTitle2Text = userTitle2Text + ":";
            }
            else {
            	userTitle2Text = null;
            }

            if (userTitle2 != null) {
            	userTitle2.setText(userTitle2Text);
            }
            
            TextView userValue2 = (TextView)row.findViewById(R.id.userValue2);
            if (userValue2 != null) {
            	userValue2.setText(job.mUsers[0]);
            }
        }
        
        ImageView imgJobPriority = (ImageView)row.findViewById(R.id.jobPriority);
        if (imgJobPriority != null) {
        	if (job.mPriority == 0) {
        		imgJobPriority.setVisibility(View.VISIBLE);
        	} else {
	        	imgJobPriority.setVisibility(View.INVISIBLE);
	        }
        }
        
        ImageView imgJobAttach = (ImageView)row.findViewById(R.id.imgJobAttach);
        if (imgJobAttach != null) {
            if (job.mAttachments == 0)
            	imgJobAttach.setVisibility(View.INVISIBLE);
            else
            	imgJobAttach.setVisibility(View.VISIBLE);
        }
        
        TextView lbJobLength = (TextView)row.findViewById(R.id.lbJobLength);
        if (lbJobLength != null) {
        	lbJobLength.setText(WsAudioViewBase.ConvertTimeString(job.mLength));
        }

        TextView lbCreateDate = (TextView)row.findViewById(R.id.lbCreateDate);
        if (lbCreateDate != null) {
        	Date crDate = job.mCRDate;
        	if (crDate == null)
        		lbCreateDate.setText("");
        	else
        		lbCreateDate.setText(WsConvert.parseJobRowDateTime(crDate));
        }

        // Grey is kept for drafts and for any status below sent other than outbox.
        Drawable shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_grey);

    	if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) 
        	shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_cyan);
        else if (job.mLocalStatus >= WsGlobal.WS_JOB_LOCAL_STATUS_SENT) {
        	// Job status 9 or 10 selects blue, 11 selects green, and every other value, including
        	// the listed 5 to 8, selects orange.
        	switch (job.mJobStatus) {
	        	case 5:
	        	case 6:
	        	case 7:
	        	case 8:
	        		shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_orange);
	        	break;
	        	case 11:
	        		shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_green);
	        	break;
	        	case 9:
	        	case 10:
	        		shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_blue);
	        	break;
	        	default:
	        		shdrawable = m_activity.getResources().getDrawable(R.drawable.textview_shadow_orange);
	        	break;
        	}
        }

    	// The text is translated before display; jobStatusLabel is used without a null check, so
    	// every job row layout must contain it.
    	String status = "Draft";
        if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) 
        	status = "Outbox";
        else if (job.mLocalStatus >= WsGlobal.WS_JOB_LOCAL_STATUS_SENT)
        	status = WsConvert.getJobStatusDesc(job.mJobStatus);

        TextView lbJobStatusLabel = (TextView)row.findViewById(R.id.jobStatusLabel);
        lbJobStatusLabel.setText(WsAndroidApplication.getTranslateString(status));
        lbJobStatusLabel.setBackgroundDrawable(shdrawable);
        
        // Outbox rows show upload progress, for example 42 shown as "42%", with the active
        // drawable only while mUploading is set; each outbox layout must contain
        // lbUploadPercentage, which is used without a null check.
        if (job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) {
            ProgressBar progressBar = (ProgressBar)row.findViewById(R.id.progressUpload);
            int percentage = job.GetUploadPercentage();
            if (progressBar != null) {
                progressBar.setProgress(percentage);
                if (job.mUploading.get()) {
                    progressBar.setProgressDrawable(m_activity.getResources().getDrawable(R.drawable.progress_active));
                } else {
                	progressBar.setProgressDrawable(m_activity.getResources().getDrawable(R.drawable.progress_inactive));
                }
            }
            TextView lbUploadPercentage = (TextView)row.findViewById(R.id.lbUploadPercentage);
            lbUploadPercentage.setText(String.valueOf(percentage) + "%");
        }


        int resId = R.drawable.job_sent;

        /*
        job icon
         */
        ImageView imgJobStatus = (ImageView)row.findViewById(R.id.imgJobStatus);
        if (imgJobStatus != null) {
        	// In edit mode the status icon acts as a checkbox that reflects mChecked.
        	if (mEditMode) {
        		if (job.mChecked) {
        			resId = R.drawable.new_job_checked;
        		} else {
        			resId = R.drawable.new_job_unchecked;
        		}
			} else {
				switch (job.mLocalStatus) {
				case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
					resId = R.drawable.job_outbox;
					break;
				}
				case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
				case WsGlobal.WS_JOB_LOCAL_STATUS_SERVER:
					resId = R.drawable.job_sent;
					break;
				default:
				// Unknown local statuses share the draft icon through the default label.
				case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT: {
					resId = R.drawable.job_draft;
					break;
				}
				}
        	}
			
			imgJobStatus.setImageResource(resId);
        }

        /*
        sr text, empty, and ready.
        */
        ImageView btnSRText = (ImageView)row.findViewById(R.id.srText);
        if (btnSRText != null) {
            // This green is multiplied onto whichever indicator drawable is chosen below.
            int color = Color.argb(255, 116, 191, 67);

            Drawable srdrawable;
            // A job with text shows sr_text for status 2 or 3 and sr_text_ready otherwise; a job
            // without text shows sr_empty only when mSRStatus is positive and hides the indicator
            // otherwise.
            if (job.mSRtext != null && job.mSRtext.length() > 0) {
            	btnSRText.setVisibility(View.VISIBLE);
            	if (job.mSRStatus == 2 || job.mSRStatus == 3)
                    srdrawable = m_activity.getResources().getDrawable(R.drawable.sr_text);
                else
                	srdrawable = m_activity.getResources().getDrawable(R.drawable.sr_text_ready);

            	srdrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                btnSRText.setBackgroundDrawable(srdrawable);
            }
            else {
                if (job.mSRStatus > 0) {
                	btnSRText.setVisibility(View.VISIBLE);
                	srdrawable = m_activity.getResources().getDrawable(R.drawable.sr_empty);
                	srdrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					btnSRText.setBackgroundDrawable(srdrawable);
                } else {
                	btnSRText.setVisibility(View.INVISIBLE);
                }
            }
            
            btnSRText.setTag(job); 
        }

        // SRText_ButtonClicked reads the job from the status button's tag.
        Button btnSRStatus = (Button)row.findViewById(R.id.srstatusicon);
        if (btnSRStatus != null) {
        	btnSRStatus.setTag(job);
        }


        // The toggle mirrors mChecked and carries the job so its handlers can find it.
        ToggleButton checkButton = (ToggleButton)row.findViewById(R.id.checkButton);
        if (checkButton != null) {
        	checkButton.setChecked(job.mChecked);
        	checkButton.setTag(job);
        }

        TextView jobStatus = (TextView)row.findViewById(R.id.jobStatus);
        if (jobStatus != null) {
        	jobStatus.setText(WsConvert.getJobStatusDesc(job.mJobStatus));
        }
    }

    /**
     * Every notifyDataSetChanged through this class requeries the database, drops null entries,
     * and only then tells the list to redraw; to redraw without reloading, call the superclass
     * method as JobStatusCheckClicked does.
     */
    public void notifyDataSetChanged() {
        ArrayList<WsTableJob> jobs = null;

        if (this.m_currentAdapterType == WsGlobal.JOBVIEW_DRAFT) {
            jobs = WsAndroidDbAdapter.getJobDraft();
        }
        else if (this.m_currentAdapterType == WsGlobal.JOBVIEW_OUTBOX) {
            jobs = WsAndroidDbAdapter.getJobOutbox();
        }
        else if (this.m_currentAdapterType == WsGlobal.JOBVIEW_SENT) {
        	jobs = WsAndroidDbAdapter.getJobSent();
        } else {
        	jobs = WsAndroidDbAdapter.getJobSearch();
        }

        // Cleared and refilled in place because m_jobs is final and shared with every getter.
        this.m_jobs.clear();

        for (int i = 0; i < jobs.size(); i++) {
            WsTableJob job = jobs.get(i);
            if (job != null)
                this.m_jobs.add(job);
        }

        super.notifyDataSetChanged();
    }
    
    /**
     * Leaves exactly the job at position checked; a position outside the list unchecks all jobs.
     * It does not redraw, so the caller must refresh the list to show the result and the one-time
     * highlight.
     */
    public void setJobChecked(int position) {
    	for (int i = 0; i < m_jobs.size(); i++) {
            WsTableJob job = m_jobs.get(i);
            
            job.mChecked = (i == position);
    	}
    	
    	m_firstJobPos = position;
    }

    /**
     * Only resets the flags; counts and rows are not updated until resetJobSelectedCount and a
     * redraw run.
     */
    public void cleanChecked() {
        for (int i = 0; i < m_jobs.size(); i++) {
            WsTableJob job = m_jobs.get(i);
            
            job.mChecked = false;
        }
    }

    /**
     * count is the number of checked jobs. sendableCount counts only the checked drafts that pass
     * the mandatory field check and have audio, or have attachments when upload without audio is
     * allowed.
     */
    public void resetJobSelectedCount() {
        int count = 0;
        int sendableCount = 0;
        
        for (int i=0; i<m_jobs.size(); i++) {
            WsTableJob job = m_jobs.get(i);

            // check-marked
            if (job.mChecked) {
                count++;
                
				// For example, a checked draft with length 0 and two attachments counts as
				// sendable only when upload without audio is allowed, and a checked outbox job
				// raises count but never sendableCount.
				if ((!WsAndroidDbAdapter.JobNeedUDFMandatory() || job.CanSendJobWithUDFMandatory()) 
						&& job.mLocalStatus == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT
						&& (job.mLength > 0 
							|| (job.mAttachments > 0 && WsAndroidDbAdapter.CanUploadJobWithoutAudio()))) {
					sendableCount++;
				}
            }
        }

        // The hosting activity must be a RootViewActivity or this cast throws.
        RootViewActivity rootView = (RootViewActivity)this.m_activity;
        rootView.resetJobCount(count, sendableCount);
    }
    
    /**
     * Called with the touched row, whose tag holds the job set in fillJobInfo; padding rows have
     * no tag and are ignored.
     */
    private void JobStatusCheckClicked(View view) {
		Object tag = view.getTag();
		if (tag == null) {
			return;
		}

		WsTableJob job = (WsTableJob) tag;
		if (job != null) {
			// reverse status and redraw background color
			job.mChecked = !job.mChecked;

			ImageView imgJobStatus = (ImageView) view
					.findViewById(R.id.imgJobStatus);
			if (imgJobStatus != null) {
				if (job.mChecked) {
					imgJobStatus.setImageResource(R.drawable.new_job_checked);
					view.setBackgroundColor(Color.argb(255, 229, 243, 252));
				} else {
					imgJobStatus.setImageResource(R.drawable.new_job_unchecked);
					view.setBackgroundColor(Color.WHITE);
				}
			}

			resetJobSelectedCount();

			// Calls the superclass directly to redraw without requerying, so the toggled mChecked
			// values on the loaded jobs are kept.
			super.notifyDataSetChanged();
		} else {
			view.setBackgroundColor(Color.WHITE);
		}
    }
    
    /**
     * Ignores jobs without recognised text, and shows the text only when the host activity is a
     * SearchJobList; in other activities the tap does nothing.
     */
    private void SRText_ButtonClicked(View button) {
        Object tag = button.getTag();
        if (tag == null)
        	return;
        
        WsTableJob job = (WsTableJob)tag;
        if (job.mSRtext == null || job.mSRtext.length() < 1) {
        	return;
        }
        
    	if (this.m_activity instanceof SearchJobList)
    		((SearchJobList)this.m_activity).ShowSRText(job);
    }
}
