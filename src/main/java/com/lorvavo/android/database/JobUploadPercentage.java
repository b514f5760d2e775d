package com.lorvavo.android.database;

import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.audio.WsPCMSegmentFile;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.storage.WsZipCompress;
import com.lorvavo.android.webservice.FileUploadInfo;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Tracks one job's upload progress across its audio and its zipped attachments, and stores the
 * result on the job as a percentage.
 */
public class JobUploadPercentage 
{
	public WsTableJob m_job = null;

	public long m_totalAudioBytes = 0;
	public long m_totalUploadedAudioBytes = 0;
	public long m_totalZipBytes = 0;
	public long m_totalUploadedZipBytes = 0;
	public int m_percentage = 0;
	public boolean m_uploading = false;
	public boolean m_convertedVoxFile = false;
	public boolean m_uploadedJobRecord = false;
	
	private void Initialize( ) 
	{
		m_totalAudioBytes = 0;
		m_totalUploadedAudioBytes = 0;
		m_totalZipBytes = 0;
		m_totalUploadedZipBytes = 0;
		m_percentage = 0;
		m_uploading = false;
		m_convertedVoxFile = false;
		m_uploadedJobRecord = false;
	}
	
	/**
	 * Counters and flags are reset before re-reading, so values from a previously loaded job never
	 * carry over. Both completion flags start false here.
	 */
	public void LoadUploadedInfo( WsTableJob job ) 
	{
		m_job = job;
		Initialize( );

		CheckAudioUploadedBytes( );
		CheckZipUploadedBytes( );
		CalculatePercentage( );
	}
	
	
	public void CalculatePercentage( ) 
	{
		long totalUploadedBytes = m_totalUploadedAudioBytes + m_totalUploadedZipBytes;
		long totalBytes = m_totalAudioBytes + m_totalZipBytes;
		float percent = 0;

		if( totalBytes < 1 )
		{
			m_percentage = 0;
		}

		// Integer division happens before the float assignment. For example, 999 of 1000 bytes
		// gives 99, not 99.9. Below 98 the value is then scaled by 0.9, so 50 becomes 45 and 97
		// becomes 87.
		percent = totalBytes < 1 ? 0 : ( totalUploadedBytes * 100 / totalBytes);
		
		// if 98% then say we are done
		if( percent >= 98 ) {
			percent = 100;
		}

		// length matches, that isn't a guarantee it is fully uploaded
		if( percent >= 100 )
		{
			if( m_convertedVoxFile ) 
			{
				if( !m_uploadedJobRecord )
				{
					// uploaded job record is last step, smack percentage back by 5%
					percent = 95;
				}
			}
			else
			{
				// vox file not converted yet, cap at 90%
				percent = 90;
			}
		}
		else
		{
			// maxs at 90% till it is fully uploaded
			percent = (int)( percent * .9 );
		}

		m_percentage = (int)percent;
		
		// The value is stored on the job first, so the refreshed main list shows the new
		// percentage.
		m_job.SetUploadPercentage( m_percentage );
		
		// Update upload percentage in main list
		WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter( );
	}
	
	public void CheckAudioUploadedBytes( )
	{
		// Audio and zip progress use the same FileUploadInfo type and differ only in this boolean
		// argument.
		FileUploadInfo upload = new FileUploadInfo( m_job, true );
		upload.LoadUploadInfo();
		m_totalUploadedAudioBytes = upload.mUploadedServerBytes;
		
		WsPCMSegmentFile segments = new WsPCMSegmentFile( m_job );
		segments.JustLoadTotalBytes();
		m_totalAudioBytes = WsGlobal.WAV_HEADER_SIZE + segments.mTotalBytes.get( );
	}
	
	public void CheckZipUploadedBytes( ) 
	{
		// Get the uploaded zip bytes
		RandomAccessFile zipFile = null;
		FileUploadInfo info = new FileUploadInfo( m_job, false );
		info.LoadUploadInfo();
		m_totalUploadedZipBytes = info.mUploadedServerBytes;

		// Check if the zip file is there
		try {
			File selectedZip = WsAndroidApplication.mWsStorage.getJobZipFileName( m_job );
			// With no zip on disk, one is built from the job's attachments. If zipping fails, any
			// partial file is removed. Opening it below then throws, and m_totalZipBytes keeps its
			// previous value, which is 0 right after Initialize.
			if( !selectedZip.isFile() ) 
			{
				// Create the zip file
				WsZipCompress zip = new WsZipCompress();
				if( zip.LoadJobAttachFiles( m_job ) ) {
					if( !zip.zip( ) ) 
					{
						if( selectedZip.isFile() )
						{
							selectedZip.delete();
						}
					}
				}
			}
		
			// Open the file to get the length
			zipFile = new RandomAccessFile( selectedZip, "r" );

			// Save the length
			m_totalZipBytes = zipFile.length();

		} catch( Exception e ) {
			Log.i("lorvavo", "CheckZipUploadedBytes exception:" + e.getMessage() );
		} finally {
			if( zipFile != null ) {
				try {
					zipFile.close( );
				} catch( Exception ee ) {

				}
			}
		}
	}
}
