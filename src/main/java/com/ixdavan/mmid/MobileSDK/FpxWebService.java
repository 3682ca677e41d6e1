/*
 * Sends an XML query to the configured web service by HTTP POST and reports the body, status code
 * and error message through GNPostHandler.postResult. webservicesBlockingPost does the work on the
 * caller's thread: it checks connectivity and registration, builds the URL from config, posts,
 * inflates a gzip reply and logs through FPXCallback. As a TimerTask, the same object can be
 * scheduled on its own Timer to report a timeout. The handler can therefore be called by both
 * paths unless the timer is cancelled.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class FpxWebService extends TimerTask {
	String postData;
	boolean verifyXML;
	GNConfig config;
	GNPostHandler postHandler;
	FPXCallback fpxCallback;
	/**
	 * Owned by this instance; once cancelled by run, cancelTimer or the registration failure, it
	 * accepts no more tasks.
	 */
	Timer timer;

	FpxWebService(String postData, boolean verifyXML, GNConfig config, GNPostHandler postHandler, FPXCallback fpxCallback)
	{
		this.postData = postData;
		this.verifyXML = verifyXML;
		this.config = config;
		this.postHandler = postHandler;
		this.fpxCallback = fpxCallback;
		this.timer = new Timer();
	}

	/**
	 * Masks the client and user IDs in the given data so that it can be logged.
	 */
	String getClassifiedPostData(String postData)
	{
		String classifiedPostData = "";
		
		// A null input gives an empty string rather than null.
		if( postData == null )
			return "";
		else
			classifiedPostData = postData;
		
		// Keeps the text before the first dash inside CLIENT and masks from that dash up to the
		// closing tag, wherever that text occurs, so a CLIENT value 12-ab becomes 12- followed by
		// 32 X's.
		int clientStartIndex = postData.indexOf("<CLIENT>");
		if(clientStartIndex > -1) {
			int uidStartIndex = postData.indexOf("-", clientStartIndex);
			int uidEndIndex = -1;
			if(uidStartIndex > -1) {
				uidEndIndex = postData.indexOf("</CLIENT>", uidStartIndex);
			}
			if(uidEndIndex > -1) {
				String strToRemove = postData.substring(uidStartIndex, uidEndIndex);
				classifiedPostData = classifiedPostData.replaceAll(strToRemove, "-XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			}
		}
		
		// USER is searched in the already masked text, so its indexes match the string being
		// edited.
		clientStartIndex = classifiedPostData.indexOf("<USER>");
		if(clientStartIndex > -1) {
			int uidStartIndex = classifiedPostData.indexOf("-", clientStartIndex);
			int uidEndIndex = -1;
			if(uidStartIndex > -1) {
				uidEndIndex = classifiedPostData.indexOf("</USER>", uidStartIndex);
			}
			if(uidEndIndex > -1) {
				String strToRemove = classifiedPostData.substring(uidStartIndex, uidEndIndex);
				classifiedPostData = classifiedPostData.replaceAll(strToRemove, "-XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			}
		}
		
		return classifiedPostData;
	}

	void webservicesBlockingPost()
	{
		long then = System.currentTimeMillis();
		String metaData = null;
		String errorMessage = "";
		int httpStatusCode = 500;
		try {
			// No connection, or a SecurityException, ends the call with a 408 result; any other
			// exception here is logged and the request still goes ahead.
			if (!config.isNetworkConnected()) {
				metaData = null;
				httpStatusCode = 408;
				errorMessage = "This device is not connected to the Internet.";
				postHandler.postResult(metaData, httpStatusCode, errorMessage);
				return;
			}
		}
		catch (SecurityException ex) {
			errorMessage = "Security exception occurred. Please check the AndroidManifest.xml";
			httpStatusCode = 408;
			if (fpxCallback != null) {
				fpxCallback.fpxDebugMsg(errorMessage + GNOperations.stackTraceToString(ex));
			}
			postHandler.postResult(metaData, httpStatusCode, errorMessage);
			return;
		}
		catch (Exception ex) {
			httpStatusCode = 500;
			errorMessage = "Unexpected network error while connecting to webservices";
			if (fpxCallback != null) {
				fpxCallback.fpxDebugMsg(errorMessage + GNOperations.stackTraceToString(ex));
			}
		}

		// Missing registration sends a 500 result and cancels the timer, so the timeout cannot
		// post a second result.
		if ( config.isRegisterNeeded() )
		{
	    	httpStatusCode = 500;
	    	errorMessage = "Can't find registration information.";
	    	metaData = null;
	        postHandler.postResult(metaData, httpStatusCode, errorMessage );
			timer.cancel();
		}
		else
		{
			if( fpxCallback != null )
			{
				if( config.getBooleanProperty("debugEnabled") ) {
					fpxCallback.fpxDebugMsg("\n<<<<<query webservices>>>>>" + getClassifiedPostData(postData));
				}
				else {
					fpxCallback.fpxDebugMsg("\n<<<<<query webservices>>>>>" + postData);
				}
			}

			HttpClient httpClient = null;
			try {
				String httpScheme = "http";
				if (config.getBooleanProperty("webservices.httpsEnabled")) {
					httpScheme = "https";
				}

				String hostName = config.getProtectedProperty("webservices.hostname");
				String path = config.getProtectedProperty("webservices.path");
				// Host and path are joined with no separator, so the path value carries its own
				// leading slash.
				String webservicesUrl = String.format("%s://%s%s", httpScheme, hostName, path);

				if (fpxCallback != null) {
					fpxCallback.fpxDebugMsg("\nwebservices url: " + webservicesUrl);
				}

		    	// In milliseconds: 60 s to wait for data and 40 s to connect.
		    	int soTimeout 			= 1000 * 60;
		    	int connectionTimeout 	= 1000 * 40;
		        HttpPost httppost 		= new HttpPost(webservicesUrl);
				httppost.addHeader      ("Content-Type", "text/xml");
		        httppost.setEntity      (new StringEntity(postData, "UTF-8"));
		        // Gzip is only requested; the response is inflated below only when it is labelled
		        // gzip.
		        httppost.addHeader      ("Accept-Encoding", "gzip");

		    	BasicHttpParams params = new BasicHttpParams();
		    	HttpConnectionParams.setConnectionTimeout   (params, connectionTimeout);
		    	HttpConnectionParams.setSoTimeout           (params, soTimeout);
		    	
		    	httpClient = new DefaultHttpClient(params);
		        HttpResponse httpResponse = httpClient.execute(httppost);

		    	// The status is taken before the body is read, so a failure while reading keeps
		    	// the real status with a null body, while a failure before execute leaves 500.
		    	httpStatusCode = httpResponse.getStatusLine().getStatusCode();
		        HttpEntity responseEntity = httpResponse.getEntity();
		        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
		        {
		            InputStream instream = responseEntity.getContent();
		            GZIPInputStream gzstream = new GZIPInputStream(instream);
		            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		    		byte [] tmpBuf = new byte[4096];
		    		int count = 0;
		    		while ( (count = gzstream.read(tmpBuf, 0, 4096)) != -1 ) {
		    			baos.write(tmpBuf, 0, count);
		    		}
		    		gzstream.close();
		    		baos.close();
		    		byte [] responseBytes = baos.toByteArray();
		    		metaData = new String(responseBytes, "UTF8");
		        }
		        else {
		        	// UTF8 applies when the entity names no charset.
		        	metaData = EntityUtils.toString(responseEntity, "UTF8");
		        }
			}
			catch(SocketTimeoutException ex) {
				errorMessage = "Socket timeout error while connecting to webservices";
				if (fpxCallback != null) {
					fpxCallback.fpxDebugMsg(errorMessage + GNOperations.stackTraceToString(ex));
				}
			}
			catch (IOException ex) {
				errorMessage = "IO exception while connecting to webservices";
				if (fpxCallback != null) {
					fpxCallback.fpxDebugMsg(errorMessage + GNOperations.stackTraceToString(ex));
				}
			}
			catch (Exception ex) {
				errorMessage = "Unexpected network error while connecting to webservices";
				if (fpxCallback != null) {
					fpxCallback.fpxDebugMsg(errorMessage + GNOperations.stackTraceToString(ex));
				}
			}
			finally {
				// Closes the connection, and with it a response stream left open by an error.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}

			if( fpxCallback != null )
			{
				if( config.getBooleanProperty("debugEnabled") )
					fpxCallback.fpxDebugMsg("\n<<<<<webservices result>>>>>" + ("\nHTTP STATUS: " + httpStatusCode) + getClassifiedPostData(metaData));
				else
					fpxCallback.fpxDebugMsg("\n<<<<<webservices result>>>>>" + ("\nHTTP STATUS: " + httpStatusCode) + metaData);
			}
		    // Elapsed milliseconds for the whole post, including the connectivity and registration
		    // checks.
		    long now    = System.currentTimeMillis();
		    String diff = Long.toString( now - then );
		    Log.d("PROCESS TIME", diff);

	        // This path does not cancel the timer, so a caller that scheduled it calls cancelTimer
	        // after this returns, or run may later post a second, timeout result.
	        postHandler.postResult(metaData, httpStatusCode, errorMessage );
	    }
	}
	
	void setTimerAndWebservicesBlockingPost(int timeOutSeconds) {
		try { 
			// One-shot: run fires once after timeOutSeconds on the Timer's own thread. This only
			// starts the timeout; the post itself is a separate call to webservicesBlockingPost.
			timer.schedule(this, timeOutSeconds * 1000);
		}
		catch(IllegalStateException ex) {
			// Timer already cancelled or task already scheduled, do nothing
		}
	}

	void cancelTimer() {
		timer.cancel();
	}
	
	@Override
	public void run() {
    	// Reports a 408 timeout without touching any request in progress, then cancels the timer
    	// so its thread ends.
    	int httpStatusCode = 408;
    	String errorMessage = "Network timed out.";
    	String metaData = null;
        postHandler.postResult(metaData, httpStatusCode, errorMessage );
		timer.cancel();
	}
}
