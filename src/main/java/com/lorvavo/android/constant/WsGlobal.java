/*
 * Shared constants for the app: job limits and upload result codes, local job states and view
 * tabs, audio frame sizes and file types, recording status, setting identifiers, network and
 * certificate options, quality and profiling levels, and activity result codes. Two helpers map a
 * file name to its MIME type and then to an image or video category.
 */
package com.lorvavo.android.constant;

import android.webkit.MimeTypeMap;

public class WsGlobal {

	
	//---------------------------------Job Size---------------------------------
	public static final int WS_JOB_MAXIMUM_NUMBER_OF_PHOTOS = 20; //maximum 20 attached photos for a job
	public static final int WS_MAXIMUM_NUMBER_OF_PHOTOS_REACHED = -2;
	
	public static final float BMP_CORNER_RADIUS = 20.0f;
	
	//---------------------------------Job Retcode------------------------------
	public static final int WS_JOB_UPLOAD_RETCODE_UNDEFINED = 0;
	/**
	 * Upload result codes run 0 to 7 without gaps. WS_JOB_UPLOAD_SUCCESSFUL is 100, outside that
	 * range, so it cannot clash with them.
	 */
	public static final int WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD = 1;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_AUDIOFILE_FAILED = 2;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_ATTACHFILE_FAILED = 3;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD3_FAILED = 4;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD4_FAILED = 5;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED = 6;
	public static final int WS_JOB_FAIL_CONVERT_UPLOAD_AUDIO_FILE_TO_VOXFILE = 7;
	
	//---------------------------------Job Status-------------------------------
	public static final int WS_JOB_UPLOAD_SUCCESSFUL = 100;
	
	//---------------------------------Job Level---------------------------------
	public static final int WS_JOB_LOCAL_STATUS_DRAFT = 0;
	/**
	 * Local job states and the JOBVIEW tab ids both use 0 to 3, so a bare value does not tell
	 * which of the two sets it came from.
	 */
	public static final int WS_JOB_LOCAL_STATUS_OUTBOX = 1;
	public static final int WS_JOB_LOCAL_STATUS_SENT = 2;
	public static final int WS_JOB_LOCAL_STATUS_SERVER = 3;
	
	public static final int WS_JOB_MINIMUM_JOB_LENGTH = 1000;
	
	//---------------------------------Job Row Refresh---------------------------
	public static final int WS_LOOKUP_TABLE_REFRESH_INTERVAL = 15;
	
	//---------------------------------Constants for Jobs------------------------
	public static final String WS_LAST_SERVER_JOBS = "_lastserverjobs_";
	public static final int JOBVIEW_DRAFT = 0;
	public static final int JOBVIEW_OUTBOX = 1;
	public static final int JOBVIEW_SENT = 2;
	public static final int JOBVIEW_SEARCH = 3;
	public static final int mMinimumJobRows = 5;	//the minimum jobs for each of draft/sent/outbox screen
	
	//--------------------------------Device Check--------------------------------
	public static final int WS_USB_STORAGE_NOT_AVAILABLE = -1;
	
	//--------------------------------Audio Streaming-----------------------------
	public static final int WS_AUDIO_AMR_FRAME_BYTES_SIZE = 32;
	public static final int WS_AUDIO_AMR_HEADER_EMPTY_FRAME_SIZE=1024;
	/**
	 * Together with the 32-byte frame size, one second of audio is 50 frames, or 1600 bytes.
	 */
	public static final int WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS = 20;
	/**
	 * Defined from the frame size, so the two always change together.
	 */
	public static final int WS_ENCRYPTION_FRAME = WS_AUDIO_AMR_FRAME_BYTES_SIZE;
	public static final int WS_AUDIO_INTERVAL_TICKS = 30;
	/**
	 * Two negative row ids, distinct from each other.
	 */
	public static final int WS_JOB_EMPTY_ROWID = -1000;
	public static final int WS_JOB_SERVER_ROWID = -1001;
	
	public static final int WS_AUDIO_FILE_TYPE_NONE = -1;
	public static final int WS_AUDIO_FILE_TYPE_WWA = 0;
	public static final int WS_AUDIO_FILE_TYPE_WWB = 1;
	public static final int WS_AUDIO_FILE_TYPE_WWC = 2;
	
	//---------------------------------Audio Recording----------------------------
	public static final boolean USING_PCM = true;
	public static final int WS_AUDIO_STATUS_STOPPED = 0;
	public static final int WS_AUDIO_STATUS_PLAYING = 1;
	public static final int WS_AUDIO_STATUS_RECORDING = 2;
	
