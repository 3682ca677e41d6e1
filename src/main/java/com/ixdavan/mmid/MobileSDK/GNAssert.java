package com.ixdavan.mmid.MobileSDK;

/**
 * Throws a RuntimeException when a condition does not hold.
 */
class GNAssert {

	/**
	 * Always checked, whatever the JVM assertion setting. A failure throws an unchecked
	 * RuntimeException carrying msg.
	 */
	public static void Assert( boolean condition, String msg) {
		if( ! condition)
			throw new RuntimeException(msg);
	}

}
