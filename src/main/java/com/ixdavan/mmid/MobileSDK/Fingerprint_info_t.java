package com.ixdavan.mmid.MobileSDK;

/**
 * Describes the audio given to the native fingerprinter.
 */
class Fingerprint_info_t
{
	String alg_name;
	String alg_version;
	int sample_rate;
	int channels;
	int encoding;
}
