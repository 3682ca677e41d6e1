/*
 * Produces fingerprint strings through the native stream_core library from a song file via
 * DECODERJNI, from a PCM InputStream or from a GNSampleBuffer, and scores buffers for silence and
 * noise. The PCM paths fill a Fingerprint_info_t with the algorithm and the sample format.
 * calculateFingerPrint or calculateFingerPrintFromStream then runs the native cycle: create a
 * fingerprinter, add samples, read the fingerprint, destroy it. Results come back as a String
 * array, normally {error, fingerprint}, with error read from the one field the calls share, so
 * calls on one instance must not overlap.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * JNI wrapper around the native fingerprinting library.
 */
class FPXJNI
{
    /**
     * Message of the last failure; every fingerprint call resets it to null first and returns it
     * at index 0, so null there means success.
     */
    private String error;
    
    static 
    {
    	try
    	{
    		System.loadLibrary("stream_core");
    	}
    	catch ( UnsatisfiedLinkError ex )
    	{
    		Log.e("JNI", "WARNING: Could not load libstream_core.so");
    	}
    }
    
    /**
     * Callers pass bytes per sample here, not bits: 2 bytes over 1 channel gives 2 and code 1, 2
     * bytes over 2 channels gives 1 and code 2, and anything else gives 0. A channel count of 0
     * throws ArithmeticException.
     */
    private int getEncodingFromPcm( int numChannels, int bitsPerSample )
    {
    	int enc = bitsPerSample / numChannels;
    	if ( enc == 2 )
    		return 1;
    	else if ( enc == 1 )
    		return 2;
    	return 0;
    }
    
    FPXJNI()
    {
    	// Runs native initialization once per instance, before any fingerprinter is created.
    	nativeInitialize();
    }
    
    /**
     * Fingerprints a song file. Returns {error, fingerprint}; on failure only the error is set.
     */
    String[] fingerprintMIDFileFromFile( File srcFile, FPXCallback fpxCallback, GNConfig config )
    {
    	// Each failure below sets error, logs it and falls through to a three-element {error,
    	// null, null} result; only success returns early, with the two-element {null,
    	// fingerprint}.
    	error = null;
    	DECODERJNI decoder = new DECODERJNI();    	
    	String metaData;
    	fpxCallback.fpxDebugMsg("\n<<<<<Decoding " + srcFile.getName() + ">>>>>");
	    
	    if ( srcFile.exists() == false) 
	    {
	        error = "Could not find " + srcFile.getName();
	        fpxCallback.fpxDebugMsg(error);
	        metaData = getError();
	    }
	    else{ 
		    // The decoder chooses by extension only; the file's content is not inspected here.
		    if(decoder.setSource(srcFile.getAbsolutePath()) == false) {
		        error = "Unsupported file format. Please check the file.";
		        fpxCallback.fpxDebugMsg(error);
		        metaData = getError();
		    }
		    else 
		    {
			    String fpxString = decoder.getFingerprint();
			    if ( fpxString == null)  
			    {
			    	// -10 is the one decoder code given its own message; other codes are reported
			    	// by number.
			    	if( decoder.getErrorCode() ==  -10 ){
			    		error = "Not enough audio in input stream.";
			    	}
			    	else {
			    		error = "Cannot generate fingerprint. error:" + decoder.getErrorCode();	
			    	}
			        fpxCallback.fpxDebugMsg( error );
			        metaData = getError();
			    }
			    else
			    {
			    	metaData = getError();
			    	String query = fpxString;
			        String[] meta = {metaData, query};
			        GNAssert.Assert(meta != null, "results is null");
			        return meta;
			    } 
		    }
	    }
		
		String[] meta = {metaData, null, null};
		return meta;
		
    }

    /**
     * Calculates the fingerprint from a pcm stream. Returns {error, fingerprint}.
     */
    String[] fingerprintMIDFileFromPcm( InputStream is, int sampleRate, int numChannels, int bitsPerSample, FPXCallback fpxCallback, GNConfig config )
    {
    	error = null;
    	fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");
    	String query = null;
    	// A null stream skips fingerprinting and returns {null, null}, since error was just reset.
    	if ( is != null )
    	{
    		// fpInfo tells the native fingerprinter which algorithm to run and the PCM layout of
    		// the samples.
    		Fingerprint_info_t fpInfo = new Fingerprint_info_t();
    		fpInfo.alg_name = "GNFPALG_7";
    		fpInfo.alg_version = "1.1";
    		fpInfo.sample_rate = sampleRate;
        	fpInfo.channels = numChannels;
        	fpInfo.encoding = getEncodingFromPcm(numChannels, bitsPerSample);
    	    query = calculateFingerPrintFromStream(is, fpxCallback, config, fpInfo);  
    	}
    	String metaData = getError();
        String[] meta = {metaData, query};
        return meta;
    }
    
