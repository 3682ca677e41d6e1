/*
 * Picks a decoder by file extension and asks the matching native routine in libdec to decode the
 * file and fill a BlobHolder with its fingerprint. setSource must run before getFingerprint, and
 * the last native return code is kept for getErrorCode.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class DECODERJNI 
{
	private static final int SRC_WAV = 0;
	private static final int SRC_MP3 = 1;
	private static final int SRC_AAC = 2;
	private static final int SRC_UNKNOWN = -1;

	private String filePath = null;
	private int fileType = SRC_UNKNOWN;		
	private int error = 0;

	static
	{
	    try
	    {
			// A failed load is only logged; the native methods then throw UnsatisfiedLinkError
			// when called.
			System.loadLibrary("dec");
		}
		catch (UnsatisfiedLinkError ex)
		{
			Log.e("JNI", "WARNING: Could not load libdec.so");
		}
	}
	
	/*
	fingerprinting does not currently support media streaming.
	it currently only supports media access
	this method takes a music file path and determines if it is supported. 
	*/
	public boolean setSource(String filePath)
	{
		this.filePath = filePath;
		setFileType(filePath);
		return fileType != SRC_UNKNOWN;
	}
	
	private void setFileType(String filePath)
	{
		// Matching is case-sensitive, so a path ending in .MP3 is reported as unsupported.
		if( filePath.endsWith(".mp3") )
		{
			fileType = SRC_MP3;
		}
		else if(filePath.endsWith(".mp4") || filePath.endsWith(".m4a") || filePath.endsWith(".3gp")) 
		{
			fileType = SRC_AAC;
		}
		else if(filePath.endsWith(".wav"))
		{
			fileType = SRC_WAV;
		}
		else
			fileType = SRC_UNKNOWN;
	}
	
	public String getFingerprint()
	{
		BlobHolder blobHolder = new BlobHolder();
		// An unknown type calls no native code and leaves error as the previous call set it, which
		// is 0 on a fresh instance.
		switch(fileType)
		{
			case SRC_WAV:
				error = nativeGetFingerprintFromWAV(filePath, blobHolder);
				break;
			case SRC_MP3:
				error = nativeGetFingerprintFromMP3(filePath, blobHolder);
				break;
			case SRC_AAC:
				error = nativeGetFingerprintFromAAC(filePath, blobHolder);
				break;
			default:
				break;
		}
		return error == 0 ? new String(blobHolder.blob) : null;		
	}

	public int getErrorCode()
	{
		return error;
	}
	
	public native int nativeGetFingerprintFromAAC(String filename, Object blobHolder);
	public native int nativeGetFingerprintFromWAV(String filename, Object blobHolder);	
	public native int nativeGetFingerprintFromMP3(String filename, Object blobHolder);
}
