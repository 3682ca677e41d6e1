package com.ixdavan.mmid.MobileSDK;

/**
 * Base of every piece of a web-service query; each one writes itself as XML.
 */
abstract class GNQueryElement
{
	abstract String formatXML();
}
