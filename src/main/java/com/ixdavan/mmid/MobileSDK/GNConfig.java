package com.ixdavan.mmid.MobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * @brief This class is a container used for saving two types of settings: <br/>
 * 		  (1) Transient attributes of the Ixdavan library used for the duration of the session <br/>
 *        (2) Persistent information about the user <br/>
 * <p>
 * The configuration of the SDK is manipulated by calling {@link #getProperty(String key)}
 * and {@link #setProperty(String key, String value)} on the default (singleton)
 * GNConfig object.
 * <p>
 * The following properties are supported for use though this GNConfig instance :<br/>
 * <p>
 * <ul>
 * <li> <b>clientId</b> (readonly) the client Id passed in to {@link #init(String clientId, Context inContext)}.</li>
 * <br>
 * <li> <b>debugEnabled</b> set to "1" or "0" depending on whether the library should
 * log debug messages to a file. The default value is "0" (don't log). The debug file
 * is located in the directory given by the <i>debugLog</i> property plus the filename "debug.log".
 * Turning it off deletes "debug.log" and "recorded.pcm" from that directory.</li>
 * <li> <b>debugLog</b> is the directory portion of the pathname to the debug log file
 * (default "/sdcard/ixdavan"). Set this before enabling logging.</li>
 * <br>
 * <li> <b>lang</b> the language of localized metadata values (default "").</li>
 * <br>
 * <li> <b>version</b> (readonly) the MetaData library version.</li>
 * <br>
 * <li> <b>webservices.httpsEnabled</b> set to "1" or "0" depending on whether the library should use HTTPS for network
 * communications (default of "1").</li>
 * <br>
 * <li> <b>webservices.isInlineCoverArtEnabled</b> set to "1" or "0" depending on whether cover art is returned
 * in-line in the MetaData results (default of "1").</li>
 * <br>
 * <li> <b>webservices.gzipEnabled</b> set to "1" or "0" depending on whether the results are requested gzipped
 * (default of "1").</li>
 * <br>
 * <li> <b>webservices.coverArtSizePreference</b> a comma (",") separated list of any of the following strings: <br>
 * "SMALL" <br>
 * "MEDIUM" <br>
 * "THUMBNAIL" <br>
 * "LARGE" <br>
 * "XLARGE" <br>
 * giving the preferred cover art sizes in order. The default is "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE".
 * If the list contains an unknown size or no size at all, the default is restored.<br>
 * <br>
 *
 * For example:
 * <pre>
 * {@code
 * GNConfig gnConfig = GNConfig.init("your-client-id",yourAppContext);
 * gnConfig.setProperty("webservices.coverArtSizePreference","LARGE,MEDIUM,SMALL");
 * }
 * </pre>
 * </li>
 * <li> <b>requiredFingerprintBlock</b> the fingerprint block to use during fingerprint generation (default "2").</li>
 * <br>
 * <li> <b>noiseDetectionOverridden</b> the noise detection mode during fingerprint generation (default "1").</li>
 * <br>
 * <li> <b>silenceDetectionOverridden</b> the silence detection mode during fingerprint generation (default "1").</li>
 * <br>
 * <li> <b>isGenreCoverArtEnabled</b> (default "1"), <b>preferredLinkSource</b> (default <code>null</code>),
 * <b>Content.contributor.biography</b>, <b>Content.review</b> and <b>Content.contributor.images</b> (default "0").</li>
 * </ul>
 *
 * <h3><a id="user-id">User IDs</a></h3>
 * The user ID is saved to persistent storage associated with the {@link android.content.Context} passed into
 * {@link #init(String clientId, Context inContext)}. You may invoke GNConfig.init() repeatedly but only the
 * first call creates the configuration; later calls must pass the same client ID and context and return
 * the same object.
 *
 * <h3><a id="usage">Usage</a></h3>
 * To initialize the SDK at application startup and set any properties, use code similar
 * to the following example:
 * <pre>
 * {@code
 * static protected void initializeIxdavanSDK(Context applicationContext)
 * {
 *   String clientId = "0000000-000000000000000000000000";
 *   GNConfig gnConfig = GNConfig.init(clientId,applicationContext);
 *   gnConfig.setProperty("debugEnabled", "1");
 *   gnConfig.setProperty("debugLog", "/sdcard/ixdavan");
 *   gnConfig.setProperty("lang", "en-us");
 * }
 * }
 * </pre>
 * Notes:<br/>
 * - The <i>applicationContext</i> passed in to {@link #init(String clientId, Context inContext)} may not be an
 * {@link android.app.Activity}.
 */
public class GNConfig implements Cloneable
{
	// ------------------------------------------------------------------------
	// Internal
	// ------------------------------------------------------------------------
	static final String NET_PREFS_NAME          = "Ixdavan Network Preferences";
	static final String WEB_SERVICE_USER_ID_FLAG= "Ixdavan Web Service User ID";

	// ------------------------------------------------------------------------
	// Defaults
	// ------------------------------------------------------------------------
	private static String defaultCoverArtSizePreference = "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE";
	
	// ------------------------------------------------------------------------
	// Members ( see getters for related values )
	// ------------------------------------------------------------------------
	private static GNConfig defaultConfig              = null;

	//!
	//! The current configuration's visible list of properties
	//!
	private HashMap<String, String> publicProperties   = new HashMap<String, String>();

	//!
	//! The current configuration's list of hidden properties
	//!
	private HashMap<String, String> protectedProperties = new HashMap<String, String>();

	//!
	//! Application containing context
	//!
	private Context context;

	private GNOperationQueue opQueue;

	/**
	 * These registration flags are static, so they are shared by every GNConfig instance and by
	 * clones.
	 */
	private static boolean registerNeeded            = true;
	private static boolean registerResultPending     = false;
	private static boolean foundCachedUserId     = false;
	private static boolean registerInvalidClientIdFailure   = false;
	

	/**
	 * Creates a new instance of application global configuration information <br/>
	 * <p>
	 * Note: You generally want to use {@link #init(String clientId, Context inContext)} to create the one and only GNConfig object instance at
	 * the start of your application
	 */
	private GNConfig(String clientId, Context inContext)
	{
		publicProperties.put("clientId", clientId);
		protectedProperties.put("userId", null);
		publicProperties.put("lang",   "");
		publicProperties.put("debugLog",         "/sdcard/ixdavan");
		publicProperties.put("debugEnabled",     "0");
		String webservicesHostnameFormat = "c%s.web.cddbp.net";
		// The host is built from the part of the client ID before the first dash. For example,
		// "1234567-abcdef" gives "c1234567.web.cddbp.net".
		String webservicesHostname 		= String.format(webservicesHostnameFormat, getClientIdShortForm(clientId));
		protectedProperties.put("webservices.hostname", webservicesHostname);
		String webservicesPath = "/webapi/xml/1.0/";
		protectedProperties.put("webservices.path", webservicesPath);
		publicProperties.put("version",            "2.4.0.8");
		publicProperties.put("webservices.httpsEnabled", "1");
		publicProperties.put("webservices.gzipEnabled", "1");
		publicProperties.put("isGenreCoverArtEnabled", "1");
		publicProperties.put("webservices.isInlineCoverArtEnabled", "1");
		publicProperties.put("webservices.coverArtSizePreference", defaultCoverArtSizePreference);
		publicProperties.put("preferredLinkSource", null);
		publicProperties.put("noiseDetectionOverridden", "1");
		publicProperties.put("silenceDetectionOverridden", "1");
		publicProperties.put("requiredFingerprintBlock", "2");
		publicProperties.put("Content.contributor.biography", "0");
		publicProperties.put("Content.review", "0");
		publicProperties.put("Content.contributor.images", "0");
		context     = inContext;
		opQueue = new GNOperationQueue(this);
	}

	/**
	 * Returns the single process-wide config, creating it on the first call. Later calls must pass
	 * an equal client ID and the very same Context object, or they throw.
	 */
	public static GNConfig init(String inClientId, Context inContext)
	{
		// Check for possible misuse - invocation with an Activity instead of Application
		if (inContext instanceof Activity) {
			throw new RuntimeException("GNConfig.init() should not be invoked with an Activity reference");
		}

		GNAssert.Assert(inClientId!=null && inClientId.length()>0, "invalid clientId");
		GNAssert.Assert(inContext !=null, "invalid application");

		if (defaultConfig!=null)
		{
			if (!defaultConfig.getProperty("clientId").equals(inClientId))
				throw new RuntimeException("clientId can't change after first invocation of GNConfig.init()");
			// Identity comparison, not equals(): a different Context wrapping the same application
			// still fails.
			if (defaultConfig.getContext() != inContext)
				throw new RuntimeException("application reference does not match first invocation of GNConfig.init()");
			return defaultConfig;
		}
		defaultConfig = new GNConfig(inClientId,inContext);
		return defaultConfig;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The clone shares the property maps, context and queue with the original. This is safe
		// only because both setters replace a map with a fresh copy before writing, so a later set
		// on one object never shows in the other.
		GNConfig copy = (GNConfig)super.clone();
		copy.publicProperties = this.publicProperties;
		copy.protectedProperties = this.protectedProperties;
		copy.context          = this.context;
		copy.opQueue          = this.opQueue;
		return copy;
	}

	public void setProperty(String key, String value)
	{
		GNAssert.Assert(key!=null && key.length() > 0, "key is null");
		GNAssert.Assert(!key.equals("clientId"), "can't set clientId");
		GNAssert.Assert(!key.equals("version"), "can't set version");
		// Only keys seeded in the constructor can be set. A new property needs a default there
		// first.
		GNAssert.Assert(publicProperties.containsKey(key), "Property \"" + key + "\" is not supported by this version of GNConfig");

		// Copy-on-write: objects that still hold the old map, such as clones, keep the old values.
		publicProperties = (HashMap<String, String>) publicProperties.clone();
		publicProperties.put(key, value);

		// The post-set hooks run after the new value is stored, so they read it through
		// getProperty.
		if (key.equals("debugEnabled"))
		{
			postSetDebugLogEnabled();
		}

		if (key.equals("webservices.coverArtSizePreference"))
		{
			postSetCoverArtSizePreference();
		}

	}

	public String getProperty(String key)
	{
		GNAssert.Assert(key!=null && key.length() > 0, "key is null");
		GNAssert.Assert(publicProperties.containsKey(key), "table does not contain key \"" + key + "\"");
		return publicProperties.get(key);
	}

	public boolean getBooleanProperty(String key)
	{
		String value = getProperty(key);
		GNAssert.Assert(value!=null, "property is null");
		// Accepts only "1", "true" or "True" and "0", "false" or "False". Any other value throws
		// rather than defaulting.
		if (value.equals("1") || value.equals("true") || value.equals("True"))
			return true;
		if (value.equals("0") || value.equals("false") || value.equals("False"))
			return false;
		throw new RuntimeException("getBooleanProperty can not be used to get non-Boolean property " + key + ". Use getProperty instead.");
	}

	String getProtectedProperty(String key)
	{
		GNAssert.Assert(key!=null && key.length() > 0, "key is null");
		// userId is always read from SharedPreferences. The "userId" entry in the map is never
		// returned, so setting it here changes nothing that callers see.
		if (key.equals("userId")) return this.getUserId();
		return protectedProperties.get(key);
	}

	void setProtectedProperty(String key, String value)
	{
		GNAssert.Assert(key!=null && key.length() > 0, "key is null");
		// As with public properties, only keys seeded in the constructor are accepted.
		GNAssert.Assert(protectedProperties.containsKey(key), "table does not contain key \"" + key + "\"");
		protectedProperties = (HashMap<String, String>) protectedProperties.clone();
		protectedProperties.put(key, value);
	}

	String getClientIdShortForm(String clientId)
	{
		int dashIndex = clientId.indexOf('-');
		// A dash at index 0 is rejected because StringTokenizer skips empty tokens and would
		// return the part after the dash.
		GNAssert.Assert(dashIndex!=-1 && dashIndex!=0, "invalid clientId");
		StringTokenizer st = new StringTokenizer(clientId,"-");
		String shortClientId = st.nextToken();
		GNAssert.Assert(shortClientId!=null,"no short client id");
		return shortClientId;
	}

	Context getContext() { return context; }

	/**
	 * Return the user Id associated with the application. <br/>
	 *
	 * @return <code>null</code> if no user <i>id</i> is currently associated with the application.
	 *         Otherwise, the current user <i>id</i> is returned
	 */
	String getUserId()
	{
		SharedPreferences settings = context.getSharedPreferences(NET_PREFS_NAME,Context.MODE_PRIVATE);
		String userId = settings.getString(WEB_SERVICE_USER_ID_FLAG, null );

		return userId;
	}

	/**
	 * Persists the ID under the application's preferences, so it survives restarts and is found by
	 * isRegisterNeeded.
	 */
	synchronized void setUserId(String userId)
	{
		GNAssert.Assert(userId.length()>0, "userId is the empty string");

		SharedPreferences settings = context.getSharedPreferences(NET_PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WEB_SERVICE_USER_ID_FLAG, userId);
		editor.commit();
	}

	boolean isNetworkConnected()
	{
		boolean isConnected = false;
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 1. connected mobile (a device without that network has no info for it)
		NetworkInfo info = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ( info != null && info.getState() == NetworkInfo.State.CONNECTED ) isConnected = true;

		// 2. connected wifi
		if( !isConnected )
		{
			info = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ( info != null && info.getState() == NetworkInfo.State.CONNECTED ) isConnected = true;
		}

		return isConnected;
	}

	/**
	 * Returns false after an invalid-client-ID failure or while a registration result is pending.
	 * Once a cached user ID has been seen, the preferences are not read again and only
	 * registerNeeded decides.
	 */
	boolean isRegisterNeeded()
	{
		if (registerInvalidClientIdFailure) return false;

		boolean isNeeded = false;
		if (!registerResultPending) {
			if (!foundCachedUserId) {
				// The first time around, we might have had a cached UserId, so we don't
				// need register...
				String userId = this.getUserId();
				if (userId!=null) {
					registerNeeded = false;
					foundCachedUserId = true;
				}
			}
			isNeeded = registerNeeded;
		}
		return isNeeded;
	}


	boolean isRegisterInvalidClientIdFailure()
	{
		return registerInvalidClientIdFailure;
	}


	void setRegisterInvalidClientIdFailure(boolean inValue)
	{
		registerInvalidClientIdFailure = inValue;
	}

	boolean isRegisterResultPending()
	{
		return registerResultPending;
	}

	void setRegisterResultPending(boolean inValue)
	{
		registerResultPending = inValue;
	}

	GNOperationQueue getOpQueue() { return opQueue; }	

    
	void postSetDebugLogEnabled()
	{
		// Debug logging is tied to the singleton only; a clone that sets debugEnabled throws here
		// after the value is already stored in its map.
		if (this != defaultConfig) throw new RuntimeException("can't set debugLogEnabled property on non-default GNConfig");
		boolean isEnabled = getBooleanProperty("debugEnabled");
		if (!isEnabled)
		{
			// If turning off, delete the log and recorded files.
			String debugLog;
			File fileLog;
			// Files are deleted from the current debugLog directory. If debugLog is changed before
			// logging is turned off, the old directory's files stay.
			debugLog = this.getProperty("debugLog")+"/debug.log";
			fileLog = new File(debugLog);
			if (fileLog.exists()) fileLog.delete();

			debugLog = this.getProperty("debugLog")+"/recorded.pcm";
			fileLog = new File(debugLog);
			if (fileLog.exists()) fileLog.delete();
		}
	}
	
	/**
	 * Keeps only the recognised sizes, trimmed and in the given order, with duplicates kept. For
	 * example, " LARGE, SMALL" becomes "LARGE,SMALL". Any unknown entry, or an empty list,
	 * restores the whole default rather than dropping just the bad entry.
	 */
	void postSetCoverArtSizePreference()
	{	
		String size;
		String tempSize;
		int invalid = 0;
		int count = 0;
		String sizes = "";
		
		size = this.getProperty("webservices.coverArtSizePreference");
		
		StringTokenizer st = new StringTokenizer(size,",");
		
		while (st.hasMoreTokens())
		{
			tempSize = st.nextToken();
			tempSize = tempSize.trim();
			if (tempSize.equals("LARGE") || tempSize.equals("XLARGE") ||
				tempSize.equals("SMALL") || tempSize.equals("MEDIUM") ||
				tempSize.equals("THUMBNAIL"))
			{
				sizes += tempSize;
				sizes += ",";
				count++;
			}
			else
			{
				invalid = 1;
			}
			
		}
		if (0 == count )
		{
			invalid = 1;
		}
		else
		{
			// This removes the trailing comma added after the last accepted size.
			sizes = sizes.substring(0,sizes.length() - 1); 
		}
		if (invalid == 1)
		{
			// This writes straight into the map, which setProperty has already copied, so no
			// further copy is needed.
			publicProperties.put("webservices.coverArtSizePreference",defaultCoverArtSizePreference);
		}
		else
		{
			publicProperties.put("webservices.coverArtSizePreference",sizes);
		}
		
	}


	/**
	 * Does nothing for null or when debugEnabled is off. Messages are written to the file and to
	 * logcat with a trailing newline.
	 */
	synchronized void appendToDebugLog(String msg) {
		if (msg == null) return;

		if (getBooleanProperty("debugEnabled"))
		{
			File fileLog;

			String debugLog = this.getProperty("debugLog")+"/debug.log";
			fileLog = new File(debugLog);

			try
			{
				File dir = fileLog.getParentFile();
				if (!dir.exists())
				{
					dir.mkdir();
				}

				// append a newline if it doesn't already have one
				if (msg.charAt(msg.length()-1) != '\n') {
					StringBuilder sb = new StringBuilder(msg.length()+1);
					sb.append(msg);
					sb.append('\n');
					msg = sb.toString();
				}

				if (dir.exists())
				{
					boolean success = GNUtil.appendUTF8(debugLog,msg);
					GNAssert.Assert(success, "append to log failed");
				}
				Log.d("Ixdavan MobileSDK",msg);
			}
			catch(Exception ex)
			{
				Log.d("Ixdavan MobileSDK","Can't write to log file.");
			}
		}
	}
}
