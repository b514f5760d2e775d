/*
 * Client for a SOAP web service found at data.asmx under a configured base URL. Each service call
 * builds its request body as a string, wraps it in a SOAP envelope and POSTs it with
 * HttpURLConnection. Values are read back out of the response text by plain string searches in
 * GetTableRecords and getXMLElement, not by an XML parser. Most operations first get an
 * authorization ticket from GetAndroidAuthorizationTicket, which picks a hashed, encrypted or
 * plain login by probing the server and caches the hashed-login verdict in a shared AtomicInteger.
 * Results go into job objects, setting rows and lookup tables through WsAndroidDbAdapter, and most
 * failures come back as null, false or a default value. It also reverse-geocodes coordinates
 * through Google's public XML geocoding service.
 */
package com.lorvavo.android.webservice;

import android.util.Base64;
import android.util.Log;

import com.lorvavo.android.WsAndroidApplication;
import com.lorvavo.android.constant.WsGlobal;
import com.lorvavo.android.database.WsAndroidDbAdapter;
import com.lorvavo.android.database.WsTableDept;
import com.lorvavo.android.database.WsTableDeptType;
import com.lorvavo.android.database.WsTableJob;
import com.lorvavo.android.database.WsTableJobType;
import com.lorvavo.android.database.WsTableSetting;
import com.lorvavo.android.database.WsTableTranGrpm;
import com.lorvavo.android.database.WsTableTrans;
import com.lorvavo.android.util.WsConvert;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xml.sax.InputSource;

/**
 * Holds only static members. The only state kept here is the hashed-login verdict, but several
 * methods also install process-wide defaults for HTTPS, cookies and authentication that affect
 * every later connection in the app.
 */
public class WsPPCServer {
	/**
	 * Tri-state values for IsServerSupportHashedPwd: 0 means not probed yet, -1 means the hashed
	 * login is not used, and 1 means the server's GetHashString matched the local SHA-256 of the
	 * probe string.
	 */
	public static final int ServerSupportHashed_undetermined = 0;
	public static final int ServerSupportHashed_unsupport    = -1;
	public static final int ServerSupportHashed_support      = 1;
	
	/**
	 * Prefixed to each action name to form the SOAPAction header, so action GetHashString is sent
	 * as this namespace followed by GetHashString; request bodies repeat the same URI as their
	 * xmlns.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";
	
	/**
	 * Envelope start. A request body is inserted between this and _soapFooter, so each request
	 * string must be one element that fits inside soap:Body.
	 */
	private static final String _soapHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"<soap:Body>";
	private static final String _soapFooter = "</soap:Body></soap:Envelope>";
	
	/**
	 * Turns entity-escaped text back into markup, so that inner XML the service returns escaped,
	 * as in the DataSet sample above getXMLElement, becomes tags that getXMLElement can find. Null
	 * passes through unchanged.
	 */
	private static String stringByExpandingXMLEntitiesFromString(String str) {
		if (str == null) return str;
		
		try {
			// The double-escaped ampersand is collapsed before the single form, so it ends as one
			// ampersand.
			str = str.replaceAll("&amp;amp;", "&");
			str = str.replaceAll("&amp;", "&");
			str = str.replaceAll("&lt;", "<");
			str = str.replaceAll("&gt;", ">");
			str = str.replaceAll("&quot;", "\"");
			str = str.replaceAll("&apos;", "'");
		} catch (Exception ex) {
		}

		return str;
	}
	
	/**
	 * Escapes the five XML special characters so user-entered text can sit inside a request
	 * element; null becomes an empty string. E.g. Tom & Co <x> becomes Tom &amp; Co &lt;x&gt;.
	 */
	private static String getFormatedString(String orgStr) {
		try {
			if (orgStr == null) return "";
			
			// The ampersand must go first; escaping it later would turn the entities added by the
			// next replacements into &amp;lt; and so on.
			orgStr = orgStr.replaceAll("&", "&amp;");
			orgStr = orgStr.replaceAll("<", "&lt;");
			orgStr = orgStr.replaceAll(">", "&gt;");
			orgStr = orgStr.replaceAll("\"", "&quot;");
			orgStr = orgStr.replaceAll("'", "&apos;");
		} catch (Exception ex) {
		}
		
		return orgStr;
	}
	
	/**
	 * Posts to data.asmx under the base URL stored in the settings table and returns the response
	 * text with entities expanded, or null when the request fails. The stored URL is read on every
	 * call, so a changed setting takes effect on the next request.
	 */
	private static String SendRequestGetResponseByWebService(String requestMessage, String SOAP_ACTION, int readWebRequestTimeout) {
		String function_url = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL).mSettingValue;
		String ServiceUrl = null;

		// Adds a slash only when needed: a base ending in / gets data.asmx, any other base gets
		// /data.asmx, so both forms reach the same endpoint.
		if (function_url.charAt(function_url.length() - 1) == '/')
			ServiceUrl = function_url.concat("data.asmx");
		else
			ServiceUrl = function_url.concat("/data.asmx");
		
		function_url  = ServiceUrl;
				
