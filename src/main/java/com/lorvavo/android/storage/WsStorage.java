/*
 * Resolves where a job's files live and names them: audio as job<id>.wwa, .wwb or .wwc, photos as
 * job<id>_<n>.wsi, attachments as job<id>_<row>.<ext>, segment files as job<id>_<n>.wsa, and side
 * files by swapping the audio file's extension. The directory is chosen per job between the app's
 * internal and external files dirs by which one holds the audio file. It also tracks external
 * storage state, either on demand or through a broadcast receiver, and copies files through NIO
 * channels. The path methods read mContext, so it has to be set first.
 */
package com.lorvavo.android.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobAttachment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class WsStorage {
	
	
	public Context mContext;
	
	/**
	 * Both the on-demand check and the receiver write these flags; the photo path methods return
	 * null while mExternalStorageWriteable is false.
	 */
	public boolean mExternalStorageAvailable = false;
    public boolean mExternalStorageWriteable = false;
    
    BroadcastReceiver mExternalStorageReceiver;
    private boolean mWatchingExternalStorage = false;

	/**
	 * Upper bound on photo slots per job, so photo IDs run from 0 to 19.
	 */
	public static final int MAX_PHOTO_COUNT_PER_JOB = 20;
	private static final String TAG = "lorvavo";


	/**
	 * Uses the same state mapping as updateExternalStorageState, but if reading the state throws,
	 * the error is logged and the flags keep their old values.
	 */
	public void CheckExternalStorageAvailable() {
		try {
		    // Determine whether external storage is available
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	mExternalStorageAvailable = true;
		    	mExternalStorageWriteable = false;
		    } else {
		        // Any other state: we can neither read nor write
		    	mExternalStorageWriteable = false;
		    	mExternalStorageAvailable = false;
		    }
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
		}
	}

	void updateExternalStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	mExternalStorageAvailable = true;
	    	mExternalStorageWriteable = false;
	    } else {
	    	mExternalStorageWriteable = false;
	    	mExternalStorageAvailable = false;
	    }
	}
	    
	
	/**
	 * Each mount, shared or removed broadcast re-reads the state; the last call sets the flags
	 * right away instead of waiting for the first broadcast.
	 */
	public void startWatchingExternalStorage() {
	    mExternalStorageReceiver = new BroadcastReceiver() {
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	          updateExternalStorageState();
	        }
	    };
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addAction(Intent.ACTION_MEDIA_SHARED);
	    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    // Media broadcasts carry a file-scheme data URI, and a filter with no data scheme would
	    // match none of them.
	    filter.addDataScheme("file");
	    mContext.registerReceiver(mExternalStorageReceiver, filter);
	    mWatchingExternalStorage = true;
	    updateExternalStorageState();
	}

	  /**
	   * Unregisters only while watching, since unregistering a receiver that isn't registered
	   * throws; resetting the flag makes repeat calls harmless.
	   */
	  public void stopWatchingExternalStorage() {
	    if (mWatchingExternalStorage) {
	      mContext.unregisterReceiver(mExternalStorageReceiver);
	    }
	    mWatchingExternalStorage = false;
	  }


	/**
	 * When the object is garbage collected, this unregisters the receiver if it is still watching.
	 */
	@Override 
	protected void finalize() throws Throwable {
		stopWatchingExternalStorage();
		super.finalize();
	}
	
	
	/**
	 * Checks .wwa, then .wwb, then .wwc, and the first extension found in either dir decides. If
	 * both dirs hold that file, internal wins only when its copy is strictly larger: 5000 bytes
	 * internal against 4000 external gives internal, and equal sizes give external. With no audio
	 * file at all it returns the internal dir, and on an error it returns null.
	 */
	private File getJobAudioDataFileDir(int JobRowID) {
		try {
			File InternalFilesDir = mContext.getFilesDir();
			File ExternalFilesDir = mContext.getExternalFilesDir(null); 
			
			File InternalFileName = new File(InternalFilesDir, String.format("job%d.wwa", JobRowID));
			File ExternalFileName = new File(ExternalFilesDir, String.format("job%d.wwa", JobRowID));
			if (ExternalFileName.exists()) {
				if (!InternalFileName.exists()) {
					return ExternalFilesDir;
				}
				else {
					long lenI = InternalFileName.length();
					long lenE = ExternalFileName.length();
					if (lenI > lenE)
						return InternalFilesDir;
					else
						return ExternalFilesDir;
				}
			}
			else {
				if (InternalFileName.exists())
					return InternalFilesDir;
				else {
					// Reached only when neither dir holds a .wwa file.
					InternalFileName = new File(InternalFilesDir, String.format("job%d.wwb", JobRowID));
					ExternalFileName = new File(ExternalFilesDir, String.format("job%d.wwb", JobRowID));
					if (ExternalFileName.exists()) {
						if (!InternalFileName.exists()) {
							return ExternalFilesDir;
						}
						else {
							long lenI = InternalFileName.length();
							long lenE = ExternalFileName.length();
							if (lenI > lenE)
								return InternalFilesDir;
							else
								return ExternalFilesDir;
						}
					}
					else {
						if (InternalFileName.exists())
							return InternalFilesDir;
						else {
							InternalFileName = new File(InternalFilesDir, String.format("job%d.wwc", JobRowID));
							ExternalFileName = new File(ExternalFilesDir, String.format("job%d.wwc", JobRowID));
							if (ExternalFileName.exists()) {
								if (!InternalFileName.exists()) {
									return ExternalFilesDir;
								}
								else {
									long lenI = InternalFileName.length();
									long lenE = ExternalFileName.length();
									if (lenI > lenE)
										return InternalFilesDir;
									else
										return ExternalFilesDir;
								}
							}
							else {
								return InternalFilesDir;
							}						
						}
					}
					
				}
			}
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage())	;
			return null;
		}
		
	}
	
	/**
	 * Returns the chosen dir only if it can be written, otherwise null; a null dir makes canWrite
	 * throw, which is caught and also gives null.
	 */
	public File WsJobFileDir(int JobRowID) {
		try {
            File AppFilesDir = getJobAudioDataFileDir(JobRowID);
            if (AppFilesDir.canWrite()) {
            	if (!AppFilesDir.isDirectory()) {
            		AppFilesDir.mkdirs();	
    			}
            	return AppFilesDir;
            }
            else {
            	return null;
            }

		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}

	}
	
	
	public File getJobSegInfoFile(WsTableJob job) {
		return changeExtension(getJobWavFile(job), "seg");
	}

	public File getJobPCMSegInfoFile(WsTableJob job) {
		return changeExtension(getJobWavFile(job), "spm");
	}
	
	/**
	 * Cuts the name at its last dot and appends the new extension, so job7.wwa with "seg" becomes
	 * job7.seg in the same parent dir. A name with no dot just gets the extension added, and a
	 * null file gives null, so the side-file getters pass a failed lookup through.
	 */
	public File changeExtension(File file, String new_extension) {
		if (file==null) {
			return null;
		}		
		String file_name = file.getName();
		// Remove the extension.
		if (file_name.contains(".")) {
			file_name = file_name.substring(0, file_name.lastIndexOf('.'));
		}
		
		// Add the extension.
		file_name += "." + new_extension;

		return new File(file.getParentFile(), file_name);
	}
	
	
	/**
	 * Tries job<id>.wwa and then .wwb, recording the found type on the table. If neither exists,
	 * it returns the .wwc path and sets the WWC type without checking that this file exists. Both
	 * loaders, LoadJobPhotoItems and LoadJobAttachFiles, branch on the type set here.
	 */
	public File getJobWavFile(WsTableJob table) {
		try {
			final int JobRowID = (int) table.mRowid;
			
			File f = WsJobFileDir(JobRowID); 
			
			File wavfile = new File(f, String.format("job%d.wwa", JobRowID));
			if (wavfile.exists()) {
				table.mWavFileType = WsGlobal.WS_AUDIO_FILE_TYPE_WWA;
				return wavfile;
			} else {
				wavfile = new File(f, String.format("job%d.wwb", JobRowID));
				if (wavfile.exists()) {
					table.mWavFileType = WsGlobal.WS_AUDIO_FILE_TYPE_WWB;
					return wavfile;
				} else {
					wavfile = new File(f, String.format("job%d.wwc", JobRowID));
					table.mWavFileType = WsGlobal.WS_AUDIO_FILE_TYPE_WWC;
					return wavfile;
				}
			}
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}
	}
	
	
	public File getJobUploadInfoFile(WsTableJob table) {
		return changeExtension(getJobWavFile(table), "wup");
	}

	public File getJobUploadInfoAttachFile(WsTableJob table) {
		return changeExtension(getJobWavFile(table), "wat");
	}

	
	/**
	 * Builds the segment path, for example job12_3.wsa, without creating the file.
	 */
	public File getJobFileWithSubseqnumber(int JobRowID, int SubseqNumber) {
		try {
			CheckExternalStorageAvailable();
			
			File mFilesDir = WsJobFileDir(JobRowID);
			return new File(mFilesDir, String.format("job%d_%d.wsa", JobRowID, SubseqNumber));
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}
	}

	
	/**
	 * Parses the text between the first underscore and the last four characters, so job12_7.wsi
	 * gives 7; if that text is not a number, the result is -1.
	 */
	public int getPhotoFilePhotoID(File file) {
		if (file==null) {
			return -1;
		}		
		try {
			String file_name = file.getName();
			// The photo ID lies between the '_' and the 4-character extension.
			int underscorePos = file_name.indexOf("_");			
			return Integer.parseInt(file_name.substring(underscorePos+1, file_name.length()-4));
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());
		}		
		return -1;
	}

	/**
	 * Copies the whole source with one transferFrom from position 0 and returns true only if that
	 * finishes; the finally block closes both channels on every path.
	 */
	public boolean CopyFile(File src, File dst) {
	    java.nio.channels.FileChannel inChannel = null;
	    java.nio.channels.FileChannel outChannel = null;
	    try {
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	        inChannel.close();
	        outChannel.close();
	        return true;
	    } catch(Exception ex) {
	        Log.e(TAG, ex.getMessage());  
	    } finally {
	        try {
	            if(inChannel != null)
	                inChannel.close();
	            if(outChannel != null)
	                outChannel.close();
	        } catch(Exception ex) {
	            Log.e(TAG, ex.getMessage());
	        }
	    }
	    return false;
	}

	/**
	 * Works like CopyFile, but reads a content URI opened as a read-only descriptor through the
	 * application's ContentResolver, and closes that descriptor along with the channels.
	 */
	public boolean CopyFileUrl(Uri src, File dst) {
	    java.nio.channels.FileChannel inChannel = null;
	    java.nio.channels.FileChannel outChannel = null;
	    android.os.ParcelFileDescriptor pfd = null;
	    try {
	    	pfd = WsAndroidApplication.mContext.getContentResolver().openFileDescriptor(src, "r");
	    	FileDescriptor fd = pfd.getFileDescriptor();
	        inChannel = new FileInputStream(fd).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	        inChannel.close();
	        outChannel.close();
	        return true;
	    } catch(Exception ex) {
	        Log.e(TAG, ex.getMessage());  
	    } finally {
	        try {
	            if(inChannel != null)
	                inChannel.close();
	            if(outChannel != null)
	                outChannel.close();
	            if(pfd != null)
	                pfd.close();
	        } catch(Exception ex) {
	            Log.e(TAG, ex.getMessage());
	        }
	    }
	    return false;
	}
	
	/**
	 * One fixed scratch name in internal storage, so every call returns the same path and a new
	 * capture overwrites the previous one.
	 */
	public File getTempPhotoFileName() {
		File InternalFilesDir = mContext.getFilesDir();
		return new File(InternalFilesDir, "temp.tmp");
	}
	
	/**
	 * Returns the first slot with no file, so with slots 0 and 1 taken it gives job<id>_2.wsi; it
	 * returns null when all 20 slots are used or external storage isn't writable.
	 */
	public File getNextAvailabePhotoFileName(int JobRowID) {
		try {
			CheckExternalStorageAvailable();
			
			if (!mExternalStorageWriteable) {
				return null;
			}
			
			File mFilesDir = WsJobFileDir(JobRowID);
			File mPhotoFile;
			for (int PhotoID = 0; PhotoID < MAX_PHOTO_COUNT_PER_JOB; PhotoID++) {
				mPhotoFile = new File(mFilesDir, String.format("job%d_%d.wsi", JobRowID, PhotoID));
				if (!mPhotoFile.isFile())
					return mPhotoFile;
			}
			return null;
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}
	}
	
	/**
	 * Builds the slot path whether or not the file exists; when external storage isn't writable it
	 * returns null, and both loaders then skip every slot.
	 */
	public File getJobPhotoFileName(int JobRowID, int PhotoID) {
		try {
			CheckExternalStorageAvailable();
			
			if (!mExternalStorageWriteable) {
				return null;
			}
			
			File mFilesDir = WsJobFileDir(JobRowID);
			return new File(mFilesDir, String.format("job%d_%d.wsi", JobRowID, PhotoID));
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}
	}
	
	/**
	 * Attachment files sit next to the job's audio file and are named by the job row id, the
	 * attachment row id and the stored extension, for example job12_45.<ext>.
	 */
	public File getJobAttachFileName(WsTableJob JobTable, WsTableJobAttachment TableAttach) {
		File JobWavPath = getJobWavFile(JobTable);
		if (JobWavPath == null)
			return null;

		String fileName =  String.format("job%d_%d.%s", JobTable.mRowid, TableAttach.mRowid, TableAttach.mFileExt);
		return new File(JobWavPath.getParentFile(), fileName);
	}

	
	public File getJobZipFileName(WsTableJob table) {
		return changeExtension(getJobWavFile(table), "zip");
	}
	
	/**
	 * Creates an empty segment file only when none exists, and leaves an existing file untouched.
	 */
	public File CreateJobFile(int JobRowID, int SubseqNumber) {
		try {
			File file = getJobFileWithSubseqnumber(JobRowID, SubseqNumber);
			if (file == null)
				return null;
			
			if (!file.isFile()) {
				file.createNewFile();
        	}

			return file;
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return null;
		}
	}

	
	/**
	 * Returns true even when there was no file or the delete failed; it returns false only when no
	 * path could be built or an error was thrown.
	 */
	public boolean deleteJobFile(int JobRowID, int SubseqNumber) {
		try {
			File file = getJobFileWithSubseqnumber(JobRowID, SubseqNumber);
			if (file == null)
				return false;
			
			if (file.isFile()) {
				file.delete();
        	}

			return true;
		}catch(Exception ex) {
			Log.e(TAG, ex.getMessage());	
			return false;
		}
	}
	
}
