/*
 * Registers the client with the web service and captures the user id it returns. formatXML builds
 * a REGISTER query from clientId and lang. doPost sends it with a blocking post that calls back
 * into postResult, which records HTTP failures or parses the reply into this handler's own
 * GNResult. The user id stays in memory until saveUserId writes it to config. saveUserId asserts
 * the id is present, so it only works after a non-ERROR reply.
 */
package com.ixdavan.mmid.MobileSDK;

import org.w3c.dom.Node;

class GNRegistrationPostHandler implements GNPostHandler
{
	private FPXCallback callback;
	private GNConfig config;
	private String resultData;
	private int httpStatusCode;
	private String userId;
	private GNResult result;
	
	GNRegistrationPostHandler(GNConfig inConfig, FPXCallback inCallback)
	{		
		this.config = inConfig;	
		this.httpStatusCode = -1;
		this.userId = null;
		// Each handler gets its own result, which getResult hands to whoever runs the
		// registration.
		this.result = new GNResult(inConfig);
		this.callback = inCallback;
	}
	
	String getResultData()
	{
		return resultData;
	}
	
	public String formatXML() 
	{
		String clientId = config.getProperty("clientId");
		String lang = config.getProperty("lang");
		String queryXML = GNQuery.formatRegisterQuery(clientId, lang);
		return queryXML;
	}
	
	public void doPost(String queryXML) 
	{
		FpxWebService myService = new FpxWebService(queryXML, true, config, this, callback);
		myService.setTimerAndWebservicesBlockingPost(60);
		myService.webservicesBlockingPost();
		myService.cancelTimer();
	}
	
	public void postResult(String resultData, int httpStatusCode, String errorMessage) 
	{
		this.resultData = resultData;
		this.httpStatusCode = httpStatusCode;
		// 408 = timeout
		if (this.httpStatusCode == 408)
		{
			result.setErrCode(GNResult.WSNetworkFailure);
			result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
		}
		else if (this.httpStatusCode != 200)
		{
			result.setErrCode(GNResult.WSFailure);
			result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
		}
		else
		{
			GNAssert.Assert(resultData != null, "resultData is null");
			Node rootNode = GNDOM.parseDOM(resultData);
			if ( rootNode == null )
			{
				result.setErrCode(GNResult.WSInvalidDataFormatFailure);
				result.setErrMessage("webservices xml can't be parsed");
			}
			else
			{
				parseRegisterResponses(rootNode);
			}
		}
	}
	
	private void parseRegisterResponses(Node responsesNode) 
	{
		Object[] results = GNDOM.parseResponse(responsesNode);
		String status = (String)results[0];
		String errorMsgStr = (String)results[1];
		Node responseNode = (Node)results[2];
		
		if (status.equals("ERROR"))
		{
			// An exact match on the server's message text marks an invalid client id; any other
			// wording falls through to the generic WSFailure.
			if (errorMsgStr.equals("Missing or bad CLIENT information."))
			{
				result.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
				result.setErrMessage("Invalid clientId");
			}
			else
			{
				result.setErrCode(GNResult.WSFailure);
				result.setErrMessage("webservices registration error: " + errorMsgStr);
			}
		}
		else
		{
			// Any status other than ERROR, including NO_MATCH, reads the USER child as the user
			// id.
			String userId = GNDOM.singleChildNodeValue(responseNode, "USER");
			this.userId = userId;
		}
	}
	
	void saveUserId()
	{
		// userId is null unless a reply with a non-ERROR status was parsed.
		GNAssert.Assert( this.userId != null, "invalid userID");
		config.setUserId(this.userId);
	}
	
	GNResult getResult() 
	{
		return this.result;
	}
	
	GNConfig getConfig() 
	{
		return this.config;
	}
}
