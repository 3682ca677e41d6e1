/*
 * Converts a service status string into an enum value. Only "OK", "ERROR" and "NO_MATCH" are
 * accepted, matched case-sensitively; any other string, such as "ok", throws a RuntimeException.
 */
package com.ixdavan.mmid.MobileSDK;

class GNResponse 
{
	enum GNResponseStatus
	{
		OK,
		ERROR,
		NO_MATCH
	}

	private GNResponseStatus status;
	
	GNResponse(String inStatus)
	{
		if (inStatus.equals("OK"))
			this.status = GNResponseStatus.OK;
		else if (inStatus.equals("ERROR"))
			this.status = GNResponseStatus.ERROR;
		else if (inStatus.equals("NO_MATCH"))
			this.status = GNResponseStatus.NO_MATCH;
		else
			throw new RuntimeException("unmatched status: " + inStatus);
	}
	
	GNResponseStatus getStatus() 
	{
		return this.status;
	}
}
