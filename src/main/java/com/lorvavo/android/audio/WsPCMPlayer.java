/*
 * Streams PCM audio from the shared segment file to an AudioTrack on a worker thread and reports
 * position and completion to the controller. startPlaying stops any earlier run, creates or reuses
 * the application-wide AudioTrack at the file's sample rate, and starts it. It then starts a
 * thread that reads chunks and writes them until a read returns nothing or isPlaying is cleared.
 * Periodic track notifications feed progress ticks; when the thread ends it stops the track and
 * the file's playback and posts PlayCompletedCallBack through a Handler.
 */
package com.lorvavo.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WsPCMPlayer implements AudioTrack.OnPlaybackPositionUpdateListener
{
		/**
		 * Notification period in frames, passed to setPositionNotificationPeriod.
		 */
		public static final int CALLBACK_PERIOD =500;
	    private AudioTrack      m_player = null;
	    
	    private int                          bufferSize = 0;
	    private Thread                 playingThread = null;
	    
	
	    private final AtomicBoolean            isPlaying = new AtomicBoolean(false);
	    /**
	     * 0 before the reader thread runs, 1 while it reads, 2 after its cleanup; stopPlaying
	     * waits only while it is 1.
	     */
	    private final AtomicInteger            mThreadStatus = new AtomicInteger(0);  
	    
	    public WsPCMSegmentFile                        mPCMSegFile = null;
	    public WsPCMAudioController                   mPCMAudioController = null;
	     

		
		protected void finalize() throws Throwable 
		{
			
			super.finalize();
		}
		
		/**
		 * True only if the track exists, is initialized and is in the playing state; any exception
		 * counts as not playing.
		 */
		public synchronized Boolean IsPlaying()
		{
			 try
			 {
				 if( m_player == null )
					 return false;
				 if( m_player.getState() != AudioTrack.STATE_INITIALIZED)
					 return false;
	             if( m_player.getPlayState() != AudioTrack.PLAYSTATE_PLAYING )
	            	 return false;	
	             else
	            	 return true;
			}
			catch(Exception e)
			{   
				 return false;
			}
		}
		public synchronized int startPlaying()
		{
		        // Stopping first lets any earlier reader thread finish before a new one starts.
		        stopPlaying();
		        
		        
		      
		        try
		        {
			        // The platform minimum buffer for mono 16-bit at the file's rate; the reader
			        // uses the same size for each chunk.
			        bufferSize =  AudioTrack.getMinBufferSize(mPCMSegFile.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
			        
			        Log.i("lorvavo", String.format("WsPCMPlayer startPlaying on sample rate:%d",mPCMSegFile.mSampleRate));
			        // One AudioTrack is stored on the application and reused; on reuse only its
			        // playback rate is reset to this file's rate.
			        if( WsAndroidApplication.mAudioTrack == null )
			        {
			            m_player = new AudioTrack(AudioManager.STREAM_MUSIC, mPCMSegFile.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
			                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			            WsAndroidApplication.mAudioTrack = m_player;
			        }
			        else
			        {
			        	m_player = WsAndroidApplication.mAudioTrack;
			        	m_player.setPlaybackRate(mPCMSegFile.mSampleRate);
			        }
		
			        
			        int state = m_player.getState();
			        if( state != AudioTrack.STATE_INITIALIZED)
			        {
			        	Log.i("lorvavo", String.format("player.getState() != AudioTrack.STATE_INITIALIZED"));
			        	
			        	// When the track is not initialized its raw state is returned, not -1.
			        	return state;
			        }
			                       
			        m_player.setPositionNotificationPeriod(CALLBACK_PERIOD);
			        m_player.setPlaybackPositionUpdateListener(this);
			        m_player.play();
			        // The reader thread starts only if play took effect; otherwise -1 is returned.
			        if( IsPlaying() )
			        {
				        isPlaying.set(true);
				        mThreadStatus.set(0);
				        playingThread = new Thread(new Runnable() 
				        {
				            public void run() 
				            {
				                readAudioData();
				            }
				        }, "AudioRecorder Thread");
				        
				        playingThread.start();
				        return state;
			        }
			        else
			        {
			        	Log.i("lorvavo", "Unable to start AudioTrack to play");
			        	stopPlaying();
			        	return -1;
			        }
		        }
		        catch(Exception e)
		        {		        	
		        	return -1;
		        } 	        
		}
	       		
		private void readAudioData() 
		{
	
			mThreadStatus.set(1);
	        Log.i("lorvavo","readAudioData started");
			byte[]                           buffer = new byte[bufferSize];
			
			int byteRead =0;
			try
			{
				// The repeated isPlaying checks let stopPlaying end the loop between a blocking
				// read and the write.
				while(isPlaying.get() )
				{
	
	            	if( !isPlaying.get() )
	            		break;
		            byteRead = mPCMSegFile.readAudioData(buffer, 0);
		                
		            // A read of zero or fewer bytes ends playback.
		            if (byteRead < 1)
		            {           	 
		                break ;
		            }
		            else
		            { 		            	
		            	if( !isPlaying.get() )
		            		break;
		            	if( m_player == null)
		            	    break;
		            	m_player.write(buffer, 0,byteRead);
		            }
				}
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				// Cleanup runs after a normal end or an exception: the flag is cleared, the track
				// stopped, the file told playback stopped, and the completion callback posted to
				// the Handler's thread, since this is a worker thread.
				isPlaying.set(false);
				try
				{
					if( m_player != null)
					     m_player.stop();			
				}
				catch(Exception e)
				{
					
				}
				finally
				{
			        mPCMSegFile.stopPlaying();
			        m_handler.post(m_updateStatus);
					
	    	        // Set last, so the wait in stopPlaying lasts until all cleanup above has run.
	    	        mThreadStatus.set(2);
	                Log.i("lorvavo","readAudioData ended");
				}
			}
		}
		
		
	    public synchronized boolean stopPlaying()
	    {
	        	try
	        	{
			         if( !IsPlaying() )
			        	 return true;
			         if( m_player !=null && m_player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			         {
			             m_player.stop();
			         }      		         
			         
			         isPlaying.set(false);
			         // Waits up to 1000 times 10 ms, about 10 seconds, for the reader thread to
			         // leave state 1.
			         for(int j=0;j<1000;j++)
			         {
			         	if( mThreadStatus.get() != 1 )
			         		break;
			         	Thread.sleep(10);
			         }	
			
			         return true;
	        	}
	        	catch(Exception e)
	        	{
	        		return false;
	        	}
	        } 
	       
	       
	       
		 /**
		  * Created by the thread that constructs the player, so the completion callback runs on
		  * that thread's Looper.
		  */
		 private final Handler m_handler = new Handler();
		 final Runnable m_updateStatus = new Runnable()
		 {
		    	public void run()
		    	{
		    		mPCMAudioController.PlayCompletedCallBack();		        	
		        }
		 } ;
		 
	     public void onPeriodicNotification(AudioTrack track) 
	     {
	    	  if(!isPlaying.get() )
	    		   return; 
	    	  // The head position counts frames, which are two bytes each in this mono 16-bit
	    	  // track, so the result of converting it as bytes is doubled; the controller then
	    	  // adds the playback's start offset.
	    	  long pos = mPCMAudioController.BytesToMillionSeconds(track.getPlaybackHeadPosition());
	    	  pos *=2;
	    	  mPCMAudioController.onPlayerMillisUntilFinishedTick(pos);
	      
	     }

	     public void onMarkerReached(AudioTrack track) 
	     {
	     }    
}
