package com.ixdavan.mmid.MobileSDK;

//!
//! Base class for query elements that carry fingerprint XML
//!
abstract class GNFingerprintQueryElement extends GNQueryElement
{
	private String fingerprintXML;

	GNFingerprintQueryElement(String inFingerprintXML)
	{
    	// A Java assert only runs when assertions are enabled, so null can get through at runtime.
    	assert(inFingerprintXML!=null);
		fingerprintXML = inFingerprintXML;
    }

	String getFingerprintXML()
	{
		return fingerprintXML;
	}
}