    /**
     * Calculates the fingerprint from a pcm sample buffer. Returns {error, fingerprint}.
     */
    String[] fingerprintMIDFileFromPcm( GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig config )
    {
    	error = null;
    	fpxCallback.fpxDebugMsg("Reading pcm stream");
    	String query = null;
    	String metaData;

    	byte[] sampleBuffer = gnSampleBuffer.samples;    	
    	// getBytesPerSample gives bytes, so the minimum below is in bytes: 20 s of 44100 Hz audio
    	// at 2 bytes needs 1,764,000. The channel count is not a factor.
    	int bitsPerSample   = gnSampleBuffer.getBytesPerSample();
		int sampleRate      = gnSampleBuffer.getSampleRate();
		int numChannels     = gnSampleBuffer.getNumChannels();
		double numSeconds = 20.0;
		int requiredNumberBytes = (int) (numSeconds * sampleRate * bitsPerSample);
		if ( sampleBuffer.length < requiredNumberBytes ) {
        	error = "Not enough audio in input stream.  Need at least " + requiredNumberBytes + " bytes of pcm samples, got " + sampleBuffer.length + " bytes";	    	
			fpxCallback.fpxDebugMsg(error);
	        String[] meta = {getError(), query};
	        return meta;
		}

    	if ( sampleBuffer != null )
    	{
    		Fingerprint_info_t fpInfo = new Fingerprint_info_t();
    		fpInfo.alg_name = "GNFPALG_7";
    		fpInfo.alg_version = "1.1";
    		fpInfo.sample_rate = sampleRate;
        	fpInfo.channels = numChannels;
        	fpInfo.encoding = getEncodingFromPcm(numChannels, bitsPerSample);
    	    query = calculateFingerPrint(sampleBuffer, fpxCallback, config, fpInfo);  
    	}
    	metaData = getError();
        String[] meta = {metaData, query};
        return meta;
    }

    /**
     * Calculates the stream fingerprint from a pcm sample buffer. Returns {error, fingerprint}.
     */
    String[] fingerprintMIDStreamFromPcm( GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig config )
    {
    	error = null;
    	fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");
    	String query = null;
    	String metaData;

    	byte[] sampleBuffer = gnSampleBuffer.samples;
    	int bitsPerSample   = gnSampleBuffer.getBytesPerSample();
		int sampleRate      = gnSampleBuffer.getSampleRate();
		int numChannels     = gnSampleBuffer.getNumChannels();
		    	
		// The property sets the minimum length: 3.5 s at 1, rising in 3-second steps to 12.5 s at
		// 4, and 15.5 s for any other value. A missing or non-numeric value throws
		// NumberFormatException.
		int requiredFingerprintBlockExtensionsValue = Integer.valueOf(config.getProperty("requiredFingerprintBlock"));
		double numSeconds;
		switch (requiredFingerprintBlockExtensionsValue) {
			case 1:
				numSeconds = 3.5;
				break;
			case 2:
				numSeconds = 6.5;
				break;
			case 3:
				numSeconds = 9.5;
				break;
			case 4:
				numSeconds = 12.5;
				break;
			default:
				numSeconds = 15.5;
				break;
		}

		// Example: value 2 at 16000 Hz and 2 bytes per sample needs 6.5 × 16000 × 2 = 208,000
		// bytes; the cast drops any fraction.
		int requiredNumberBytes = (int) (numSeconds * sampleRate * bitsPerSample);
		if ( sampleBuffer.length < requiredNumberBytes ) {
        	error = "Not enough audio in input stream.  Need at least " + requiredNumberBytes + " bytes of pcm samples, got " + sampleBuffer.length + " bytes";	    	
        	fpxCallback.fpxDebugMsg(error);
	        String[] meta = {getError(), query};
	        return meta;
		}

		// The cap equals the largest minimum, so a buffer that passed the check is never cut below
		// what was required.
		int maxNumBytes = (int) (15.5 * sampleRate * bitsPerSample);
		if (sampleBuffer.length > maxNumBytes) {
			// Truncate to the first 15.5 seconds.
			byte[] tmpBuf = new byte[maxNumBytes];
			System.arraycopy(sampleBuffer, 0, tmpBuf, 0, maxNumBytes);
			sampleBuffer = tmpBuf;
		}
		
		Fingerprint_info_t fpInfo = new Fingerprint_info_t();
		// This path uses a different algorithm name from the two file paths.
		fpInfo.alg_name = "GNFPALG_1";
		fpInfo.alg_version = "1.1";
    	fpInfo.channels = numChannels;
    	fpInfo.encoding = getEncodingFromPcm(numChannels, bitsPerSample);
    	fpInfo.sample_rate = sampleRate;

    	if ( sampleBuffer != null )
    	{
    	    query = calculateFingerPrint(sampleBuffer, fpxCallback, config, fpInfo);  
    	}
    	metaData = getError();
        String[] meta = {metaData, query};
        return meta;
    }
    