	public static final int Tablerow_job_layout_empty = 0;
	/**
	 * Each edit layout id is its base layout plus 3: draft 1 becomes 4, outbox 2 becomes 5, and
	 * sent 3 becomes 6.
	 */
	public static final int Tablerow_job_layout_draft = 1;
	public static final int Tablerow_job_layout_outbox = 2;
	public static final int Tablerow_job_layout_sent = 3;
	public static final int Tablerow_job_layout_draft_edit = 4;
	public static final int Tablerow_job_layout_outbox_edit = 5;
	public static final int Tablerow_job_layout_sent_edit = 6;
	
	//--------------------------------Language Context----------------------------
	public static final int WS_LANGUAGE_ENGLISH = 0;
	public static final int WS_LANGUAGE_FRENCH = 1;
	public static final int WS_LANGUAGE_GERMAN = 2;
	
	//--------------------------------Home Screen Number---------------------------
	public static final int WS_NUMBER_JOB_SEARCH_DEFAULT = 25;
	/**
	 * Each default lies between its minimum and maximum: 5 ≤ 25 ≤ 100 here and 0 ≤ 100 ≤ 5000 for
	 * sent jobs below.
	 */
	public static final int WS_NUMBER_JOB_SEARCH_MAXIMUM = 100;
	public static final int WS_NUMBER_JOB_SEARCH_MINIMUM = 5;
	
	//--------------------------------Sent Screen Number---------------------------
	public static final int WS_NUMBER_JOB_SENT_DEFAULT = 100;
	public static final int WS_NUMBER_JOB_SENT_MAXIMUM = 5000;
	public static final int WS_NUMBER_JOB_SENT_MINIMUM = 0;
	
	//--------------------------------------------------------------------------------
	//-------------------------Network Connection Allowed-----------------------------
	//--------------------------------------------------------------------------------
	public static final int WS_NETWORK_CONNECTION_WIFI_ONLY = 0;
	public static final int WS_NETWORK_CONNECTION_ALL_AVAILABLE = 1;
	
	/**
	 * In these certificate and domain flags, 1 means yes or allowed, -1 means no, and 0 means
	 * undetermined.
	 */
	public static final int WS_CA_CERTIFICATE = 1;
	public static final int WS_INVALID_DOMAIN_ALLOWED = 1;
	
	public static final int WS_NOT_CA_CERTIFICATE=-1;
	public static final int WS_INVALID_DOMAIN_NOT_ALLOWED=-1;
	
	public static final int WS_CA_ALLOWED=1;
	
	public static final int WS_CA_UNDETERMINED=0;
	public static final int WS_CA_NOT_ALLOWED=-1;
	
	public static final int WS_VIDEO_RATIO = 4;
	
	/**
	 * Of these three file types, getMimeTypeFromFileName only ever returns IMAGE or VIDEO.
	 */
	public static final int WS_FILE_TYPE_IMAGE=0;
	public static final int WS_FILE_TYPE_MAP=1;
	public static final int WS_FILE_TYPE_VIDEO=2;
	
	//--------------------------------------------------------------------------------
	//-------------------------Settings from Controlpad-------------------------------
	//--------------------------------------------------------------------------------
	public static final int WS_SETTING_ID_DEPT=10;
	/**
	 * Setting ids are not in numeric order (77 and 85 appear after 95), so a new id must be
	 * checked by hand against the whole list; at present all are distinct.
	 */
	public static final int WS_SETTING_ID_JOBTYPE=20;
	public static final int WS_SETTING_ID_TYPIST=30;
	public static final int WS_SETTING_ID_LANGUAGE=40;
	public static final int WS_SETTING_ID_VIEW_FONT_SIZE=50;
	public static final int WS_SETTING_ID_CONFIRM_DELETE=60;
	public static final int WS_SETTING_ID_CONFIRM_END_JOB=70;
	public static final int WS_SETTING_ID_BLUETOOTH=72;
	public static final int WS_SETTING_ID_BEEP_FOR_RECORDING=75;
	public static final int WS_SETTING_ID_RECORDING_QUALITY=80;
	public static final int WS_SETTING_ID_BACKGROUND_RECORDING=82;
	public static final int WS_SETTING_ID_MAX_SENT_JOBS=90;
	public static final int WS_SETTING_ID_PROFILING=95;
	public static final int WS_SETTING_ID_KEYFIELD_ON_RECORDINGVIEW=77;
	
