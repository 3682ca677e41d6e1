package com.ixdavan.mmid.MobileSDK;

/**
 * Holds the bytes that a native call hands back.
 */
class BlobHolder
{
	byte[] blob;
}
