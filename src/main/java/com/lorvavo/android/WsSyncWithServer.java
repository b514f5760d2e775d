/*
 * Uploads recorded jobs to the server, keeps server lookup data fresh and searches jobs, with each
 * pass run off the UI thread and reporting back through runnables posted on m_handler. A sync pass
 * in RunSyncTablesAndUploadJobs holds wake and Wi-Fi locks, applies any MDM server URL, refreshes
 * lookup tables at most once per refresh interval, then uploads outbox jobs and refreshes sent
 * jobs. Audio and attachment zips go up in chunks from the shared m_data buffer. After each chunk
 * the server temp name and byte count are saved through FileUploadInfo, so a later pass resumes
 * instead of restarting. A search runs on its own thread over draft, outbox, sent and then server
 * jobs, guarded by an atomic running flag.
 */
package com.lorvavo.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.lorvavo.android.audio.WsPCMSegmentFile;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.JobUploadPercentage;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.storage.WsZipCompress;
import com.lorvavo.android.webservice.FileUploadInfo;
import com.lorvavo.android.webservice.UploadJobIntentService;
import com.lorvavo.android.webservice.WsNetworkManager;
import com.lorvavo.android.webservice.WsPPCServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public final class WsSyncWithServer {
	private static final String TAG = "lorvavo";
	private static final AtomicInteger m_threadID = new AtomicInteger(0);
	/**
	 * Set on the calling thread before the search thread starts and cleared in that thread's
	 * finally block, so a second SearchJobRecords call made meanwhile does not start another
	 * search.
	 */
	private final AtomicBoolean m_isSearchThreadRunning = new AtomicBoolean(false);
	private Thread m_searchThread = null;
	/**
	 * Posted on m_handler after a sync pass, after each job that ends up with a server number, and
	 * after a search finishes.
	 */
	public Runnable m_updateResults = null;
	public Runnable m_updateNetworkResults = null;
	public Runnable m_updateSearchResults = null;
	/**
	 * Every post checks only that the runnable is non-null, so the handler must be assigned before
	 * any of the runnables is set.
	 */
	public static Handler m_handler;
	/**
	 * Chunk buffer shared by both upload methods, 256 KiB by default; CheckHTTPSURL swaps it
	 * before each job. Because it is shared, uploads must not run on two threads at once.
	 */
	private byte[] m_data = new byte[262144];
	/**
	 * Written by SearchJobRecords on the caller's thread and read by SearchJobs on the search
	 * thread.
	 */
	private String m_searchText;
	private boolean m_searchMyJobOnly = true;
	/**
	 * Host part of a URL as set by setDomainName, or null when the URL could not be parsed.
	 */
	public static volatile String mDomainName = null;
	public static volatile String mDomainNameInvalid = null;
	/**
	 * Together these gate SyncLookupTables. The timestamp holds epoch milliseconds and starts at
	 * 0, so the first interval check treats the tables as stale.
	 */
	private final AtomicBoolean m_syncLookupTableDone = new AtomicBoolean(false);
	private final AtomicLong m_lastLookupTableSyncedDate = new AtomicLong(0);

	/**
	 * Returns a new Date on each call, which is the epoch before the first successful lookup sync.
	 */
	public Date LastLookupTableSyncedDate() {
		return new Date(m_lastLookupTableSyncedDate.get());
	}

	public void SetLastLookupTableSyncedDate(Date d) {
		m_lastLookupTableSyncedDate.set(d.getTime());
	}

	public boolean SyncLookupTableDone() {
		return m_syncLookupTableDone.get();
	}

	public void SetSyncLookupTableDone(boolean b) {
		m_syncLookupTableDone.set(b);
	}


	public boolean IsSearchThreadRunning() {
		return m_isSearchThreadRunning.get();
	}

	public void SetSearchThreadRunningState(boolean b) {
		m_isSearchThreadRunning.set(b);
	}



	private void SyncLookupTables() {
		// Runs once until the flag is cleared, which RunSyncTablesAndUploadJobs does after 15
		// minutes. Any exception leaves the flag false, so the next sync retries.
		if (SyncLookupTableDone() == true) {
			return;
		}
		try {
			WsPPCServer.GetWebServiceVersion(null);

			// if network is not available, return
			boolean networkAvailable = WsNetworkManager.IsNetworkAvailable((WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL)).mSettingValue);
			// The online indicator is updated even when the pass stops here for lack of a network.
			WsAndroidApplication.SetIsOnLine(networkAvailable);
			if (networkAvailable == false)
				return;

			// check authorization ticket
			String authTicket;
			authTicket = WsPPCServer.GetAndroidAuthorizationTicket();
			if (authTicket == null)
				return;
			// A ticket shorter than 100 characters counts as no ticket. Returning here leaves the
			// done flag false, so the next pass tries again.
			if (authTicket.length() < 100)
				return;

			WsPPCServer.GetWebServiceVersion(null); // get new version

			WsPPCServer.GetUserInfo();
			WsPPCServer.GetServerScreenTimeoutSetting();
			WsPPCServer.GetServerEMailSetting();
			WsPPCServer.GetServerAppSettings();
			WsPPCServer.GetServerMobilitySettings();
			WsPPCServer.GetLookupTables3();
			WsAndroidApplication.mNeedResetJobTypesForDept.set(true);

			// The timestamp is written before the done flag; RunSyncTablesAndUploadJobs compares
			// it with the refresh interval to decide when to clear the flag.
			SetLastLookupTableSyncedDate(Calendar.getInstance().getTime());
			SetSyncLookupTableDone(true);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Sends the job's attachment zip in chunks and returns the server temp name that then holds
	 * the whole file. It returns null when the job has no attachments or on any failure.
	 */
	private String uploadAttachFile(WsTableJob job) {
		String serverTempAttachFileName = null;
		if (job.mAttachments < 1)
			return serverTempAttachFileName;

		FileUploadInfo fileUploadInfo;
		RandomAccessFile raf = null;
		try
		{
			// uploadPCMAudioFile builds its record with true instead of false.
			fileUploadInfo = new FileUploadInfo(job, false);
			fileUploadInfo.LoadUploadInfo();
			if (fileUploadInfo.mUploadedServerTempFileName == null) {
				fileUploadInfo.mUploadedServerBytes = 0;
			}
			else {
				// The saved byte count is discarded in favour of the length the server reports. A
				// result of 0 or a negative status clears the temp name so the zip is sent from the start.
				fileUploadInfo.mUploadedServerBytes = WsPPCServer.CheckUploadingAudioFileLength(fileUploadInfo.mUploadedServerTempFileName);// be sure the file on the server is not changed
			}
			// Example: if the server reports 524288 bytes, the upload resumes at offset 524288; if
			// it reports 0, the zip is sent again from byte 0 under a new temp name.
			if (fileUploadInfo.mUploadedServerBytes <= 0) {
				fileUploadInfo.mUploadedServerTempFileName = null;
				fileUploadInfo.mUploadedServerBytes = 0;
			}

			serverTempAttachFileName = fileUploadInfo.mUploadedServerTempFileName;
			int uploadedBytes = fileUploadInfo.mUploadedServerBytes;

			// The zip is built only when it is missing. A zip left from an earlier attempt is
			// reused, so the resume offset refers to the same bytes; uploadJob deletes it after
			// success.
			File attachZipFile = WsAndroidApplication.mWsStorage.getJobZipFileName(job);
			if (attachZipFile.isFile() == false)
			{
				WsZipCompress zipCompress;
				zipCompress = new WsZipCompress();
				// When LoadJobAttachFiles returns false no zip is attempted, and the isFile check
				// below decides the outcome.
				if (zipCompress.LoadJobAttachFiles(job) == true)
				{
					if (zipCompress.zip() == false) {
						// A partly written zip is removed so the next pass rebuilds it instead of
						// sending a truncated file.
						if (attachZipFile.isFile() == true)
							attachZipFile.delete();
						return null;
					}
				}
				if (attachZipFile.isFile() == false) {
					return null;
				}
			}

			// read attachZipFile to uploadFile
			raf =  new RandomAccessFile(attachZipFile, "r");
			// Example: for a 600000-byte zip with 262144 bytes already on the server, the loop
			// reads 262144 bytes and then the last 75712.
			long resumeOffset = uploadedBytes;
			raf.seek(resumeOffset);
			job.mJobUploadPercentage.m_totalUploadedZipBytes = resumeOffset;
			job.mJobUploadPercentage.CalculatePercentage();

			int bytes;
			while (true) {
				bytes = raf.read(m_data);
				if (bytes < 1)
					break;

				// Each chunk carries the previous temp name, which is null for the first chunk,
				// and the reply names the file for the next chunk. A null or empty reply aborts
				// with the last confirmed progress still saved.
				serverTempAttachFileName = WsPPCServer.uploadAttachFile(serverTempAttachFileName, m_data, 0, bytes);
				if (serverTempAttachFileName == null)
					return null;
				if (serverTempAttachFileName.length() < 1)
					return null;

				// Interruption is checked after a chunk is sent but before it is recorded. A later
				// pass takes its offset from the server-reported length, not from the saved count.
				if (Thread.currentThread().isInterrupted()) {
					Log.i(TAG,"uploadAttachFile isInterrupted() = true, return null");
					return null;
				}

				uploadedBytes = uploadedBytes + bytes;
				fileUploadInfo.mUploadedServerBytes = uploadedBytes;
				fileUploadInfo.mUploadedServerTempFileName = serverTempAttachFileName;
				// Progress is persisted after every chunk, so a crash loses at most the chunk in
				// flight.
				fileUploadInfo.SaveUploadInfo();
				job.mJobUploadPercentage.m_totalUploadedZipBytes = uploadedBytes;
				job.mJobUploadPercentage.CalculatePercentage();
			}

		}
		catch (Exception e)
		{
			// Any I/O or server exception ends the upload with null; the finally block still
			// closes the file.
			return null;
		}
		finally
		{
			if (raf != null) {
				try {
					raf.close();
				}
				catch (Exception ignored) {

				}
			}
		}
		return serverTempAttachFileName;
	}

	/**
	 * Errors are swallowed so that one failing sent job does not stop the refresh of the others in
	 * SyncJobs.
	 */
	private void updateServerJobInfo(WsTableJob job) {
		try {
			WsPPCServer.GetServerJobInfo(job);
		} catch (Exception e) {}
	}

	/**
	 * Sends the job's audio as a WAV stream (header plus PCM) in chunks, resuming from the length
	 * the server already holds. It returns the server temp name, or null on failure or
	 * interruption.
	 */
	private String uploadPCMAudioFile(WsTableJob job) {
		try {
			FileUploadInfo fileUploadInfo;
			fileUploadInfo = new FileUploadInfo(job, true);
			fileUploadInfo.LoadUploadInfo();
			int serverAudioFileLength = 0;
			// The server is asked only when the saved record has both a byte count and a temp
			// name; otherwise the length stays 0 and the upload starts fresh.
			if (fileUploadInfo.mUploadedServerBytes > 0 && fileUploadInfo.mUploadedServerTempFileName != null){
				serverAudioFileLength = WsPPCServer.CheckUploadingAudioFileLength(fileUploadInfo.mUploadedServerTempFileName);// be sure the file on the server is not changed
				// A status of -8888 returns the saved temp name without sending anything. A status
				// of -6666 is treated like a length of 0.
				if (serverAudioFileLength == -8888)
					return fileUploadInfo.mUploadedServerTempFileName;
				if (serverAudioFileLength == -6666)
					serverAudioFileLength = 0;
			}

			// A zero length drops the saved name, so the first chunk is sent with a null name and
			// the server starts a new temp file.
			if (serverAudioFileLength == 0){
				fileUploadInfo.mUploadedServerTempFileName = null;
				fileUploadInfo.mUploadedServerBytes = 0;
			}
			String serverTempAudioFileName = fileUploadInfo.mUploadedServerTempFileName;
			int uploadedBytes = serverAudioFileLength;

			// read PCM file to uploadFile; 44 bytes of WAV header are added to the PCM data length
			WsPCMSegmentFile psf;
			psf = new WsPCMSegmentFile(job);
			psf.LoadAudioSegInfo();
			long totalAudioBytes = psf.mTotalBytes.get() + WsGlobal.WAV_HEADER_SIZE;
			// Example: 480000 PCM bytes give 480044 in total. If the server already reports
			// 480044, the saved name is returned without sending anything.
			if ((serverAudioFileLength == totalAudioBytes) && (totalAudioBytes > 0))
				return serverTempAudioFileName;

			psf.startPlaying();
			job.mJobUploadPercentage.m_totalUploadedAudioBytes = serverAudioFileLength;
			job.mJobUploadPercentage.CalculatePercentage();

			int bytes;
			// Each pass sends at most m_data.length bytes. The server returns the temp name to use
			// for the next chunk. A read of 0 bytes also ends the loop; a failed read fails the upload.
			while (uploadedBytes < totalAudioBytes) {
				// The offset counts from the start of the WAV stream, header included. With the
				// 256 KiB buffer and full reads, 480044 bytes take two passes: 262144 and then
				// 217900.
				bytes = psf.getAudioFilePCMData(m_data, uploadedBytes);
				if (bytes < 0)
					return null;
				if (bytes == 0)
					break;
				// send post
				serverTempAudioFileName = WsPPCServer.uploadAudioFile(serverTempAudioFileName, m_data, 0, bytes);
				if (serverTempAudioFileName == null)
					return null;
				if (serverTempAudioFileName.length() < 1)
					return null;

				if (Thread.currentThread().isInterrupted()) {
					Log.i(TAG,"uploadAttachFile isInterrupted() = true, return null");
					return null;
				}

				uploadedBytes = uploadedBytes + bytes;
				fileUploadInfo.mUploadedServerTempFileName = serverTempAudioFileName;
				fileUploadInfo.mUploadedServerBytes = uploadedBytes;
				fileUploadInfo.SaveUploadInfo();
				job.mJobUploadPercentage.m_totalUploadedAudioBytes = uploadedBytes;
				job.mJobUploadPercentage.CalculatePercentage();
			}
			return serverTempAudioFileName;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Chooses the chunk size from the server URL: 32 KiB for https (in any letter case), 256 KiB
	 * otherwise. Resuming relies on byte counts, not chunk counts, so a change of size between
	 * passes still resumes at the right offset. If reading the setting fails, the current buffer
	 * is kept.
	 */
	private void CheckHTTPSURL() {
		try {
			String serverURL = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL).mSettingValue;
			serverURL = serverURL.toLowerCase();
			if (serverURL.startsWith("https") == true)
				m_data = new byte[32768];
			else
				m_data = new byte[262144];
		}
		catch (Exception ignored) {

		}
	}

	/**
	 * Uploads one job in order: audio, server-side conversion, optional attachments, then the job
	 * record. The result code is left in mUploadRetCode for the caller and the list view.
	 */
	private boolean uploadJob(WsTableJob job) {
		// A job no longer than the minimum length that has attachments goes up without audio, but
		// only when the setting allows it.
		if ((job.mLength <= WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH) && (job.mAttachments > 0) && (WsAndroidDbAdapter.CanUploadJobWithoutAudio() == true)){
			return uploadJobWithoutAudio(job);
		}

		String uploadFile;

		boolean bResult = true;
		try {
			CheckHTTPSURL();
			job.Hydrate();
			job.CheckDeptJobtypeTranValid();

			if (job.mJobUploadPercentage == null)
				job.mJobUploadPercentage = new JobUploadPercentage();
			// Saved progress is loaded first, so the list shows the resumed percentage before any
			// bytes are sent.
			job.mJobUploadPercentage.LoadUploadedInfo(job);
			job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
			WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

			// A job that already has a server number is not sent again; it is only marked as sent.
			if (job.mJobNumber > 0) {
				Log.i(TAG, "already uploaded server no:" + job.mJobNumber + ";upload job rowid:" + (int) job.mRowid);
				job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
				WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
				return true;
			}
			else {
				job.mUploading.set(true);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

				// Asked before the audio goes up. The answer picks UploadNewJobRecord4, which
				// includes attachments, or UploadNewJobRecord3, which sends no attachments.
				boolean canUploadAttach = WsPPCServer.CheckIfCanUploadAttachFile();

				//if job's length longer than 1 seconds, bResult = true;
				bResult = isItValidUploadPCMJob(job);
				if (bResult == false)
					return false; // job's length is too short or there is no wav file
				job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD;
				uploadFile = uploadPCMAudioFile(job);
				job.mJobUploadPercentage.CalculatePercentage();
				job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
				if (uploadFile == null) {
					job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_AUDIOFILE_FAILED;
					return false;
				}
				else if (WsPPCServer.ConvertUploadAudioFileToTempVoxFile(uploadFile) == false) {
					job.mUploadRetCode = WsGlobal.WS_JOB_FAIL_CONVERT_UPLOAD_AUDIO_FILE_TO_VOXFILE;
					return false;
				}
				// The conversion step counts toward the percentage, so the progress bar moves once
				// it succeeds.
				job.mJobUploadPercentage.m_convertedVoxFile = true;
				job.mJobUploadPercentage.CalculatePercentage();
				job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

				boolean uploaded;
				if ((canUploadAttach == true) && (job.mAttachments > 0)) {
					// zip all the attachment files into compress file
					String attachUploadFileName = uploadAttachFile(job);
					if (attachUploadFileName == null || attachUploadFileName.length() < 1) {
						job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_ATTACHFILE_FAILED;
						return false;
					}

					job.mJobUploadPercentage.CalculatePercentage();
					job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
					WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
					uploaded = WsPPCServer.UploadNewJobRecord4(job, uploadFile, attachUploadFileName);
					if (uploaded) {
						job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
						bResult = true;
					}
					else {
						job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD4_FAILED;
						bResult = false;
					}
				} else {
					uploaded = WsPPCServer.UploadNewJobRecord3(job, uploadFile);
					if (uploaded) {
						job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
						bResult = true;
					}
					else {
						job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD3_FAILED;
						bResult = false;
					}
				}
			}

			// Local zip and saved upload records are removed only after success; after a failure
			// they remain so the next pass can resume. This also runs on the record3 path, where
			// attachments were not sent.
			if (bResult == true) {
				WsAndroidDbAdapter.DeleteJobAttachFile(job);
				WsAndroidDbAdapter.DeleteJobUploadInfoFiles(job);
			}
		}
		catch (Exception e) {
			// Any exception becomes a generic upload failure. The finally block refreshes the list
			// and tab count on every exit, early returns included.
			bResult = false;
			job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED;
		}
		finally {
			WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
			WsAndroidApplication.mWsAndroidTabView.ResetJobListTabCount();
		}

		return bResult;
	}

	/**
	 * Attachment-only variant of uploadJob used for very short jobs. It skips the audio stages and
	 * creates the record with UploadNewJobRecord5.
	 */
	private boolean uploadJobWithoutAudio(WsTableJob job) {
		boolean bResult = true;
		try {
			CheckHTTPSURL();
			job.Hydrate();
			job.CheckDeptJobtypeTranValid();

			if (job.mJobUploadPercentage == null)
				job.mJobUploadPercentage = new JobUploadPercentage();
			job.mJobUploadPercentage.LoadUploadedInfo(job);
			job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
			WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

			if (job.mJobNumber > 0) {
				Log.i(TAG, "already uploaded server no:" + job.mJobNumber + ";upload job rowid:" + (int) job.mRowid);
				job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
				WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
				return true;
			}
			else {
				job.mUploading.set(true);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

				job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD;
				// Marked converted up front because there is no audio stage, so the percentage
				// covers only the attachment bytes.
				job.mJobUploadPercentage.m_convertedVoxFile = true;
				job.mJobUploadPercentage.CalculatePercentage();
				job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();

				// zip all the attachment files into compress file
				String attachUploadFileName = uploadAttachFile(job);
				if (attachUploadFileName == null || attachUploadFileName.length() < 1) {
					job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_ATTACHFILE_FAILED;
					return false;
				}

				job.mJobUploadPercentage.CalculatePercentage();
				job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
				WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
				boolean uploaded = WsPPCServer.UploadNewJobRecord5(job, attachUploadFileName);
				if (uploaded) {
					job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
					bResult = true;
				} else {
					job.mUploadRetCode = 5;
					bResult = false;
				}
			}

			if (bResult == true) {
				WsAndroidDbAdapter.DeleteJobAttachFile(job);
				WsAndroidDbAdapter.DeleteJobUploadInfoFiles(job);
			}
		}
		catch (Exception e) {
			bResult = false;
			job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED;
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
		finally {
			WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
			WsAndroidApplication.mWsAndroidTabView.ResetJobListTabCount();
		}

		return bResult;
	}

	/**
	 * Returns true only when the audio reaches the minimum job length and the WAV file exists.
	 * Otherwise the job is written back as a draft, so SyncJobs stops picking it up from the
	 * outbox.
	 */
	private boolean isItValidUploadPCMJob (WsTableJob job) {
		try {
			File wavFile;
			boolean isWavExist;
			wavFile = WsAndroidApplication.mWsStorage.getJobWavFile(job);
			isWavExist = (wavFile != null && wavFile.isFile());

			WsPCMSegmentFile psf;
			psf = new WsPCMSegmentFile(job);
			// Opening the file reads its sample rate from the header, as the recorder does.
			if (isWavExist)
				psf.OpenAudioFile();
			psf.LoadAudioSegInfo();
			// The total byte count is converted with BytesToMillionSeconds and compared with
			// WS_JOB_MINIMUM_JOB_LENGTH. A shorter job has the converted value stored in mLength.
			long audioLength = psf.BytesToMillionSeconds(psf.mTotalBytes.get());
			if (audioLength < WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH) {
				job.mLength = (int) audioLength;
				WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT);
				return false;
			}

			if (isWavExist == true) {
				return true;
			}
			// Long enough but with no WAV file on disk, the job is saved as a zero-length draft.
			job.mLength = 0;
			WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT);
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs two phases, outbox upload and sent-job refresh, each in its own try so an upload
	 * failure does not skip the refresh. Interruption returns from the whole method.
	 */
	private void SyncJobs() {
		// OutBox table
		try {
			boolean networkAvailable = WsNetworkManager.IsNetworkAvailable((WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL)).mSettingValue);
			WsAndroidApplication.SetIsOnLine(networkAvailable);
			if (networkAvailable == false)
				return;

			// check authorization ticket
			String authTicket;
			authTicket = WsPPCServer.GetAndroidAuthorizationTicket();
			if (authTicket == null)
				return;
			if (authTicket.length() < 100)
				return;

			ArrayList<WsTableJob> outboxJobs = WsAndroidDbAdapter.getJobOutbox();
			// The loop iterates a copy, so changes to the outbox list during the pass do not shift
			// its indices.
			ArrayList<WsTableJob> outJobs = new ArrayList<>();
			for (int n = 0; n < outboxJobs.size(); n++) {
				WsTableJob job = outboxJobs.get(n);
				outJobs.add(job);
			}

			WsTableJob job;
			for (int i = 0; i < outJobs.size(); i++) {
				job = outJobs.get(i);
				uploadJob(job);
				if (Thread.currentThread().isInterrupted()) {
					Log.i(TAG,"SyncJobs isInterrupted() = true, return null");
					return;
				}

				// A positive job number after uploadJob is taken as proof that the server holds
				// the job, even when uploadJob returned false.
				if (job.mJobNumber > 0) {
					job.mUploadRetCode = WsGlobal.WS_JOB_UPLOAD_SUCCESSFUL;
					WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
					if (m_updateResults != null)
						m_handler.post(m_updateResults);
				}
				else {
					// A failed job leaves the uploading state, but its percentage is recomputed so
					// the list still shows partial progress.
					job.mUploading.set(false);
					job.mJobUploadPercentage.CalculatePercentage();
					job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
					WsAndroidApplication.mWsAndroidTabView.UpdateListAdapter();
				}
			}
		} catch ( Exception e) {}

		// update the server job info of the jobs in Sent table
		try {
			ArrayList<WsTableJob> sentJobs = WsAndroidDbAdapter.getJobSent();
			WsTableJob sentJob;
			for (int j = 0; j < sentJobs.size(); j++) {
				// The size is read again on each pass, so the loop stops cleanly if the sent list
				// shrinks.
				int sentSize = sentJobs.size();
				if (j > sentSize - 1)
					break;
				sentJob = sentJobs.get(j);
				updateServerJobInfo(sentJob);
				if (Thread.currentThread().isInterrupted()) {
					Log.i(TAG,"SyncJobs2 isInterrupted() = true, return null");
					return;
				}
			}
		} catch ( Exception e) {}
	}

	/**
	 * A job matches when its notes or any of the first five user names contain the search text.
	 * Example: "a.b" matches "xa.by" but not "axb". Any exception counts as no match.
	 */
	private boolean IsJobRequired(WsTableJob job, String searchedText) {
		if (job == null)
			return false;

		try {
			// Pattern.quote makes regex characters in the search text match literally. The (?is)
			// flags make the match case-insensitive and let it run across line breaks.
			if ((job.mNotes != null) && (job.mNotes.length() > 0) && (job.mNotes.matches("(?is).*" + Pattern.quote(searchedText) + ".*") == true)) {
				return true;
			}
			String userName;
			for (int n = 0; n < 5; n++) {
				userName = job.mUsers[n];
				if (userName == null)
					continue;
				if ((userName.matches("(?is).*" + Pattern.quote(searchedText) + ".*") == true))
					return true;
			}
		}
		catch (Exception e) { return false;}
		return false;
	}

	/**
	 * Appends at most maxResultCount matches to foundJobs while holding the DB lock. The lock is
	 * released in finally, whatever happens.
	 */
	private void SearchLocalJobs(String searchedText, ArrayList<WsTableJob> searchFromJobs, ArrayList<WsTableJob> foundJobs, int maxResultCount) {
		WsTableJob job;
		try {
			WsAndroidDbAdapter.GetDBLock();
			int foundCount = 0;
			int jobSize = searchFromJobs.size();
			for (int n = 0; n < jobSize; n++) {
				// Guards against the list shrinking while it is scanned.
				if (n >= searchFromJobs.size())
					break;
				job = searchFromJobs.get(n);
				if (IsJobRequired(job, searchedText) == true) {
					foundJobs.add(job);
					foundCount++;
					if (foundCount >= maxResultCount)
						break;
				}
			}
		}
		catch (Exception ignored) {

		}
		finally {
			WsAndroidDbAdapter.ReleaseDBLock();
		}
	}

	/**
	 * Text made of the WS_LAST_SERVER_JOBS prefix and a number requests the latest N jobs with
	 * empty search text. Example: prefix plus "20" with a maximum of 50 asks for 20 jobs. A count
	 * outside 1..maximum keeps the maximum. The request is capped at the smaller of that limit and
	 * maxResultCount.
	 */
	private void SearchServerJobs(String searchedText, boolean searchMyJobOnly, ArrayList<WsTableJob> foundJobs, int maxResultCount) {
		try {
			String lastJobsText = "";
			String lastJobsPrefix = WsGlobal.WS_LAST_SERVER_JOBS;
			int maxRecords = Integer.parseInt(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue);

			if (searchedText.indexOf(lastJobsPrefix) == 0) {
				lastJobsText = searchedText.substring(lastJobsPrefix.length());
				// A suffix that is not a number throws here, and no server search is made.
				int lastJobsCount = Integer.parseInt(lastJobsText);
				if ((lastJobsCount > 0) && (lastJobsCount <= maxRecords))
					maxRecords = lastJobsCount;
				searchedText = "";
			}
			if (maxResultCount >= maxRecords)
				WsPPCServer.SearchServerJobs(searchedText, searchMyJobOnly, maxRecords, foundJobs);
			else
				WsPPCServer.SearchServerJobs(searchedText, searchMyJobOnly, maxResultCount, foundJobs);
		}
		catch (Exception ignored) {

		}
	}

	/**
	 * Fills the shared search list from drafts, then outbox, then sent jobs, each given only the
	 * remaining quota. The server is queried only when local matches fall short.
	 */
	private void SearchJobs() {
		ArrayList<WsTableJob> searchedJobs = WsAndroidDbAdapter.getJobSearch();
		try {
			int maxLocalSearchRecord;
			String localSearchRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MAX_SEARCH_RECORDS).mSettingValue;
			maxLocalSearchRecord = Integer.parseInt(localSearchRecord);

			// The list is cleared in place rather than replaced, so any holder of the list
			// returned by getJobSearch sees the new results.
			searchedJobs.clear();
			ArrayList<WsTableJob> draftJobs = WsAndroidDbAdapter.getJobDraft();
			SearchLocalJobs(m_searchText, draftJobs, searchedJobs, maxLocalSearchRecord);
			int foundCount = searchedJobs.size();
			if (foundCount < maxLocalSearchRecord) {
				ArrayList<WsTableJob> outboxJobs = WsAndroidDbAdapter.getJobOutbox();
				SearchLocalJobs(m_searchText, outboxJobs, searchedJobs, maxLocalSearchRecord - foundCount);
			}
			foundCount = searchedJobs.size();
			if (foundCount < maxLocalSearchRecord) {
				ArrayList<WsTableJob> sentJobs = WsAndroidDbAdapter.getJobSent();
				SearchLocalJobs(m_searchText, sentJobs, searchedJobs, maxLocalSearchRecord - foundCount);
			}
			int localFoundCount = searchedJobs.size();
			if (localFoundCount < maxLocalSearchRecord) {
				ArrayList<WsTableJob> serverJobs = WsAndroidDbAdapter.getJobServer();
				serverJobs.clear();
				// The full quota is requested, not the remainder. Example: with a maximum of 50
				// and 30 local hits, up to 50 server jobs come back and are merged until the list
				// holds 50.
				SearchServerJobs(m_searchText, m_searchMyJobOnly, serverJobs, maxLocalSearchRecord);
				int serverJobCount = serverJobs.size();
				while (serverJobCount > 0) {
					WsTableJob newServerJob = serverJobs.remove(0);
					boolean isExist = false;
					for (int m = 0; m < searchedJobs.size(); m++) {
						// Server jobs whose job number is already in the list are skipped, so a
						// local copy wins over the server record.
						if (searchedJobs.get(m).mJobNumber == newServerJob.mJobNumber) {
							isExist = true;
							break;
						}
					}
					if (isExist == false)
						searchedJobs.add(newServerJob);

					if (searchedJobs.size() >= maxLocalSearchRecord)
						break;

					serverJobCount = serverJobs.size();
				}
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * Starts a background search and returns true if one was started or is already running. It
	 * returns false for empty text or a failure to start.
	 */
	public boolean SearchJobRecords(String search_Text) {
		try {
			// While a search is running, a new call starts nothing but still returns true; it
			// leaves the running search's text and mode as they are.
			if (IsSearchThreadRunning() == true)
				return true;

			m_searchText = search_Text;
			if (m_searchText == null)
				return false;
			m_searchText = m_searchText.trim();
			if (m_searchText == null)
				return false;
			if (m_searchText.length() < 1)
				return false;

			m_searchMyJobOnly = true;
			String lastTwoChars = m_searchText;
			if (lastTwoChars.length() > 2)
				lastTwoChars = m_searchText.substring(m_searchText.length() - 2);
			// A trailing " a" in either case widens the search to all users and is cut off.
			// Example: "smith a" searches "smith" across every user's jobs.
			if (lastTwoChars.compareToIgnoreCase(" a") == 0) {
				m_searchMyJobOnly = false;
				m_searchText = m_searchText.substring(0, m_searchText.length() - 2);
			}

			SetSearchThreadRunningState(true);
			Runnable searchThreadRunnable = new Runnable() {
				public void run() {
					try {
						SetSearchThreadRunningState(true);
						WsAndroidApplication.SetSetworkIsBusy(true);
						SearchJobs();
						// The flag is cleared before m_updateResults is posted, so that callback
						// sees the search as finished.
						SetSearchThreadRunningState(false);
						if (m_updateResults != null)
							m_handler.post(m_updateResults);
					} catch (Exception ignored) {

					}
					finally {
						SetSearchThreadRunningState(false);
						if (m_updateSearchResults != null) {
							m_handler.post(m_updateSearchResults);
						}
						WsAndroidApplication.SetSetworkIsBusy(false);
					}
				}
			};

			m_searchThread = new Thread(searchThreadRunnable, "SearchJobRecords");
			m_searchThread.start();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public void SyncTablesAndUploadJobs()
	{
		// Work is handed to the intent service; RunSyncTablesAndUploadJobs does the actual sync.
		UploadJobIntentService.startActionUpload();
	}

	/**
	 * Performs one sync pass on the calling thread. Locks are taken before any network work and
	 * released in finally, even after an exception.
	 */
	public void RunSyncTablesAndUploadJobs() {

		PowerManager.WakeLock m_wakeLock = null;
		WifiManager.WifiLock m_wfl = null;

		try {
			Date last = LastLookupTableSyncedDate();
			Date now = Calendar.getInstance().getTime();
			// Example: with an interval of 15 the threshold is 15 × 60 × 1000 = 900000 ms. A last
			// sync older than that clears the done flag, so SyncLookupTables runs again.
			if((last != null) && ((now.getTime() - last.getTime()) > WsGlobal.WS_LOOKUP_TABLE_REFRESH_INTERVAL * 60 * 1000)){
				SetSyncLookupTableDone(false);// 15 minutes +
			}
			PowerManager pm = (PowerManager) WsAndroidApplication.mContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the CPU and screen on for the whole pass; the Wi-Fi lock keeps
			// the radio active. Both are released in finally.
			m_wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "lorvavo:MyWakelockTag");
			m_wakeLock.acquire();

            WifiManager wfm = (WifiManager)WsAndroidApplication.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            m_wfl = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, "sync_all_wifi");
            m_wfl.acquire();

            Log.i(TAG, "m_wakeLock.acquire(); m_wfl.acquire()");

			WsAndroidApplication.SetSetworkIsBusy(true);

			// RestrictionsManager exists only from API level 21, so older devices skip reading
			// managed configuration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// Runs before the lookup and job sync, so an MDM-supplied server URL is already
				// stored when those steps read the URL setting.
				GetMDMconfigurations();
			}

			SyncLookupTables();
			SyncJobs();

			if (m_updateResults != null)
				m_handler.post(m_updateResults);
		}
		catch (Exception e) {
			Log.e(TAG, "SyncTablesAndUploadJobs exception:" + e.getMessage());
		}
		finally
		{
			// The busy flag is cleared on every exit, which matches the set above.
			WsAndroidApplication.SetSetworkIsBusy(false);

			if (m_wakeLock != null)
				m_wakeLock.release();
			if(m_wfl != null)
				m_wfl.release();
			Log.i(TAG, "m_wakeLock.release(); m_wfl.release()");
		}
	}

	/**
	 * Updates only the online indicator; it triggers no sync.
	 */
	public void RefreshNetworkOneLineIndicator() {
		try {
			boolean networkAvailable = WsNetworkManager.IsNetworkAvailable((WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL)).mSettingValue);
			WsAndroidApplication.SetIsOnLine(networkAvailable);
		}
		catch (Exception ignored) {
		}
	}

	public static void setDomainName(String newDomain) {
		try {
			// Keeps only the host part of the URL, dropping scheme, port and path. A malformed
			// string leaves the field null.
			mDomainName = new URL(newDomain).getHost();
		}
		catch (Exception e) {
			mDomainName = null;
		}
	}

	//this method reads the MDM configurations; if the MDM serverURL exists, it overwrites the server URL setting with it
	public void GetMDMconfigurations(){
		try{
			WsTableSetting mdmServerURL = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_MDM_SERVERURL);
			RestrictionsManager restrictionsManager =(RestrictionsManager) WsAndroidApplication.mContext.getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
			Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
			Log.i(TAG, "appRestrictions.keySet():"+appRestrictions.keySet().toString());
			// When the "serverURL" key is present, its value is stored both in the MDM setting and
			// in the main server URL setting, and the main setting is persisted at once.
			if (appRestrictions.containsKey("serverURL")) {
				mdmServerURL.mSettingValue = appRestrictions.getString("serverURL");
				WsTableSetting serverURL = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL);
				serverURL.mSettingValue = mdmServerURL.mSettingValue;
				serverURL.Dehydrate();
				Log.i(TAG, "MDM serverURL="+ mdmServerURL.mSettingValue);
			}
			else{
				// When the key is absent, the MDM setting is cleared but the main server URL is
				// left as it was.
				mdmServerURL.mSettingValue ="";
				Log.i(TAG, "MDM serverURL does not exist");
			}
			mdmServerURL.Dehydrate();
		} catch (Exception e){
			Log.i(TAG, String.valueOf(e.getMessage()));
		}
	}

}