	public static final int WS_SETTING_ID_AUTHOR_NAME=100;
	public static final int WS_SETTING_ID_AUTHOR_ID=101;
	public static final int WS_SETTING_ID_PASSWORD=102;
	public static final int WS_SETTING_ID_URL=103;
	public static final int WS_SETTING_ID_NETWORK_CONNECTION=104;
	public static final int WS_SETTING_ID_MAX_SEARCH_RECORDS=105;
	public static final int WS_SETTING_ID_SCREEN_TIMEOUT=108;
	
	public static final int WS_SETTING_ID_MUTE_NOTIFICATION=85;
	
	public static final int WS_SETTING_ID_ALLOW_UNTRUST_CERTIFICATE=1030;
	
	public static final int WS_SETTING_ID_CHANGE_DEPT=1001;
	public static final int WS_SETTING_ID_CHANGE_JOBTYPE=1002;
	public static final int WS_SETTING_ID_SERVER_DEPT=1003;
	public static final int WS_SETTING_ID_SERVER_JOBTYPE=1004;
	public static final int WS_SETTING_ID_SERVER_PREF_TYPIST=1005;
	public static final int WS_SETTING_ID_SERVER_ALT_TYPIST=1006;
	public static final int WS_SETTING_ID_CHANGE_TYPIST=1008;
	public static final int WS_SETTING_ID_SERVER_SCREEN_TIMEOUT=1011;
	
	public static final int WS_SETTING_ID_SERVER_UDFMandatory=1022;
	public static final int WS_SETTING_ID_SERVER_RECORDING_QUALITY=1020;
	public static final int WS_SETTING_ID_SERVER_AudioRecordingAppendOnly=1023;
	public static final int WS_SETTING_ID_SERVER_DISABLE_ATTACHMENT=1024;
	public static final int WS_SETTING_ID_SERVER_CAMERA_ONLY=1025;
	public static final int WS_SETTING_ID_SERVER_INTERNAL_VERSION=1027;
	
	public static final int WS_SETTING_ID_MDM_SERVERURL=1040;
	
	public static final int WS_ONLINE_off=0;
	public static final int WS_ONLINE_on=1;
	/**
	 * Undetermined is 2 here, unlike WS_CA_UNDETERMINED, which is 0.
	 */
	public static final int WS_ONLINE_undetermined=2;
	
	//------------------Recording Quality------------------------
	public static final int WS_AUDIO_RECORDING_QUALITY_NORMAL=0;
	public static final int WS_AUDIO_RECORDING_QUALITY_MEDIUM=1;
	public static final int WS_AUDIO_RECORDING_QUALITY_HIGH=2;
	
	//--------------------Profiling-------------------------------
	public static final int WS_PROFILING_NONE=0;
	public static final int WS_PROFILING_PRIOR_RECORDING=1;
	public static final int WS_PROFILING_AFTER_RECORDING=2;
	
	//----------------Activity Result code------------------------
	public static final int WS_ACTIVITY_RESULT_DRAFT=1;
	public static final int WS_ACTIVITY_RESULT_SEND=2;
	public static final int WS_ACTIVITY_RESULT_DELETE=3;
	public static final int WS_ACTIVITY_RESULT_PROFILE=4;
	
	public static final String EncryptedKey = "KEY_HERE";
	public static final boolean Lorvavo_Logo = true;
	
	/**
	 * Image is the fallback for every case that is not video. Examples: "clip.mp4" gives
	 * "video/mp4", which splits into ["video","mp4"] and returns VIDEO; "notes.txt" gives
	 * "text/plain" and returns IMAGE. An unknown extension or a type without exactly one slash
	 * also returns IMAGE.
	 */
	public static int getMimeTypeFromFileName(String fileName) {
		String mimeType = getFileMimeType(fileName);
		if(null==mimeType)
			return WS_FILE_TYPE_IMAGE;
		
		String[] types = mimeType.split("/");
		if(types.length!=2)
			return WS_FILE_TYPE_IMAGE;
		
		if( 0 == types[0].compareToIgnoreCase("image") )
			return WS_FILE_TYPE_IMAGE;
		
		if( 0 == types[0].compareToIgnoreCase("video") )
			return WS_FILE_TYPE_VIDEO;
		
		return WS_FILE_TYPE_IMAGE;
	}
	
	/**
	 * Takes the extension from the name and looks it up in the platform MimeTypeMap. The result is
	 * null when no type is known for that extension.
	 */
	public static String getFileMimeType(String url) { //note url is of format "xxxxx.xxx"
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null)
	      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

	    return type;
	}
	
	/**
	 * Size in bytes of the standard canonical WAV (RIFF) header.
	 */
	public static final int WAV_HEADER_SIZE = 44;
}
