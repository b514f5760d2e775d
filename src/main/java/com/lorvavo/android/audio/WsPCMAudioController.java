/*
 * Runs recording and playback of a job's PCM audio file and passes progress to the owning audio
 * view. The constructor builds one segment file that a recorder and a player share, links both
 * back to this controller, and loads the static audio key if it is not yet set. LoadJobInfo opens
 * the file and reads its segment info. Positions are in milliseconds at this API and become byte
 * offsets through the segment file. StopAll runs before recording and on release. After Release
 * the methods that check for a null segment file return early or return 0.
 */
package com.lorvavo.android.audio;

import android.util.Log;
import android.widget.Toast;

import com.lorvavo.android.audioview.WsAudioViewBase;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.util.WsKeyStore;
import com.lorvavo.android.view.RootViewActivity;

public class WsPCMAudioController 
{
    private  WsPlayButtonPressSound   m_playButtonSound =null;
    

    private     WsPCMSegmentFile              m_audioFileSeg = null;
    private     WsPCMRecorder                 m_pcmRecorder = null;  
    private     WsPCMPlayer                   m_pcmPlayer = null;
    
    /**
     * Static, so every instance and WsCrypto read the same key; it is loaded from the key store
     * only while it is still null.
     */
    public      static String                        m_audioKey = null;
    

    private      WsAudioViewBase                      m_parentAudioView= null;
    
    WsTableJob                                   m_job = null;
    
	/**
	 * Cached at construction; when set, Play does not rewind from the end.
	 */
	boolean                                      m_isPhilipsDevice = false;

    
	public WsPCMAudioController(WsAudioViewBase context, WsTableJob job)
	{
		m_job = job;
        m_parentAudioView = context;
        
        m_playButtonSound = new WsPlayButtonPressSound(m_parentAudioView);

        if( m_audioKey ==null )
    		m_audioKey = WsKeyStore.GetAudioKey(m_parentAudioView);  

	    m_audioFileSeg = new WsPCMSegmentFile(m_job);

	    m_pcmRecorder = new WsPCMRecorder();        
	    m_pcmPlayer = new WsPCMPlayer();
	    
	    m_pcmPlayer.mPCMSegFile = m_audioFileSeg;
	    m_pcmPlayer.mPCMAudioController = this; 
	    m_pcmRecorder.mPCMAudioController = this;

	    m_pcmRecorder.mPCMSegFile =  m_audioFileSeg;
	    

	       

	    m_isPhilipsDevice = RootViewActivity.mIsPhilipsDevice.get();
	}
	
	public void LoadJobInfo()
	{
		m_audioFileSeg.OpenAudioFile();
		m_audioFileSeg.LoadAudioSegInfo();
	}
	
    /**
     * Converts the segment file's relative byte position to milliseconds, giving 0 once released.
     */
    public long getAudioPostion()
    {
      return BytesToMillionSeconds(m_audioFileSeg.GetAudioRelativePosition());
    }
    
    /**
     * Conversion or seek errors are swallowed, so callers get no sign that a seek failed.
     */
    public void setAudioPosition(long msecond)
    {
  	              if(m_audioFileSeg == null   )
  		                   return;
  	     try
  	     {
  	    	 m_audioFileSeg.SetAudioRelativePosition(MillionSecondsToBytes(msecond));
  	     }
  	     catch(Exception e)
  	     {
  	   	  
  	     }
    }
    

    public void PostUpdateRecordingStatus()
    {        
        if(m_audioFileSeg == null   )
            return;         
        
    	  // Reports position and total length to the view, then plays the button sound.
    	  m_parentAudioView.onRecordingProgressChanged( getAudioPostion(), getAudioTotalLength() );
            
        m_playButtonSound.PlayButtonPress() ;      
      
    }
  
    public void StopAll()
    {
        if(m_audioFileSeg == null   )
            return;
        
        if(m_pcmRecorder != null )
        {
            // Stopping does not take effect at once, so the status is polled up to 30 times at 100
            // ms, about 3 seconds, and the method moves on even if it still reads as recording.
            if(m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_RECORDING)
            {
            	m_pcmRecorder.stopRecording();
            	
            	for(int j=0;j<30; j++ )
            	{
            	    if( m_audioFileSeg.mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_RECORDING)
            	        break;
            		try
            		{
            			Thread.sleep(100);
            		}
            		catch(Exception e)
            		{
            			
            		}
            	}
            }
        }
        
        if(m_pcmPlayer != null )
        {
            // The same bounded wait of about 3 seconds is used for playback.
            if(m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_PLAYING)
            {
            	m_pcmPlayer.stopPlaying();
            	
            	for(int j=0;j<30; j++ )
            	{
            	    if( m_audioFileSeg.mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_PLAYING)
            	        break;
            		try
            		{
            			Thread.sleep(100);
            		}
            		catch(Exception e)
            		{
            			
            		}
            	}
            }
        }
    }

    
   public void Play()
   {
	   // A position within the last 1000 bytes counts as the end, so pressing play there restarts
	   // from 0 unless the device flag is set.
	   if( m_audioFileSeg.GetAudioRelativePosition() >= m_audioFileSeg.mTotalBytes.get() - 1000 && !m_isPhilipsDevice )
	   {
		      //replay
	           setAudioPosition(0);    
	   }
       m_audioFileSeg.startPlaying();
       m_pcmPlayer.startPlaying();       
       
       // The player is checked right after starting. On failure the segment file's playing state
       // is undone and a toast is shown.
       Boolean bPlaying = m_pcmPlayer.IsPlaying();
       if( !bPlaying )
       {
           	m_audioFileSeg.stopPlaying();                	
           	Toast.makeText(m_parentAudioView, "Fail to start to play audio, ret:"+bPlaying, Toast.LENGTH_SHORT).show();
       }
       m_parentAudioView.setAudioButtonState();  
       m_parentAudioView.mAudioStatusChanged.set(true);
   }
   public void PlayCompletedCallBack()
   {        
 	  if(m_audioFileSeg == null   )
            return;
	   // If playback stopped within 1000 bytes of the end, the position snaps to the exact total
	   // length, which is given in milliseconds and converted back to bytes.
	   if( m_audioFileSeg.GetAudioRelativePosition() >= m_audioFileSeg.mTotalBytes.get() - 1000)
	   {
         setAudioPosition(getAudioTotalLength());
	   }
       m_parentAudioView.onProgressChanged(null, (int)BytesToMillionSeconds(m_audioFileSeg.GetAudioRelativePosition()), false);
       m_parentAudioView.setAudioButtonState();  
       m_parentAudioView.mAudioStatusChanged.set(true);
   }
   
   
   public void RecordCompletedCallBack()
   {
	   if(m_audioFileSeg == null   )
           return;
	   if(m_audioFileSeg == null   )
           return;
 	   m_parentAudioView.onRecordingProgressChanged( getAudioPostion(), getAudioTotalLength() );
       
       m_parentAudioView.setAudioButtonState();  
       m_playButtonSound.PlayButtonPress() ;   
       m_parentAudioView.mAudioStatusChanged.set(true);
   }
       