    /**
     * Calculates the noise and silence levels. Returns {error, null} when the audio is too silent or too noisy,
     * otherwise {null, classification xml}.
     */
    String[] classifyMIDStreamFromPcm( GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig config )
    {
    	byte[] sampleBuffer = gnSampleBuffer.samples;
    	// Both levels come from native analysis of the whole buffer; loudness becomes a silence
    	// score of 999 minus loudness, floored at 0, so a loudness of 30 gives 969.
    	int noiseLevel =  nativeGetNoiseLevel(sampleBuffer, sampleBuffer.length, gnSampleBuffer.sampleRate,gnSampleBuffer.numChannels);
    	int loudnessLevel =  nativeGetLoudnessLevel(sampleBuffer, sampleBuffer.length, gnSampleBuffer.sampleRate,gnSampleBuffer.numChannels);
    	int silenceLevel = (loudnessLevel > 999) ? 0 : (999 - loudnessLevel);

        // Silence is checked first, so audio that is both silent and noisy is reported as silent;
        // each check can be turned off by its config flag. A loudness of 49 or more keeps silence
        // at 950 or below and passes.
        if ( (( config.getBooleanProperty("silenceDetectionOverridden") ) != true ) && ( silenceLevel > 950 ) )
        {
        	Log.e("Detected Silence",Integer.toString(silenceLevel));
			String metaData = "It is too silent.";
			String[] meta = { metaData, null };
			return meta;
        
		}
        
		else if( (( config.getBooleanProperty("noiseDetectionOverridden") ) == false ) && ( noiseLevel > 90 ) )
		{
            Log.e("Detected Noise",Integer.toString(noiseLevel));
			String metaData = "It is too noisy.";
			String[] meta = { metaData, null };
			return meta;
		}

        // On success the roles flip: index 0 is null and index 1 holds the XML with both scores.
        String metaData = "<CLASSIFIER VERSION=\"1.0\">\n";
        metaData += "\t<CLASSIFICATION TYPE=\"Silence\" APPLY=\"True\">"+Integer.toString(silenceLevel)+"</CLASSIFICATION>\n";
        metaData += "\t<CLASSIFICATION TYPE=\"Noise\" APPLY=\"True\">"+Integer.toString(noiseLevel)+"</CLASSIFICATION>\n";
        metaData += "  </CLASSIFIER>\n  ";        
        String[] meta = { null, metaData };
        return meta;
        
    }
    
