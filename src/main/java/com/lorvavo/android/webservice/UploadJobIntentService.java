package com.lorvavo.android.webservice;

import android.app.IntentService;
import android.content.Intent;

import com.lorvavo.android.WsAndroidApplication;

/**
 * Runs the sync and the job uploads off the main thread; queued starts run one at a time.
 */
public class UploadJobIntentService extends IntentService {

	public UploadJobIntentService() {
		super("UploadJobIntentService");
	}

	public static void startActionUpload() {
		Intent intent = new Intent(WsAndroidApplication.mContext, UploadJobIntentService.class);
		WsAndroidApplication.mContext.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		WsAndroidApplication.mSyncWithServe.RunSyncTablesAndUploadJobs();
	}
}
