package com.lorvavo.android.webservice;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.util.WsConvert;
import com.lorvavo.android.view.RootViewActivity;

import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WsServerCertificateManager implements TrustStrategy, HostnameVerifier {

	private static final AtomicInteger mAllowInvalidCertificate = new AtomicInteger(0);
	private static final AtomicBoolean mInvalidHostname = new AtomicBoolean(false);
	private static final AtomicBoolean mInvalidDate = new AtomicBoolean(false);

	public static AtomicBoolean mNeedShowInvalidDialog = new AtomicBoolean(false);

	public static volatile String mErrorMessage = null;

	private static volatile String _currentCertificateThumbprint;
	private Date _certificateNotAfterDate;
	private Date _certificateNotBeforeDate;
	private static CertificateException _certificateException = null;

	public static Boolean IsCertificateGrandfathered() {
		return mAllowInvalidCertificate.get() == 1;
	}

	public static void ResetAcceptedCertificate() {
		mInvalidHostname.set(false);
		_certificateException = null;
		mInvalidDate.set(false);
		mAllowInvalidCertificate.set(0);
		mNeedShowInvalidDialog.set(false);
	}

	public static void AcceptCurrentCertificate() {
		mAllowInvalidCertificate.set(1);
	}

	public static void RejectCurrentCertificate() {
		mAllowInvalidCertificate.set(-1);
	}

	private final X509TrustManager originalX509TrustManager;
	private final HostnameVerifier originalHostnameVerifier;
	private final Map<String, Semaphore> _signals = new HashMap<String, Semaphore>();

	// somekind of cache, to keep the latest certificate thumbPrint and
	// it's start end valid dates.
	// display it to user when requested

	/**
	 * Create keyfactory used to check X509 certificates.
	 */
	public WsServerCertificateManager() throws NoSuchAlgorithmException,
			KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
		factory.init((KeyStore) null);
		this.originalX509TrustManager = (X509TrustManager) factory.getTrustManagers()[0];
		this.originalHostnameVerifier = SSLConnectionSocketFactory
				.getDefaultHostnameVerifier();
	}

	private synchronized Semaphore GetSignal(String aThumbPrint) {
		if (!_signals.containsKey(aThumbPrint))
			_signals.put(aThumbPrint, new Semaphore(1));
		return _signals.get(aThumbPrint);
	}

	private String GetFriendlyExceptionMessage(Exception e) {
		String msg = e.getMessage();
		int idx = msg.indexOf(":");
		if (idx >= 0)
			return msg.substring(idx + 1);
		return msg;
	}

	// Check the server certificate's dates, chain and hostname; any earlier
	// acceptance is reset when a different certificate is seen
	@Override
	public synchronized boolean verify(String host, SSLSession session) {
		X509Certificate[] checkCertChain = null;
		Semaphore signal = null;
		try {
			Certificate[] certChain = session.getPeerCertificates();
			checkCertChain = new X509Certificate[certChain.length];
			for (int i = 0; i < certChain.length; i++)
				checkCertChain[i] = (X509Certificate) certChain[i];
			X509Certificate cert0 = checkCertChain[0];
			final String certificateThumbPrint = getThumbPrint(cert0);
			signal = GetSignal(certificateThumbPrint);
			signal.acquire();

			// Compare the certificate with the last seen one

			if (_currentCertificateThumbprint == null
					|| !certificateThumbPrint.equals(_currentCertificateThumbprint)) {
				// reset any previously accepted certificate
				ResetAcceptedCertificate();
			}
			_currentCertificateThumbprint = certificateThumbPrint;

			_certificateNotAfterDate = cert0.getNotAfter();
			_certificateNotBeforeDate = cert0.getNotBefore();
			try {
				cert0.checkValidity();
			} catch (CertificateExpiredException e) {
				mInvalidDate.set(true);
			} catch (CertificateNotYetValidException e) {
				mInvalidDate.set(true);
			}

			try {
				this.originalX509TrustManager.checkServerTrusted(checkCertChain,
						"RSA"); // auth type not important
				_certificateException = null;
			} catch (CertificateException e) {
				// don't report the certchain not trusted
				// if mAlloWIinvalidCertificate is set to 1, we don't need this exception
				_certificateException = e;
			}

			boolean hostnameOK = this.originalHostnameVerifier.verify(host, session);
			mInvalidHostname.set(!hostnameOK);

			return ApplyTrustRules();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		} finally {
			if (signal != null)
				signal.release();
		}
		return false;
	}

	private String AppendMessage(String aMasteMessage, String aMessage) {
		String msg = aMasteMessage;
		if (msg == null)
			msg = "";
		msg = msg.trim();
		if (!msg.equals(""))
			msg += "\n";
		return msg + aMessage;
	}

	// If the user has accepted or rejected the current certificate, that decides.
	// Otherwise collect the hostname, date and chain problems; if there are any,
	// ask the user before deciding
	private boolean ApplyTrustRules() {

		if (mAllowInvalidCertificate.get() == 1)
			return true;

		if (mAllowInvalidCertificate.get() == -1)
			return false;

		String message = "";
		if (mInvalidHostname.get()) {
			message = AppendMessage(message, "- Hostname Mismatch.");
		}
		if (_certificateException != null) {
			if (mInvalidDate.get()) {
				message = AppendMessage(
						message,
						String.format(
								"- Certificate only valid between %s and %s.",
								getLocalDateTimeString(this._certificateNotBeforeDate),
								getLocalDateTimeString(this._certificateNotAfterDate)));
			} else {
				message = AppendMessage(message, "- Certificate chain is not trusted.");
			}

		}
		mErrorMessage = message;
		if (!mErrorMessage.equals("")) {
			((RootViewActivity) WsAndroidApplication.mWsAndroidTabView)
					.CheckIfNeedToShowUntructdialog();
			// No answer (no screen to ask on, or the question could not be shown): not trusted
			// this time, and the next connection asks again.
			if (mAllowInvalidCertificate.get() == 0)
				return false;
			return ApplyTrustRules();
		}
		return true;
	}

	public static String getLocalDateTimeString(Date aDate) {
		// The date follows the language setting
		WsTableSetting languageSetting = WsAndroidDbAdapter
				.getWsTableSetting(WsGlobal.WS_SETTING_ID_LANGUAGE);
		if (languageSetting.mSettingValue == null) {
			// Default to us format
			languageSetting.mSettingValue = Integer.toString(0);
			languageSetting.Dehydrate();
		}
		int language = WsConvert.parseInt(languageSetting.mSettingValue, 0);
		if (!(language == WsGlobal.WS_LANGUAGE_FRENCH || language == WsGlobal.WS_LANGUAGE_GERMAN))
			language = WsGlobal.WS_LANGUAGE_ENGLISH;
		Locale loc = Locale.US;
		if (language == WsGlobal.WS_LANGUAGE_FRENCH)
			loc = Locale.FRENCH;
		else if (language == WsGlobal.WS_LANGUAGE_GERMAN)
			loc = Locale.GERMAN;
		else if (WsAndroidApplication.mApplication != null) {
			loc = WsAndroidApplication.mApplication.getResources().getConfiguration().locale;
		}
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, loc);
		return (formatter.format(aDate));
	}

	// Return the SHA1 hash of the certificate
	public static String getThumbPrint(X509Certificate cert) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			byte[] der = cert.getEncoded();
			md.update(der);
			byte[] digest = md.digest();
			return hexify(digest);
		} catch (Exception e) {
			return cert.getIssuerDN().getName() + cert.getSerialNumber(); // Just in case of monumental screwup
		}
	}

	// Return the hex representation of the byte array
	public static String hexify(byte bytes[]) {
		char[] hexDigits = {
				'0',
				'1',
				'2',
				'3',
				'4',
				'5',
				'6',
				'7',
				'8',
				'9',
				'a',
				'b',
				'c',
				'd',
				'e',
				'f' };
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}
		return buf.toString();
	}

	// Needed for the TrustStrategy - the chain is checked in verify() instead,
	// so all chains are accepted here
	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		return true;
	}
}