    private String calculateFingerPrintFromStream( InputStream is, FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fpInfo )
    {
    	long then = System.currentTimeMillis();
    	fpxCallback.fpxDebugMsg(nativeGetVersion());
    	
    	String fpxString = null;
    	BlobHolder blobHolderFpx = new BlobHolder();
		// On success blobHolderFpx.blob holds the native fingerprinter handle, which every later
		// native call takes; each path below frees it exactly once with
		// nativeDestroyFingerprinter, and nothing is freed when creation fails.
		int err = nativeCreateFingerprinter(fpInfo, blobHolderFpx);
		if(err != 0) 
		{
			error = "An error occurred while creating the native fingerprinter. Please check the audio format.";
			fpxCallback.fpxDebugMsg(error);
		}
		else 
		{
			boolean alreadyFoundFingerprint = false;
			try {
				byte [] tmpBuf = new byte[4096];
				int count = 0;
				// Feeds 4096-byte chunks until either the native side returns true, which the code
				// takes as enough audio for a fingerprint, or the stream ends.
				while ( (count = is.read(tmpBuf, 0, 4096)) > 0 ) {
					alreadyFoundFingerprint = nativeAddSamples( blobHolderFpx.blob, tmpBuf, count);
					if (alreadyFoundFingerprint)
						break;
				}
			}
			catch (IOException ex) {
			}
			
		    // A read error ends feeding like end of stream, so unless a fingerprint was already
		    // ready it is reported as too little audio.
		    if( alreadyFoundFingerprint == false )
		    {
		    	nativeDestroyFingerprinter(blobHolderFpx.blob);
		    	error = "Not enough audio in input stream.";
		    	fpxCallback.fpxDebugMsg(error);
		    }
		    else 
		    {
		    	BlobHolder blobHolderFpxString = new BlobHolder();
		    	// Reads the finished fingerprint into a second holder before the handle is
		    	// destroyed.
		    	err = nativeGetFingerprint(blobHolderFpx.blob, blobHolderFpxString );
				if ( err != 0) 
				{
					nativeDestroyFingerprinter(blobHolderFpx.blob);
			        error = "An error occurred while getting the fingerprint from the native fpx.";
			        fpxCallback.fpxDebugMsg(error);
			    }
				else {
					fpxString = new String(blobHolderFpxString.blob); 
			        fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
			        fpxCallback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - then));
			        nativeDestroyFingerprinter(blobHolderFpx.blob);
				}
		    }
	    }
		
    	return fpxString;
    }

    
    /*
     * Uses the native FPX library to fingerprint the given samples.
     */
    private String calculateFingerPrint( byte[] sampleBuffer, FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fpInfo )
    {
    	String fpxString = null;
    	long then = System.currentTimeMillis();

    	fpxCallback.fpxDebugMsg(nativeGetVersion());
    	
    	BlobHolder blobHolderFpx = new BlobHolder();
		int err = nativeCreateFingerprinter(fpInfo, blobHolderFpx);
		if(err != 0) 
		{
			error = "An error occurred while creating the native fingerprinter.";
			fpxCallback.fpxDebugMsg(error);
		}
		else 
		{
			// Unlike the stream path, all samples go in one call, so false here is reported as an
			// add failure rather than as too little audio.
			boolean alreadyFoundFingerprint = nativeAddSamples(blobHolderFpx.blob, sampleBuffer, sampleBuffer.length );
		    if( alreadyFoundFingerprint == false )
		    {
		    	nativeDestroyFingerprinter(blobHolderFpx.blob);
		    	error = "An error occurred while adding samples to the native fpx.";
		    	fpxCallback.fpxDebugMsg(error);
		    }
		    else 
		    {
		    	BlobHolder blobHolderFpxString = new BlobHolder();
		    	err = nativeGetFingerprint(blobHolderFpx.blob, blobHolderFpxString );
				if ( err != 0) 
				{
					nativeDestroyFingerprinter(blobHolderFpx.blob);
			        error = "An error occurred while getting the fingerprint from the native fpx.";
			        fpxCallback.fpxDebugMsg(error);
			    }
				else {
					fpxString = new String(blobHolderFpxString.blob); 
			        fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
			        fpxCallback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - then));
			        nativeDestroyFingerprinter(blobHolderFpx.blob);
				}
		    }
	    }
		
    	return fpxString;
    }
    
    /**
     * Returns the last message set by a fingerprint call on this instance, or null.
     */
    public String getError()
    {
    	return error;
    }
    
    public native String nativeGetVersion();
    
    public native int nativeInitialize();

    public native void nativeShutdown();

    /**
     * Stores the handle bytes in fingerprinter.blob for the add, get and destroy calls.
     */
    public native int nativeCreateFingerprinter(Fingerprint_info_t info, BlobHolder fingerprinter );

    public native int nativeGetFingerprint( byte[] fingerprinter, BlobHolder fpx );

    public native void nativeDestroyFingerprinter(byte[] fingerprinter);

    /**
     * Both callers pass a byte count as numSamples.
     */
    public native boolean nativeAddSamples( byte[] fingerprinter, byte[] samples, int numSamples);
    
    public native int nativeGetNoiseLevel( byte[] decodedAudio, int numSamples, int sampleRate, int numChannels);
    public native int nativeGetLoudnessLevel( byte[] decodedAudio, int numSamples, int sampleRate, int numChannels);
	
}
