package com.ixdavan.mmid.MobileSDK;

class GNMIDStreamFingerprintQueryElement extends GNFingerprintQueryElement
{
	
	GNMIDStreamFingerprintQueryElement(String inFingerprintXML) 
	{
		super(inFingerprintXML);
	}
    
    // NOTE:
    // If we decide to use different fingerprint string,
    // we're going to have to construct them from whole xml string.
    // That is, we should not expect to get anything small than whole xml fingerpring string here. For an example,
    //
    //	<FP_BLOCK VERSION="1.1">
    //	      <STREAM START="0" END="34" INTERVAL="40">...</STREAM>
    //	</FP_BLOCK>
    //
    //	This query given
    //
    //	<?xml version="1.0"  encoding="UTF-8" ?><QUERIES><AUTH><CLIENT>YOUR_CLIENT_ID</CLIENT><USER>YOUR_USER_ID</USER></AUTH><QUERY CMD="ALBUM_SEARCH"><MODE>SINGLE_BEST_COVER</MODE><FP_BLOCK VERSION="1.1"><STREAM START="0" END="34" INTERVAL="40">...</STREAM></FP_BLOCK></QUERY></QUERIES>
    //
    //	This is fine.
    //

	@Override
	String formatXML() 
	{
		// Unlike the file variant, the whole fingerprint XML is embedded unchanged inside CDATA,
		// so its markup needs no escaping. It must not itself contain "]]>".
		return "\n<FINGERPRINT ALGORITHM=\"Philips\" VERSION=\"" + "1.1" + "\">\n" + 
				"<DATA MIME_TYPE=\"text/xml\" SUBTYPE=\"AUDIO\" ENCODING=\"CDATA\"><![CDATA[" + getFingerprintXML() + "]]>\n</DATA>\n" +
				"</FINGERPRINT>\n";
	}
}
