package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a fingerprint operation, on the main thread.
 */
public interface GNFingerprintResultReady
{
	void GNResultReady(GNFingerprintResult result);
}
