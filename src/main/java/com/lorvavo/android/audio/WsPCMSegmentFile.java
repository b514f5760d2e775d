/*
 * Keeps a job's recording as one WAV file in which every take is appended at the physical end,
 * plus a list of segments that maps each logical playback position to a byte range in that file.
 * Inserting or overwriting audio therefore changes only the list, never bytes already written. The
 * list is loaded from a side file of (file start, length) long pairs, or rebuilt as one segment
 * covering everything after the header when that file is missing or doesn't match the WAV length.
 * startRecording notes where a take begins, writeAudioData appends encrypted bytes, and
 * stopRecording turns the appended range into a segment, splices it in and saves the list.
 * Playback goes through getAudioFilePCMData and readAudioData, which follow the segments from the
 * shared current position and decrypt by physical file offset.
 */
package com.lorvavo.android.audio;

import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.util.WsConvert;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WsPCMSegmentFile
{
	/**
	 * One contiguous run of audio: mFileStartPosition and mLength give its bytes in the WAV file,
	 * and mRelativStartPosition is where the run begins in playback order. Ordering compares only
	 * the relative start, which the sort during validation relies on.
	 */
	public static class WsPCMSegment implements Comparable<WsPCMSegment>
	{
		/**
		 * Index of the segment in list order, reassigned whenever positions are rebuilt.
		 */
		public int mSetID = 0;
		
		//record file position
		public long mRelativStartPosition = 0;											
		public long mFileStartPosition = 0;
		public long mLength = 0;
		@Override
		public int compareTo(WsPCMSegment other) 
		{
			if(mRelativStartPosition > other.mRelativStartPosition)
				return 1;
			else if(mRelativStartPosition < other.mRelativStartPosition)
				return -1;
			else
				return 0;
		}
	}

	/**
	 * Segments in playback order; after UpdateIDsAndLogicalPosition each relative start equals the
	 * sum of the lengths before it, so the list covers 0 to mTotalBytes with no gaps.
	 */
	private ArrayList<WsPCMSegment> mSeqList = new ArrayList<WsPCMSegment>();
	/**
	 * File type from the job, set when the file is opened and used as the crypto key; the segment
	 * loaders reset it to WS_AUDIO_FILE_TYPE_NONE.
	 */
	public Integer mAudioType = 1;
	
	/**
	 * Null while closed; OpenAudioFile returns at once when it is set, so callers may call
	 * OpenAudioFile repeatedly.
	 */
	RandomAccessFile 	mAudioFileHandle = null;
	
	//the total length
	public AtomicLong mTotalBytes = new AtomicLong(0);								

	//the current relative file position
	private final AtomicLong mFileCurrentRelativePosition = new AtomicLong(0);
	
	/**
	 * File length when the current take started, which is where its bytes begin because writes
	 * only append.
	 */
	private final AtomicLong mRecordingStartFilePosition = new AtomicLong(0);
	/**
	 * Logical position the current take goes to, already a multiple of 4 from
	 * MillionSecondsToBytes.
	 */
	private final AtomicLong mRecordingStartRelativePosition = new AtomicLong(0);
	
	public AtomicLong mPlayingStartRelativePosition = new AtomicLong(0);
	
	/**
	 * Replaced by the rate in the file header, or by the recording quality setting when a new file
	 * is made.
	 */
	public int mSampleRate = 8000;
	public AtomicInteger mAudioStatus = new AtomicInteger(WsGlobal.WS_AUDIO_STATUS_STOPPED);
	/**
	 * True when the current take pushes later audio back, false when it overwrites audio from its
	 * start.
	 */
	private boolean mRecordingInsertMode =  false;
	/**
	 * Bytes per second for 16-bit mono, i.e. sampleRate * 2, e.g. 8000 Hz gives 16000.
	 */
	public int mOneSecondBytes = mSampleRate * 2 * 8 / 8;
	
	private final WsCrypto m_crypto = new WsCrypto();
	private final WsTableJob m_job;
	
	public WsPCMSegmentFile(WsTableJob job)
	{
		m_job = job;
		mTotalBytes.set(0);
		mAudioFileHandle = null;
	}

	/**
	 * Forgets the list and total only; neither the WAV file nor the saved side file is touched.
	 */
	public void ClearAudioFileSegInfo()
	{
		mTotalBytes.set(0);
		mSeqList.clear();
	}
	
	/**
	 * Reads the side file as consecutive (file start, length) long pairs and gives each segment a
	 * running relative start, e.g. lengths 16000 and 8000 give starts 0 and 16000. The loop ends
	 * only on EOFException, so a truncated last pair ends it too, keeping the pairs already added.
	 * Returns false if the file is absent or any other error occurs.
	 */
	private boolean LoadSegmentFile(ArrayList<WsPCMSegment> seqList)
	{
		long relativePosition = 0;
		RandomAccessFile segfile = null;
		try
		{
			File segInfoFile = WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(m_job);
			if(segInfoFile == null)
				return false;
			if(segInfoFile.isFile()==false)
				return false;
					
			segfile = new RandomAccessFile(segInfoFile, "r"); 
			int setID = 0;
			try
			{
				while(true)
				{
					WsPCMSegment seg = new WsPCMSegment();
					
					seg.mSetID = setID;
					seg.mRelativStartPosition = relativePosition;
					seg.mFileStartPosition = segfile.readLong();
					seg.mLength = segfile.readLong();
					
					relativePosition += seg.mLength;
					
					seqList.add(seg);
					setID++;
				}
			}
			catch(EOFException ie)
			{
				// end of the segment list
				segfile.close();
			}
						
			return true;
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("LoadSegmentFile exception:%s",e.getMessage()));
			
			if(segfile != null)
			{
				try
				{
					segfile.close();
				}
				catch(Exception ioe)
				{
					;
				}
			}	
		}
		return false;
	}
	
	/**
	 * Checks the loaded list against the WAV file: after sorting by relative start, segments must
	 * follow each other from 0 without gaps, each must hold at least one byte inside the file, and
	 * one must end exactly at the file's end. mTotalBytes becomes the sum of the lengths checked
	 * before any failure, even when the list is rejected.
	 */
	private boolean IsSegmentArrayValid(ArrayList<WsPCMSegment> seqList)
	{
		long relativeStartPos = 0;
				
		try
		{
			mAudioType = WsGlobal.WS_AUDIO_FILE_TYPE_NONE;
			long fileLen = WsAndroidApplication.mWsStorage.getJobWavFile(m_job).length();
			
			// A file holding no more than the header has no audio to check, so any list is
			// accepted and mTotalBytes stays as cleared.
			if(fileLen <= WsGlobal.WAV_HEADER_SIZE)
				return true;

			boolean isEOFFound = false;
			
			boolean valid = true;
			
			long totalLength = 0;
			
			Collections.sort(seqList);
			
			for(int i=0;i<seqList.size();i++) 
			{
				WsPCMSegment seg = seqList.get(i);
				if(seg.mRelativStartPosition != relativeStartPos)
				{
					valid = false;
					break;
				}
				if((seg.mFileStartPosition + seg.mLength) > fileLen || seg.mLength < 1)
				{
					valid = false;
					break;
				}
				// Writes only append, so a list with no segment reaching the file end does not
				// cover the latest bytes and is rejected.
				if((seg.mFileStartPosition + seg.mLength) ==fileLen )
					isEOFFound = true;

				totalLength += seg.mLength;
				relativeStartPos += seg.mLength;
			}
			
			mTotalBytes.set(totalLength);
	
			if(valid && isEOFFound)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("IsSegmentArrayValid exception:%s",e.getMessage()));
		}
	
		return false;
	}
	
	/**
	 * Fallback mapping that plays every byte after the header in file order, e.g. a 16044-byte
	 * file with a 44-byte header gives one segment of 16000 bytes at file offset 44.
	 */
	public boolean RecreateNewSegmentForTheAudio(ArrayList<WsPCMSegment> seqList)
	{
		try
		{
			seqList.clear();
			mAudioType = WsGlobal.WS_AUDIO_FILE_TYPE_NONE;
			File wavFile = WsAndroidApplication.mWsStorage.getJobWavFile(m_job);
			
			WsPCMSegment seg = new WsPCMSegment();
			
			seg.mSetID = 0;
			seg.mRelativStartPosition = 0;
			seg.mFileStartPosition = WsGlobal.WAV_HEADER_SIZE;
			
			seg.mLength = wavFile.length() - WsGlobal.WAV_HEADER_SIZE;
			mTotalBytes.set(seg.mLength);
			
			seqList.add(seg);
			return true;
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("RecreateNewSegmentForTheAudio exception:%s",e.getMessage()));
		}
		
		return false;
	}
	

	/**
	 * Uses the saved list when it validates, otherwise the single-segment fallback, and returns
	 * false only when the fallback throws. The list is built separately, so after a failure
	 * mSeqList stays cleared.
	 */
	public boolean JustLoadTotalBytes()
	{
		ClearAudioFileSegInfo();

		ArrayList<WsPCMSegment> newseqList = new ArrayList<WsPCMSegment>();
		boolean valid = TryReadSegmentsFromFile(newseqList);

		if(valid == false)
		{
			valid = RecreateNewSegmentForTheAudio(newseqList);
			if(valid == false)
				return false;
			else
				mSeqList = newseqList;
		}
		else
		{
			//use the newseqList
			mSeqList = newseqList;
		}
		
		return true;
	}
	
  	/**
  	 * Validation also sets mTotalBytes from the lengths it checks.
  	 */
  	private boolean TryReadSegmentsFromFile(ArrayList<WsPCMSegment> seqList)
	{
 		ClearAudioFileSegInfo();

 		if(LoadSegmentFile(seqList)==false)
 			return false;
 		
 		return IsSegmentArrayValid(seqList);
	}

 	
 	/**
 	 * Closing first makes the next read or write reopen the file and reread its header and
 	 * encryption type.
 	 */
 	public boolean LoadAudioSegInfo()
	{
		CloseAudioFile();
		return JustLoadTotalBytes();
	}
	
	/**
	 * Writes mSeqList in list order as the (file start, length) pairs LoadSegmentFile reads back;
	 * relative starts aren't stored and are rebuilt from that order. The old file is deleted first
	 * because mode "rw" doesn't truncate, so a shorter list would leave stale pairs behind.
	 */
	public void SaveAudioSegInfo()
	{
		RandomAccessFile segfile = null;
		try
		{
			File file = WsAndroidApplication.mWsStorage.getJobPCMSegInfoFile(m_job);
			if(file == null)
				return;
			if(file.isFile())
				file.delete();
		
			segfile = new RandomAccessFile(file, "rw"); 
			for(int i=0;i<mSeqList.size();i++)
			{
				WsPCMSegment seg = mSeqList.get(i);
				segfile.writeLong(seg.mFileStartPosition);
				segfile.writeLong(seg.mLength);
			}
			
			if(segfile != null)
				segfile.close();
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("SaveAudioSegInfo exception:%s",e.getMessage()));
			
			if(segfile != null)
			{
				try
				{
					segfile.close();
				}
				catch(Exception ioe)
				{
				}	
			}
		}
	}

			
	/**
	 * Linear search for the segment whose half-open range [start, start + length) holds the
	 * position; at or past mTotalBytes it returns null, which readAudioData treats as the end of
	 * the audio.
	 */
	public WsPCMSegment getWsPCMSegment(long position)
	{
		for(int i=0;i<mSeqList.size();i++) 
		{
			WsPCMSegment seg = mSeqList.get(i);
			
			if(position>=seg.mRelativStartPosition && position < (seg.mRelativStartPosition+seg.mLength))
				return seg;
		}
		
		return null;
	}
	
	/**
	 * Removes one empty segment per pass and rescans from the start, so indexes never shift under
	 * the loop.
	 */
	private void removeZeroLengthSegment()
	{
		while(true)
		{
			int rmRecord = -1;
			
			for(int i=0;i<mSeqList.size();i++) 
			{
				WsPCMSegment seg = mSeqList.get(i);
				if(seg.mLength == 0)
				{
					rmRecord = i;
					break;
				}
			}
			if(rmRecord == -1)
				return;
			
			mSeqList.remove(rmRecord);
		}
	}
		
	/**
	 * Drops empty segments, then rebuilds relative starts as running sums in list order, e.g.
	 * lengths 100, 0, 50 become starts 0 and 100 with total 150. Edits only change lengths and
	 * order, so this call is what restores the gap-free layout and mTotalBytes.
	 */
	private void UpdateIDsAndLogicalPosition()
	{
		removeZeroLengthSegment();
		
		int currentLoc = 0;
		int idx = 0;
		for(int i=0;i<mSeqList.size();i++)
		{
			WsPCMSegment seg = mSeqList.get(i);
			
			seg.mRelativStartPosition = currentLoc;
			seg.mSetID = idx;
			
			currentLoc += seg.mLength;

			idx++;
		}
		
		mTotalBytes.set(currentLoc);
	}
	
	/**
	 * Splices seg in at its relative start without removing audio. If it starts inside a segment,
	 * that segment is cut into a head of length offset and a tail starting offset bytes further
	 * into the file, with seg between them. Example: a segment at relative 0, file 44, length 1000
	 * and seg at 400 give head 400, seg, then a tail at file 444 of length 600. Later segments
	 * keep stale starts until UpdateIDsAndLogicalPosition runs.
	 */
	private void InsertANewSegment(WsPCMSegment seg)
	{
		WsPCMSegment insertSegment = null;
		int insertIdx = -1;
		
		for(int i=0;i<mSeqList.size();i++)
		{
			WsPCMSegment thisSegment = mSeqList.get(i);
			
			if((thisSegment.mRelativStartPosition+thisSegment.mLength) <= seg.mRelativStartPosition)
				continue;	//seg is After thisSegment
			
			if(thisSegment.mRelativStartPosition <= seg.mRelativStartPosition)
			{
				if((thisSegment.mRelativStartPosition+thisSegment.mLength) > seg.mRelativStartPosition)
				{
					insertSegment = thisSegment;
					insertIdx = i;
					break;
				}				
			}
		}
		
		// No segment contains the start, e.g. it is at or past the total length, so seg goes at
		// the end.
		if(insertSegment == null)
		{
			mSeqList.add(seg);
			return;
		}
		
		// A start on a segment boundary needs no split; seg goes before that segment.
		if(insertSegment.mRelativStartPosition == seg.mRelativStartPosition)
		{
			mSeqList.add(insertIdx,seg);
			return;
		}
		
		long offset = seg.mRelativStartPosition - insertSegment.mRelativStartPosition;
		
		WsPCMSegment thisSegment = new WsPCMSegment();
		
		thisSegment.mLength = insertSegment.mLength - offset;
		
		thisSegment.mFileStartPosition = insertSegment.mFileStartPosition + offset;
		
		insertSegment.mLength = offset;
		
		// Both adds use insertIdx+1, so adding the tail first and seg second leaves seg ahead of
		// the tail.
		mSeqList.add(insertIdx+1,thisSegment);
		
		mSeqList.add(insertIdx+1,seg);
	}
	
	/**
	 * Removes logical bytes [start, start + length) from the mapping by trimming or splitting
	 * segments; the bytes themselves stay in the WAV file. It normalises positions, clamps the end
	 * to mTotalBytes, then finds the segment holding start and the first segment whose range
	 * reaches the end.
	 */
	private void DeleteAudioSegmentsStartPos(long start, long length)
	{
		UpdateIDsAndLogicalPosition();
		
		long end = start + length ;
		
		if(end>mTotalBytes.get())
			end =  mTotalBytes.get();
		
		WsPCMSegment startSegment = null;
		WsPCMSegment endSegment = null;
		
		int startIdx = -1;
		int endIdx = -1;
		
		for(int i=0;i<mSeqList.size();i++)
		{
			WsPCMSegment seg = mSeqList.get(i);
			
			if((seg.mRelativStartPosition+seg.mLength) <= start)
				continue;// Before the deletion

			if(seg.mRelativStartPosition <= start && (seg.mRelativStartPosition+seg.mLength) > start)
			{
				startSegment = seg;
				startIdx = i;
			}
			
			if(seg.mRelativStartPosition <= end && (seg.mRelativStartPosition+seg.mLength) >= end)
			{
				endSegment = seg;
				endIdx = i;
				break;
			}
		}

		// A start at or past the total length leaves nothing to delete.
		if(startIdx == -1)
			return;
	
		// With no end segment, the start segment keeps only its bytes before start and every later
		// segment is dropped.
		if(endIdx == -1)
		{
			//start in the file, 
			//end out of the file
			startSegment.mLength = start - startSegment.mRelativStartPosition;
			
			for(int j = mSeqList.size()-1; j>startIdx;j--)
				mSeqList.remove(j);
			
			if(startSegment.mLength <= 0)
				mSeqList.remove(startIdx);
		}
		else if(startIdx == endIdx)
		{
			//self segment
			WsPCMSegment newSegment = new WsPCMSegment();
			
			// The range lies inside one segment, which is split: the head keeps the bytes before
			// start and a new tail begins at start + length, the same distance further into the
			// file. Example: relative 0, file 44, length 1000, deleting 200 bytes at 300 gives
			// head 300 and tail relative 500, file 544, length 500.
			newSegment.mRelativStartPosition = start + length;
			newSegment.mLength = startSegment.mRelativStartPosition + startSegment.mLength - newSegment.mRelativStartPosition;
			long offsetLength = newSegment.mRelativStartPosition - startSegment.mRelativStartPosition;
			
			newSegment.mFileStartPosition = startSegment.mFileStartPosition + offsetLength;
			
			startSegment.mLength = start - startSegment.mRelativStartPosition;
			
			if(newSegment.mLength > 0)
				mSeqList.add(startIdx+1,newSegment);
			
			if(startSegment.mLength <= 0)
				mSeqList.remove(startIdx);
		}
		else
		{
			// The range spans several segments: e.g. start segment at 0 of length 1000, end
			// segment at 1500 of length 500 from file 2000, deleting 900 bytes at 800 leaves head
			// 800 and end segment of length 300 from file 2200.
			startSegment.mLength = start - startSegment.mRelativStartPosition;
			
			long offsetLength = start + length - endSegment.mRelativStartPosition;
			
			endSegment.mLength -= offsetLength;
			endSegment.mFileStartPosition += offsetLength;
			
			// remove every segment lying completely inside the deleted range
			for(int idx=endIdx-1;idx>startIdx;idx--)
				mSeqList.remove(idx);

			
			if(startSegment.mLength <= 0)
				mSeqList.remove(startIdx);
			
			// Removed by reference because removing the start segment may have shifted its index.
			if(endSegment.mLength <= 0)
				mSeqList.remove(endSegment);
		}
	}
	
	/**
	 * Overwrite is delete then insert: the logical range the take covers is cut out, positions are
	 * rebuilt so the insert sees a gap-free list, and the take is spliced in at its start. A take
	 * running past the old end deletes only up to that end.
	 */
	private void OverwriteANewSegment(WsPCMSegment seg)
	{
		DeleteAudioSegmentsStartPos(seg.mRelativStartPosition, seg.mLength);
		
		UpdateIDsAndLogicalPosition();
		
		InsertANewSegment(seg);
	}
	
	/**
	 * Null or empty takes are ignored; otherwise positions and mTotalBytes are rebuilt after the
	 * splice.
	 */
	public void AddNewSegment(WsPCMSegment seg, boolean isInsert)
	{
		if(seg == null )
			return;
		
		if(seg.mLength == 0)
			return;
		
		// The start is rounded down to 4 bytes, e.g. 1003 becomes 1000. The length stays as
		// recorded, so the segment still ends at the end of the file.
		seg.mRelativStartPosition = (seg.mRelativStartPosition / 4)*4;

		if(isInsert)
			InsertANewSegment(seg);
		else
			OverwriteANewSegment(seg);

		UpdateIDsAndLogicalPosition();
	}
	
	public boolean OpenAudioFile()
	{
		 // The row id, narrowed to int, is used only in log messages.
		 return OpenOrCreateAudioFile((int)(m_job.mRowid));
	}
	
	/**
	 * Sets the crypto key from the job's file type before any byte moves, so header and data pass
	 * through the same transform. An empty file gets a fresh header at the quality setting's rate;
	 * a non-empty one has its header decrypted and the rate read back. Returns true without
	 * changes if already open.
	 */
	private boolean OpenOrCreateAudioFile(int jobID)
	{
		boolean success = true;
		
		if(mAudioFileHandle != null)
			return true;
		
		File wavFile = WsAndroidApplication.mWsStorage.getJobWavFile(m_job);
		
		mAudioType = m_job.mWavFileType;
		
		m_crypto.SetEncryptKey(mAudioType);

		try
		{
			mSampleRate = 8000;
			
			// Mode "rwd" writes each content update to storage synchronously.
			mAudioFileHandle = new RandomAccessFile(wavFile,"rwd");
			byte[] header = new byte[WsGlobal.WAV_HEADER_SIZE];
			
			if((int)(mAudioFileHandle.length())==0)
			{
				// Medium quality maps to 11025 Hz and high to 16000 Hz; a missing setting or any
				// other value keeps 8000 Hz.
				WsTableSetting setting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_RECORDING_QUALITY);
				if(setting == null)
					mSampleRate = 8000;
				else
				{
					int value = WsConvert.parseInt(setting.mSettingValue, 0);
					if(value == WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM)
						mSampleRate = 11025;
					else if(value == WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH)
						mSampleRate = 16000;
				}
					
				// The header is appended through writeAudioData, so it is encrypted at offset 0
				// like data; that method's own open call returns at once because the handle is
				// already set.
				writeHeader(header);
				writeAudioData(header,WsGlobal.WAV_HEADER_SIZE);	
				
				Log.i("lorvavo", String.format("Job %d file write sample rate:%d", jobID, mSampleRate));
			}
			else
			{
				mAudioFileHandle.seek(0);
				int result = mAudioFileHandle.read(header, 0, WsGlobal.WAV_HEADER_SIZE);
				if(result > 0)
				{
					m_crypto.Decryption(header, 0, WsGlobal.WAV_HEADER_SIZE, 0);
					// Little-endian rate from bytes 24 to 27, where writeHeader stores it, e.g.
					// 0x40, 0x1F, 0, 0 give 8000.
					mSampleRate = (int)((header[24]&0xffL) + ((long)header[25]<<8) + ((long)header[26]<<16) + ((long)header[27]<<24));
				}
				Log.i("lorvavo", String.format("Job %d file read sample rate:%d", jobID, mSampleRate));
			}
			// Recomputed because the rate may have changed, e.g. 16000 Hz gives 32000 bytes per
			// second.
			mOneSecondBytes = mSampleRate * 2 * 8 / 8;
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("OpenOrCreateAudioFile exception:%s",e.getMessage()));
			success = false;
		}
		if(mAudioFileHandle == null)
			success = false;
		
		return success;
	}	

	/**
	 * Always returns true; a close error is only logged and the handle is dropped anyway, so the
	 * next open starts fresh.
	 */
	public boolean CloseAudioFile()
	{
		if(mAudioFileHandle == null)
			return true;
		try
		{
			mAudioFileHandle.close();
		}
		catch(IOException e)
		{
			Log.d("lorvavo", String.format("CloseAudioFile exception:%s",e.getMessage()));
		}	
		
		mAudioFileHandle = null;
		
		return true;
	}
	
	/**
	 * Rounds down to a multiple of 4, e.g. 4099 becomes 4096, the same alignment used for segment
	 * starts.
	 */
	public void SetAudioRelativePosition(long relativePosition)
	{
		relativePosition /= 4;
		mFileCurrentRelativePosition.set(relativePosition * 4);
	}	

	public long GetAudioRelativePosition()
	{
		return mFileCurrentRelativePosition.get();
	}
	
	/**
	 * Builds a little-endian RIFF/WAVE header for 16-bit mono PCM whose data size is the logical
	 * total mTotalBytes, not the physical file length. The RIFF size adds 36 for the header bytes
	 * after the first 8, e.g. 16000 data bytes at 8000 Hz give RIFF size 16036, byte rate 16000
	 * and block align 2.
	 */
	private  int writeHeader(byte[] header) 
	{
		int pcmDataLen = (int)mTotalBytes.get();
		int allDataLen = pcmDataLen + 36;
		int bitPerSample = 16;
		int channelNumber = 1;
		int sampleRate = mSampleRate;  
		long byteRate = (bitPerSample * channelNumber * sampleRate) / 8; 
		int blockAlign = channelNumber * bitPerSample / 8; 

		// RIFF CHUNK
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';

		header[4] = (byte) (allDataLen & 0xff); // Data size without RIFF chunk
		header[5] = (byte) ((allDataLen >> 8) & 0xff);
		header[6] = (byte) ((allDataLen >> 16) & 0xff);
		header[7] = (byte) ((allDataLen >> 24) & 0xff);

		header[8] = 'W'; // WAVE fmt
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';

		// fmt chunk
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';

		header[16] = 16; // 4 bytes - chunkSize
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;

		header[20] = 1; // format = uncompressed PCM
		header[21] = 0;

		header[22] = (byte) channelNumber; //channelNumber
		header[23] = 0;

		header[24] = (byte) (sampleRate & 0xff); //samplingRate
		header[25] = (byte) ((sampleRate >> 8) & 0xff);
		header[26] = (byte) ((sampleRate >> 16) & 0xff);
		header[27] = (byte) ((sampleRate >> 24) & 0xff);

		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);

		header[32] = (byte) (blockAlign & 0xff);
		header[33] = 0;

		header[34] = (byte) bitPerSample;
		header[35] = 0;

		// data chunk
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';

		header[40] = (byte) (pcmDataLen & 0xff);
		header[41] = (byte) ((pcmDataLen >> 8) & 0xff);
		header[42] = (byte) ((pcmDataLen >> 16) & 0xff);
		header[43] = (byte) ((pcmDataLen >> 24) & 0xff);

		return WsGlobal.WAV_HEADER_SIZE;
	}
	
	/**
	 * Example: offset 0 writes the header and reads PCM from logical 0 after it; a later call with
	 * offset 4140 reads from logical 4096. Returns header plus PCM bytes placed in buffer, or -1.
	 */
	public int getAudioFilePCMData(byte[] buffer,int offset)
	{
		int startOffset = 0;
		int read;
		
		try
		{
			// Offset 0 means the first chunk: the header fills the first 44 bytes and is included
			// in the returned count. The offset counts the header, so PCM starts at offset - 44.
			if(offset == 0)
			{
				int headerSize = writeHeader(buffer);
				startOffset = headerSize;
				offset = headerSize;
			}
			
			// Sets the shared position directly, without the 4-byte rounding of
			// SetAudioRelativePosition.
			mFileCurrentRelativePosition.set(offset - WsGlobal.WAV_HEADER_SIZE);
			
			read = readAudioData(buffer, startOffset);
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("getAudioFilePCMData exception:%s",e.getMessage()));
			return -1;
		}
			
		// A failed read is no chunk, not even the header.
		return read < 0 ? -1 : startOffset + read;
	}
	
	/**
	 * Fills buffer from index start by walking segments from the current logical position, seeking
	 * to each mapped file offset, so a read crossing a segment boundary continues in the next
	 * segment's file range. The position advances by each byte read; reading stops at the end of
	 * the mapping or a short read. Returns bytes read, or -1 if the file won't open, playback
	 * isn't on or an error occurs.
	 */
	public int readAudioData(byte[] buffer, int start)
	{
		int totalRead = 0;
		
		OpenAudioFile();
		
		if(mAudioFileHandle == null)
			return -1;

		// Only startPlaying sets this status, so reads while stopped or recording return -1.
		if(mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_PLAYING)
			return -1;
		
		try
		{
			int toBeReadByteNum = buffer.length - start;
			
			while(toBeReadByteNum > 0)
			{
				WsPCMSegment seg = getWsPCMSegment(mFileCurrentRelativePosition.get());
				if(seg == null)
					break;
				
				long offset = mFileCurrentRelativePosition.get() - seg.mRelativStartPosition;
				
				long currentFileStartPosition = seg.mFileStartPosition + offset;
				
				// Limited by both the rest of this segment and the free buffer, e.g. 600 left in
				// the segment and 400 free reads 400.
				long avalable = seg.mLength - offset;
				if(avalable > toBeReadByteNum)
					avalable = toBeReadByteNum;
		
				mAudioFileHandle.seek(currentFileStartPosition);
				int real = 0;
				
				try
				{
					real = mAudioFileHandle.read(buffer, start, (int)avalable);
					if(real > 0)
						m_crypto.Decryption(buffer, start, real, currentFileStartPosition);
				}
				catch(EOFException e)
				{
				}
				
				if(real<=0)
					break;
				
				start += real;
				mFileCurrentRelativePosition.set(mFileCurrentRelativePosition.get() + real);
				toBeReadByteNum -= real;
				totalRead += real;
				
			}
		}
		catch(Exception e)
		{
			Log.d("lorvavo", String.format("readAudioData exception:%s",e.getMessage()));
			return -1;
		}		
		
		return totalRead;
	}
	
	/**
	 * Appends at the current file end, encrypting with that end offset first, so each byte's
	 * crypto offset is its physical position.
	 */
	public boolean writeAudioData(byte[] buffer,int length) 
	{
		OpenAudioFile();
		
		if(mAudioFileHandle == null)
			return false;
		
		boolean result = true;
		
		try
		{
			int recodingFileLength = (int)(mAudioFileHandle.length());
			
			mAudioFileHandle.seek(mAudioFileHandle.length());
			
			m_crypto.Encryption(buffer, 0, length, recodingFileLength);
			
			mAudioFileHandle.write(buffer, 0, length);
		}
		catch(IOException e)
		{
			Log.d("lorvavo", String.format("writeAudioData exception:%s",e.getMessage()));
			result = false;
		}
		return result;
	}

	/**
	 * Physical start of the take is the current file length, since writes append; its logical
	 * start is currentTime in milliseconds as 4-byte-aligned bytes, e.g. 1500 ms at 16000 bytes
	 * per second gives 24000. Nothing enters the list until stopRecording.
	 */
	public void startRecording(int currentTime,boolean isInsert)
	{
		OpenAudioFile();
		if(mAudioFileHandle == null)
			return;
		try
		{
			mRecordingStartFilePosition.set((int)(mAudioFileHandle.length()));
			mRecordingStartRelativePosition.set(MillionSecondsToBytes(currentTime));

			mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_RECORDING);
			mRecordingInsertMode = isInsert;
		}
		catch(IOException e)
		{
			Log.d("lorvavo", String.format("startRecording exception:%s",e.getMessage()));
		}
	}
		
	/**
	 * Turns the bytes appended since startRecording into a segment, splices it in by the chosen
	 * mode, saves the list and stores the new length in milliseconds on the job. The finally block
	 * always stops and closes, then moves the position to the take's end, e.g. start 24000 plus
	 * 16000 bytes gives 40000; if reading the length failed it stays 0.
	 */
	public void stopRecording()
	{
		if(mAudioFileHandle == null)
			return;
			
		if(mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_RECORDING)
			return;
				
		long length = 0;
		try
		{
			length = mAudioFileHandle.length() - mRecordingStartFilePosition.get();
		
			WsPCMSegment seg = new WsPCMSegment();
			
			seg.mFileStartPosition = mRecordingStartFilePosition.get();
			seg.mRelativStartPosition = mRecordingStartRelativePosition.get();
			seg.mLength = length;
			AddNewSegment(seg,mRecordingInsertMode);
			SaveAudioSegInfo();
			
			m_job.mLength = (int)(BytesToMillionSeconds(mTotalBytes.get()));
			m_job.Dehydrate();
		}
		catch(IOException e)
		{
			Log.d("lorvavo", String.format("stopRecording exception:%s",e.getMessage()));
		}
		finally
		{
			mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_STOPPED);
			CloseAudioFile();
			mFileCurrentRelativePosition.set(mRecordingStartRelativePosition.get() + length);
		}
	}
		
	public boolean startPlaying()
	{
		OpenAudioFile();
		if(mAudioFileHandle == null)
			return false;
		mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_PLAYING);
		// Remembers where this playback began before reads move the shared position.
		mPlayingStartRelativePosition.set(mFileCurrentRelativePosition.get());
		return true;
	}

	public void stopPlaying()
	{
		mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_STOPPED);
		CloseAudioFile();
	}			

	public long BytesToMillionSeconds(long byteNum)
	{
		// Rounds down, e.g. 24000 bytes at 16000 bytes per second give 1500 ms.
		return byteNum * 1000 / mOneSecondBytes;
	}

	public long MillionSecondsToBytes(long millionSeconds)
	{
		// rounded down to a multiple of 4 bytes
		return  (((millionSeconds * mOneSecondBytes / 1000) / 4 ) * 4);
	}

	/**
	 * Logical head in milliseconds: where the take started plus the time recorded so far.
	 */
	public long getRecordingCurrentHeadPos(long recordedMillis)
	{
		long recordingStartMillis = BytesToMillionSeconds(mRecordingStartRelativePosition.get());
		return recordedMillis + recordingStartMillis;
	}
	
	/**
	 * Insert mode adds all recorded time to the old total; overwrite grows only past the old end,
	 * e.g. old end 10000 ms, start 8000 ms, 3000 ms recorded gives 11000, while 1000 ms gives
	 * 10000.
	 */
	public long getRecordingTotalMillionSeconds(long recordedMillis)
	{
		if(mRecordingInsertMode)
		{
			return recordedMillis + BytesToMillionSeconds(mTotalBytes.get());
		}
		else
		{
			long recordingStartMillis = BytesToMillionSeconds(mRecordingStartRelativePosition.get());

			long recordingHeadMillis = recordedMillis + recordingStartMillis;
			
			long oldEndMillis = BytesToMillionSeconds(mTotalBytes.get()); 
					
			if(recordingHeadMillis > oldEndMillis)
				return recordingHeadMillis;
			else
				return oldEndMillis;
		}
	}
}
