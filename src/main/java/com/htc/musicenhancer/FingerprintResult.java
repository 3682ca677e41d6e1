/*
 * A result holder that GenerateFingerprint passes to its listener: a state code plus fingerprint
 * data, which only the success path fills in.
 */
package com.htc.musicenhancer;

public class FingerprintResult {
	final static int STATE_SUCCESS 				= 0;
	final static int STATE_UNSUPPORTED_FORMAT 	= 1;
	final static int STATE_TRACK_LENGTH_TOO_SMALL	= 2;
	final static int STATE_NO_TRACK				= 5;
	final static int STATE_UNKNOWN_ALBUM		= 3;
	final static int STATE_UNKNOWN_ERROR		= 4;
	
	/**
	 * A new result reports STATE_SUCCESS until setState changes it.
	 */
	private int mState = STATE_SUCCESS;
	private String mFingerprintData = null;
		
	void setState(int state) {
		mState = state;
	}
	
	int getState() {
		return mState;
	}
	
	void setFingerprintData(String data) {
		mFingerprintData = data;
	}
	
	String getFingerprintData() {
		return mFingerprintData;
	}
	
}