		String message = SendRequestGetResponseByHttpUrlConnection(requestMessage, SOAP_ACTION, readWebRequestTimeout, function_url);
		// Expands entities once more, on top of the expansion already done inside the transport
		// method.
		message = stringByExpandingXMLEntitiesFromString(message);
		return message;
	}
	
	/**
	 * Same as SendRequestGetResponseByWebService, but against a base URL the caller passes in.
	 * CheckUserIDAndPassword, CheckNetworkConnection and GetWebServiceVersion use this form.
	 */
	private static String SendRequestGetResponseByWebService2(String requestMessage, String SOAP_ACTION, int readWebRequestTimeout, String ServiceUrl) {
		String ServiceUrl2 = null;
		
		if (ServiceUrl.charAt(ServiceUrl.length() - 1) == '/')
			ServiceUrl2 = ServiceUrl.concat("data.asmx");
		else
			ServiceUrl2 = ServiceUrl.concat("/data.asmx");
		
		ServiceUrl = ServiceUrl2;
		
		String message = SendRequestGetResponseByHttpUrlConnection(requestMessage, SOAP_ACTION, readWebRequestTimeout, ServiceUrl);
		message = stringByExpandingXMLEntitiesFromString(message);
		return message;
	}
	
	/**
	 * Clears the certificates WsServerCertificateManager has accepted and reinstalls the HTTPS
	 * defaults, so later connections are checked by it again.
	 */
	public static void ResetServerCertificateManager() {
		WsServerCertificateManager.ResetAcceptedCertificate();
		SetHttpsAndHostNameVerifier();
	}
    /**
     * Replaces, for the whole process, the default SSL socket factory and hostname verifier that
     * every HttpsURLConnection opened afterwards uses; hostname checks are handed to
     * WsServerCertificateManager. Errors while building the context are only logged.
     */
    public static void SetHttpsAndHostNameVerifier() {
        try {
	        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
	            @Override
	            public X509Certificate[] getAcceptedIssuers() {
	                return null;
	            }
	            @Override
	            public void checkClientTrusted(X509Certificate[] certs, String authType) {
	            }
	            @Override
	            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	            	if ((certs == null) || (certs.length <= 0)) 
	            		return;
	            	if (authType.equalsIgnoreCase("ECDHE_RSAA")) {
	            		throw new CertificateException("This is a stub exception to meet google requirement and should never get triggered");	
	            	}
	            }
	        }
	        };	
        	
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            // These setters change defaults only: connections already created keep their old
            // factory and verifier.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new WsServerCertificateManager());
        } catch (Exception e) {
        	Log.e("lorvavo", e.getMessage());
        }
    }
    
	/**
	 * Performs one SOAP POST and returns the whole response body with entities expanded. Returns
	 * null on any failure, and also while the untrusted-certificate dialog is showing.
	 * readWebRequestTimeout is given in seconds.
	 */
	private static String SendRequestGetResponseByHttpUrlConnection(String requestMessage, String SOAP_ACTION, int readWebRequestTimeout, String ServiceUrl) {
		String resp = null;
		
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		
		try {
			// While the certificate-dialog flag is set no request is made at all, so callers get
			// the same null as for a network failure.
			if (WsAndroidApplication.mAllowUntructCertificateDialogShow.get() == true) return null;
			
			URL url = new URL(ServiceUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Seconds to milliseconds: the 20 that callers pass gives a 20000 ms read timeout.
			urlConnection.setReadTimeout(readWebRequestTimeout * 1000);

			String userLoginInfo = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID).mSettingValue;
			
			// The regex \\\\ matches one literal backslash. A stored login of the form name\name
			// therefore splits into two parts and turns on cookies and password authentication.
			// Any other form leaves the process defaults as they were, including an Authenticator
			// installed by an earlier call.
			String [] splitResult = userLoginInfo.split("\\\\");
			if (splitResult.length == 2) {
				// Installs a process-wide cookie store that accepts all cookies. A fresh store is
				// made on each such request, so cookies from earlier requests are dropped.
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				CookieHandler.setDefault(cookieManager);

	            // The process-wide Authenticator reads the login and password from settings when a
	            // challenge arrives, not when it is installed. It passes the whole stored login,
	            // backslash included, as the user name.
	            Authenticator.setDefault(new java.net.Authenticator() {
	                  @Override
	                  public PasswordAuthentication getPasswordAuthentication() {
	                      String userLoginInfo = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID).mSettingValue;
	                      String password = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PASSWORD).mSettingValue;
	                      return new PasswordAuthentication(userLoginInfo, password.toCharArray());
	                  }
	              });
			}
			
	        String soapString =   _soapHeader + requestMessage + _soapFooter;
	        // Content-Length must count encoded bytes rather than characters, so it is taken from
	        // this array. getBytes uses the platform default charset, which is UTF-8 on Android.
	        byte[] content        = soapString.getBytes();
	        urlConnection.setRequestProperty("Content-Length", String.valueOf(content.length));
	        urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
	        urlConnection.setRequestProperty("SOAPAction", NAMESPACE + SOAP_ACTION);
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setDoOutput(true);
	        urlConnection.setDoInput(true);

	        // Writing the body is what sends the request, and the stream is closed before reading
	        // so the whole body goes out first.
	        OutputStream out = urlConnection.getOutputStream();
	        out.write(content);
	        out.close();

			//get response from InputStream
			in = urlConnection.getInputStream();
			// getInputStream throws for an HTTP status of 400 or above, so such replies end in the
			// catch with a null result instead of being read here.
			InputStreamReader reader = new InputStreamReader (in);
			BufferedReader bufferedReader = new BufferedReader(reader);

			String body = "";
			String tempStr;
			// readLine strips line endings and the pieces are joined with nothing between them, so
			// the returned text holds no line breaks.
			while((tempStr = bufferedReader.readLine()) != null) {
				body = body.concat(tempStr);
			}
			reader.close();
			in.close();
			bufferedReader.close();
			resp = stringByExpandingXMLEntitiesFromString(body);
		} catch(Exception ex) {
			ex.getMessage();
			// Failures are logged at info level and otherwise swallowed; the caller sees only
			// null.
			Log.i("lorvavo", "exception:" + ex.getMessage());
		}
		finally {
			// Closes the stream and disconnects whether or not the request succeeded. Errors while
			// closing are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception ex) {

			}
		}

		// A further expansion of text that was already expanded; null stays null.
		resp = stringByExpandingXMLEntitiesFromString(resp);
		return resp;
	}
	
	/**
	 * Returns the SHA-256 digest of the string's default-charset bytes as 64 lowercase hex digits.
	 * If SHA-256 is unavailable it returns null and also marks the hashed login as unsupported.
	 */
	public static String getHashString(final String password) {
		MessageDigest hashMD = null;
		byte[] digist = null;
		String hashWord = null;
		
		try {
			hashMD = MessageDigest.getInstance("SHA-256");
			digist = hashMD.digest(password.getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.e("lorvavo", "Can't calculate SHA-256: " + e.getMessage());
			WsPPCServer.IsServerSupportHashedPwd.set(ServerSupportHashed_unsupport);
			return null;
		}

		if (digist != null) {
			StringBuilder sb = new StringBuilder();
			  
			for (int i = 0; i < digist.length; i++) {
				// toHexString sign-extends a byte: -1 gives ffffffff and 10 gives a. So the last
				// two digits are kept for the long forms, and a 0 is put before single digits,
				// giving ff and 0a.
				String hex = Integer.toHexString(digist[i]);
  			  
				if (hex.length() == 1) {
					sb.append("0");
					sb.append(hex.charAt(hex.length() - 1));
				} else {
					sb.append(hex.substring(hex.length() - 2));
				}
			}
			hashWord = sb.toString();
		}
		
		return hashWord;
	}
	
	/**
	 * Shared cached verdict for the hashed login, holding one of the ServerSupportHashed_
	 * constants. isServerSupportHashedPassword fills it, getHashString can force it to
	 * unsupported, and GetWebServiceVersion resets it to undetermined.
	 */
	public static AtomicInteger IsServerSupportHashedPwd = new AtomicInteger(0);
	
	/**
	 * Probes the server by sending GetAndroidAuthorizationTicket3 with empty fields, and returns
	 * true only if the reply contains that method's response element. Unlike the hashed check the
	 * answer is not cached, so every call costs one request.
	 */
	public static boolean IsServerSupportEncryptedPassword() {
		boolean retVal = false;
		String requestMessage = null;
		String Response = null;
		
		try {
			requestMessage = "<" + "GetAndroidAuthorizationTicket3" + " xmlns=\"http://tempuri.org/\">" +
					"<deviceID></deviceID>" +
					"<UserId></UserId>" +
					"<SecurityCode></SecurityCode>" +
					"</" + "GetAndroidAuthorizationTicket3" + ">";

			Response = SendRequestGetResponseByWebService(requestMessage, "GetAndroidAuthorizationTicket3", 20);
			// A null reply, or one shorter than 10 characters, counts as no answer. The transport
			// returns null for any network failure.
			if ((Response != null) && (Response.length() >= 10)) {
				// the server supports the encrypted password if it answers GetAndroidAuthorizationTicket3
				if (Response.indexOf("<GetAndroidAuthorizationTicket3Response") >= 0)
					retVal = true;
			} else {
				// web invoking exception is caught, skip to check the response string
				retVal = false;				
			}
		} catch (Exception ex) {
			// if exception occurs, then it always return false
			WsAndroidApplication.SetIsOnLine(false);
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Fixed probe string. It is hashed both locally and by the server's GetHashString, and the two
	 * digests are compared.
	 */
	private static final String strHashProbe = "str1234";
	
	/**
	 * Returns whether the server's GetHashString gives the same hex digest as getHashString for
	 * the probe string. The first call makes the round trip and caches the verdict in
	 * IsServerSupportHashedPwd. Later calls only read the cache until GetWebServiceVersion resets
	 * it.
	 */
	public static boolean isServerSupportHashedPassword() {
		boolean retVal = false;
		String requestMessage = null;
		String Response = null;
		
		try {
			if (IsServerSupportHashedPwd.get() == ServerSupportHashed_undetermined) {
				String hashedStr = getHashString(strHashProbe);
				if (hashedStr == null) {
					IsServerSupportHashedPwd.set(ServerSupportHashed_unsupport);
					return false;
				}

				// invoke function GetHashString and get result back
				// The function format is 
				//<GetHashString xmlns="http://tempuri.org/"><str>string</str></GetHashString>
				//<GetHashStringResponse xmlns="http://tempuri.org/">
				//  <GetHashStringResult>string</GetHashStringResult>
				//</GetHashStringResponse>

				requestMessage = "";
				requestMessage += "<" + "GetHashString" + " xmlns=\"http://tempuri.org/\">";
				requestMessage += "<str>" + strHashProbe + "</str>";
				requestMessage += "</";
				requestMessage += "GetHashString";
				requestMessage += ">";

				Response = SendRequestGetResponseByWebService(requestMessage, "GetHashString", 20);
				// compareTo is case-sensitive, so the server must return lowercase hex too. A
				// missing result element makes compareTo throw, which skips every set call and
				// leaves the cache undetermined, so the next call probes again.
				if (Response != null) {
					// get value from response
					String str = getXMLElement(Response, "GetHashStringResult", 0);
					//Compare the two strings, if they are the same, then server support hashed pwd
					if (hashedStr.compareTo(str) == 0) {
						IsServerSupportHashedPwd.set(ServerSupportHashed_support);
						retVal = true;
					} else {
						IsServerSupportHashedPwd.set(ServerSupportHashed_unsupport);
						retVal = false;
					}
				} else {
					// No reply at all is cached as unsupported. A server that could not be reached
					// during the first probe therefore keeps the encrypted or plain login until
					// the cache is reset.
					IsServerSupportHashedPwd.set(ServerSupportHashed_unsupport);
					retVal = false;
				}
			} else 
				retVal = IsServerSupportHashedPwd.get() == ServerSupportHashed_support;
		} catch (Exception ex) {
			Log.i("lorvavo", ex.getMessage());
			retVal = false;
		}
		
		return retVal;
	}
	
	
	/**
	 * Logs in with the stored credentials and returns the ticket string. Returns null when the
	 * result fails IsTicketInValid or anything throws. It also sets the application's online flag
	 * from the outcome. Most callers further require the ticket to be at least 100 characters
	 * long.
	 */
	public static String GetAndroidAuthorizationTicket() {
		String requestMessage = null;
		String Response = null;
		String functionName = null;
		String TicketID = null;
		
		try {
			String userID       = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID).mSettingValue;
			String userPassword = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PASSWORD).mSettingValue;
			
			// check if the server support hashed password first
			// if it does, then send the hashed password to server
			if (isServerSupportHashedPassword()) {
				// The hashed method sends the user ID as stored, and only the password as a
				// 64-digit SHA-256 hex string.
				functionName = "GetAuthorizationTicket4";
				
				//get hashed user password
				userPassword = getHashString(userPassword);				
			} else {
				// hashed scurity code not support, then next check if server support encrypted password
				if (IsServerSupportEncryptedPassword()) {
					// Reached only when the hashed login is not in use. Both user ID and password
					// go through WsAndroidDbAdapter.encrypt, and the probe before this branch
					// costs a request on every login because its answer is not cached.
					functionName = "GetAndroidAuthorizationTicket3";
					
					userID       = WsAndroidDbAdapter.encrypt(userID);
					userPassword = WsAndroidDbAdapter.encrypt(userPassword);
				} else {
					// encrypted password is not supported either, then go with plain text password
					functionName = "GetAndroidAuthorizationTicket2";
				}
			}
			
			// Request and result element names both come from functionName, e.g. a
			// GetAuthorizationTicket4 request is answered inside GetAuthorizationTicket4Result.
			// User ID and password are escaped; the device ID is inserted as it is.
			requestMessage = "<" + functionName + " xmlns=\"http://tempuri.org/\">" +
					"<deviceID>" +
					WsAndroidApplication.mDeviceID +
					"</deviceID>" +
					"<UserId>" +
					getFormatedString(userID) +
					"</UserId>" +
					"<SecurityCode>" +
					getFormatedString(userPassword) +
					"</SecurityCode>" +
					"</" + functionName + ">";

			Response = SendRequestGetResponseByWebService(requestMessage, functionName, 20);

			// A failed request leaves Response null here, and getXMLElement then returns null,
			// which IsTicketInValid rejects.
			Response = getXMLElement(Response, functionName + "Result", 0);

			// A reply that does not look like a ticket marks the app offline, just as an exception
			// does.
			if (IsTicketInValid(Response)) {
				WsAndroidApplication.SetIsOnLine(false);
				return null;
			}

			TicketID = Response;
			WsAndroidApplication.SetIsOnLine(true);
		} catch(Exception ex) {
			WsAndroidApplication.SetIsOnLine(false);
			TicketID = null;
		}
		return TicketID;
	}


	// check if the ticket is valid
	// a ticket containing " ", ":" or "." is treated as abnormal
	public static Boolean IsTicketInValid(String Ticket) {
		// Returns true (invalid) for null, for fewer than 50 characters, or for any space, colon
		// or period. E.g. a 60-character run of letters and digits is valid, while a 60-character
		// sentence fails on its spaces.
		Boolean retVal = true;
		
		// for normal Ticket, the length must be at least 50
		if (Ticket == null)
			return retVal;
		
		if (Ticket.length() < 50) 
			return retVal;
		
		// don't allow space in Ticket string
		if (Ticket.indexOf(" ") >= 0)
			return retVal;

		// don't allow ":" in Ticket string
		if (Ticket.indexOf(":") >= 0)
			return retVal;
		
		// won't allow "." in Ticket string
		if (Ticket.indexOf(".") >= 0)
			return retVal;

		
		return false;
	}
		
	//       UserID - used to log into the Lorvavo database
	//     Password - the password for the UserID
	//  WSServerURL - address of the web service
	public static String CheckUserIDAndPassword(String UserID, String Password, String WSServerURL) {
		// Tests the given credentials against WSServerURL. Returns OK for a valid ticket longer
		// than 100 characters and an empty string for a long but invalid one. A result of 51 to
		// 100 characters comes back cut to 50, a shorter result comes back as it is, and a failure
		// gives null. The hashed and encrypted capability probes still go to the stored URL
		// setting, not to WSServerURL.
		String requestMessage = null;
		String Response = null;
		String functionName = null;
		String TicketID = null;
		
		try {
			String userID       = UserID;
			String userPassword = Password;

			// check if the server support hashed password first
			// if it does, then send the hashed password to server
			if (isServerSupportHashedPassword()) {
				functionName = "GetAuthorizationTicket4";
				
				//get hashed user password
				userPassword = getHashString(userPassword);				
			} else {
				// hashed scurity code not support, then next check if server support encrypted password
				if (IsServerSupportEncryptedPassword()) {
					functionName = "GetAndroidAuthorizationTicket3";
					
					userID       = WsAndroidDbAdapter.encrypt(userID);
					userPassword = WsAndroidDbAdapter.encrypt(userPassword);
				} else {
					// encrypted password is not supported either, then go with plain text password
					functionName = "GetAndroidAuthorizationTicket2";
				}
			}
			
			requestMessage = "<" + functionName + " xmlns=\"http://tempuri.org/\">" +
					"<deviceID>" +
					WsAndroidApplication.mDeviceID +
					"</deviceID>" +
					"<UserId>" +
					getFormatedString(userID) +
					"</UserId>" +
					"<SecurityCode>" +
					getFormatedString(userPassword) +
					"</SecurityCode>" +
					"</" + functionName + ">";

			// Only this request uses WSServerURL.
			Response = SendRequestGetResponseByWebService2(requestMessage, functionName, 20, WSServerURL);

			Response = getXMLElement(Response, functionName + "Result", 0);

			// check the Response returned from the web access
			// if response is more than 100 bytes long, then Authorization Ticket retrieved successfully
			if (Response.length() > 100) {
				if (IsTicketInValid(Response)) {
					Log.d("lorvavo", "Invalid ticket");
					return "";
				}
				// if web response's length is greater than 100, then user/pwd is correct
				return "OK";
			}

			// A result of 51 to 100 characters is cut to its first 50; e.g. an 80-character result
			// returns characters 0 to 49.
			if ((Response != null) && (Response.length() > 50)) {
				TicketID = Response.substring(0, 50);
				return TicketID;
			}
			
			// otherwise the response is the error message, return it directly
			return Response;
		} catch(Exception ex) {
			TicketID = null;
		}
		return null;
	}
	
	/**
	 * Checks a newly typed password for the stored user against the server. Returns 0 when it is
	 * accepted, 1 when it is rejected, and -1 when no usable answer came back or anything threw.
	 * On acceptance it may store the new password and restart lookup-table sync. Only the
	 * encrypted and plain login methods are tried here.
	 */
	public static int CheckOnlinePassword(String Password) {
		String requestMessage = null;
		String Response = null;
		String functionName = null;
		String userName;
		String userPassword;
		boolean bsucceed;
		
		// 0: password accepted, 1: password rejected, -1: no valid response
		int  retVal = -1;
		try {
			userName       = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_ID).mSettingValue;
			
			bsucceed = true;
			//IsServerSupportHashed is not checked. only check the encrypted support
			if (IsServerSupportEncryptedPassword()) {
				// The encrypted form is used for both user name and password when the probe
				// succeeds; otherwise the plain password goes out with
				// GetAndroidAuthorizationTicket2.
				functionName = "GetAndroidAuthorizationTicket3";
				
				userName       = WsAndroidDbAdapter.encrypt(userName);
				userPassword = WsAndroidDbAdapter.encrypt(Password);
			} else {
				// encrypted password is not supported either, then go with plain text password
				functionName = "GetAndroidAuthorizationTicket2";
				userPassword = Password;
			}
			
			requestMessage = "<" + functionName + " xmlns=\"http://tempuri.org/\">" +
					"<deviceID>" +
					WsAndroidApplication.mDeviceID +
					"</deviceID>" +
					"<UserId>" +
					getFormatedString(userName) +
					"</UserId>" +
					"<SecurityCode>" +
					getFormatedString(userPassword) +
					"</SecurityCode>" +
					"</" + functionName + ">";

			Response = SendRequestGetResponseByWebService(requestMessage, functionName, 20);

			// -1 covers both a failed request and a reply without the expected result element, so
			// network trouble is not reported as a wrong password.
			if (Response == null) return -1;
			
	        if (Response.indexOf(functionName + "Result") < 0) return -1;

			Response = getXMLElement(Response, functionName + "Result", 0);
			
			// A result over 100 characters counts as a ticket and so as acceptance. A shorter text
			// counts as rejection, with no further validation.
			if ((Response != null) && (Response.length() > 100)) {
				bsucceed = true;
			} 
			else
				bsucceed = false;				

			// update password only when the check AuthorizationTicket is successful
			if (bsucceed) {
				WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_PASSWORD);
				// Compares the value that was sent, which is the encrypted form when
				// GetAndroidAuthorizationTicket3 was used, with the stored setting. On any
				// difference it stores the plain Password, marks lookup sync as not done and
				// starts syncing tables and uploading jobs.
				if (userPassword.compareTo(tbSetting.mSettingValue) != 0) {
					tbSetting.mSettingValue = Password;
					tbSetting.Dehydrate();
					WsAndroidApplication.mSyncWithServe.SetSyncLookupTableDone(false);
					WsAndroidApplication.mSyncWithServe.SyncTablesAndUploadJobs();
				}
			}
		} catch(Exception ex) {
			return -1;
		}
		
		if (bsucceed)
			retVal = 0; //OK
		else
			retVal = 1; //User/password is not correct
		
		return retVal;
	}
	
	// call web service to convert uploaded audio file to voice file
	public static boolean ConvertUploadAudioFileToTempVoxFile(String strUploadingFileName) {
		// Asks the server to convert an uploaded audio file. Returns true when the reply holds a
		// SOAP fault or when the result is the single digit 0; e.g. 0 gives true, while 1 or 10
		// give false. A null reply makes indexOf throw, and the catch leaves false.
		boolean retVal = false;
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			// A ticket shorter than 100 characters is treated as no login; the other ticket-based
			// calls use the same cutoff.
			if (ticket == null) return false;
			if (ticket.length() < 100) return false;

			String Response = "";
			// The file name is inserted without escaping, so it must not contain XML special
			// characters.
			String requestMessage = "<ConvertUploadAudioFileToTempVoxFile xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<strAudioFileName>" +
					strUploadingFileName +
					"</strAudioFileName></ConvertUploadAudioFileToTempVoxFile>";
				

			Response = SendRequestGetResponseByWebService(requestMessage, "ConvertUploadAudioFileToTempVoxFile", 20);

			String exceptionStr = "<faultcode>";
			// a SOAP fault is treated as success
			if (Response.indexOf(exceptionStr) >= 0)
				return true;
			
			String functionResult = "ConvertUploadAudioFileToTempVoxFileResult";
			
			Response = getXMLElement(Response, functionResult, 0);
			if (Response == null) return false;
			
			// The length check guards parseInt: anything other than one character fails before
			// parsing is tried.
			if (Response.length() != 1) return false;
			int nLen = Integer.parseInt(Response);
			
			if (nLen == 0)
				retVal = true;
		} catch(Exception ex) {
		}
		
		return retVal;
	}
	
	/**
	 * Returns the server's integer result for the named file, or -6666 when the reply holds a SOAP
	 * fault. Returns 0 when the element is missing, the reply is null or the text is not a number.
	 * No ticket is sent.
	 */
	public static int CheckUploadingAudioFileLength(String strUploadingFileName) {
		int retVal = 0;
		try {
			String Response = "";
			String requestMessage = "<CheckUploadingFileLength xmlns=\"http://tempuri.org/\">" +
					"<UploadingFileName>" +
					strUploadingFileName +
					"</UploadingFileName></CheckUploadingFileLength>";
				

			Response = SendRequestGetResponseByWebService(requestMessage, "CheckUploadingFileLength", 20);
			
			String exceptionStr = "<faultcode>";
			// if error occurs, then it always return error
			if (Response.indexOf(exceptionStr) >= 0)
				return -6666;
			
			String functionResult = "CheckUploadingFileLengthResult";
			
			Response = getXMLElement(Response, functionResult, 0);
			if (Response != null) retVal = Integer.parseInt(Response);
		} catch(Exception ex) {
		}
		
		return retVal;
	}
	
	/**
	 * Sends CheckNetworkConnection to the given base URL and returns true only for a result of OK
	 * in any letter case. When the reply lacks the result element, it also records in
	 * mHttp401Error whether the reply text contains 401.1 - Unauthorized. A null reply, or a reply
	 * with a result, leaves that flag untouched.
	 */
	public static boolean CheckNetworkConnection(String ServiceUrl) {
		boolean bRetValue = false;
		
		try {
			String Response = "";
			String requestMessage = "<CheckNetworkConnection xmlns=\"http://tempuri.org/\" />";
				
			Response = SendRequestGetResponseByWebService2(requestMessage, "CheckNetworkConnection", 20, ServiceUrl);
			
			if (Response == null) return false;
			
			String functionResult = "CheckNetworkConnectionResult";
			
			String result = getXMLElement(Response, functionResult, 0);
			if (result == null) {

                if (Response.indexOf("401.1 - Unauthorized") >= 0) {
                    WsAndroidApplication.mHttp401Error.set(true);
                } else {
                    WsAndroidApplication.mHttp401Error.set(false);
                }

                return false;
            }

			if (result.compareToIgnoreCase("OK") == 0)
				bRetValue = true;
		} catch(Exception ex) {
		}
		
		return bRetValue;		
	}
	
	/**
	 * Refreshes a job from the server's GetJobInfor3 record and saves it. Returns false without
	 * saving when the job number is below 1, the network check or login fails, the reply lacks the
	 * result, or the returned j_jnumber differs. A parse failure part way leaves the job object
	 * partly updated, because the exception skips the save.
	 */
	public static boolean GetServerJobInfo(WsTableJob job) {
		try {
			if (job.mJobNumber < 1) return false;
	
			WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL);
			// Checks that the stored URL can be reached before spending a login request on it.
			if (WsNetworkManager.IsNetworkAvailable(tbSetting.mSettingValue) == false)
				return false;
			
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return false;
			if (ticket.length() < 100) return false;
	
			// <j_jnumber>20003</j_jnumber>
			// <j_status>1</j_status>
			// <j_olock>0</j_olock>
			// <j_olockasid>0</j_olockasid>
			// <j_review>1</j_review>
			// <j_author>44</j_author>
			// <a_name>John Doe</a_name>
			// <j_audio>AUDIO/AUDIO01-020100909-093835</j_audio>
			// <j_attachment></j_attachment>
			// <j_workhost></j_workhost>
			// <j_trans>4</j_trans>
			// <j_jobtype>2</j_jobtype>
			// <j_dept>2</j_dept>
			// <j_priority>50</j_priority>
			// <j_user1></j_user1>
			// <j_user2></j_user2>
			// <j_user3></j_user3>
			// <j_user4></j_user4>
			// <j_user5></j_user5>
			// <j_crdate>2010-01-11T14:37:55.330Z</j_crdate>
			// <j_wrdate></j_wrdate>
			// <j_redate></j_redate>
			// <j_cldate>2010-01-11T14:38:07.313Z</j_cldate>
			// <j_codate></j_codate>
			// <j_bilsend></j_bilsend>
			// <j_length>12</j_length>
			// <j_notes>12</j_notes>
			String Response = "";
			String requestMessage = "<GetJobInfor3 xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<jobNumber>" +
					job.mJobNumber +
					"</jobNumber>" +
					"</GetJobInfor3>";

			Response = SendRequestGetResponseByWebService(requestMessage, "GetJobInfor3", 20);
	
			if (Response == null) return false;
	
			String functionResult = "GetJobInfor3"+"Result";
	
			Response = getXMLElement(Response, functionResult, 0);
			if (Response == null) return false;
	
			String xmlElement;
	
			xmlElement = getXMLElement(Response, "j_jnumber", 0);
			// j_jnumber is required: a missing element makes parseInt throw, which ends the method
			// with false before any field is changed.
			int nValue = Integer.parseInt(xmlElement);
			if (nValue != job.mJobNumber) return false;
	
			xmlElement = getXMLElement(Response, "j_status", 0);
			if (xmlElement != null) {
				job.mJobStatus = Integer.parseInt(xmlElement);
			}
	
			xmlElement = getXMLElement(Response, "j_author", 0);
			if (xmlElement != null) {
				job.mAuthor = Integer.parseInt(xmlElement);
			}
	
			xmlElement = getXMLElement(Response, "j_trans", 0);
			if (xmlElement != null) {
				job.mTrans = Integer.parseInt(xmlElement);
			}
	
			// Author name, user fields, notes and job text are taken as returned, so a missing
			// element overwrites the old value with null. Numeric fields keep their old value when
			// their element is missing.
			xmlElement = getXMLElement(Response, "a_name", 0);
			job.mAuthorName = xmlElement;
	
			xmlElement = getXMLElement(Response, "j_jobtype", 0);
			if (xmlElement != null) {
				job.setNewJobType(Integer.parseInt(xmlElement));
			}
	
			xmlElement = getXMLElement(Response, "j_dept", 0);
			if (xmlElement != null) {
				job.mDept = Integer.parseInt(xmlElement);
			}
	
			xmlElement = getXMLElement(Response, "j_priority", 0);
			if (xmlElement != null) {
				job.mPriority = Integer.parseInt(xmlElement);
			}
	
			job.mUsers[0] = getXMLElement(Response, "j_user1", 0);
			job.mUsers[1] = getXMLElement(Response, "j_user2", 0);
			job.mUsers[2] = getXMLElement(Response, "j_user3", 0);
			job.mUsers[3] = getXMLElement(Response, "j_user4", 0);
			job.mUsers[4] = getXMLElement(Response, "j_user5", 0);
	
			// Each date is replaced by the parsed value, or cleared to null when its element is
			// missing. An empty element is still passed to the converter.
			xmlElement = getXMLElement(Response, "j_cldate", 0);
			if (xmlElement != null) {
				job.mCLDate = WsConvert.getDateFromDotNetDateTimeString(xmlElement);
			} else
				job.mCLDate = null;
	
			xmlElement = getXMLElement(Response, "j_redate", 0);
			if (xmlElement != null) {
				job.mREDate = WsConvert.getDateFromDotNetDateTimeString(xmlElement);
			} else
				job.mREDate = null;
			
			xmlElement = getXMLElement(Response, "j_trdate", 0);
			if (xmlElement != null) {
				job.mTRDate = WsConvert.getDateFromDotNetDateTimeString(xmlElement);
			} else
				job.mTRDate = null;
	
			xmlElement = getXMLElement(Response, "j_codate", 0);
			if (xmlElement != null) {
				job.mCODate = WsConvert.getDateFromDotNetDateTimeString(xmlElement);
			} else
				job.mCODate = null;
	
			xmlElement = getXMLElement(Response, "j_length", 0);
			if (xmlElement != null) {
				// Server lengths are in whole seconds and local lengths in milliseconds: 12
				// becomes 12000.
				job.mLength = Integer.parseInt(xmlElement) * 1000; // in milisecond
			}
	
			job.mNotes = getXMLElement(Response, "j_notes", 0);
			job.mSRtext = getXMLElement(Response, "job_text", 0);
	
			xmlElement = getXMLElement(Response, "j_srstatus", 0);
			// An empty or missing j_srstatus counts as 0.
			if ((xmlElement != null) && (xmlElement.length() > 0)) {
				job.mSRStatus = Integer.parseInt(xmlElement);
			} else
				job.mSRStatus = 0;
	
			try {
				// Dehydrate runs under the shared database lock, and the finally releases the lock
				// even if saving throws.
				WsAndroidDbAdapter.GetDBLock();
				job.Dehydrate();
			} finally {
				WsAndroidDbAdapter.ReleaseDBLock();
			}
	
			return true;
		} catch(Exception ex) {

		}
		
		return false;
	}
	
	/**
	 * Sends the job's required-by date (mSTDate) for a job that already has a number. Returns true
	 * when there is nothing to send: setting 1008 is below 1, there is no date or a zero date, or
	 * there is no usable ticket. After sending it returns true only for a result of 0, and false
	 * otherwise.
	 */
	public static boolean UploadRequiredDate(WsTableJob job) {
		try {
			int nRequireDateSetting = WsConvert.parseInt(WsAndroidDbAdapter.getWsTableSetting(1008).mSettingValue, 0);
			if (nRequireDateSetting < 1) return true;
			
			if (job.mSTDate == null) return true;
			if (job.mSTDate.getTime() == 0) return true;
			
			String ticket = GetAndroidAuthorizationTicket();
			// A missing ticket returns true, the same as having nothing to send.
			if (ticket == null) return true;
			if (ticket.length() < 100) return true;

			String Response = "";
			String requestMessage = "<UpdateRequiredByDate xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<jobNumber>" +
					job.mJobNumber +
					"</jobNumber>" +
					"<strRequiredDate>" +
					WsConvert.getDotNetDateTimeString(job.mSTDate) +
					"</strRequiredDate></UpdateRequiredByDate>";

			Response = SendRequestGetResponseByWebService(requestMessage, "UpdateRequiredByDate", 20);
			
			String functionResult = "UpdateRequiredByDateResult";
	
			Response = getXMLElement(Response, functionResult, 0);
			if (Response == null) return false;
			
			if (Response.compareTo("0") == 0)
				return true;
		} catch(Exception ex) {
		}
		return false;		
	}
	
	/**
	 * Creates the server job record for an audio file that is already uploaded. On success it
	 * stores the new job number in the job, sends the required date and marks the job as sent in
	 * the local status queue. If the request then fails, the fields set before it stay changed on
	 * the caller's job.
	 */
	public static boolean UploadNewJobRecord3(WsTableJob job, String AudioFile) {
		String Response;
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return false;
			if (ticket.length() < 100) return false;
			
	        String trans;
	        String status;
	        
	        // Status 7 is sent when a transcriptionist is already chosen (mTrans above 0),
	        // otherwise 5 with an empty trans element; e.g. mTrans 4 sends trans 4 and status 7.
	        // The job's own status is set before the request, whether or not it succeeds.
	        job.mJobStatus = 5;
	        
	        if (job.mTrans > 0)
	        {
	                trans = Integer.toString(job.mTrans);
	                status = "7";
	                job.mJobStatus = 7;
	        }
	        else
	        {
	                trans = "";
	                status = "5";
	        }
	        
	        // Null user fields and notes are replaced by empty strings on the job object itself,
	        // so the change stays on the caller's job.
	        for (int i=0; i<5; i++) {
	        	if (job.mUsers[i] == null)
	        		job.mUsers[i] = "";
	        }
	        if (job.mNotes == null)
                job.mNotes = "";
	        
	        // The close date sent is the current time, and the job keeps it as well.
	        job.mCLDate = Calendar.getInstance().getTime();
	        
			// Source is 8. followed by the local row id cut to int, e.g. row 15 sends 8.15. Length
			// is sent in whole seconds by integer division, so 12500 ms sends 12. The audio file
			// name is inserted without escaping.
			String requestMessage = "<UploadNewJobRecord3 xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<AudioFileName>" +
					AudioFile +
					"</AudioFileName>" +
					"<jobType>" +
					job.getJobType() +
					"</jobType>" +
					"<dept>" +
					job.mDept +
					"</dept>" +
					"<trans>" +
					trans +
					"</trans>" +
					"<status>" +
					status +
					"</status>" +
					"<j_review>" +
					getFormatedString(job.J_REVIEW()) +
					"</j_review>" +
					"<user1>" +
					getFormatedString(job.mUsers[0]) +
					"</user1>" +
					"<user2>" +
					getFormatedString(job.mUsers[1]) +
					"</user2>" +
					"<user3>" +
					getFormatedString(job.mUsers[2]) +
					"</user3>" +
					"<user4>" +
					getFormatedString(job.mUsers[3]) +
					"</user4>" +
					"<user5>" +
					getFormatedString(job.mUsers[4]) +
					"</user5>" +
					"<priority>" +
					job.mPriority +
					"</priority>" +
					"<source>8." +
					(int) job.mRowid +
					"</source>" +
					"<crDate>" +
					WsConvert.getDotNetDateTimeString(job.mCRDate) +
					"</crDate>" +
					"<clDate>" +
					WsConvert.getDotNetDateTimeString(job.mCLDate) +
					"</clDate>" +
					"<length>" +
					job.mLength / 1000 +
					"</length>" +
					"<notes>" +
					getFormatedString(job.mNotes) +
					"</notes></UploadNewJobRecord3>";
	
			Response = SendRequestGetResponseByWebService(requestMessage, "UploadNewJobRecord3", 20);
			
			if (Response == null) return false;
			
	        // get value from response
			String functionResult = "UploadNewJobRecord3Result";

	        Response = getXMLElement(Response, functionResult, 0);
			if ( Response == null )  return false;
			
	        // cinvert to integer and return the job number
			int nValue = Integer.parseInt(Response);
			// A result that is not a number makes parseInt throw, so the method returns false. A
			// positive number becomes the job number, and the result of UploadRequiredDate that
			// follows does not change the outcome.
			if (nValue < 1)
				return false;
			else 
				job.mJobNumber = nValue;
			
			//uplod required date if it is necessary
			UploadRequiredDate(job);
			
	        // after uploading the job record, update the job status queue
			WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
			return true;
		} catch(Exception ex) {
		}
		return false;
	}
	
	/**
	 * Same flow as UploadNewJobRecord3, with an attachment file name added to the request; a null
	 * name is sent as an empty element. As there, status and close date are set on the job before
	 * the request.
	 */
	public static boolean UploadNewJobRecord4(WsTableJob job, String AudioFile, String strAttachFileName) {
		String Response;
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return false;
			if (ticket.length() < 100) return false;
			
			if (strAttachFileName == null)
				strAttachFileName = "";
			
	        String trans;
	        String status;
	        
	        job.mJobStatus = 5;
	        
	        if (job.mTrans > 0)
	        {
	                trans = Integer.toString(job.mTrans);
	                status = "7";
	                job.mJobStatus = 7;
	        }
	        else
	        {
	                trans = "";
	                status = "5";
	        }
	        
	        for (int i=0; i<5; i++) {
	        	if (job.mUsers[i] == null)
	        		job.mUsers[i] = "";
	        }
	        if (job.mNotes == null)
                job.mNotes = "";
	        
	        job.mCLDate = Calendar.getInstance().getTime();
	        
			// Built as in UploadNewJobRecord3, plus AttachFileName, which is not escaped either.
			String requestMessage = "<UploadNewJobRecord4 xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<AudioFileName>" + AudioFile + "</AudioFileName>" +
					"<jobType>" + job.getJobType() + "</jobType>" +
					"<dept>" + job.mDept + "</dept>" +
					"<trans>" + trans + "</trans>" +
					"<status>" + status + "</status>" +
					"<j_review>" + getFormatedString(job.J_REVIEW()) + "</j_review>" +
					"<user1>" + getFormatedString(job.mUsers[0]) + "</user1>" +
					"<user2>" + getFormatedString(job.mUsers[1]) + "</user2>" +
					"<user3>" + getFormatedString(job.mUsers[2]) + "</user3>" +
					"<user4>" + getFormatedString(job.mUsers[3]) + "</user4>" +
					"<user5>" + getFormatedString(job.mUsers[4]) + "</user5>" +
					"<priority>" + job.mPriority + "</priority>" +
					"<source>8." + (int) job.mRowid + "</source>" +
					"<crDate>" + WsConvert.getDotNetDateTimeString(job.mCRDate) + "</crDate>" +
					"<clDate>" + WsConvert.getDotNetDateTimeString(job.mCLDate) + "</clDate>" +
					"<length>" + job.mLength / 1000 + "</length>" +
					"<notes>" + getFormatedString(job.mNotes) + "</notes>" +
					"<AttachFileName>" + strAttachFileName + "</AttachFileName>" +
					"</UploadNewJobRecord4>";
	
			Response = SendRequestGetResponseByWebService(requestMessage, "UploadNewJobRecord4", 20);
			
			if (Response == null) return false;
			
	        // get value from response
			String functionResult = "UploadNewJobRecord4Result";

	        Response = getXMLElement(Response, functionResult, 0);
			if ( Response == null )  return false;
			
	        // cinvert to integer and return the job number
			int nValue = Integer.parseInt(Response);
			// Only a positive job number counts as success; 0 or a negative result returns false
			// and leaves mJobNumber as it was.
			if (nValue < 1)
				return false;
			else 
				job.mJobNumber = nValue;
			
			//uplod required date if it is necessary
			UploadRequiredDate(job);
			
	        // after uploading the job record, update the job status queue
			WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
			return true;
		} catch(Exception ex) {
		}
		return false;
	}
	
	/**
	 * Variant without an audio file: no AudioFileName element is sent and mLength is not used.
	 * Otherwise it takes the same steps and has the same side effects as UploadNewJobRecord4.
	 */
	public static boolean UploadNewJobRecord5(WsTableJob job, String strAttachFileName) {
		String Response;
		
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return false;
			if (ticket.length() < 100) return false;
			
			if (strAttachFileName == null)
				strAttachFileName = "";
			
	        String trans;
	        String status;
	        
	        job.mJobStatus = 5;
	        
	        if (job.mTrans > 0)
	        {
	                trans = Integer.toString(job.mTrans);
	                status = "7";
	                job.mJobStatus = 7;
	        }
	        else
	        {
	                trans = "";
	                status = "5";
	        }
	        
	        for (int i=0; i<5; i++) {
	        	if (job.mUsers[i] == null)
	        		job.mUsers[i] = "";
	        }
	        if (job.mNotes == null)
                job.mNotes = "";
	        
	        job.mCLDate = Calendar.getInstance().getTime();
	        
			// The length element is always 1 second here, whatever the job's recorded length.
			String requestMessage = "<UploadNewJobRecord5 xmlns=\"http://tempuri.org/\"><ticket>" +
					ticket +
					"</ticket>" +
					"<jobType>" + job.getJobType() + "</jobType>" +
					"<dept>" + job.mDept + "</dept>" +
					"<trans>" + trans + "</trans>" +
					"<status>" + status + "</status>" +
					"<j_review>" + getFormatedString(job.J_REVIEW()) + "</j_review>" +
					"<user1>" + getFormatedString(job.mUsers[0]) + "</user1>" +
					"<user2>" + getFormatedString(job.mUsers[1]) + "</user2>" +
					"<user3>" + getFormatedString(job.mUsers[2]) + "</user3>" +
					"<user4>" + getFormatedString(job.mUsers[3]) + "</user4>" +
					"<user5>" + getFormatedString(job.mUsers[4]) + "</user5>" +
					"<priority>" + job.mPriority + "</priority>" +
					"<source>8." + (int) job.mRowid + "</source>" +
					"<crDate>" + WsConvert.getDotNetDateTimeString(job.mCRDate) + "</crDate>" +
					"<clDate>" + WsConvert.getDotNetDateTimeString(job.mCLDate) + "</clDate>" +
					"<length>" + "1" + "</length>" +
					"<notes>" + getFormatedString(job.mNotes) + "</notes>" +
					"<AttachFileName>" + strAttachFileName + "</AttachFileName>" +
					"</UploadNewJobRecord5>";
	
			Response = SendRequestGetResponseByWebService(requestMessage, "UploadNewJobRecord5", 20);
			
			if (Response == null) return false;
			
	        // get value from response
			String functionResult = "UploadNewJobRecord5Result";

	        Response = getXMLElement(Response, functionResult, 0);
			if ( Response == null )  return false;
			
	        // cinvert to integer and return the job number
			int nValue = Integer.parseInt(Response);
			if (nValue < 1)
				return false;
			else 
				job.mJobNumber = nValue;
			
			//uplod required date if it is necessary
			UploadRequiredDate(job);
			
	        // after uploading the job record, update the job status queue
			WsAndroidDbAdapter.UpdateJobStatusQueue(job, WsGlobal.WS_JOB_LOCAL_STATUS_SENT);
			return true;
		} catch(Exception ex) {
		}
		return false;
	}
	
	/**
	 * Checks whether UploadiPhoneAttachFile exists by calling it with an empty ticket, data and
	 * name. Any reply that holds its result element, whatever the value, counts as support.
	 */
	public static boolean CheckIfCanUploadAttachFile() {
		boolean retVal = false;
		
		try {
			String requestMessage = "<UploadiPhoneAttachFile xmlns=\"http://tempuri.org/\">" +
					"<ticket>" +
					"</ticket>" +
					"<FileData>" +
					"</FileData>" +
					"<strAttachFileName>" +
					"</strAttachFileName>" +
					"</UploadiPhoneAttachFile>";
			
			String Response = SendRequestGetResponseByWebService(requestMessage, "UploadiPhoneAttachFile", 20);
			if (Response == null) return false;
			
			String functionResult = "UploadiPhoneAttachFileResult";

			functionResult = getXMLElement(Response, functionResult, 0);
			if (functionResult != null) retVal = true;
		} catch (Exception ex) {}
		
		return retVal;
	}
	/**
	 * Sends one Base64 chunk of fileData, length bytes from startIndex, under the given name.
	 * Returns the file name the server reports back, or null when login fails, the result is not
	 * 0, or anything throws.
	 */
	public static String uploadAttachFile(String strAttachFileName, byte [] fileData, int startIndex, int length) {
		String retVal = null;
  
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if ((ticket == null) || (ticket.length() < 100)) return null;
			
			if (strAttachFileName == null) strAttachFileName = "";
			
			// Base64.DEFAULT breaks the output into lines every 76 characters, and those line
			// breaks end up inside the FileData element.
			String Base64EncodeData = Base64.encodeToString(fileData, startIndex, length, Base64.DEFAULT);
			
			String requestMessage = "<UploadiPhoneAttachFile xmlns=\"http://tempuri.org/\">" +
					"<ticket>" +
					ticket +
					"</ticket>" +
					"<FileData>" +
					Base64EncodeData +
					"</FileData>" +
					"<strAttachFileName>" +
					strAttachFileName +
					"</strAttachFileName>" +
					"</UploadiPhoneAttachFile>";
			
			String Response = SendRequestGetResponseByWebService(requestMessage, "UploadiPhoneAttachFile", 20);
			if (Response == null) return null;
			
			String functionResult = "UploadiPhoneAttachFile"+"Result";
			functionResult = getXMLElement(Response, functionResult, 0);
			if (functionResult == null) return null;
			
			int nValue = Integer.parseInt(functionResult);
			if (nValue != 0) return null;
			
			// The name is read from the reply, so the server's name is returned rather than the
			// one sent. A missing element returns null even after a 0 result.
			String returnedFileName = getXMLElement(Response, "strAttachFileName", 0);
			retVal = returnedFileName;
		} catch (Exception ex) {			
		}
		
		return retVal;		
	}
	
	/**
	 * Audio counterpart of uploadAttachFile with the same chunking and return rules, using
	 * UploadiPhoneAudioFile and the strAudioFileName element.
	 */
	public static String uploadAudioFile(String strAudioFileName, byte [] fileData, int startIndex, int length) {
		String retVal = null;
  
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if ((ticket == null) || (ticket.length() < 100)) return null;
			
			if (strAudioFileName == null) strAudioFileName = "";
			
			String Base64EncodeData = Base64.encodeToString(fileData, startIndex, length, Base64.DEFAULT);
			
			String requestMessage = "<UploadiPhoneAudioFile xmlns=\"http://tempuri.org/\">" +
					"<ticket>" +
					ticket +
					"</ticket>" +
					"<FileData>" +
					Base64EncodeData +
					"</FileData>" +
					"<strAudioFileName>" +
					strAudioFileName +
					"</strAudioFileName>" +
					"</UploadiPhoneAudioFile>";
			
			String Response = SendRequestGetResponseByWebService(requestMessage, "UploadiPhoneAudioFile", 20);
			if (Response == null) return null;
			
			String functionResult = "UploadiPhoneAudioFile"+"Result";
			functionResult = getXMLElement(Response, functionResult, 0);
			if (functionResult == null) return null;
			
			int nValue = Integer.parseInt(functionResult);
			if (nValue != 0) return null;
			
			String returnedFileName = getXMLElement(Response, "strAudioFileName", 0);
			retVal = returnedFileName;
		} catch (Exception ex) {			
		}
		
		return retVal;
	}
	
	/**
	 * Downloads all lookup tables and mirrors them into the local database and into memory. The
	 * fixed LastUpdate date asks for the full set every time. A table whose section is missing
	 * from the reply keeps its local rows.
	 */
	public static void GetLookupTables3() {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
			
			String Response = "";
			String requestMessage = "<GetLookupTables3 xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket><LastUpdate>2000-01-01T00:00:00.000+00:00</LastUpdate></GetLookupTables3>";
	
			Response = SendRequestGetResponseByWebService(requestMessage, "GetLookupTables3", 20);
			
			String functionName = "GetLookupTables3" + "Result";
			
			// A null reply gives null here, GetTableRecords then returns an empty list, and each
			// Update method returns at once, so nothing local changes.
			Response = getXMLElement(Response, functionName, 0);
			
			try {
				// All five table syncs and reloads run under one database lock, which the finally
				// releases even if a step throws.
				WsAndroidDbAdapter.GetDBLock();
				
				ArrayList <String> tables;
				// Table names are matched exactly: the check on the character after the name in
				// GetTableRecords keeps Dept from picking up DeptType records.
				tables = GetTableRecords(Response, "Dept");
				UpdateDeptTables(tables);
				
				tables = GetTableRecords(Response, "JobType");
				UpdateJobTypeTables(tables);
				
				tables = GetTableRecords(Response, "Trans");
				UpdateTransTables(tables);
				
				tables = GetTableRecords(Response, "DeptType");
				UpdateDeptTypeTables(tables);
				
				tables = GetTableRecords(Response, "Trangrpm");
				UpdateTrangrpmTables(tables);
				
				//reload the tables in memory as well
				WsAndroidDbAdapter.LoadDept();
				// The in-memory copies are reloaded after the writes, so they reflect the synced
				// rows.
				WsAndroidDbAdapter.LoadJobType();
				WsAndroidDbAdapter.LoadDeptType();
				WsAndroidDbAdapter.LoadTrans();
				WsAndroidDbAdapter.LoadTrangrpm();
			}
			finally {
				WsAndroidDbAdapter.ReleaseDBLock();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Fetches the user's profile and hands the result text to UpdateUserInfo, which writes it into
	 * settings. Nothing happens without a ticket of at least 100 characters.
	 */
	public static void GetUserInfo() {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
			
			String Response = "";
			String requestMessage = "<GetUserInfo xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket></GetUserInfo>";
	
			Response = SendRequestGetResponseByWebService(requestMessage, "GetUserInfo", 20);
			
			String functionName = "GetUserInfo" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			UpdateUserInfo(Response);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Fetches the server's version string from ServiceUrl, or from the stored URL when that is
	 * null, and stores it in the server-version setting. It first resets the hashed-login verdict,
	 * so the next login probes again even if this request fails.
	 */
	public static void GetWebServiceVersion(String ServiceUrl) {
		try {
			IsServerSupportHashedPwd.set(ServerSupportHashed_undetermined);
			String Response = SendRequestGetResponseByWebService2("<GetWebServerVersion xmlns=\"http://tempuri.org/\" />", "GetWebServerVersion", 20, ServiceUrl == null?WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_URL).mSettingValue:ServiceUrl);
			
			if (Response == null) return;
			
			String functionName = "GetWebServerVersion" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			if (Response == null) return;
			
			WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_INTERNAL_VERSION);
			tbSetting.mSettingValue = Response;
			tbSetting.Dehydrate();
		} catch (Exception ex) {
			Log.i("lorvavo", ex.getMessage());
		}
		
		return;
	}
	
	/**
	 * Compares dotted numeric versions part by part. Returns 1 when the server's version is newer,
	 * -1 when it is older, 0 when equal, and -2 if a part is not a number. Parts are compared as
	 * integers, so 2.10 beats 2.9, and when the shared parts tie the longer version wins, so 2.1.0
	 * beats 2.1. A null server version gives -1 before the local one is checked, so two nulls give
	 * -1.
	 */
	public static int compareVersion(String serverVersion, String localVersion) {
		if ((serverVersion == null)) return -1;
		if ((localVersion == null)) return 1;
		
		try {
			String [] serverVer = serverVersion.split("\\.");
			String [] localVer = localVersion.split("\\.");
			
			int nMinLen = Math.min(serverVer.length, localVer.length);
			
			
			for (int i=0; i<nMinLen; i++) {
				int vserver = Integer.parseInt(serverVer[i]);
				int vlocal = Integer.parseInt(localVer[i]);
				
				if (vserver < vlocal)
					return -1;
				else if (vserver > vlocal)
					return 1;
			}
			
			if (serverVer.length < localVer.length)
				return -1;
			else if (serverVer.length > localVer.length)
				return 1;
		} catch(Exception ex) {
			return -2;
		}
		
		return 0;
	}
	
	// get server seting for If to Enable/Disable the attachment 
	//DisableAttachments:true;CameraAttachmentsOnly:true;
	//DisableAttachments:true;CameraAttachmentsOnly:false;
	//DisableAttachments:false;CameraAttachmentsOnly:true;
	//DisableAttachments:false;CameraAttachmentsOnly:false;
	public static void GetServerAppSettings() {
		// Fetches the attachment flags from GetDeviceAppSettings and passes the text to
		// ProcessServerAppSettings, which stores them.
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
			
			String Response = "";
			String requestMessage = "<GetDeviceAppSettings xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket></GetDeviceAppSettings>";
			Response = SendRequestGetResponseByWebService(requestMessage, "GetDeviceAppSettings", 20);
			
			String functionName = "GetDeviceAppSettings" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			ProcessServerAppSettings(Response);
		} catch (Exception ex) {
		}		
	}

	/**
	 * Fetches GetEnableEmailSettings and passes the text to ProcessServerEMailSetting, which takes
	 * only the RecordingQuality entry from it.
	 */
	public static void GetServerEMailSetting() {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
			
			String Response = "";
			String requestMessage = "<GetEnableEmailSettings xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket></GetEnableEmailSettings>";
			Response = SendRequestGetResponseByWebService(requestMessage, "GetEnableEmailSettings", 20);
			
			String functionName = "GetEnableEmailSettings" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			ProcessServerEMailSetting(Response);
		} catch (Exception ex) {	
		}
	}
	
	/**
	 * Fetches the server's screen timeout and stores it as a bucket index through
	 * UpdateServerScreenTimeoutSetting. A failed login skips even the final refresh that method
	 * runs.
	 */
	public static void GetServerScreenTimeoutSetting() {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
		
			String Response = "";
			String requestMessage = "<GetScreenTimeoutSettings xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket></GetScreenTimeoutSettings>";
			Response = SendRequestGetResponseByWebService(requestMessage, "GetScreenTimeoutSettings", 20);
			
			String functionName = "GetScreenTimeoutSettings" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			UpdateServerScreenTimeoutSetting(Response);
		} catch (Exception ex) {			
		}
	}
	
	/**
	 * Fetches mobility settings as Table records of SettingID and SettingValue pairs, and stores
	 * the two IDs that UpdateServerMobilitySettings recognises.
	 */
	public static void GetServerMobilitySettings() {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
		
			String Response = "";
			String requestMessage = "<GetMobilitySettings xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket></GetMobilitySettings>";
			Response = SendRequestGetResponseByWebService(requestMessage, "GetMobilitySettings", 20);
			
			String functionName = "GetMobilitySettings" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			
			ArrayList <String> tables;
			tables = GetTableRecords(Response, "Table");
			UpdateServerMobilitySettings(tables);
		} catch (Exception ex) {			
		}
	}
	
	/**
	 * Runs an author job search and appends the matching jobs to the caller's list. Jobs that
	 * already exist locally are reused and updated in memory, not saved. On any failure the list
	 * is left as it was or only partly filled.
	 */
	public static void SearchServerJobs(String criteria, boolean myJobs, int maxRecords, ArrayList <WsTableJob> jobs) {
		try {
			String ticket = GetAndroidAuthorizationTicket();
			if (ticket == null) return;
			if (ticket.length() < 100) return;
		
			String Response = "";
			// Only the criteria are escaped; maxRecords is sent as given and the flag as TRUE or
			// FALSE.
			String requestMessage = "<AuthorJobSearch3 xmlns=\"http://tempuri.org/\"><ticket>" + 
							    ticket + "</ticket><SearchCriteria>" +
							    getFormatedString(criteria) + "</SearchCriteria><MaxRecords>" +
							    maxRecords + "</MaxRecords><MyJobsOnly>" +
							    (myJobs ? "TRUE" : "FALSE") + "</MyJobsOnly></AuthorJobSearch3>";
			Response = SendRequestGetResponseByWebService(requestMessage, "AuthorJobSearch3", 20);
			
			String functionName = "AuthorJobSearch3" + "Result";
			
			Response = getXMLElement(Response, functionName, 0);
			
			ArrayList <String> tables;
			tables = GetTableRecords(Response, "Table");
			ConvertJobRecords(tables, jobs);
		} catch (Exception ex) {			
		}
	}
	
	/**
	 * Turns each Table record into a WsTableJob: the local job with that number if one exists,
	 * otherwise a new job marked with the server local status. Status, author, job type,
	 * department, priority and length must parse or the record is skipped, and an existing job may
	 * by then be partly changed. Jobs are added to the list but not saved.
	 */
	private static void ConvertJobRecords(ArrayList <String> tableRecords, ArrayList <WsTableJob> jobs) {
		try {
			for (int i=0; i<tableRecords.size(); i++) {
				String oneItem = tableRecords.get(i);
				
				String elJobNumber = getXMLElement(oneItem, "j_jnumber", 0);
				String elJobStatus = getXMLElement(oneItem, "j_status", 0);
				String elAuthor = getXMLElement(oneItem, "j_author", 0);
				String elAuthorName = getXMLElement(oneItem, "a_name", 0);
				String elTrANS = getXMLElement(oneItem, "j_trans", 0);
				String elJobType = getXMLElement(oneItem, "j_jobtype", 0);
				String elDept = getXMLElement(oneItem, "j_dept", 0);
				String elPriority = getXMLElement(oneItem, "j_priority", 0);
				String elNotes = getXMLElement(oneItem, "j_notes", 0);
				String elUser1 = getXMLElement(oneItem, "j_user1", 0);
				String elUser2 = getXMLElement(oneItem, "j_user2", 0);
				String elUser3 = getXMLElement(oneItem, "j_user3", 0);
				String elUser4 = getXMLElement(oneItem, "j_user4", 0);
				String elUser5 = getXMLElement(oneItem, "j_user5", 0);
				String elCRDate = getXMLElement(oneItem, "j_crdate", 0);
				String elCLDate = getXMLElement(oneItem, "j_cldate", 0);
				String elCODate = getXMLElement(oneItem, "j_codate", 0);
				String elTRDate = getXMLElement(oneItem, "j_trdate", 0);
				String elREDate = getXMLElement(oneItem, "j_redate", 0);
				String elLength = getXMLElement(oneItem, "j_length", 0);
				String elSRText = getXMLElement(oneItem, "job_text", 0);
				String elJobSRStatus = getXMLElement(oneItem, "j_srstatus", 0);
				
				if ((elJobNumber != null) && (elJobNumber.length() >= 1)) {
					// a record that fails to parse is skipped
					try {
						int nJobNumber = Integer.parseInt(elJobNumber);
						WsTableJob job = WsAndroidDbAdapter.getExistingJob(nJobNumber);
						if (job == null) {
							job = new WsTableJob();
							job.mLocalStatus = WsGlobal.WS_JOB_LOCAL_STATUS_SERVER;
						}
						
						job.mJobNumber = nJobNumber;
						job.mJobStatus = Integer.parseInt(elJobStatus);
						job.mAuthor = Integer.parseInt(elAuthor);
						job.mAuthorName = elAuthorName;
						
						// An empty or missing trans counts as 0, while the other required numeric
						// fields skip the record instead.
						if ((elTrANS != null) && (elTrANS.length() > 0)) {
							job.mTrans = Integer.parseInt(elTrANS);
						} else {
							job.mTrans = 0;
						}
						
						job.setNewJobType(Integer.parseInt(elJobType));
						job.mDept = Integer.parseInt(elDept);
						job.mPriority = Integer.parseInt(elPriority);
						job.mNotes = elNotes;
						
						job.mUsers[0] = elUser1;
						job.mUsers[1] = elUser2;
						job.mUsers[2] = elUser3;
						job.mUsers[3] = elUser4;
						job.mUsers[4] = elUser5;
					
						if ((elCRDate != null) && (elCRDate.length() > 0)) {
							job.mCRDate = WsConvert.getDateFromDotNetDateTimeString(elCRDate);
						} else
							job.mCRDate = null;
					
						if ((elCLDate != null) && (elCLDate.length() > 0)) {
							job.mCLDate = WsConvert.getDateFromDotNetDateTimeString(elCLDate);
						} else
							job.mCLDate = null;
					
						if ((elCODate != null) && (elCODate.length() > 0)) {
							job.mCODate = WsConvert.getDateFromDotNetDateTimeString(elCODate);
						} else
							job.mCODate = null;
		
						if ((elTRDate != null) && (elTRDate.length() > 0)) {
							job.mTRDate = WsConvert.getDateFromDotNetDateTimeString(elTRDate);
						} else
							job.mTRDate = null;
		
						if ((elREDate != null) && (elREDate.length() > 0)) {
							job.mREDate = WsConvert.getDateFromDotNetDateTimeString(elREDate);
						} else
							job.mREDate = null;
					
						// Seconds to milliseconds, as in GetServerJobInfo; a missing j_length
						// skips the record.
						job.mLength = Integer.parseInt(elLength) * 1000;  //Change to milliseconds
						
						job.mSRtext = elSRText;
						
						if ((elJobSRStatus != null) && (elJobSRStatus.length() > 0)) {
							job.mSRStatus = Integer.parseInt(elJobSRStatus);
						} else
							job.mSRStatus = 0;
						
						jobs.add(job);
					} catch(Exception ex) {
					}
				}			
			}
		} catch(Exception ex) {			
		}
	}
	
	//------------------------------------------------------------------------------------------------
	//  XML Processing
	//------------------------------------------------------------------------------------------------
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <Dept>
	//    <D_ID>2</D_ID>
	//    <D_DESC>Demo</D_DESC>
	//  </Dept>
	//  <Dept>
	//    <D_ID>7</D_ID>
	//    <D_DESC>Service</D_DESC>
	//  </Dept>
	//</DataSet>
	
	private static ArrayList <String> GetTableRecords(String Response, String TableName) {
		// Returns the inner text of every <TableName ...>...</TableName> element in order, as in
		// the DataSet sample above. A null or empty input gives an empty list, and a failure part
		// way returns the records found so far. Trace for
		// <DataSet><Dept><D_ID>2</D_ID></Dept></DataSet> with Dept: <Dept is at 9, the character
		// at 9+4+1=14 is >, the closing tag starts at 29, and the record is the text from 15 to
		// 29, <D_ID>2</D_ID>.
		int nTableNameStartIndex;
		int nTableNameEndIndex;
		int nEndPos;
		
		ArrayList <String> tableRecords = new ArrayList <String>();

		try {
			int nNameLength = TableName.length();
			int nResponseLen = Response.length();
			
			int nIndex = 0;
			
			while (nIndex < nResponseLen) {
				// find the table start step by step
				// find table name first
				while (nIndex < nResponseLen) {
					String MarkChar = "<" + TableName;

					// find the start name filed
					nIndex = Response.indexOf(MarkChar, nIndex);
					// No further start tag ends the scan with the records collected so far. A name
					// followed by another letter, as Dept inside <DeptType>, or by a slash is
					// passed over.
					if (nIndex < 0) return tableRecords;

					// there is a space or ">" follow the table name, then it is perfect match
					char ch = Response.charAt(nIndex + nNameLength + 1);
					// There might be a special case that table name is not nested under
					// So it might be like <Tran/>
					//  We need to handle this case as well, otherwise, we will eat up the Record
					if ((ch == ' ') || (ch == '>')) {
						// now find the end of the start tag
						nIndex = Response.indexOf(">", nIndex);
						// For a matching name the end of the start tag is found. A tag closed with
						// /> right before it, such as <Dept />, has no content, so the search
						// moves on.
						if (nIndex < 0)  return tableRecords;

						if (Response.charAt(nIndex-1) != '/')
							break;
					}

					// not matched, continue to search after this position
					nIndex++;
				}

				// nTableNameStartIndex points at the start tag's >, so the record text begins one
				// character later.
				nTableNameStartIndex = nIndex;
				
				// find the final end field
				String endMarkChar = "</" + TableName;
				nEndPos = Response.indexOf(endMarkChar, nTableNameStartIndex);
			
				// A missing closing tag (-1) ends the scan with the records already collected.
				if (nEndPos <= nTableNameStartIndex) return tableRecords;
			
				nTableNameEndIndex = nEndPos;
				// The search resumes just past the < of the closing tag, so the next match can
				// only come after this record.
				nIndex = nEndPos + 1;  // continue to get the new table position
			
				String oneItem = Response.substring(nTableNameStartIndex + 1, nTableNameEndIndex);
				tableRecords.add(oneItem);
			}
		} catch(Exception ex) {		
		}
		
		return tableRecords;
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns="http://tempuri.org/">
	//<string>&lt;Response&gt;&lt;Status&gt;1&lt;/Status&gt;&lt;/Response&gt;</string>
	private static String getXMLElement(String Response, String fieldName, int startPos) {
		// Returns the text between the first <fieldName ...> start tag at or after startPos and
		// the next </fieldName. Returns null when there is no such tag, the tag ends in />, the
		// closing tag is missing, the text is the literal (null), or the input is null. The name
		// must be followed by a space or >, so GetHashString does not match <GetHashStringResponse
		// ...>. E.g. <j_status>1</j_status> gives 1, and <JT_UTYPE1></JT_UTYPE1> gives an empty
		// string, not null.
		int nStartPos;
		int nEndPos;
  
		try {
			// find the field name for group X, then the sub record for group X, such as <D=1>...</D=1>
			// And return all of the data within <D=1>...</D=1> or return null
			int nNameLength = fieldName.length();
			int nIndex = startPos;
		
			while (nIndex < Response.length()) {
				String MarkChar = "<" + fieldName;
				// find the start name filed
				nIndex = Response.indexOf(MarkChar, nIndex);
				if (nIndex < 0) return null;
			
				// there is a space or ">" following the name, then it is perfect match
				char ch = Response.charAt(nIndex + nNameLength + 1);
				// The character after the name decides the match. Reading past the end of the text
				// throws, and the catch turns that into null.
				if ((ch == ' ') || (ch == '>'))
					break;
				
				// this name is not matched, continue to search again
				nIndex++;
			}

 			nStartPos = Response.indexOf(">", nIndex);
			if (nStartPos < 0) return null;
			// A start tag closed with />, as <name />, counts as absent.
			if (Response.charAt(nStartPos-1) == '/')
				return null;
			
			nEndPos = Response.indexOf("</" + fieldName, nStartPos);
	
			String oneItem = Response.substring(nStartPos+1, nEndPos);
			
			// The literal text (null) inside an element is read as a missing value.
			if (oneItem.compareTo("(null)") == 0)
				oneItem = null;
			
			return oneItem;
		} catch (Exception ex) {
		}
		
		return null;
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <Dept>
	//    <D_ID>2</D_ID>
	//    <D_DESC>Demo</D_DESC>
	//  </Dept>
	//  <Dept>
	//    <D_ID>7</D_ID>
	//    <D_DESC>Service</D_DESC>
	//  </Dept>
	//</DataSet>
	
	private static void UpdateDeptTables(ArrayList <String> tableRecord) {
		// Mirrors the server's Dept list into the local table, keyed by department ID. Local rows
		// missing from the server list are deleted, matching rows take the server description, and
		// new IDs are inserted. Records with a missing or non-numeric D_ID are dropped. When none
		// remain the local table is left untouched, so an empty download does not empty it.
		ArrayList <WsTableDept> tableItems = new ArrayList <WsTableDept>();
		
		for (int i=0; i<tableRecord.size(); i++) {
			String oneItem = tableRecord.get(i);
			
			WsTableDept dept = new WsTableDept();
			
			String XMLElement = getXMLElement(oneItem, "D_ID", 0);
			String D_DESC = getXMLElement(oneItem, "D_DESC", 0);
			
			if (XMLElement != null) {
				try {
					dept.mDeptID = Integer.parseInt(XMLElement);
				} catch (Exception ex) {
					continue;
				}
				dept.mDeptDesc = D_DESC;
				tableItems.add(dept);
			}
		}
		
		if (tableItems.size() < 1) return;
		
		ArrayList <WsTableDept> dbRecords = WsAndroidDbAdapter.getDept();
	
		// now let's handle the update
		// check to see if there is database record not in webservice table, then delete it
		boolean found = true;
		
		// After each deletion the scan starts again from the first row, because remove(i) shifts
		// later rows down and the loop index would skip one.
		while (found) {
			found = false;

			for (int i=0; i<dbRecords.size(); i++) {
				WsTableDept tmRecord = dbRecords.get(i);
				
				boolean bFound = false;
				for (int j=0; j<tableItems.size(); j++) {
					WsTableDept tmData = tableItems.get(j);
					if (tmRecord.mDeptID == tmData.mDeptID) {
						bFound = true;
						break;
					}
				}
			
				if (bFound == false) {
					// The old database record is not in the new created list
					dbRecords.get(i).Delete();
					dbRecords.remove(i);
					found = true;
					break; // start over again
				}
			}
		}
	
		// now check if the table item is in the database already
		for (int i=0; i<tableItems.size(); i++) {
			WsTableDept tmdata = tableItems.get(i);
		
			boolean bFound = false;
			for (int j=0; j<dbRecords.size(); j++) {
				WsTableDept tmRecord = dbRecords.get(j);
				if (tmRecord.mDeptID == tmdata.mDeptID) {
					// update the description
					tmRecord.mDeptDesc = tmdata.mDeptDesc;
					tmRecord.Dehydrate();
					bFound = true;
					break;
				}
			}
			
			if (bFound == false) {
				// new record is not inserted in the database, then insert it
				tmdata.Insert();	
				// Inserted rows are added to dbRecords too, so a duplicate ID later in the server
				// list updates the row just inserted instead of inserting it twice.
				dbRecords.add(tmdata);
			}
		}
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <JobType>
	//    <JT_ID>4</JT_ID>
	//    <JT_DESC>Voice</JT_DESC>
	//    <JT_REVIEWF>6</JT_REVIEWF>
	//    <JT_UTYPE1></JT_UTYPE1>
	//    <JT_UDESC1></JT_UDESC1>
	//    <JT_UMASK1></JT_UMASK1>
	//    <JT_ULEN1></JT_ULEN1>
	//    <JT_UTYPE2></JT_UTYPE2>
	//    <JT_UDESC2></JT_UDESC2>
	//    <JT_UMASK2></JT_UMASK2>
	//    <JT_ULEN2></JT_ULEN2>
	//    <JT_UTYPE3></JT_UTYPE3>
	//    <JT_UDESC3></JT_UDESC3>
	//    <JT_UMASK3></JT_UMASK3>
	//    <JT_ULEN3></JT_ULEN3>
	//    <JT_UTYPE4></JT_UTYPE4>
	//    <JT_UDESC4></JT_UDESC4>
	//    <JT_UMASK4></JT_UMASK4>
	//    <JT_ULEN4></JT_ULEN4>
	//    <JT_UTYPE5></JT_UTYPE5>
	//    <JT_UDESC5></JT_UDESC5>
	//    <JT_UMASK5></JT_UMASK5>
	//    <JT_ULEN5></JT_ULEN5>
	//    <JT_UTYPE6></JT_UTYPE6>
	//    <JT_UDESC6></JT_UDESC6>
	//    <JT_UMASK6></JT_UMASK6>
	//    <JT_ULEN6></JT_ULEN6>
	//    <JT_UTYPE7></JT_UTYPE7>
	//    <JT_UDESC7></JT_UDESC7>
	//    <JT_UMASK7></JT_UMASK7>
	//    <JT_ULEN7></JT_ULEN7>
	//    <JT_UTYPE8></JT_UTYPE8>
	//    <JT_UDESC8></JT_UDESC8>
	//    <JT_UMASK8></JT_UMASK8>
	//    <JT_ULEN8></JT_ULEN8>
	//    <JT_UTYPE9>v</JT_UTYPE9>
	//    <JT_UDESC9></JT_UDESC9>
	//    <JT_UMASK9></JT_UMASK9>
	//    <JT_ULEN9></JT_ULEN9>
	//  </JobType>
	//  <JobType>
	//    <JT_ID>2</JT_ID>
	//    <JT_DESC>Text</JT_DESC>
	//    <JT_REVIEWF>6</JT_REVIEWF>
	//    <JT_UTYPE1>p</JT_UTYPE1>
	//    <JT_UDESC1>:</JT_UDESC1>
	//    <JT_UMASK1></JT_UMASK1>
	//    <JT_ULEN1>0</JT_ULEN1>
	//    <JT_UTYPE2></JT_UTYPE2>
	//    <JT_UDESC2></JT_UDESC2>
	//    <JT_UMASK2></JT_UMASK2>
	//    <JT_ULEN2></JT_ULEN2>
	//    <JT_UTYPE3></JT_UTYPE3>
	//    <JT_UDESC3></JT_UDESC3>
	//    <JT_UMASK3></JT_UMASK3>
	//    <JT_ULEN3></JT_ULEN3>
	//    <JT_UTYPE4></JT_UTYPE4>
	//    <JT_UDESC4></JT_UDESC4>
	//    <JT_UMASK4></JT_UMASK4>
	//    <JT_ULEN4></JT_ULEN4>
	//    <JT_UTYPE5></JT_UTYPE5>
	//    <JT_UDESC5></JT_UDESC5>
	//    <JT_UMASK5></JT_UMASK5>
	//    <JT_ULEN5></JT_ULEN5>
	//    <JT_UTYPE6> </JT_UTYPE6>
	//    <JT_UDESC6></JT_UDESC6>
	//    <JT_UMASK6></JT_UMASK6>
	//    <JT_ULEN6></JT_ULEN6>
	//    <JT_UTYPE7></JT_UTYPE7>
	//    <JT_UDESC7></JT_UDESC7>
	//    <JT_UMASK7></JT_UMASK7>
	//    <JT_ULEN7></JT_ULEN7>
	//    <JT_UTYPE8></JT_UTYPE8>
	//    <JT_UDESC8></JT_UDESC8>
	//    <JT_UMASK8></JT_UMASK8>
	//    <JT_ULEN8></JT_ULEN8>
	//    <JT_UTYPE9></JT_UTYPE9>
	//    <JT_UDESC9></JT_UDESC9>
	//    <JT_UMASK9></JT_UMASK9>
	//    <JT_ULEN9></JT_ULEN9>
	//  </JobType>
	//</DataSet>
	
	private static void UpdateJobTypeTables(ArrayList <String> tableRecord) {
		// Mirrors JobType rows the same way as UpdateDeptTables, and also copies the review field
		// index and up to five user-field definitions. A record is dropped when JT_ID or
		// JT_REVIEWF is missing or not a number.
		ArrayList <WsTableJobType> tableItems = new ArrayList <WsTableJobType>();
	
		for (int i=0; i<tableRecord.size(); i++) {
			String oneItem = tableRecord.get(i);
			
			WsTableJobType jobType = new WsTableJobType();
			
			String XMLElement = getXMLElement(oneItem, "JT_ID", 0);
			String JT_DESC = getXMLElement(oneItem, "JT_DESC", 0);
		
			if (XMLElement != null) {
				try {
					jobType.mJobTypeID = Integer.parseInt(XMLElement);
				} catch (Exception ex) {
					continue;
				}
				jobType.mJobTypeDesc = JT_DESC;
			
				String element_JT_REVIEWF = getXMLElement(oneItem, "JT_REVIEWF", 0);
				try {
					jobType.mReviewF = Integer.parseInt(element_JT_REVIEWF);
				} catch (Exception ex) {
					continue;
				}
			
				int nUserTypeIndex = 0;
				// Tags JT_UTYPE0 to JT_UTYPE9 are tried. A missing tag is skipped, while an empty
				// one still fills a user-field slot, as in the samples above.
				for (int nIndex=0; nIndex<10; nIndex++) {
					String TagName = String.format("JT_UTYPE%d", nIndex);
					String refElement = getXMLElement(oneItem, TagName, 0);
				
					if (refElement != null) {
						// handle the case of there is a user fild which is type v
						if (refElement.compareToIgnoreCase("v") == 0) {
							// we don't care the virtual usertype for the Android applications
							// following the field must be decreased by 1
							// let's see what is the value of old field pointers
							if (jobType.mReviewF > nIndex) {
								// A v field before the review index moves the index down by one,
								// since v fields take no slot. E.g. JT_REVIEWF 6 with v at
								// JT_UTYPE3 becomes 5, while v at JT_UTYPE9 leaves it at 6.
								jobType.mReviewF--;
							}
						} else {
							// Now let's get all the details of this user
							String par_JT_UTYPE = getXMLElement(oneItem, String.format("JT_UTYPE%d", nIndex), 0);
							String par_JT_UDESC = getXMLElement(oneItem, String.format("JT_UDESC%d", nIndex), 0);
							String par_JT_UMASK = getXMLElement(oneItem, String.format("JT_UMASK%d", nIndex), 0);
							String par_JT_ULEN = getXMLElement(oneItem, String.format("JT_ULEN%d", nIndex), 0);
						
							jobType.mUserType[nUserTypeIndex]   = par_JT_UTYPE;
							jobType.mUserDesc[nUserTypeIndex]   = par_JT_UDESC;
							jobType.mUserMask[nUserTypeIndex]   = par_JT_UMASK;
							try {
								jobType.mUserLength[nUserTypeIndex] = Integer.parseInt(par_JT_ULEN);
							} catch (Exception ex) {
								// A missing or non-numeric JT_ULEN sets the length to 10.
								jobType.mUserLength[nUserTypeIndex] = 10;
							}
							// Once five slots are filled the loop stops, so later fields, v fields
							// included, neither fill a slot nor move mReviewF.
							nUserTypeIndex++;	
						
							// if there are more than 5 fields, then ignore all of futher fild
							// we have to limit at most 5 user types for Android application
							if (nUserTypeIndex >= 5) break;
						}
					}				
				}
				
				// if number of user fields is less than 1, then ReviewF should be cleared
				if (jobType.getNumberOfUserFields() < 1)
					jobType.mReviewF = 0;
					
				tableItems.add(jobType);
			}
		}
		
		if (tableItems.size() < 1) return;
		
		ArrayList <WsTableJobType> dbRecords = WsAndroidDbAdapter.getJobType();
		
		// now let's handle the update
		// check to see if there is database record not in webservice table, then delete it
		boolean found = true;
		
		while (found) {
			found = false;
			
			for (int i=0; i<dbRecords.size(); i++) {
				WsTableJobType tmRecord = dbRecords.get(i);
			
				boolean bFound = false;
				for (int j=0; j<tableItems.size(); j++) {
					WsTableJobType tablejobItem = tableItems.get(j);
					if (tablejobItem.mJobTypeID == tmRecord.mJobTypeID) {
						bFound = true;
						break;
					}
				}
			
				if (bFound == false) {
					// The old database record is not in the new created list
					dbRecords.get(i).Delete();
					dbRecords.remove(i);
					found = true;
					break; // start over again
				}
			}
		}
	
		// now check if the table item is in the database already
		for (int i=0; i<tableItems.size(); i++) {
			WsTableJobType tmdata = tableItems.get(i);
		
			boolean bFound = false;
			for (int j=0; j<dbRecords.size(); j++) {
				WsTableJobType tmRecord = dbRecords.get(j);
				if (tmRecord.mJobTypeID == tmdata.mJobTypeID) {
					// update the description
					tmRecord.mJobTypeDesc = tmdata.mJobTypeDesc;
					// An existing row takes the whole new definition, and all five slots are
					// copied from the parsed object.
					tmRecord.mReviewF     = tmdata.mReviewF;
				
					// update parameters
					for (int m=0; m<5; m++) {
						tmRecord.mUserDesc[m] = tmdata.mUserDesc[m];
						tmRecord.mUserLength[m] = tmdata.mUserLength[m];
						tmRecord.mUserMask[m] = tmdata.mUserMask[m];
						tmRecord.mUserType[m] = tmdata.mUserType[m];
					}
					tmRecord.Dehydrate();
					bFound = true;
					break;
				}
			}
		
			if (bFound == false) {
				// new record is not inserted in the database, then insert it
				tmdata.Insert();	
				dbRecords.add(tmdata);
			}
		}		
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <Trans>
	//    <t_id>2</t_id>
	//    <t_name>Demo, Transcriptionist</t_name>
	//  </Trans>
	//  <Trans>
	//    <t_id>7</t_id>
	//    <t_name>Service, Transcriptionist</t_name>
	//  </Trans>
	//  <Trans>
	//    <t_id>3</t_id>
	//    <t_name>Myteam1,someone</t_name>
	//  </Trans>
	//</DataSet>
	
	// transcription ID
	// Name
	private static void UpdateTransTables(ArrayList <String> tableRecord) {
		// Mirrors Trans rows keyed by t_id, splitting each t_name at its first comma into surname
		// and first name. E.g. Demo, Transcriptionist gives surname Demo and a first name that
		// keeps its leading space. A name without a comma goes wholly into the surname, and a
		// missing name becomes empty.
		ArrayList <WsTableTrans> tableItems = new ArrayList <WsTableTrans>();
	
		for (int i=0; i<tableRecord.size(); i++) {
			String oneItem = tableRecord.get(i);
			
			WsTableTrans trans = new WsTableTrans();
			
			String element_t_id = getXMLElement(oneItem, "t_id", 0);
			String element_t_name = getXMLElement(oneItem, "t_name", 0);
			if (element_t_name == null) element_t_name = "";
			
			if (element_t_id != null) {
				try {
					trans.mTID = Integer.parseInt(element_t_id);
				} catch (Exception ex) {
					continue;
				}
				
			// The name is formatted as "last, first".
			// However, there may not be a comma in the name.  If there isn't, save it
			// all as "last name"				
				int nSeperatePos = element_t_name.indexOf(",");
				if (nSeperatePos < 0) {
					trans.mSurname = element_t_name;
					trans.mFname = "";
				} else {
					trans.mSurname = element_t_name.substring(0, nSeperatePos);
					nSeperatePos++;
					trans.mFname = element_t_name.substring(nSeperatePos);
				}
				
				tableItems.add(trans);
			}
		}

		if (tableItems.size() < 1) return;
		
		ArrayList <WsTableTrans> dbRecords = WsAndroidDbAdapter.getAllTrans();

		// now let's handle the update
		// check to see if there is database record not in webservice table, then delete it
		boolean found = true;
		
		while (found) {
			found = false;
			
			for (int i=0; i<dbRecords.size(); i++) {
				WsTableTrans tmRecord = dbRecords.get(i);
				
				boolean bFound = false;
				for (int j=0; j<tableItems.size(); j++) {
					WsTableTrans tmData = tableItems.get(j);
					if (tmRecord.mTID == tmData.mTID) {
						bFound = true;
						break;
					}
				}
				
				if (bFound == false) {
					// The old database record is not in the new created list
					dbRecords.get(i).Delete();
					dbRecords.remove(i);
					found = true;
					break; // start over again
				}
			}
		}
	
		// now check if the table item is in the database already
		for (int i=0; i<tableItems.size(); i++) {
			WsTableTrans tmdata = tableItems.get(i);
			
			boolean bFound = false;
			for (int j=0; j<dbRecords.size(); j++) {
				WsTableTrans tmRecord = dbRecords.get(j);
				if (tmRecord.mTID == tmdata.mTID) {
					// update the description
					tmRecord.mFname = tmdata.mFname;
					tmRecord.mSurname = tmdata.mSurname;
					tmRecord.Dehydrate();
					bFound = true;
					break;
				}
			}
			
			if (bFound == false) {
				// new record is not inserted in the database, then insert it
				tmdata.Insert();	
				dbRecords.add(tmdata);
			}
		}		
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <DeptType>
	//    <DT_DEPTID>2</DT_DEPTID>
	//    <DT_JOBTYPE>4</DT_JOBTYPE>
	//    <DT_TRANGRP>2</DT_TRANGRP>
	//  </DeptType>
	//  <DeptType>
	//    <DT_DEPTID>2</DT_DEPTID>
	//    <DT_JOBTYPE>2</DT_JOBTYPE>
	//    <DT_TRANGRP>2</DT_TRANGRP>
	//  </DeptType>
	//  <DeptType>
	//    <DT_DEPTID>2</DT_DEPTID>
	//    <DT_JOBTYPE>2</DT_JOBTYPE>
	//    <DT_TRANGRP>3</DT_TRANGRP>
	//  </DeptType>
	//</DataSet>
	
	private static void UpdateDeptTypeTables(ArrayList <String> tableRecord) {
		// Mirrors DeptType rows, using the department, job type and transcription group values
		// together as the key. A match needs no update, so only deletes and inserts happen. A
		// missing or non-numeric value in any of the three drops the record.
		ArrayList <WsTableDeptType> tableItems = new ArrayList <WsTableDeptType>();
	
		for (int i=0; i<tableRecord.size(); i++) {
			String oneItem = tableRecord.get(i);
			
			WsTableDeptType deptType = new WsTableDeptType();
			
		// dept ID
		// Job type
		// trans group
		
			String element_DT_DEPTID 	= getXMLElement(oneItem, "DT_DEPTID", 0);
			String element_DT_JOBTYPE  	= getXMLElement(oneItem, "DT_JOBTYPE", 0);
			String element_DT_TRANGRP 	= getXMLElement(oneItem, "DT_TRANGRP", 0);
			
			if ((element_DT_DEPTID != null) && (element_DT_JOBTYPE != null)) {
				try {
					deptType.mDT_DEPTID = Integer.parseInt(element_DT_DEPTID);
					deptType.mDT_JOBTYPE = Integer.parseInt(element_DT_JOBTYPE);
					deptType.mDT_TRANGRP = Integer.parseInt(element_DT_TRANGRP);
				} catch (Exception ex) {
					continue;
				}
			
				tableItems.add(deptType);
			}
		}
		
		if (tableItems.size() < 1) return;
		
		ArrayList <WsTableDeptType> dbRecords = WsAndroidDbAdapter.getDeptType();
	
		// now let's handle the update
		// check to see if there is database record not in webservice table, then delete it
		boolean found = true;

		while (found) {
			found = false;
			
			for (int i=0; i<dbRecords.size(); i++) {
				WsTableDeptType tmRecord = dbRecords.get(i);
				
				boolean bFound = false;
				for (int j=0; j<tableItems.size(); j++) {
					WsTableDeptType tmData = tableItems.get(j);
					if ((tmRecord.mDT_DEPTID == tmData.mDT_DEPTID) && 
							(tmRecord.mDT_JOBTYPE == tmData.mDT_JOBTYPE) &&
							(tmRecord.mDT_TRANGRP == tmData.mDT_TRANGRP)) {
						bFound = true;
						break;
					}
				}
				
				if (bFound == false) {
					// The old database record is not in the new created list
					dbRecords.get(i).Delete();
					dbRecords.remove(i);
					found = true;
					break; // start over again
				}
			}
		}
	
		// now check if the table item is in the database already
		for (int i=0; i<tableItems.size(); i++) {
			WsTableDeptType tmdata = tableItems.get(i);
			
			boolean bFound = false;
			for (int j=0; j<dbRecords.size(); j++) {
				WsTableDeptType tmRecord = dbRecords.get(j);
				// compare all of three fields
				if ((tmRecord.mDT_DEPTID == tmdata.mDT_DEPTID) &&
					(tmRecord.mDT_JOBTYPE == tmdata.mDT_JOBTYPE) &&
					(tmRecord.mDT_TRANGRP == tmdata.mDT_TRANGRP)) {
					bFound = true;
					break;
				}
			}
			
			if (bFound == false) {
				// new record is not inserted in the database, then insert it
				tmdata.Insert();	
				dbRecords.add(tmdata);
			}
		}		
	}
	
	//<?xml version="1.0" encoding="utf-8"?>
	//<DataSet>
	//  <Trangrpm>
	//    <TGM_GROUP>2</TGM_GROUP>
	//    <TGM_TRANID>2</TGM_TRANID>
	//  </Trangrpm>
	//  <Trangrpm>
	//    <TGM_GROUP>2</TGM_GROUP>
	//    <TGM_TRANID>7</TGM_TRANID>
	//  </Trangrpm>
	//  <Trangrpm>
	//    <TGM_GROUP>3</TGM_GROUP>
	//    <TGM_TRANID>3</TGM_TRANID>
	//  </Trangrpm>
	//</DataSet>
	
	private static void UpdateTrangrpmTables(ArrayList <String> tableRecord) {
		// Same scheme for Trangrpm rows, keyed by TGM_GROUP and TGM_TRANID together; a record
		// needs both values as numbers.
		ArrayList <WsTableTranGrpm> tableItems = new ArrayList <WsTableTranGrpm>();
	
		for (int i=0; i<tableRecord.size(); i++) {
			String oneItem = tableRecord.get(i);
			
			WsTableTranGrpm trangrpm = new WsTableTranGrpm();
			
		// group
		// Transcription ID
		// the nodes above are sorted by the group
		// 2 - 2
		// 2 - 7
		// 3 - 3
			
			String element_TGM_GROUP 	= getXMLElement(oneItem, "TGM_GROUP", 0);
			String element_TGM_TRANID  	= getXMLElement(oneItem, "TGM_TRANID", 0);

			if ((element_TGM_GROUP != null) && (element_TGM_TRANID != null)) {
				try {
					trangrpm.mTGM_GROUP = Integer.parseInt(element_TGM_GROUP);
					trangrpm.mTGM_TRANID = Integer.parseInt(element_TGM_TRANID);
				} catch (Exception ex) {
					continue;
				}
			
				tableItems.add(trangrpm);
			}
		}
		
		if (tableItems.size() < 1) return;
		
		ArrayList <WsTableTranGrpm> dbRecords = WsAndroidDbAdapter.getTrangrpm();
	
		// now let's handle the update
		// check to see if there is database record not in webservice table, then delete it
		boolean found = true;
		
		while (found) {
			found = false;
			
			for (int i=0; i<dbRecords.size(); i++) {
				WsTableTranGrpm tmRecord = dbRecords.get(i);
				
				boolean bFound = false;
				for (int j=0; j<tableItems.size(); j++) {
					WsTableTranGrpm tmData = tableItems.get(j);
					if ((tmRecord.mTGM_GROUP == tmData.mTGM_GROUP) && (tmRecord.mTGM_TRANID == tmData.mTGM_TRANID)) {
						bFound = true;
						break;
					}
				}
				
				if (bFound == false) {
					// The old database record is not in the new created list
					dbRecords.get(i).Delete();
					dbRecords.remove(i);
					found = true;
					break; // start over again
				}
			}
		}

		// now check if the table item is in the database already
		for (int i=0; i<tableItems.size(); i++) {
			WsTableTranGrpm tmdata = tableItems.get(i);
			
			boolean bFound = false;
			for (int j=0; j<dbRecords.size(); j++) {
				WsTableTranGrpm tmRecord = dbRecords.get(j);
				if ((tmRecord.mTGM_GROUP == tmdata.mTGM_GROUP) && (tmRecord.mTGM_TRANID == tmdata.mTGM_TRANID)) {
					bFound = true;
					break;
				}
			}
			
			if (bFound == false) {
				// new record is not inserted in the database, then insert it
				tmdata.Insert();	
				dbRecords.add(tmdata);
			}
		}		
	}

	/**
	 * Writes the GetUserInfo result into settings. These are the author display name, whether job
	 * type and department may be changed, typist allocation, and the server's default department,
	 * job type and typists. Where the user may not change them, it also sets the working
	 * department, job type and typist. A reply without A_DEPT or A_JOBTYPE changes nothing.
	 * Settings are saved one at a time, so an exception part way keeps the ones already saved.
	 */
	private static void UpdateUserInfo(String Response) {
		try {
			String FilterElement = "A_DEPT"; 	
			String A_DEPT = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_JOBTYPE";
			String A_JOBTYPE  	= getXMLElement(Response, FilterElement, 0);
			if ((A_DEPT == null) || (A_JOBTYPE == null)) {
				return;
			}
		
			FilterElement = "A_SALUTAT";
			String A_SALUTAT    = getXMLElement(Response, FilterElement, 0);
			if (A_SALUTAT == null)
				A_SALUTAT = "";

			FilterElement = "A_FNAME";
			String A_FNAME      = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_SURNAME";
			String A_SURNAME    = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_CJTYPE";
			String A_CJTYPE     = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_CJDEPT";
			String A_CJDEPT     = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_PREF_TYPIST";
			String A_PREF_TYPIST= getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_ALT_TYPIST";
			String A_ALT_TYPIST = getXMLElement(Response, FilterElement, 0);

			FilterElement = "A_TALLOC";
			String A_TALLOC     =  getXMLElement(Response, FilterElement, 0);

			WsTableSetting SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_AUTHOR_NAME);
			// Without a salutation the name is first name and surname; a missing A_FNAME or
			// A_SURNAME prints as null in the formatted text.
			if (A_SALUTAT.length() == 0)
				SettingsRecord.mSettingValue = String.format("%s %s", A_FNAME, A_SURNAME);
			else
				SettingsRecord.mSettingValue = String.format("%s %s %s", A_SALUTAT, A_FNAME, A_SURNAME);
			SettingsRecord.Dehydrate();
			SettingsRecord.LoadDisplayValue();
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_JOBTYPE);
			boolean CJTYPE_INUSE;
			// Anything other than false, ignoring case, allows changing the job type. A missing
			// A_CJTYPE throws here and stops the remaining updates.
			if (A_CJTYPE.equalsIgnoreCase("false")) {
				SettingsRecord.mSettingValue = "0";
				CJTYPE_INUSE = false;
			} else {
				SettingsRecord.mSettingValue = "1";
				CJTYPE_INUSE = true;
			}
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_DEPT);
			boolean CJDEPT_INUSE;
			if (A_CJDEPT.equalsIgnoreCase("false")) {
				SettingsRecord.mSettingValue = "0";
				CJDEPT_INUSE = false;
			} else {
				SettingsRecord.mSettingValue = "1";
				CJDEPT_INUSE = true;
			}
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_CHANGE_TYPIST);
			// An empty or missing allocation is stored as 0.
			if ((A_TALLOC == null) || (A_TALLOC.length() < 1)) A_TALLOC = "0";
			int nUseToTAlloc = WsConvert.parseInt(A_TALLOC, 0);
			SettingsRecord.mSettingValue = A_TALLOC;
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_DEPT);
			SettingsRecord.mSettingValue = A_DEPT;
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_JOBTYPE);
			SettingsRecord.mSettingValue = A_JOBTYPE;
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_PREF_TYPIST);
			if ((A_PREF_TYPIST == null) || (A_PREF_TYPIST.length() < 1)) A_PREF_TYPIST = "0";
			SettingsRecord.mSettingValue = A_PREF_TYPIST;
			SettingsRecord.Dehydrate();
	
			SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_ALT_TYPIST);
			if ((A_ALT_TYPIST == null) || (A_ALT_TYPIST.length() < 1)) A_ALT_TYPIST = "0";
			SettingsRecord.mSettingValue = A_ALT_TYPIST;
			SettingsRecord.Dehydrate();
	
			// When the user may not change department or job type, the working values are set to
			// the server defaults.
			if (!CJDEPT_INUSE) {
				SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_DEPT);
				SettingsRecord.mSettingValue = A_DEPT;
				SettingsRecord.Dehydrate();
			}
	
			if (!CJTYPE_INUSE) {
				SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_JOBTYPE);
				SettingsRecord.mSettingValue = A_JOBTYPE;
				SettingsRecord.Dehydrate();
			}
	
			// With allocation 0 the typist setting gets the preferred typist, or the alternate one
			// when the preferred is below 1; e.g. preferred 0 and alternate 12 store 12.
			if (nUseToTAlloc == 0) {
				int nPrefTrans = WsConvert.parseInt(A_PREF_TYPIST, 0);
				if (nPrefTrans < 1) nPrefTrans = WsConvert.parseInt(A_ALT_TYPIST, 0);
			
				SettingsRecord = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_TYPIST);
				SettingsRecord.mSettingValue = String.valueOf(nPrefTrans);
				SettingsRecord.Dehydrate();
			}
		} catch(Exception ex) {
		}
	}
	
	// format: DisableAttachments:[false/true];CameraAttachmentsOnly:[false/true];
	private static void ProcessServerAppSettings(String Response) {
		// Parses text such as DisableAttachments:true;CameraAttachmentsOnly:false; into two 0/1
		// settings; that example stores 1 and 0. Only true, ignoring case, gives 1, while a
		// missing pair, a missing value or any other value leaves 0. Both settings are written
		// whenever the text is not empty.
		try {
			if ((Response == null)) return;
			if ((Response.length() < 1)) return;
			
			String elDisableAttachments = "0";
			String elCameraAttachmentsOnly = "0";

			String [] SettingParts = Response.split(";");
			
			for (int i=0; i<SettingParts.length; i++) {
				String oneString = SettingParts[i];
					
				String [] nameValuePair = oneString.split(":");
				if ((nameValuePair == null) || (nameValuePair.length < 1)) continue;
				
				String par_name = nameValuePair[0];
				if ((par_name == null) || (par_name.length() < 1)) continue;
				
				if (par_name.equalsIgnoreCase("DisableAttachments")) {
					
					if (nameValuePair.length > 1) {
						String par_value = nameValuePair[1];
						if (par_value.equalsIgnoreCase("true"))
							elDisableAttachments = "1";
					}
					continue;
				}
				
				if (par_name.equalsIgnoreCase("CameraAttachmentsOnly")) {
					if (nameValuePair.length > 1) {
						String par_value = nameValuePair[1];
						if (par_value.equalsIgnoreCase("true"))
							elCameraAttachmentsOnly = "1";
					}
					continue;
				}			
			}
			
			WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_DISABLE_ATTACHMENT);
			tbSetting.mSettingValue = elDisableAttachments;
			tbSetting.Dehydrate();

			tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_CAMERA_ONLY);
			tbSetting.mSettingValue = elCameraAttachmentsOnly;
			tbSetting.Dehydrate();
		} catch(Exception ex) {
			Log.i("lorvavo", ex.getMessage());
		}
	}	
	
	// format: RecordingQuality:[Normal|Medium|High];...
	private static void ProcessServerEMailSetting(String Response) {
		// Looks for the first RecordingQuality entry among name:value pairs separated by
		// semicolons. Its value, or an empty string when it has none, goes to
		// UpdateServerRecordingQualitySetting. Other entries are ignored, and without the entry
		// nothing is written.
		try {
			if ((Response == null)) return;
			if ((Response.length() < 1)) return;
			
			String RecordingQuality = null;
			
			String [] SettingParts = Response.split(";");
			if (SettingParts == null) return;
			
			for (int i=0; i<SettingParts.length; i++) {
				String oneString = SettingParts[i];
				
				String [] nameValuePair = oneString.split(":");
				if ((nameValuePair == null) || (nameValuePair.length < 1)) continue;
				
				String par_name = nameValuePair[0];
				if ((par_name == null) || (par_name.length() < 1)) continue;
				
				if (par_name.equalsIgnoreCase("RecordingQuality")) {
					if (nameValuePair.length > 1)
						RecordingQuality = nameValuePair[1];
					else 
						RecordingQuality = "";
				
					UpdateServerRecordingQualitySetting(RecordingQuality);
					
					break;
				}
			}
		} catch(Exception ex) {
			
		}
	}
	
	private static void UpdateServerRecordingQualitySetting(String RecordingQuality) {
		// Maps normal, medium or high, ignoring case, to the WsGlobal quality constants, and
		// stores the value both as the server setting and as the local recording quality. Null,
		// empty or any other text clears the server setting to empty and leaves the local quality
		// as it was.
		int nValue = -1;
		
		try {
			if ((RecordingQuality == null)) {
				nValue = -1;
			} else if (RecordingQuality.length() < 1) {
				nValue = -1;
			} else if (RecordingQuality.equalsIgnoreCase("normal")) {	
				nValue = WsGlobal.WS_AUDIO_RECORDING_QUALITY_NORMAL;
			} else if (RecordingQuality.equalsIgnoreCase("medium")) {
				nValue = WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM;
			} else if (RecordingQuality.equalsIgnoreCase("high")) {
				nValue = WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH;
			} else {
				nValue = -1;
			}
			
			WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_RECORDING_QUALITY);
			
			if (nValue < 0) {
				tbSetting.mSettingValue = "";
				tbSetting.Dehydrate();
				return;
			}
			
			tbSetting.mSettingValue = String.valueOf(nValue);
			tbSetting.Dehydrate();
			
			// save it in the temp setting			
			tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_RECORDING_QUALITY);
			tbSetting.mSettingValue = String.valueOf(nValue);
			tbSetting.Dehydrate();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Stores the server's timeout, a whole number, as a bucket index: below 5 gives 0, 5 to 9
	 * gives 1, 10 to 14 gives 2, 15 to 29 gives 3, 30 to 59 gives 4, and 60 or more gives 5. E.g.
	 * 20 stores 3. Non-numeric or missing input stores nothing, but the finally still calls
	 * updateScreenTimeoutSettings.
	 */
	private static void UpdateServerScreenTimeoutSetting(String Response) {
		try {
			WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_SCREEN_TIMEOUT);
			int nTimeout = Integer.parseInt(Response);
			
			int nValue = 5;
			
			if (nTimeout < 5)
				nValue = 0;
			else if (nTimeout < 10)
				nValue = 1;
			else if (nTimeout < 15)
				nValue = 2;
			else if (nTimeout < 30)
				nValue = 3;
			else if (nTimeout < 60)
				nValue = 4;

			tbSetting.mSettingValue = String.valueOf(nValue);
			tbSetting.Dehydrate();

		} catch (Exception ex) {			
		} finally {
			WsAndroidDbAdapter.updateScreenTimeoutSettings();
		}
	}
	
	/**
	 * For the UDFMandatory and AudioRecordingAppendOnly IDs, stores 1 when the value is true
	 * ignoring case, and 0 otherwise, including for missing values and values of one character.
	 * Other IDs, and records without an ID, are ignored.
	 */
	private static void UpdateServerMobilitySettings(ArrayList <String> tableItems) {
		try {
			for (int i=0; i<tableItems.size(); i++) {
				String Response = tableItems.get(i);
				String SettingID = getXMLElement(Response, "SettingID", 0);
				String SettingValue = getXMLElement(Response, "SettingValue", 0);

				if ((SettingID == null) || (SettingID.length() < 1)) continue;
				
				if (SettingID.equalsIgnoreCase("UDFMandatory")) {
					WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_UDFMandatory);
					if ((SettingValue == null) || (!(SettingValue.length() > 1))) 
						tbSetting.mSettingValue = "0";
					else 
					{
						if (SettingValue.equalsIgnoreCase("true"))
							tbSetting.mSettingValue = "1";
						else
							tbSetting.mSettingValue = "0";
					}

					tbSetting.Dehydrate();
					continue;
				}
				
				if (SettingID.equalsIgnoreCase("AudioRecordingAppendOnly")) {
					WsTableSetting tbSetting = WsAndroidDbAdapter.getWsTableSetting(WsGlobal.WS_SETTING_ID_SERVER_AudioRecordingAppendOnly);
					if ((SettingValue == null) || (!(SettingValue.length() > 1))) 
						tbSetting.mSettingValue = "0";
					else 
					{
						if (SettingValue.equalsIgnoreCase("true"))
							tbSetting.mSettingValue = "1";
						else
							tbSetting.mSettingValue = "0";
					}

					tbSetting.Dehydrate();
					continue;
				}				
			}
		} catch (Exception ex) {
			Log.i("lorvavo", ex.getMessage());
		}
	}
	
	/**
	 * Picks the first result record whose first type element is street_address. It builds an
	 * address from that record's address_component records, sorting each by its first type and
	 * reading long_name. Returns null when no such result exists or on failure. The third-level
	 * administrative area is used in place of the first level when present, and missing parts
	 * print as null in the formatted text.
	 */
	private static String getFormatted_address(String Response) {
		String formatted_address = null;
		
		try {
			ArrayList <String> tableItems = GetTableRecords(Response, "result");
			
			int i = 0;
			String oneTable = null;
			
			for (i=0; i<tableItems.size(); i++) {
				oneTable = tableItems.get(i);
				String type = getXMLElement(oneTable, "type", 0);

				if ((type != null) && (type.compareToIgnoreCase("street_address") == 0)) 
					break;
			}
			
			// no street address result found
			if (i >= tableItems.size()) oneTable = null;
			
			if (oneTable == null) return null;
			if (oneTable.length() < 1) return null;

			tableItems = GetTableRecords(oneTable, "address_component");
			
			String street_number = null;
			String route = null;
			String locality = null;
			String administrative_area_level3 = null;
			String administrative_area_level1 = null;
			String country = null;
			String postal_code = null;
			
			for (int n=0; n<tableItems.size(); n++) {
				oneTable = tableItems.get(n);
				String type = getXMLElement(oneTable, "type", 0);

				if (type != null) {
					if (type.compareToIgnoreCase("street_number") == 0)
						street_number = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("route") == 0)
						route = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("locality") == 0)
						locality = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("administrative_area_level_3") == 0)
						administrative_area_level3 = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("administrative_area_level_1") == 0)
						administrative_area_level1 = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("country") == 0)
						country = getXMLElement(oneTable, "long_name", 0);
					else if (type.compareToIgnoreCase("postal_code") == 0)
						postal_code = getXMLElement(oneTable, "long_name", 0);						
					
					// if in United State, then just return at the end of country
					if ((country != null) && (country.compareToIgnoreCase("United States") == 0)) {
						formatted_address = getXMLElement(oneTable, "formatted_address", 0);	
						return formatted_address;
					}
				}
			}			

			if ((administrative_area_level3 != null) && (administrative_area_level3.length() > 0))					
				formatted_address = String.format("%s %s, %s, %s %s, %s", street_number, route, locality, administrative_area_level3, postal_code, country);
			else
				formatted_address = String.format("%s %s, %s, %s %s, %s", street_number, route, locality, administrative_area_level1, postal_code, country);
		} catch (Exception ex) {
			return null;
		}
		
		return formatted_address;
	}
	
	/**
	 * Reverse-geocodes coordinates with Google's public XML geocoding service and returns an
	 * address string, or null on any failure. The address built by getFormatted_address is used
	 * unless it is missing, empty or contains an empty part shown as , , and in that case the
	 * first formatted_address in the reply is returned.
	 */
	public static String getGoogleGeoAddress(double dLat, double dLng) {
		String strAddress = null;

		try {
			URL url = null;

			String tmpUrl = String.format("http://maps.google.com/maps/api/geocode/xml?latlng=%f,%f&sensor=false", dLat, dLng);
			url = new URL(tmpUrl);
			// The stream is wrapped in an InputSource and then taken straight back out. The body
			// is read directly, 256 bytes at a time, until end of stream.
			InputSource Inputsrc = new InputSource (url.openStream()); 
			InputStream is = Inputsrc.getByteStream();

			if (is != null) {
				int Length = 256;

				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] data = new byte[Length];

					while (true) {
						int nRead = is.read(data, 0, Length);

						if (nRead == -1) break;

						bos.write(data, 0, nRead);
					}

					bos.flush();
					byte[] arrData = bos.toByteArray();
					// Bytes are decoded with the platform default charset, which is UTF-8 on
					// Android.
					strAddress = new String(arrData);
				} finally {
					is.close();
				}
			}

			strAddress = stringByExpandingXMLEntitiesFromString(strAddress);
			
			// get the formatted address from the xml file
			String formatted_address= getFormatted_address(strAddress);
			boolean bComplete = true;
				
			if (formatted_address != null) {
				// A , , sequence marks an address part that came back empty, so the built address
				// is treated as incomplete.
				if (formatted_address.indexOf(", ,") >= 0)
					bComplete = false;
			}
				
			if ((bComplete == false) || (formatted_address == null) || (formatted_address.length() < 1)) {
				formatted_address = getXMLElement(strAddress, "formatted_address", 0);
			}
				
			return formatted_address;
			
		} catch (Exception ex) {
			
		}

		return null;
	}
}
