/*
 * Builds the XML for a text search from the artist, album and track it was given, and turns the
 * reply into one GNSearchResponse per TRACK under each ALBUM. formatXML reads the client settings
 * from config, fixes the extended-data flags to false and wraps the query with
 * GNQuery.formatAuthQuery. It also clears coverArtPost, so the reply to that query goes to
 * parseAlbumSearchResponses, not to the inherited cover-art parser. parseAlbumSearchResponses
 * keeps the reply status in a field, and parseTrack stamps that status on every response.
 * parseAlbum reads album-level values once and passes them to parseTrack for each track, where
 * track values can replace them.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

import org.w3c.dom.Node;

/*
*  GNTextSearchPostHandler.java
*  Post results handler for text search query
*/

class GNTextSearchPostHandler extends GNAlbumCoverArtPostHandler
{
	/**
	 * Reply status for a matched search. It is set just before the albums are parsed and read by
	 * parseTrack for every response. A local variable of the same name shadows it in
	 * parseAlbumSearchResponses, which is why that method writes this.status.
	 */
	private String status;
	private String artist;
	private String album;
	private String track;
	/**
	 * Chooses the parser in parseResponses: true means the cover-art parser, false means the
	 * album-search parser. formatXML sets it to false.
	 */
	private boolean coverArtPost;

