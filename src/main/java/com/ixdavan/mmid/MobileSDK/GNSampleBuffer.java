package com.ixdavan.mmid.MobileSDK;

/**
 * Holds raw PCM bytes with their format. The samples array is stored as given, not copied.
 */
public class GNSampleBuffer 
{
	byte[] samples;
	int bytesPerSample;
	int numChannels;
	int sampleRate;

	// We require that the number of channels and bytes per sample have one of the allowed combinations resulting in 16 bit samples. 1 channel x 2 bytes per sample, and 2 channels x 2 bytes per channel
	public GNSampleBuffer(byte[] inSamples, int inBytesPerSample, int inNumChannels, int inSampleRate)
	{
		samples = inSamples;
		bytesPerSample = inBytesPerSample;
		numChannels = inNumChannels;
		GNAssert.Assert(numChannels == 1 || numChannels == 2, "numChannels must be 1 or 2");
		GNAssert.Assert( (bytesPerSample == 2 && numChannels == 1) || bytesPerSample == 4, "16-bit PCM is required");
		// Only these eight rates pass. Any other rate fails the assert before sampleRate is set.
		switch (inSampleRate) 
		{
			case 8000:
			case 11025:
			case 16000:
			case 22050:
			case 24000:
			case 32000:
			case 44100:
			case 48000:
				break;
			default:
				GNAssert.Assert(false, "unsupperted sample rate: " + inSampleRate);
		}
		sampleRate = inSampleRate;
	}
	
	// Make the bytes per sample = 2 * number of channels
	public GNSampleBuffer(byte[] inSamples, int inNumChannels, int inSampleRate)
    { 
        // bytesPerSample counts one frame across all channels, so mono gives 2 and stereo gives 4.
        this(inSamples, inNumChannels * 2, inNumChannels, inSampleRate); 
    }
	
	public byte[] getSamples() 
	{ 
		return this.samples; 
	}
	
	public int getNumChannels() 
	{ 
		return this.numChannels; 
	}
	
	public int getSampleRate() 
	{ 
		return this.sampleRate; 
	}
	
	int getBytesPerSample()
	{
		return bytesPerSample;
	}
}
