/*
 * Runs one lyric-fragment search against the web service and writes the outcome into a search
 * result supplied by the caller. formatXML builds an authenticated query from config properties
 * and the inner query element. doPost sends it through a blocking web-service post, which calls
 * back into postResult with the body and HTTP status. postResult turns non-200 statuses into error
 * codes; on 200 it parses the XML and passes the root node to parseResponses. parseResponses sets
 * a no-match status, an error, or an array of responses on the shared result, which is changed in
 * place rather than returned.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

class GNLyricFragmentSearchPostHandler implements GNPostHandler
{
	private FPXCallback callback;
	protected GNConfig config;
	/**
	 * Holds the raw response body once postResult has run, and is null until then.
	 */
	protected String resultData;
	/**
	 * Stays -1 until postResult records the real status.
	 */
	protected int httpStatusCode;
	protected GNSearchResultReady resultReady;
	protected GNSearchResult result;
	protected String lyricFragment;
	protected String artist;
	
	GNLyricFragmentSearchPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, 
									FPXCallback inCallback, String inLyricFragment, String inArtist)
	{
		config = inConfig;
		resultData = null;
		httpStatusCode = -1;
		resultReady = inResultReady;
		result = inResult;
		callback = inCallback;
		lyricFragment = inLyricFragment;
		artist = inArtist;
	}
	
	String getResultData()
	{
		return resultData;
	}
	
	public String formatXML() 
	{
		String clientId = config.getProperty("clientId");
		String userId = config.getProtectedProperty("userId");
		String lang = config.getProperty("lang");
		String version = config.getProperty("version");
		// The result is checked before any post because postResult and parseResponses later write
		// into it without checking it again.
		GNAssert.Assert(result != null, "result is null");
		GNQuery query = new GNLyricFragmentQueryElement(lyricFragment, artist);
		String queryXML = GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
		return queryXML;
	}
	
	public void doPost(String queryXML) 
	{
		FpxWebService myService = new FpxWebService(queryXML, true, config, this, callback);
		// The value 60 sets the timer. cancelTimer runs after the blocking post returns, so the
		// timer does not outlive this request.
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
		else if (this.httpStatusCode == 500)
		{
			result.setErrCode(GNResult.WSRegistrationFailure);
			result.setErrMessage(errorMessage);
		}
		else if (this.httpStatusCode != 200)
		{
			result.setErrCode(GNResult.WSFailure);
			result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
		}
		else
		{
			GNAssert.Assert(resultData != null, "resultData is null");
			Node rootNode = GNDOM.parseDOM(this.resultData);
			// A null root means the body could not be parsed as XML.
			if ( rootNode == null )
			{
				result.setErrCode(GNResult.WSInvalidDataFormatFailure);
				result.setErrMessage("webservices xml can't be parsed");
			}
			else
			{
				parseResponses(rootNode);
			}
		}
	}
	
	protected void parseResponses(Node responsesNode) 
	{
		// parseResponse returns a three-element array: the status string, the error message and
		// the response node, read below by position.
		Object[] results = GNDOM.parseResponse(responsesNode);
		String status = (String)results[0];
		String errorMsgStr = (String)results[1];
		Node responseNode = (Node)results[2];
		
		// NO_MATCH sets only the status code and leaves the error code untouched, so a no-match is
		// not reported through isFailure by this branch.
		if (status.equals("NO_MATCH"))
		{
			result.setStatusCode(GNResult.WSLyricFragmentSearchNoMatchStatus);
		}
		else
		{
			if (status.equals("ERROR"))
			{
				result.setErrMessage("webservices error: " + errorMsgStr);
				result.setErrCode(GNResult.WSFailure);
			}
			else
			{
				ArrayList<GNSearchResponse> responses = new ArrayList<GNSearchResponse>();
				// One response is built for each LYRIC child. With no LYRIC children the result
				// gets an empty array, not null.
				ArrayList<Node> lyricNodes = GNDOM.childNodesNamed(responseNode, "LYRIC");
				for (Node lyricNode : lyricNodes)
				{
					String trackId = GNDOM.singleChildNodeValue(lyricNode, "GN_ID");
					// This local artist shadows the artist field, which holds the query's artist,
					// for the rest of the loop.
					String artist = GNDOM.singleChildNodeValue(lyricNode, "ARTIST");
					String trackTitle = GNDOM.singleChildNodeValue(lyricNode, "TITLE");
					String album = null;
					ArrayList<Node> albumNodes = GNDOM.childNodesNamed(lyricNode, "ALBUM");
					// The album is read only when exactly one ALBUM child exists; with zero or
					// several it stays null.
					if (albumNodes.size() == 1)
					{
						album = GNDOM.singleChildNodeValue(lyricNode, "ALBUM");
					}
					// Only the track ID, artist, title and album come from the response. Every
					// other field is null.
					String albumId = null;
					String albumTitleYomi = null;
					String artistBetsumei = null;
					GNLinkData[] albumLinkData = null;
					GNLinkData[] trackLinkData = null;
					String albumReleaseYear = null;
					String artistYomi = null;
					String genre = null;
					String albumTrackCount = null;
					String trackNumber = null;
					String matchedPosition = null;
					String albumReviewUrl = null;
					String artistBiographyUrl = null;
					String artistImageUrl = null;
					// The overall status string, for example "OK", is stored on every response
					// built from this reply.
					GNSearchResponse oneResponse = new GNSearchResponse(status, album, albumTitleYomi, artist, artistYomi, artistBetsumei, trackTitle, trackId, null, null, 
															albumId, albumReleaseYear, genre, null, albumLinkData, trackLinkData, albumTrackCount,
															trackNumber, matchedPosition, albumReviewUrl, artistBiographyUrl, artistImageUrl);

					responses.add(oneResponse);
				}
				
				GNSearchResponse[] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
				result.setResponses(responsesArr);
			}
		}
	}
	
	/**
	 * Query element for the LYRIC_SEARCH command. GNQuery.formatAuthQuery places its XML after the
	 * AUTH block.
	 */
	private static class GNLyricFragmentQueryElement extends GNQuery
	{
		protected String lyricFragment;
		protected String artist;

		GNLyricFragmentQueryElement(String inLyricFragment, String inArtist)
		{
			// htmlEncode escapes XML-special characters so the user's text cannot break the query
			// markup; for example, "rock & roll" becomes "rock &amp; roll".
			this.lyricFragment = TextUtils.htmlEncode(inLyricFragment);
			this.artist = TextUtils.htmlEncode(inArtist);
		}
		
		@Override
		String formatXML() 
		{
			// The artist is passed first and the lyric fragment second, matching the order of the
			// two TEXT elements.
			return String.format(
					"<QUERY CMD=\"LYRIC_SEARCH\">\n" +
					"<TEXT TYPE=\"ARTIST\">%s</TEXT>\n" +
					"<TEXT TYPE=\"LYRIC_FRAGMENT\">%s</TEXT>\n" +
					"</QUERY>\n" , artist, lyricFragment);
		}
	}

}
