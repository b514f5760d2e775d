/*
 * Plays a short bundled button-press clip through one MediaPlayer, created at construction and
 * reused for every press, but only when WsAndroidDbAdapter.BeepForRecording() allows it. If
 * creation failed or Release has run, PlayButtonPress does nothing.
 */
package com.lorvavo.android.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android2.R;

public class WsPlayButtonPressSound{
	private MediaPlayer m_player=null;
	
	public WsPlayButtonPressSound(Context context) {
		try {
			m_player = MediaPlayer.create(context, R.raw.button_press);
		}catch(Exception e) {
			m_player=null;
		}
	}
	
	public void PlayButtonPress() { 
		if(null==m_player)
			return;
		
		if(!WsAndroidDbAdapter.BeepForRecording())
			return;
		
		// Rewinds first, so each press plays the clip from its start even if an earlier press
		// already played it.
		m_player.seekTo(0);
		m_player.start();
		try {
			// Blocks the calling thread for 150 ms after playback starts; an interrupt just ends
			// the wait early.
			Thread.sleep(150);
		}
		catch(Exception e) {
			
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if(null!=m_player) {
				m_player.stop();
				m_player.release();
				m_player=null;
			}
		}catch(Exception e) {
			
		}
		super.finalize();
	}
	
	public void Release() {
		if(null != m_player)
			m_player.release();
		
		m_player=null;
	}
}
