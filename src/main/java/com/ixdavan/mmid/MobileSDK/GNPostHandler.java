package com.ixdavan.mmid.MobileSDK;

/**
 * One web-service call: formats its query, posts it and takes the answer.
 */
interface GNPostHandler
{
	String formatXML();

	void doPost(String queryXML);

	void postResult(String resultData, int httpStatusCode, String errorMessage);
}
