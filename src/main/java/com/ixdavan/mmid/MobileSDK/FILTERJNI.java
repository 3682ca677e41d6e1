/*
 * Loads libfilter and passes a PCM byte buffer, with its length, channel count and sample rate,
 * straight to the native preprocess routine, returning its code.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class FILTERJNI 
{
	static
	{
	    try
	    {
    		System.loadLibrary("filter");			
		}
		catch (UnsatisfiedLinkError ex)
		{
			Log.e("JNI", "WARNING: Could not load libfilter.so");
		}
	}
	
	public FILTERJNI()
	{
	}
	
	public int  preprocess(byte[] samples, int length, int channel, int sampleRate)
	{
		return nativePreprocess(samples, length, channel, sampleRate);
	}
	public native int  nativePreprocess(byte[] samples, int length, int channel, int sampleRate);
}
