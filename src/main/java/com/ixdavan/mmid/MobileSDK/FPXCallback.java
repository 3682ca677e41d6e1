package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the debug messages and status updates of fingerprinting and web calls.
 */
interface FPXCallback
{
	void fpxDebugMsg(String msg);

	void fpxStatusUpdate(GNStatusEnum status, String msg, int percentDone);
}
