package com.lorvavo.android.webservice;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.database.WsTableJob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * One job's upload progress for its audio (.wup) or its attachment zip (.wat): the server's temp
 * file name and the bytes sent so far, so that a broken upload resumes. Null and 0 when nothing
 * is kept.
 */
public class FileUploadInfo {
	public int mUploadedServerBytes = 0;
	public String mUploadedServerTempFileName = null;
	private final WsTableJob m_job;
	private final boolean m_audio;

	public FileUploadInfo(WsTableJob job, boolean audio) {
		m_job = job;
		m_audio = audio;
	}

	private File getInfoFile() {
		if (m_audio)
			return WsAndroidApplication.mWsStorage.getJobUploadInfoFile(m_job);
		return WsAndroidApplication.mWsStorage.getJobUploadInfoAttachFile(m_job);
	}

	public void LoadUploadInfo() {
		mUploadedServerBytes = 0;
		mUploadedServerTempFileName = null;
		try (DataInputStream in = new DataInputStream(new FileInputStream(getInfoFile()))) {
			int bytes = in.readInt();
			String name = in.readUTF();
			if (name.length() > 0) {
				mUploadedServerBytes = bytes;
				mUploadedServerTempFileName = name;
			}
		} catch (Exception e) {
		}
	}

	public void SaveUploadInfo() {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getInfoFile()))) {
			out.writeInt(mUploadedServerBytes);
			out.writeUTF(mUploadedServerTempFileName == null ? "" : mUploadedServerTempFileName);
		} catch (Exception e) {
		}
	}
}
