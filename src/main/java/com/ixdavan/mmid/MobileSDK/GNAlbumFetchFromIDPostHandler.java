package com.ixdavan.mmid.MobileSDK;

import com.ixdavan.media.Base64Coder;

import java.util.ArrayList;

import org.w3c.dom.Node;

/* Handles parsing incoming ALBUM_FETCH xml */
class GNAlbumFetchFromIDPostHandler extends GNAlbumCoverArtPostHandler {

    /**
     * Status of a successful reply. It is set only when the reply is neither NO_MATCH nor ERROR,
     * and every GNSearchResponse built for that reply is given this value.
     */
    private String status;
    private String gnId; /* The gnId of the album */

    GNAlbumFetchFromIDPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback, String inGnId) {
        super(inConfig, inResultReady, inResult, inCallback);
        gnId = inGnId;
    }

    /**
     * Builds the authenticated ALBUM_FETCH request from config. It throws before building anything
     * if no result object was supplied, because parsing later writes into that object.
     */
    public String formatXML() {
        /* Process parameters for query */
        String clientId = config.getProperty("clientId");
        String userId = config.getProtectedProperty("userId");
        String lang = config.getProperty("lang");
        String version = config.getProperty("version");
  
        GNAssert.Assert(result != null, "result is null");

        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");
        String preferredLinkSource = config.getProperty("preferredLinkSource");
        boolean isArtistBiographyExtendedEnabled = config.getBooleanProperty("Content.contributor.biography");
        boolean isReviewExtendedEnabled = config.getBooleanProperty("Content.review");
        boolean isArtistImageExtendedEnabled = config.getBooleanProperty("Content.contributor.images");
        // LINK is always requested. The query below passes a literal true for link data, whatever
        // the config says.
        boolean isFallbackGenreCoverEnabled = config.getBooleanProperty("isGenreCoverArtEnabled");
  
        /* Build the ALBUM_FETCH query */
        GNAlbumFetchQuery query = new GNAlbumFetchQuery(gnId, isInlineCoverArtEnabled, coverArtSizePreference, isFallbackGenreCoverEnabled, true, isArtistBiographyExtendedEnabled, isReviewExtendedEnabled, isArtistImageExtendedEnabled, preferredLinkSource);

        String queryXML = GNQuery.formatAuthQuery(clientId, userId, version, lang, query);
        return queryXML;
    }


    protected void parseResponses(Node responsesNode) {
        parseAlbumSearchResponses(responsesNode);
    }

    /**
     * ***********************************************************************************
     * Parsing Album Search
     * <p>
     * proper XML albumFetch response to handle:
     * <p>
     * <RESPONSES STATUS="OK|NO_MATCH|ERROR" ERR_CODE="9YYY" ERR_MSG="some error message">
     * <RESPONSE STATUS="OK">
     * <ALBUM>
     * <TRACK>
     * </TRACK>
     * </ALBUM>
     * <ALBUM>
     * </ALBUM>
     * </RESPONSE>
     * </RESPONSES>
     *********************************************************************************
     */
    private void parseAlbumSearchResponses(Node responsesNode) {
        // parseResponse returns {status, error message, RESPONSE node}, and the casts below depend
        // on that order.
        Object[] results = GNDOM.parseResponse(responsesNode);
        String status = (String) results[0];
        String errorMsgStr = (String) results[1];
        Node responseNode = (Node) results[2];
        /* Parse response with the above data */
        if (status.equals("NO_MATCH")) {
            // NO_MATCH sets only the album-fetch no-match status. No responses array is assigned on this path.
            result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);
        } else if (!status.equals("ERROR")) {
            // Any status other than NO_MATCH or ERROR is treated as success.
            this.status = status;
            /* create a buffer to hold the album responses since no clear way to know how many */
            ArrayList<GNSearchResponse> responses = new ArrayList<>();
            // One response is produced per TRACK, not per ALBUM. An album without TRACK children
            // adds nothing, and with no albums the result gets an empty array.
            ArrayList<Node> albumNodes = GNDOM.childNodesNamed(responseNode, "ALBUM");
            for (Node albumNode : albumNodes) {
                parseAlbum(albumNode, responses);
            }
            /* convert to a traditional array and assign it to SearchResult.  */
            GNSearchResponse[] responsesArr = responses.toArray(new GNSearchResponse[responses.size()]);
            result.setResponses(responsesArr);
        } else {
            result.setErrMessage("webservices error: " + errorMsgStr);
            // ERROR maps to WSFailure, and the service message is kept after a "webservices
            // error: " prefix.
            result.setErrCode(GNResult.WSFailure);
        }
    }


    /**
     * Reads the album-level fields once, then hands them to parseTrack for every TRACK. The
     * album-level values are therefore shared by all tracks of the album.
     */
    private void parseAlbum(
            Node albumNode
            , ArrayList<GNSearchResponse> responses
    ) {
        String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");
        String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");

        String artistYomi = null;
        String artistBetsumei = null;
        ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
        // When several phonetic nodes share a DATASOURCE, the last one wins. Other DATASOURCE
        // values are ignored, and a missing node leaves the value null.
        for (Node node : artistPhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi")) {
                artistYomi = GNDOM.getNodeValue(node);
            } else if (dataSource.equals("aim-betsumei")) {
                artistBetsumei = GNDOM.getNodeValue(node);
            }
        }

        String albumTitle = GNDOM.singleChildNodeValue(albumNode, "TITLE");
        String albumTitleYomi = null;
        ArrayList<Node> albumTitlePhoneticNodes = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
        for (Node node : albumTitlePhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi")) {
                albumTitleYomi = GNDOM.getNodeValue(node);
            }
        }

        /*Get album review url, artist biography url, and artist image url states here*/
        String albumReviewUrl = null;
        String artistBiographyUrl = null;
        String artistImageUrl = null;
        ArrayList<Node> urlNodes = GNDOM.childNodesNamed(albumNode, "URL");
        for (Node node : urlNodes) {
            String urlType = GNDOM.attributeValue(node, "TYPE");
            if (urlType.equals("REVIEW") && albumReviewUrl == null) {
                /* there should only be one url of each type.  However, we don't really know so
                   lets just take the first url we come across looking for ixdavan provided url from the web
                 */
                albumReviewUrl = GNDOM.getNodeValue(node);
            } else if (urlType.equals("ARTIST_BIOGRAPHY") && artistBiographyUrl == null) {
                /* there should only be one url of each type.  However, we don't really know so
                   lets just take the first url we come across looking for ixdavan provided url from the web
                 */
                artistBiographyUrl = GNDOM.getNodeValue(node);
            } else if (urlType.equals("ARTIST_IMAGE") && artistImageUrl == null) {
                /* there should only be one url of each type.  However, we don't really know so
                   lets just take the first url we come across looking for ixdavan provided url from the web
                 */
                artistImageUrl = GNDOM.getNodeValue(node);
            }
        }

        String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");
        String genre = GNDOM.optionalSingleChildNodeValue(albumNode, "GENRE");
        String genreId = null;
        // GENRE ID is looked up only when a GENRE node exists, so genreId stays null whenever
        // genre is null.
        if (genre != null) {
            Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
            genreId = GNDOM.attributeValue(genreNode, "ID");
        }
        String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");
        GNLinkData[] albumLinkData = GNLinkData.parseLinkData(albumNode);

        /* extract data */
        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        // Inline art is used only when config enables it and the album has exactly one DATA child.
        // Zero or several DATA nodes silently yield no cover art instead of an error.
        if (isInlineCoverArtEnabled) {
            /* verify data is inline */
            ArrayList<Node> nodes = GNDOM.childNodesNamed(albumNode, "DATA");
            if (nodes.size() != 1)
                isInlineCoverArtEnabled = false;
        }

        /* turn it on if have cover_format set to DATA in albumfetch parameter */
        String coverArtSize = null;
        byte[] coverArtData = null;
        String mimeType = null;
        // A DATA TYPE other than COVERART/GENRE_COVERART, or a non-BASE64 ENCODING, throws a
        // RuntimeException. That aborts parsing of the whole reply, not just this album.
        if (isInlineCoverArtEnabled) {
            Node dataNode = GNDOM.singleChildNodeNamed(albumNode, "DATA");
            String type = GNDOM.attributeValue(dataNode, "TYPE");
            coverArtSize = GNDOM.attributeValue(dataNode, "SIZE");
            mimeType = GNDOM.attributeValue(dataNode, "MIME_TYPE");
            String encoding = GNDOM.attributeValue(dataNode, "ENCODING");
            GNAssert.Assert(type.equals("COVERART") || type.equals("GENRE_COVERART"), "can't handle DATA TYPE other than COVERART or GENRE_COVERART");
            GNAssert.Assert(encoding.equals("BASE64"), "can't handle ENCODING other than BASE64");
            String base64Str = GNDOM.singleChildNodeValue(albumNode, "DATA");
            coverArtData = Base64Coder.decode(base64Str);
        }

        GNCoverArt coverArt = null;
        // The same GNCoverArt instance is passed to every track response of this album.
        if (isInlineCoverArtEnabled) {
            coverArt = new GNCoverArt(coverArtSize, coverArtData, mimeType);
        }

        /* parse the track */
        ArrayList<Node> trackNodes = GNDOM.childNodesNamed(albumNode, "TRACK");
        for (Node trackNode : trackNodes) {
            parseTrack(
                    trackNode, responses, gnid,                     /*album values*/
                    artist, artistYomi, artistBetsumei,
                    albumTitle, albumTitleYomi, albumReleaseYear,
                    genre, genreId, albumLinkData, albumTrackCount,
                    coverArt, albumReviewUrl, artistBiographyUrl, artistImageUrl
            );

        }
    }

    /**
     * All album values arrive as parameters, so the overrides below change only this track's
     * response. They never change the album's other tracks.
     */
    private void parseTrack(
            Node trackNode
            , ArrayList<GNSearchResponse> responses
            /*album values*/
            , String gnid
            , String artist
            , String artistYomi
            , String artistBetsumei
            , String albumTitle
            , String albumTitleYomi
            , String albumReleaseYear
            , String genre
            , String genreId
            , GNLinkData[] albumLinkData
            , String albumTrackCount
            , GNCoverArt coverArt
            , String albumReviewUrl
            , String artistBiographyUrl
            , String artistImageUrl
    ) {

        String trackNum = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
        String trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE");
        String trackId = GNDOM.singleChildNodeValue(trackNode, "GN_ID");

        String trackTitleYomi = null;
        ArrayList<Node> trackTitlePhoneticNodes = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
        for (Node node : trackTitlePhoneticNodes) {
            String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
            if (dataSource.equals("aim-yomi")) {
                trackTitleYomi = GNDOM.getNodeValue(node);
            }
        }

        // A track ARTIST replaces the album artist for this track. Album yomi/betsumei stay in
        // place unless the track supplies its own phonetic node with that DATASOURCE.
        String trackArtist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
        if (trackArtist != null) {
            artist = trackArtist;
            ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
            for (Node node : artistPhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                if (dataSource.equals("aim-yomi")) {
                    artistYomi = GNDOM.getNodeValue(node);
                } else if (dataSource.equals("aim-betsumei")) {
                    artistBetsumei = GNDOM.getNodeValue(node);
                }
            }
        }

        /* The following parses <URL> nodes found in <TRACK> */
        String trackArtistBiography = null;
        String trackArtistImage = null;
        // Only biography and image URLs can be overridden per track. The album review URL always
        // comes from the album.
        ArrayList<Node> urlTrackNodes = GNDOM.childNodesNamed(trackNode, "URL");
        for (Node node : urlTrackNodes) {
            String urlType = GNDOM.attributeValue(node, "TYPE");
            if (urlType.equals("ARTIST_BIOGRAPHY") && trackArtistBiography == null) {
            /*The first track-level ARTIST_BIOGRAPHY url overrides the album-level one*/
                artistBiographyUrl = GNDOM.getNodeValue(node);
                trackArtistBiography = artistBiographyUrl;
            } else if (urlType.equals("ARTIST_IMAGE") && trackArtistImage == null) {
            /*The first track-level ARTIST_IMAGE url overrides the album-level one*/
                artistImageUrl = GNDOM.getNodeValue(node);
                trackArtistImage = artistImageUrl;
            }
        }

        // An ALBUM_FETCH reply carries no matched position, so this is always null here.
        String matchedPosition = null;
        GNLinkData[] trackLinkData = GNLinkData.parseLinkData(trackNode);

        /* GN_ID is used as the album id */
        String albumId = gnid;

        /* build SearchResponse */
        GNSearchResponse oneResponse = new GNSearchResponse(
                status
                , albumTitle, albumTitleYomi
                , artist, artistYomi, artistBetsumei
                , trackTitle, trackId, trackTitleYomi
                , coverArt
                , albumId, albumReleaseYear, genre, genreId
                , albumLinkData, trackLinkData
                , albumTrackCount, trackNum
                , matchedPosition
                , albumReviewUrl
                , artistBiographyUrl
                , artistImageUrl
        );

        // Responses are appended in document order: album order first, then track order within
        // each album.
        responses.add(oneResponse);
    }

}
