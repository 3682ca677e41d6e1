/*
 * Holds the outcome of an SDK operation: an error code, an error message, a separate status code
 * and the config it belongs to. Error codes are grouped into ranges, with fingerprinting in the
 * 3000s and web services in the 5000s, and the isAny checks test those ranges. Status codes in the
 * 9000s report no-match outcomes and are kept apart from errors. A new result has no error, an
 * empty message and no status.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNResult
{
	/**
	 * isFailure compares against this value, so any non-zero code counts as a failure, even one
	 * outside the listed ranges.
	 */
	public static final int NoError = 0;
	
	// sdk error codes start at 1000
	private static final int ErrorStatusRange = 1000;
	public static final int UnhandledError = ErrorStatusRange;
	
	// fingerprinting errors, 3000-3999
	public static final int FPXFailure = 3000; // generic 
	public static final int FPXRecordingFailure = 3001;
	public static final int FPXFingerprintingFailure = 3002;
	public static final int FPXNotMusic = 3003;

	// errors for the webservices, 5000-5999
	public static final int WSFailure = 5000; // generic error
	public static final int WSNetworkFailure = 5001;
	public static final int WSInvalidDataFormatFailure = 5002;
	public static final int WSRegistrationInvalidClientIdFailure = 5003;
	public static final int WSRegistrationFailure = 5004;
	
	// disambiguation status, 9000-9999
	private static final int StatusBase = 9000;
	/**
	 * NoStatus is zero, outside the 9000 range, so it never satisfies the status range checks.
	 */
	public static final int NoStatus = 0;
	public static final int WSFingerprintSearchNoMatchStatus = 9001;
	public static final int WSTextSearchNoMatchStatus = 9002;
	public static final int WSLyricFragmentSearchNoMatchStatus = 9003;
	public static final int WSAlbumFetchNoMatchStatus = 9004;
	
	// internal members
	private String errMessage;
	private int errCode;
	private int statusCode;
	private GNConfig config;
	
	GNResult(GNConfig inConfig)
	{
		this.errMessage = "";
		this.errCode = NoError;
		this.statusCode = NoStatus;
		// The assert runs only when assertions are enabled, so a null config can otherwise be
		// stored.
		assert inConfig != null;
		this.config = inConfig;
	}

	/**
	 * Copies the config, error code and message; the status code starts again at NoStatus, so a
	 * no-match status is not carried over.
	 */
	GNResult(GNResult inResult)
	{
		this(inResult.config);
		this.setErrCode(inResult.getErrCode());
		this.setErrMessage(inResult.getErrMessage());
	}
	
	public boolean isFailure()
	{
		return this.errCode != NoError;
	}
	
	public String getErrMessage()
	{
		return this.errMessage;
	}
	
	void setErrMessage(String inValue)
	{
		this.errMessage = inValue;
	}
	
	public int getErrCode()
	{
		return this.errCode;
	}
	
	void setErrCode(int inValue)
	{
		this.errCode = inValue;
	}
	
	public int getStatusCode()
	{
		return this.statusCode;
	}
	
	void setStatusCode(int inValue)
	{
		this.statusCode = inValue;
	}
	
	public GNConfig getConfig()
	{
		return this.config;
	}
	
	void setConfig(GNConfig inValue)
	{
		this.config = inValue;
	}
	
	public boolean isAnyFingerprintFailure()
	{
		// The upper bound 4000 is exclusive, so codes 3000 to 3999 match; for example, FPXNotMusic
		// (3003) counts.
		return ( (this.errCode >= FPXFailure) && (this.errCode < 4000) );
	}
	
	public boolean isRecordingFailure()
	{
		return this.errCode == FPXRecordingFailure;
	}

	public boolean isFingerprintingFailure()
	{
		return this.errCode == FPXFingerprintingFailure;
	}
	
	public boolean isAnyWebservicesFailure()
	{
		// Matches codes 5000 to 5999, so a registration failure (5004) also counts as a
		// web-services failure.
		return ( (this.errCode >= WSFailure) && (this.errCode < 6000) );
	}
	
	public boolean isNetworkFailure()
	{
		return this.errCode == WSNetworkFailure;
	}
	
	public boolean isInvalidDataFormatFailure()
	{
		return this.errCode == WSInvalidDataFormatFailure;
	}
	
	// true for the fingerprint, text and lyric fragment search no-match statuses
	public boolean isAnySearchNoMatchStatus()
	{
		// The album fetch status (9004) is above the upper bound, so this returns false for it.
		return ( (this.statusCode >= WSFingerprintSearchNoMatchStatus) && (this.statusCode <= WSLyricFragmentSearchNoMatchStatus) );
	}
	
	public boolean isFingerprintSearchNoMatchStatus()
	{
		return this.statusCode == WSFingerprintSearchNoMatchStatus;
	}
	
	public boolean isTextSearchNoMatchStatus()
	{
		return this.statusCode == WSTextSearchNoMatchStatus;
	}
	
	public boolean isAlbumFetchNoMatchStatus()
	{
		return this.statusCode == WSAlbumFetchNoMatchStatus; 
	}
	
	public boolean isLyricFragmentSearchNoMatchStatus()
	{
		return this.statusCode == WSLyricFragmentSearchNoMatchStatus;
	}
}
