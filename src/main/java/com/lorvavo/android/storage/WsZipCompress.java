/*
 * Packs a job's photo or attachment files into one zip beside the job's audio file.
 * LoadJobAttachFiles has to run first: it gathers the existing files, chosen by the job's audio
 * file type in the same way as WsJobPhoto, and sets the zip target. zip then writes those files as
 * numbered entries and replaces any earlier archive.
 */
package com.lorvavo.android.storage;

import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobAttachment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WsZipCompress {
	
	/**
	 * Chunk size in bytes, used both for the input buffer and for each read into the archive.
	 */
	private static final int BUFFER = 2048;
	
	private final ArrayList<File>m_attachFilesArray;
	private File m_zipFile;
	
	public WsZipCompress() {
		m_attachFilesArray =  new ArrayList<File>();
	}
	
	
	/**
	 * Returns true only when at least one file was found, although the zip path is set even when
	 * the list is empty.
	 */
	public boolean LoadJobAttachFiles(WsTableJob table) {
		try {
			m_attachFilesArray.clear();
			final WsStorage mWsStorage = WsAndroidApplication.mWsStorage;
			File f;
			if (table.mWavFileType==WsGlobal.WS_AUDIO_FILE_TYPE_WWC) {
				table.LoadFileAttachments();
				for (WsTableJobAttachment attach : table.mJobAttachments) {
					f = mWsStorage.getJobAttachFileName(table, attach);
					if (f!=null && f.isFile()) {
						m_attachFilesArray.add(f);
					}
				}					
			}
			else {
				final int JobRowID = (int) table.mRowid;
				for (int i = 0; i < WsStorage.MAX_PHOTO_COUNT_PER_JOB; i++) {
					f = mWsStorage.getJobPhotoFileName(JobRowID, i);
					if (f != null && f.isFile()) {
						m_attachFilesArray.add(f);
					}
				}
			}
			m_zipFile = mWsStorage.getJobZipFileName(table);
			return m_attachFilesArray.size()>0;			
		} catch (Exception ex) {
			Log.e("lorvavo", ex.getMessage());	
		}		
		return false;
	}
	
	/**
	 * If LoadJobAttachFiles has not run, m_zipFile is null; the resulting exception is caught,
	 * logged, and gives false.
	 */
	public boolean zip() {
	      ZipOutputStream outputStream = null;
	      BufferedInputStream inputStream = null;
	      try {
	         if (m_zipFile.isFile())
 	        	m_zipFile.delete();
	         FileOutputStream zipFileOutput = new FileOutputStream(m_zipFile);
	         outputStream = new ZipOutputStream(new BufferedOutputStream(zipFileOutput));
	         byte data[] = new byte[BUFFER];
	         int count;
	         File file;
	         for (int i = 0; i < m_attachFilesArray.size(); i++) {
	        	file = m_attachFilesArray.get(i);
	    		 if (file!=null && file.exists()) {
					 try {
						FileInputStream streamInput = new FileInputStream(file);
						inputStream = new BufferedInputStream(streamInput, BUFFER);
						String path = file.getAbsolutePath();
						// Photo files ending in .wsi are stored under a .png name, and other files
						// keep their own extension.
						String extension = path.substring(path.lastIndexOf("."));
						if (extension.compareToIgnoreCase(".wsi") == 0)
							extension = ".png";
						// Entry names are ordered by position in the attach list
						ZipEntry entry = new ZipEntry((i+1) + extension);    		    
						outputStream.putNextEntry(entry);
						while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
							outputStream.write(data, 0, count);
						}
						inputStream.close();
					 } catch (Exception ex) {
						// One file's read or write failure ends the whole zip with false; the
						// outer finally still closes the archive, leaving a partly written zip on
						// disk.
						return false;
					 } finally {
						if (inputStream != null)
							inputStream.close();
					 }
	        	 }
	         }
	         outputStream.close();
			 return true;
	      } catch (Exception ex) {
	    	 Log.e("lorvavo", String.valueOf(ex.getMessage()));	
	      } finally {
	    	  try {
				if (outputStream != null)
				  outputStream.close();
	    	  } catch (Exception ex) {
			  }
	      }
	      return false;
	}
		
}
