/*
 * Wraps a fingerprint as a Cantametrix FINGERPRINT element whose DATA holds only the trimmed text
 * inside the first FP_BLOCK element of the fingerprint XML.
 */
package com.ixdavan.mmid.MobileSDK;

class GNMIDFileFingerprintQueryElement extends GNFingerprintQueryElement
{
	
	GNMIDFileFingerprintQueryElement(String inFingerprintXML) 
	{
		super(inFingerprintXML);
	}
    
	// see GNMIDStreamFingerprintQueryElement
	private String extractCantametrixFingerprint(String fpXml)
	{
		String fp = null;
		
		int start = fpXml.indexOf("<FP_BLOCK ");
		if (start > -1)
		{
			// Skips past the end of the opening tag so its attributes are left out; for `<FP_BLOCK
			// VERSION="1.1"> abc </FP_BLOCK>` the result is "abc".
			start = fpXml.indexOf(">", start) + 1;
			int end = fpXml.indexOf("</FP_BLOCK>", start);
			fp = fpXml.substring(start, end).trim();
		}
		
		return fp;
	}
	
	@Override
	String formatXML()
	{
		return "\n<FINGERPRINT ALGORITHM=\"Cantametrix\" VERSION=\"" + "1.1" + "\">\n" + 
				"<DATA>" + extractCantametrixFingerprint(getFingerprintXML()) + "</DATA>\n" +
				"</FINGERPRINT>\n";
	}
}
