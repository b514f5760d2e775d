/*
 * Plain data holder for one audio segment's identifiers, positions, lengths and AMR byte range; it
 * has no behaviour.
 */
package com.lorvavo.android.audio;

public class WsSegment {
	
	public int mSetID=0;
	public int mAudioFileSubSeqID=0;
	public int mRelativStartPosition=0;
	public int mFileStartPosition=0;
	public int mLength=0;
	public int mLengthSilenceAtBeginning=0;
	
	public int mBytesAmrDataStartPosition;
	public int mBytesAmrDataTotalBytes;
}
