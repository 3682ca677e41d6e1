package com.ixdavan.mmid.MobileSDK;

/**
 * Describes the state of the MusicID library at a specific point in time.
 */
public enum GNStatusEnum {

	/**
	 * This is the state when no listening/processing is being done.
	 */
	IDLE,				
	/**
	 * This is the state when the microphone is being recorded.
	 */
	RECORDING,			
	/**
	 * This is the state when a fingerprint is being generated.
	 */
	FINGERPRINTING,		
	/**
	 * This is the state when communicating with a back-end Web Services Provider.
	 */
	WEBSERVICES			
}
