package com.ixdavan.mmid.MobileSDK;

/**
 * A unit of work run by GNOperationQueue.
 */
interface GNOperation
{
	void executeOperation();
}
