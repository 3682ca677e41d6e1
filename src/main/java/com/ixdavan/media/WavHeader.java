package com.ixdavan.media;

/**
 * The fields of a WAV file's header, as WavHeaderReader reads them.
 */
public class WavHeader {
	public int format;
	public int encoding;
	public int channels;
	public int sampleRate;
	public int byteRate;
	public int bytesPerSample;
	public int bitsPerSample;
	public int headerLength;
}