   /**
    * StopAll runs first so no playback or earlier recording is still active; currentTime and
    * bInsert are handed to the segment file unchanged.
    */
   public void Record(boolean bInsert, int currentTime, boolean bBluetoothSco)
   {  
   	   StopAll();	    
	   m_playButtonSound.PlayButtonPress() ;
  
	   m_audioFileSeg.startRecording(currentTime, bInsert) ; 
	   // A file that could not be opened is not recording, and nothing would stop the recorder.
	   if(m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_RECORDING)
		   m_pcmRecorder.startRecording();
	   
       m_parentAudioView.setAudioButtonState();
       m_parentAudioView.mAudioStatusChanged.set(true);
   }


   /**
    * Read from the live recorder and player, not from the segment file's status field; recording
    * takes precedence if both report active.
    */
   public synchronized int getAudioStatus()
   {
         if(m_pcmRecorder != null && m_pcmRecorder.IsRecording() )
        	 return WsGlobal.WS_AUDIO_STATUS_RECORDING;
         else if(m_pcmPlayer != null && m_pcmPlayer.IsPlaying() )
        	 return WsGlobal.WS_AUDIO_STATUS_PLAYING;
         else
             return WsGlobal.WS_AUDIO_STATUS_STOPPED;
   }
   
   public long getAudioTotalLength()
   {
	 return BytesToMillionSeconds(m_audioFileSeg.mTotalBytes.get());
	  
   }
   
   public void onPlayerMillisUntilFinishedTick(long playedMillis)
   {
	  if(m_audioFileSeg == null   )
          return;	  

	  // The player reports time since its own start, so the byte position where this playback
	  // began is added. For example, a start at 10,000 ms plus 1,500 ms played gives 11,500 ms.
	  long extraBeginTime = BytesToMillionSeconds(m_audioFileSeg.mPlayingStartRelativePosition.get());
	  
	  long currentMilli = extraBeginTime + playedMillis;
	  
	  m_parentAudioView.onProgressChanged(null, currentMilli, false);
   }

   public void onRecorderTotalMillis(long totalMillis)
   {
	  if(m_audioFileSeg == null   )
         return;	  


	  // The segment file turns the recorder's elapsed milliseconds into the head position and
	  // total length shown to the view.
	  long currentPos = m_audioFileSeg.getRecordingCurrentHeadPos(totalMillis);
	  
	  long totalTime = m_audioFileSeg.getRecordingTotalMillionSeconds( totalMillis);
	   
	  m_parentAudioView.onRecordingProgressChanged(currentPos, totalTime);       
   }

  
   public void Release()
   {
	   // Any exception is swallowed, and the three fields are nulled only if stopping and closing
	   // get that far without throwing.
	   try 
	   {
		    StopAll();
		    m_playButtonSound.Release();
		    
		    m_audioFileSeg.CloseAudioFile();		    
		    
		    m_audioFileSeg = null;
		    m_pcmRecorder = null;
		    m_pcmPlayer = null;
		    
		    Log.i("lorvavo","WsPCMAudioController release");
	   }
	   catch(Exception ee)
	   {
		   
	   }	      
   }
   
	/**
	 * Runs Release on garbage collection. After an earlier Release, CloseAudioFile is called on a
	 * null field and the exception is caught.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		Release();
		super.finalize();
	}
   
   
   
   /**
    * Returns 0 after Release instead of throwing.
    */
   public long BytesToMillionSeconds(long bytes)
   {
	  if(m_audioFileSeg == null   )
          return 0; 
	  return m_audioFileSeg.BytesToMillionSeconds( bytes);
   }
   
   public long MillionSecondsToBytes(long msec)
   {
	  if(m_audioFileSeg == null   )
          return 0; 
	  return m_audioFileSeg.MillionSecondsToBytes( msec);
   }

}
