/*
 * Builds the outer QUERIES envelope for web-service requests. It produces either a bare REGISTER
 * query, or an AUTH block with client, user and optional SDK info followed by the XML from the
 * subclass's formatXML. The LANG and SDK_INFO parts are left out when their value is null or
 * empty.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.Build;

abstract class GNQuery extends GNQueryElement
{
	static String formatRegisterQuery(String clientId, String lang)
	{
		// A Java assert runs only when assertions are enabled at runtime; otherwise a null
		// clientId goes into the XML as the text "null".
		assert clientId != null;
		return "\n<QUERIES>\n" + formatLang(lang) + 
				"<QUERY CMD=\"REGISTER\">\n<CLIENT>" + clientId + "</CLIENT>\n" +
				"</QUERY>\n" +
				"</QUERIES>\n";
	}
	
	
	static String formatAuthQuery(String clientId, String userId, String version, String lang, GNQuery inGNQuery)
	{
		String xml = inGNQuery.formatXML();
		return "\n<QUERIES>\n" + formatLang(lang) + 
				"<AUTH>\n<CLIENT>" + clientId + "</CLIENT><USER>" + userId + "</USER>" + formatSdkInfo(version) + "\n</AUTH>\n" +
				xml +
				"</QUERIES>\n";
	}
	
	private static String formatSdkInfo(String version)
	{
		String sdkVerStr = "";
		if (  (version != null) && (version.length() > 0) )
		{
			// With version "2.0" this gives sdk="MC 2.0", then mfg with the device brand and
			// model, then os with "Android" and the release string, all unescaped.
			sdkVerStr = "<SDK_INFO>" + 
					"sdk=\"MC " + version + "\"," + 
					"mfg=\"" + Build.BRAND + " " + Build.MODEL + "\"," +
					"os=\"Android " + Build.VERSION.RELEASE + "\"" +
					"</SDK_INFO>";
		}
		return sdkVerStr;
	}

	private static String formatLang(String lang)
	{
		String langStr = "";
		if (  (lang != null) && (lang.length() > 0) )
		{
			langStr = "<LANG>" + lang + "</LANG>\n";
		}
		return langStr;
	}
}
