/*
 * Fragment that shows the job list header: three tabs for draft, outbox and sent with job counts
 * read from the database, plus an overflow button, a search button, a network progress bar and an
 * online indicator. onAttach casts the host activity to OnJobTabSelectedListener. Clicks on the
 * overflow and search areas go to the host as view ids, while tab clicks go through ResetJobTab.
 * ResetTab redraws the colours, counts, underlines and labels from m_curJobTab and then notifies
 * the host, so it relies on onCreateView having bound the views. Each click also records the last
 * activity time in WsAndroidApplication.
 */
package com.lorvavo.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android2.R;

import java.util.ArrayList;

public class RVHeaderControl1 extends Fragment {
    /**
     * Implemented by the host activity. OnJobTabSelected receives the chosen tab, ResetTab(false)
     * raises JabAdapterDatasourceChanged so the host refreshes its list without a tab change, and
     * OnImageClicked receives the id of the clicked header control.
     */
    public interface OnJobTabSelectedListener {
        public void JabAdapterDatasourceChanged();
        public void OnJobTabSelected(int nIndex);
        public void OnImageClicked(int nImageId);
    }

    /**
     * Null when the host does not implement the interface; each call site checks for null.
     */
    OnJobTabSelectedListener mCallback;

    TextView m_draft;
    TextView m_draftNo;
    TextView m_outbox;
    TextView m_outboxNo;
    TextView m_sent;
    TextView m_sentNo;
    View m_vBottomDraft = null;
    View m_vBottomOutbox = null;
    View m_vBottomSent = null;
    View m_vOnline = null;
    /**
     * Set in onAttach; setOnlineIndicator does nothing while this is null.
     */
    Activity m_activity = null;
    ProgressBar m_progress = null;
    /**
     * Both fields point at the same ActionOverflow image once onCreateView finds it, and both stay
     * null if the layout lacks that image.
     */
    public ImageView m_imbOverflow = null;
    public View mOverflowView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            // m_activity is assigned before the cast, so it is kept even when the cast throws and
            // mCallback stays null.
            m_activity = activity;
            mCallback = (OnJobTabSelectedListener) activity;
        }catch(ClassCastException e) {
            // host does not implement OnJobTabSelectedListener; no callbacks
        }
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rvcontrolheader1,container, false);
        // Each click area is wired only when the layout contains it, so a layout without one of
        // them still inflates.
        RelativeLayout parentTemp = view.findViewById(R.id.ActionOverflowParent);
        if (parentTemp!=null) {
            parentTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //show overflow menu
                    if (mCallback!=null)
                        mCallback.OnImageClicked(R.id.ActionOverflow);

                    WsAndroidApplication.SetLastActivityDateTime();
                }
            });
        }
        ImageView imageView=view.findViewById(R.id.ActionOverflow);
        if (imageView!=null) {
            m_imbOverflow=imageView;
            mOverflowView=imageView;
        }

        parentTemp=view.findViewById(R.id.btSearchParent);
        if (parentTemp!=null) {
            parentTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback!=null)
                        mCallback.OnImageClicked(R.id.btSearch);

                    Log.i("lorvavo", "R.id.btSearch clicked");
                    WsAndroidApplication.SetLastActivityDateTime();
                }
            });
        }

        // Tab clicks don't call OnImageClicked; ResetJobTab selects the tab and raises
        // OnJobTabSelected instead.
        parentTemp=view.findViewById(R.id.btDraft);
        if (parentTemp!=null) {
            parentTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResetJobTab(WsGlobal.JOBVIEW_DRAFT);
                    Log.i("lorvavo", "R.id.btDraft clicked");
                    WsAndroidApplication.SetLastActivityDateTime();
                }
            });
        }

        parentTemp=view.findViewById(R.id.btOutbox);
        if (parentTemp!=null) {
            parentTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResetJobTab(WsGlobal.JOBVIEW_OUTBOX);
                    Log.i("lorvavo", "R.id.btOutbox clicked");
                    WsAndroidApplication.SetLastActivityDateTime();
                }
            });
        }

        parentTemp=view.findViewById(R.id.btSent);
        if (parentTemp!=null) {
            parentTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResetJobTab(WsGlobal.JOBVIEW_SENT);
                    Log.i("lorvavo", "R.id.btSent clicked");
                    WsAndroidApplication.SetLastActivityDateTime();
                }
            });
        }

        m_draft=view.findViewById(R.id.RVTextDraft);
        m_draftNo=view.findViewById(R.id.textDraftNo);
        m_outbox=view.findViewById(R.id.RVTextOutbox);
        m_outboxNo=view.findViewById(R.id.textOutboxNo);
        m_sent=view.findViewById(R.id.RVTextSent);
        m_sentNo=view.findViewById(R.id.textSentNo);
        m_vBottomDraft=view.findViewById(R.id.vBottomDraft);
        m_vBottomOutbox=view.findViewById(R.id.vBottomOutbox);
        m_vBottomSent=view.findViewById(R.id.vBottomSend);
        m_vOnline=view.findViewById(R.id.vOnline);

        m_progress=view.findViewById(R.id.progressNetwork);
        // m_progress must exist in the layout because it is used without a null check. Its
        // indeterminate animation is tinted white and stays off until setNetworkBusyFlag(true) is
        // called.
        Drawable drawable= m_progress.getIndeterminateDrawable();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        m_progress.setIndeterminate(false);

        // Redraws the header for the current tab, which fires OnJobTabSelected to the host while
        // the view is still being created. m_curJobTab keeps its value if the view is created
        // again.
        ResetJobTab(m_curJobTab);
        return view;
    }

    /**
     * Turns the spinning animation on or off; the call is ignored until onCreateView has found the
     * progress bar.
     */
    public void setNetworkBusyFlag(boolean bBusyFlag) {
        if (m_progress==null)
            return;

        m_progress.setIndeterminate(bBusyFlag);
    }

    /**
     * WS_ONLINE_on and WS_ONLINE_off each pick their own drawable, and any other value shows the
     * undetermined one; the grey drawable loaded first is always replaced.
     */
    public void setOnlineIndicator(int nOnlineFlag) {
        if (m_activity==null || m_vOnline ==null)
            return;

        Drawable d= m_activity.getResources().getDrawable(R.drawable.textview_shadow_grey);
        if (nOnlineFlag==WsGlobal.WS_ONLINE_on)
            d=m_activity.getResources().getDrawable(R.drawable.onlineindicator_on);
        else if (nOnlineFlag==WsGlobal.WS_ONLINE_off)
            d=m_activity.getResources().getDrawable(R.drawable.onlineindicator_off);
        else
            d=m_activity.getResources().getDrawable(R.drawable.onlineindicator_undetermine);

        this.m_vOnline.setBackgroundDrawable(d);
    }


    // 0 = draft, 1 = outbox, 2 = sent
    public int m_curJobTab=WsGlobal.JOBVIEW_DRAFT;
    /**
     * The labels are translated again on every ResetTab call, so a language change shows the next
     * time a tab is reset.
     */
    public void ResetLanguage() {
        m_draft.setText(WsAndroidApplication.getTranslateString("Draft"));
        m_outbox.setText(WsAndroidApplication.getTranslateString("Outbox"));
        m_sent.setText(WsAndroidApplication.getTranslateString("Sent"));

    }
    /**
     * Requires onCreateView to have run, because the text and underline views are used without
     * null checks. The selected tab's label and count are plain white, and the others are white at
     * alpha 216 of 255. The three counts come from three separate database queries on the calling
     * thread. When bRaiseEvent is true the tab is reported to the host; when false the host is
     * only asked to refresh its data.
     */
    public void ResetTab(boolean bRaiseEvent) {
        int r=255;
        int g=255;
        int b=255;
        int a=216;
        int iColor=Color.argb(a, r, g, b);
        int selColor=Color.WHITE;

        int iSelColor=iColor;
        if (m_curJobTab==WsGlobal.JOBVIEW_DRAFT)
            iSelColor=selColor;
        m_draft.setTextColor(iSelColor);
        m_draftNo.setTextColor(iSelColor);
        ArrayList<WsTableJob> lst = WsAndroidDbAdapter.getJobDraft();
        m_draftNo.setText(String.valueOf(lst.size()));

        iSelColor=iColor;
        if (m_curJobTab==WsGlobal.JOBVIEW_OUTBOX)
            iSelColor=selColor;
        m_outbox.setTextColor(iSelColor);
        m_outboxNo.setTextColor(iSelColor);
        lst = WsAndroidDbAdapter.getJobOutbox();
        m_outboxNo.setText(String.valueOf(lst.size()));

        iSelColor=iColor;
        if (m_curJobTab==WsGlobal.JOBVIEW_SENT)
            iSelColor=selColor;
        m_sent.setTextColor(iSelColor);
        m_sentNo.setTextColor(iSelColor);
        lst = WsAndroidDbAdapter.getJobSent();
        m_sentNo.setText(String.valueOf(lst.size()));

        if (mCallback!=null) {
            if (bRaiseEvent)
                mCallback.OnJobTabSelected(m_curJobTab);
            else
                mCallback.JabAdapterDatasourceChanged();
        }

        if (m_curJobTab==WsGlobal.JOBVIEW_DRAFT)
            m_vBottomDraft.setVisibility(View.VISIBLE);
        else
            m_vBottomDraft.setVisibility(View.INVISIBLE);

        if (m_curJobTab==WsGlobal.JOBVIEW_OUTBOX)
            m_vBottomOutbox.setVisibility(View.VISIBLE);
        else
            m_vBottomOutbox.setVisibility(View.INVISIBLE);

        if (m_curJobTab==WsGlobal.JOBVIEW_SENT)
            m_vBottomSent.setVisibility(View.VISIBLE);
        else
            m_vBottomSent.setVisibility(View.INVISIBLE);

        ResetLanguage();
    }

    /**
     * Sets the tab even when it is already selected, so clicking the current tab still requeries
     * the counts and raises OnJobTabSelected.
     */
    public void ResetJobTab(int nIndex) {
        m_curJobTab=nIndex;

        ResetTab(true);
    }
}