	/**
	 * Config, result holder and callback go to the superclass. The three search terms are kept for
	 * formatXML.
	 */
	GNTextSearchPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback, String inArtist, String inAlbum, String inTrack)
	{
		super(inConfig, inResultReady, inResult, inCallback);

		artist = inArtist;
		album = inAlbum;
		track = inTrack;
	}


    @Override
	public String formatXML()
	{
		String clientId = config.getProperty("clientId");
		String userId = config.getProtectedProperty("userId");
		String lang = config.getProperty("lang");
		String version = config.getProperty("version");

		// The parse methods below write status, errors and responses into result, so it must exist
		// before the query is sent.
		GNAssert.Assert(result != null, "result is null");

		boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
		String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");
		boolean isFallbackGenreCoverEnabled = config.getBooleanProperty("isGenreCoverArtEnabled");
		// These three extended-data options are fixed off here rather than read from config.
		boolean isArtistBiographyExtendedEnabled = false;
		boolean isReviewExtendedEnabled = false;
		boolean isArtistImageExtendedEnabled = false;
        String preferredLinkSource = config.getProperty("preferredLinkSource");

		GNAlbumSearchQuery query = new GNAlbumSearchQuery(artist, album, track,
				isInlineCoverArtEnabled, coverArtSizePreference,
				isFallbackGenreCoverEnabled, true,
				isArtistBiographyExtendedEnabled,
				isReviewExtendedEnabled,
				isArtistImageExtendedEnabled, preferredLinkSource);
		// Marks the next reply as a search reply, so parseResponses sends it to
		// parseAlbumSearchResponses.
		coverArtPost = false;
		String queryXML = GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
		return queryXML;
	}


	@Override
	protected void parseResponses(Node responsesNode)
	{
		if (coverArtPost)
		{
			// Parse the album cover art
            super.parseAlbumCoverArtResponses(responsesNode);

            // Convert from Fingerprint-specific status code to an ALBUM_SEARCH status code
            if (result.isFingerprintSearchNoMatchStatus())
            {
                // A fingerprint no-match code left by the cover-art parser becomes the text-search
                // no-match code, so callers of this handler see one no-match status.
                result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
            }
		}
		else
		{
			// Parse search response
			parseAlbumSearchResponses(responsesNode);
		}
	}


	/***** search *****/


	/**
	Parse the responses in an album search query.
	@param responsesNode
	*/
	private void parseAlbumSearchResponses(Node responsesNode)
	{
        // parseResponse returns an array read by position: index 0 is the status string, 1 the
        // error message and 2 the RESPONSE node.
        Object []o = GNDOM.parseResponse(responsesNode);
        String status = (String)o[0];
        String errorMsgStr = (String)o[1];
        Node responseNode = (Node)o[2];

		// NO_MATCH sets only the status code. No responses array is set on result in this case.
		if (status.equals("NO_MATCH"))
		{
			result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
		}
		else if (status.equals("ERROR"))
		{	
			// On ERROR the server message is kept with a WSFailure code, and no responses are set.
			result.setErrMessage("webservices error: " + errorMsgStr);
			result.setErrCode(GNResult.WSFailure);				
		}
		else
		{
			// Any other status counts as a match and is kept for every response that parseTrack
			// builds.
			this.status = status;	// for use in parseTrack()

			// for each ALBUM node
			ArrayList<GNSearchResponse> responses = new ArrayList<GNSearchResponse>();
			// Albums are handled in document order and all add to one list, so the responses are
			// ordered album by album, then track by track.
			ArrayList<Node> albumNodes = GNDOM.childNodesNamed(responseNode, "ALBUM");
			for (Node albumNode : albumNodes)
			{
				parseAlbum(albumNode, responses);
			}
			// If there are no ALBUM nodes, or no album has a TRACK, result gets a zero-length
			// array rather than null.
			GNSearchResponse [] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
			result.setResponses(responsesArr);
		}
	}


	/**
	For each album and track add response columns.
	@param albumNode
	@param responses
	*/
	private void parseAlbum(Node albumNode, ArrayList<GNSearchResponse> responses)
	{
		// album
		String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
		String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
		String artistYomi = null;
		String artistBetsumei = null;
		ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
		// If several phonetic nodes share a DATASOURCE, the last one wins, and other DATASOURCE
		// values are ignored.
		for (Node node : artistPhoneticNodes)
		{
			String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
			if (dataSource.equals("aim-yomi"))
			{
				artistYomi = GNDOM.getNodeValue(node);
			}
			else if (dataSource.equals("aim-betsumei"))
			{
				artistBetsumei = GNDOM.getNodeValue(node);
			}
		}
		String albumTitle = GNDOM.singleChildNodeValue(albumNode, "TITLE");
		String albumTitleYomi = null;
		ArrayList<Node> albumTitlePhoneticNodes = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
		for (Node node : albumTitlePhoneticNodes)
		{
			String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
			if (dataSource.equals("aim-yomi"))
			{
				albumTitleYomi = GNDOM.getNodeValue(node);
			}
		}

		// album reviews, artist bio and photo
		String albumReviewUrl = null;
		String artistBiographyUrl = null;
		String artistImageUrl = null;
		// Unlike the phonetic loops, the null checks keep only the first URL of each TYPE. For
		// example, two REVIEW nodes give the first one's value.
		ArrayList<Node> urlNodes = GNDOM.childNodesNamed(albumNode, "URL");
		for (Node node : urlNodes)
		{
			String urlType = GNDOM.attributeValue(node, "TYPE");
			if (urlType.equals("REVIEW") && albumReviewUrl == null)
			{
				albumReviewUrl = GNDOM.getNodeValue(node);
			}
			else if (urlType.equals("ARTIST_BIOGRAPHY") && artistBiographyUrl == null)
			{
				artistBiographyUrl = GNDOM.getNodeValue(node);
			}
			else if (urlType.equals("ARTIST_IMAGE") && artistImageUrl == null)
			{
				artistImageUrl = GNDOM.getNodeValue(node);
			}
		}

		// TRACK_COUNT uses the required-child lookup, while GENRE and DATE below use the optional
		// one and may be null.
		String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");

		String genre = GNDOM.optionalSingleChildNodeValue(albumNode, "GENRE"); 
		String genreId = null;
		// The genre ID attribute is read only when a GENRE node exists; otherwise genreId stays
		// null.
		if (genre != null)
		{
			Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
			genreId = GNDOM.attributeValue(genreNode, "ID");
		}

		String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");
		// Album link data is parsed once and the same array goes into every track's response.
		GNLinkData [] albumLinkData = GNLinkData.parseLinkData(albumNode);

		// track
		ArrayList<Node> trackNodes = GNDOM.childNodesNamed(albumNode, "TRACK");
		// Each TRACK yields exactly one response. An album with no TRACK children adds nothing.
		for (Node trackNode : trackNodes)
		{
			parseTrack(trackNode, responses, 
			           gnid, artist, artistYomi, artistBetsumei, 
					   albumTitle, albumTitleYomi, albumReleaseYear, 
					   genre, genreId, albumLinkData, albumTrackCount, 
					   albumReviewUrl, artistBiographyUrl, artistImageUrl);
		}
	}


	/**
	For each track add a response.
	Track artist and track URLs, when present, replace the album's.
	*/
	private void parseTrack(Node trackNode, ArrayList<GNSearchResponse> responses,
		                          String gnid, String artist, String artistYomi, String artistBetsumei, 
								  String albumTitle, String albumTitleYomi, String albumReleaseYear, 
								  String genre, String genreId, GNLinkData [] albumLinkData, String albumTrackCount, 
								  String albumReviewUrl, String artistBiographyUrl, String artistImageUrl)
	{
		String trackNum = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
		String trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE");
		String trackId = GNDOM.singleChildNodeValue(trackNode, "GN_ID");
		String trackTitleYomi = null;
		ArrayList<Node> trackTitlePhoneticNodes = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
		for (Node node : trackTitlePhoneticNodes)
		{
			String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
			if (dataSource.equals("aim-yomi"))
			{
				trackTitleYomi = GNDOM.getNodeValue(node);
			}
		}

		String trackArtist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
		// The track artist replaces the album artist only in this call, since the parameters are
		// local copies, so the next track starts again from the album values. Album yomi and
		// betsumei stay in place unless the track has its own phonetic nodes.
		if (trackArtist != null)
		{
			artist = trackArtist;
			ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
			for (Node node : artistPhoneticNodes)
			{
				String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
				if (dataSource.equals("aim-yomi"))
				{
					artistYomi = GNDOM.getNodeValue(node);
				}
				else if (dataSource.equals("aim-betsumei"))
				{
					artistBetsumei = GNDOM.getNodeValue(node);
				}
			}
		}

        // track-level artist bio and photo urls
        String trackArtistBiography = null;
        String trackArtistImage = null;
        ArrayList<Node> urlTrackNodes = GNDOM.childNodesNamed(trackNode, "URL");
        // The first track-level ARTIST_BIOGRAPHY and ARTIST_IMAGE URLs replace the album's, and
        // the track* locals stop later nodes of the same type from replacing them again.
        // Track-level REVIEW URLs are not read, so the album review is always used.
        for (Node node : urlTrackNodes)
        {
            String urlType = GNDOM.attributeValue(node, "TYPE");
            if (urlType.equals("ARTIST_BIOGRAPHY") && trackArtistBiography == null)
            {
                artistBiographyUrl = GNDOM.getNodeValue(node);
                trackArtistBiography = artistBiographyUrl;
            }
            else if (urlType.equals("ARTIST_IMAGE") && trackArtistImage == null)
            {
                artistImageUrl = GNDOM.getNodeValue(node);
                trackArtistImage = artistImageUrl;
            }
        }

		// no matched position for search
		String matchedPosition = null;

		GNLinkData [] trackLinkData = GNLinkData.parseLinkData(trackNode);

		// cover art is not parsed from the search response
		GNCoverArt coverArt = null;
		
		// Every track response carries its album's GN_ID as the album ID, while trackId is the
		// track's own GN_ID.
		String albumId = gnid;

		// save response
		GNSearchResponse oneResponse = 
				new GNSearchResponse(status, 
						        albumTitle, albumTitleYomi, artist, artistYomi, artistBetsumei, 
								trackTitle, trackId, trackTitleYomi, coverArt,
								albumId, albumReleaseYear, genre, genreId, 
								albumLinkData, trackLinkData, albumTrackCount, 
								trackNum, matchedPosition, albumReviewUrl, artistBiographyUrl, artistImageUrl);
			responses.add(oneResponse);
	}


}
