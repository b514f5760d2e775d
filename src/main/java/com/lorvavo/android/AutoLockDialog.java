/*
 * A password lock dialog that stays on screen until the right password is entered. The static
 * mIsShowing stops a second instance from showing, and the application-wide mLogonScreenDialogShow
 * flag tracks whether the lock is up. dismiss() does nothing until mCanDismiss is set. The unlock
 * listener in onCreate sets it only after IsPasscodeCorrect succeeds. ForceDismiss and
 * CloseApplication set it unconditionally.
 */
package com.lorvavo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.view.RootViewActivity;
import com.lorvavo.android.webservice.WsPPCServer;
import com.lorvavo.android2.R;

public class AutoLockDialog extends AlertDialog {

	/**
	 * Static, so every instance shares it. Only one lock dialog shows at a time, and the dismiss
	 * paths reset it to false so a new dialog can show later.
	 */
	public static boolean mIsShowing = false;
	EditText mPasswordEdit;
	Activity mContext;
	TextView mPasswordLabel ;
	TextView mAuthorLabel ;
	TextView mMessageLabel ;
	MediaPlayer mPlayer;
	/**
	 * Gate for dismiss(). Any dismiss request, including those the framework makes for the back
	 * key, is ignored while this is false.
	 */
	boolean mCanDismiss = false;
	boolean ok = false;
	
	public AutoLockDialog(Activity context) {
		super(context, android.R.style.Theme_Holo_Dialog);
		mContext = context;
		mPlayer = MediaPlayer.create(mContext, R.raw.button_press);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.app_auto_lock, null);
		this.setView(view);
		mPasswordEdit = (EditText) view.findViewById(R.id.password_edit);
		mPasswordLabel = (TextView) view.findViewById(R.id.password_label);
		mAuthorLabel = (TextView)view.findViewById(R.id.authorLabel);
		mMessageLabel = (TextView)view.findViewById(R.id.lbMessage);
		mMessageLabel.setVisibility(View.INVISIBLE);

		WsTableSetting authorName 		= WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_NAME);
		WsTableSetting authorId  = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID);
		// The label reads "<author name> (<author ID>)".
		mAuthorLabel.setText(authorName.mSettingValue+" ("+authorId.mSettingValue+")");
		mPasswordLabel.setText(WsAndroidApplication.getTranslateString("Password"));
		mMessageLabel.setText(WsAndroidApplication.getTranslateString("Your author ID or password is incorrect"));

		// The real click handling is attached in onCreate so a wrong password keeps the dialog open
		setButton(BUTTON_NEUTRAL, WsAndroidApplication.getTranslateString("Unlock"), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

	}

	@Override
	public void show() {
		// The application flag is set to true even when the method returns early because a dialog
		// is already showing.
		WsAndroidApplication.mLogonScreenDialogShow.set(true);
		if(mIsShowing){
			Log.i("lorvavo", "mIsShowing == true, return");
			return;
		}
		
		mIsShowing = true;
		super.show();
		Log.i("lorvavo", "AutoLockDialog super.show()");
		// Posting the focus and keyboard requests lets them run on a later pass of this thread's
		// looper, after super.show() has created the window.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				mPasswordEdit.requestFocus();
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	            imm.showSoftInput(mPasswordEdit, 0);
			}
		});
	}
	
	@Override
	public void dismiss(){
		// When the flag is false the call is swallowed and the dialog stays up with the keyboard
		// showing.
		if (mCanDismiss) {
			WsAndroidApplication.mLogonScreenDialogShow.set(false);
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
			Log.i("lorvavo", "AutoLockDialog super.dismiss()");
			super.dismiss();
			if (mPlayer != null)
				mPlayer.release();
			// Only a normal unlock reaches this re-check of the tab view's lock state.
			// ForceDismiss skips it.
			WsAndroidApplication.mWsAndroidTabView.CheckAudoLockScreen();
			RootViewActivity.m_autoLockDialog = null;
			mIsShowing = false;
		}
	}
	
	/**
	 * Closes the dialog with no password check. It does the same cleanup as dismiss() except the
	 * tab view re-check.
	 */
	public void ForceDismiss(){
		mCanDismiss = true;
		WsAndroidApplication.mLogonScreenDialogShow.set(false);
		InputMethodManager imm = (InputMethodManager) mContext .getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
		Log.i("lorvavo", "AutoLockDialog super.dismiss()");
		super.dismiss();
		if (mPlayer != null)
			mPlayer.release();
		RootViewActivity.m_autoLockDialog = null;
		mIsShowing = false;
	}
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This listener replaces the one given to setButton. Because it is a View listener, the
		// button no longer closes the dialog by itself, so a wrong password leaves it open.
		Button btn = getButton(BUTTON_NEUTRAL);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String passcode = mPasswordEdit.getText().toString();
				if (IsPasscodeCorrect(passcode)) {
					// These flags are cleared before dismiss(), and mCanDismiss must be true by
					// then or dismiss() would ignore the call.
					mIsShowing = false;
					WsAndroidApplication.mLogonScreenDialogShow.set(false);
					mCanDismiss = true;
					// The last-activity time is refreshed on a successful unlock, before the
					// dialog closes.
					WsAndroidApplication.SetLastActivityDateTime();
					dismiss();
				} else {
					mMessageLabel.setVisibility(View.VISIBLE);
					// Rewinding to the start replays the whole sound on every wrong attempt, even
					// if the last one is still playing.
					mPlayer.seekTo(0);
					mPlayer.start();
					// The field is emptied so the next attempt starts blank, while the error label
					// stays visible.
					mPasswordEdit.setText(null);
				}
			}
		});

	}
	

	// Online check first (0 = accepted, 1 = rejected); otherwise fall back to the stored offline code
	private boolean IsPasscodeCorrect(String passcode) {
		// Any result other than 0 or 1 falls through to the stored password setting, compared ignoring
		// case, so "ABC" matches "abc".
		int returnValue = WsPPCServer.CheckOnlinePassword(passcode);
		if (returnValue == 0)
			return true;
		else if (returnValue == 1)
			return false;
		if (passcode.compareToIgnoreCase(WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PASSWORD).mSettingValue) == 0)
			return true;
		return false;
	}




	/**
	 * Opens the home screen in a new task and finishes the host activity. mCanDismiss is set first
	 * so any dismiss that follows is not ignored.
	 */
	private void CloseApplication() {
		mCanDismiss = true;
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
		mContext.finish();
	}
}
