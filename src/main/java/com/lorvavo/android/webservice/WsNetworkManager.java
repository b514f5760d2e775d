package com.lorvavo.android.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class WsNetworkManager {

	@SuppressWarnings("unused")
	private final Context mContext;

	public WsNetworkManager(Context aContext) {
		mContext = aContext;
	}

	/**
	 * Resolves the host name and packs its address bytes into an int, first
	 * byte lowest. Returns -1 if the host cannot be resolved.
	 */
	@SuppressWarnings("deprecation")
	public static int lookupHost(String aHostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(aHostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	private static boolean canConnectHostURL(String aURL, int aTimeoutMiliseconds) {
		try {
			URL url = new URL(aURL);
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(aTimeoutMiliseconds);
			try {
				urlc.connect();
			} finally {
				if (urlc != null) {
					urlc.disconnect();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isHostAvailable(Context ctx, String aURL) {
		if (ctx == null)
			return false;
		// Check that we either don't need wifi or we've got it
		try {
			boolean wifiOnly = (WsAndroidDbAdapter.getWsTableSetting(
					WsGlobal.WS_SETTING_ID_NETWORK_CONNECTION).mSettingValue.compareTo(Integer
					.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY)) == 0);
			// Now check that we have connection at all
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null)
				// We have no connection whatsoever
				return false;
			if (wifiOnly) {
				if (ni.getType() != ConnectivityManager.TYPE_WIFI)
					return false;
				// Otherwise we have wifi, so fall through to doing the url loookup
			}
			return canConnectHostURL(aURL, 5000);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the server whether a network connection to it is available.
	 *
	 * @return boolean - true if the connection is available, false otherwise
	 *         or on any error
	 */
	public static boolean IsNetworkAvailable(String aServerURL) {
		try {
			return WsPPCServer.CheckNetworkConnection(aServerURL);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
