/*
 * Builds the list of photo or attachment files that exist on disk for one job, wrapping each file
 * with its ID, its attachment row and its media type. LoadJobPhotoItems fills the list from
 * WsStorage paths, choosing between the job's attachment rows and numbered photo slots by the
 * job's audio file type. Callers then read the same list through jobPhotoFileList and drop entries
 * with RemovePhotoFile, and each reload clears it first, discarding those removals.
 */
package com.lorvavo.android.storage;

import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobAttachment;

import java.io.File;
import java.util.ArrayList;

public final class WsJobPhoto {
	
	
	/**
	 * Inner, non-static class, so each entry is tied to a WsJobPhoto; the constructor's defaults
	 * (ID -1, no file, no attachment, media type 0) mark an unfilled entry.
	 */
	public class WsJobAttachmentFile {
		public int mPhotoID;
		public File mFile;
		public WsTableJobAttachment mJobAttachment;
		public int mMediaType;
		public WsJobAttachmentFile() {
			mPhotoID = -1;
			mFile = null;
			mJobAttachment = null;
			mMediaType = 0;			
		}
	}

	
	
	private final ArrayList<WsJobAttachmentFile>m_photoArray;
	
	
	public WsJobPhoto() {
		m_photoArray = new ArrayList<WsJobAttachmentFile>();
	}

	
	
	public void LoadJobPhotoItems(WsTableJob table) {
		try {
			m_photoArray.clear();
			final WsStorage mWsStorage = WsAndroidApplication.mWsStorage;
			// For the WWC type the entries come from the table's attachment rows, and each photo
			// ID is the row id cast to int.
			if (table.mWavFileType==WsGlobal.WS_AUDIO_FILE_TYPE_WWC) {
				File f;
				table.LoadFileAttachments();
				for (WsTableJobAttachment attach : table.mJobAttachments) {
					f = mWsStorage.getJobAttachFileName(table, attach);
					if (f!=null && f.exists()) {
						WsJobAttachmentFile file = new WsJobAttachmentFile();
						file.mFile = f;
						file.mPhotoID = (int)attach.mRowid;
						file.mJobAttachment = attach;
						file.mMediaType = attach.mAttachType;
					  	m_photoArray.add(file);
					}
				}					
			}
			else {
				final int JobRowID = (int) table.mRowid;
				File file;
				// Otherwise each slot from 0 to MAX_PHOTO_COUNT_PER_JOB-1 is probed, and missing
				// slots are skipped; with files only in slots 0 and 3, the list holds two entries
				// with IDs 0 and 3.
				for (int i = 0; i < WsStorage.MAX_PHOTO_COUNT_PER_JOB; i++) {
					file = mWsStorage.getJobPhotoFileName(JobRowID, i);
					if (file != null && file.exists()) {
						WsJobAttachmentFile f = new WsJobAttachmentFile();
						f.mFile = file;
						f.mPhotoID = i;
						f.mJobAttachment = null;
						f.mMediaType = 0;
					  	m_photoArray.add(f);
					}
				}
			}
		} catch (Exception ex) {
			// A failure is logged and keeps any entries that were added before it.
			Log.e("lorvavo", ex.getMessage());	
		}		
	}
	
	
	/**
	 * Returns the live list rather than a copy, so a caller's changes show up here.
	 */
	public ArrayList<WsJobAttachmentFile> jobPhotoFileList() {
		return m_photoArray;
	}

	public void RemovePhotoFile(WsJobAttachmentFile file) {
	  	m_photoArray.remove(file);
	}

	
}
