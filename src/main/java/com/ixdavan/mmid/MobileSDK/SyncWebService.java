/*
 * Makes blocking HTTP GET calls and returns the body either as text or as raw bytes. Each call
 * builds its own client with a 40-second connect timeout and a 60-second read timeout, and shuts
 * it down afterwards. Both methods return null for any non-200 status, a response with no body, or
 * any exception, and the exception is only printed.
 */
package com.ixdavan.mmid.MobileSDK;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/*
*  SyncWebService.java
*  Synchronous web queries.
*/

class SyncWebService
{
	SyncWebService()
	{
	}


	String getStringFromHttpGetURL(String urlS)
	{
		String responseStr = null;
		HttpClient httpClient = null;

		try
		{
			HttpGet httpGet = new HttpGet(urlS);

			BasicHttpParams httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds. The socket timeout limits the wait between incoming
			// data, not the whole download.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			// A new client is built on every call, so no connection is reused between calls, and
			// it is shut down at the end, which closes its connection whatever was read.
			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse httpResponse = httpClient.execute(httpGet);

			// Only 200 counts as success. Any other status leaves the result null even if the
			// response has a body.
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null)
				{
					// The charset declared in the response's Content-Type is used, with UTF8 as
					// the fallback when none is given.
					responseStr = EntityUtils.toString(entity, "UTF8");
				}

			}
		}
		catch (Exception e)
		{
			// Timeouts, unknown hosts and malformed URLs all end here, and the method returns
			// null.
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		return responseStr;
	}


	/**
	 * Same request flow as getStringFromHttpGetURL, but the body is returned as bytes without any
	 * decoding.
	 */
	byte [] getDataFromHttpGetURL(String urlS)
	{
		byte [] responseData = null;
		HttpClient httpClient = null;

		try
		{
			HttpGet httpGet = new HttpGet(urlS);

			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse httpResponse = httpClient.execute(httpGet);

			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null)
				{
					responseData = EntityUtils.toByteArray(entity);
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		return responseData;
	}


}
