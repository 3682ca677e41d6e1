package com.ixdavan.mmid.MobileSDK;

import com.ixdavan.media.Base64Coder;

import java.util.ArrayList;

import org.w3c.dom.Node;

//
// Builds the album cover fingerprint query, posts it and parses the response
//

class GNAlbumCoverArtPostHandler
    implements GNPostHandler {

    protected GNConfig config;
    protected String resultData;
    protected int httpStatusCode;
    protected GNSearchResultReady resultReady;

    // This is used in postResult() to store the error or result data
    protected GNSearchResult result;

    // Callback handed to the web service
    private FPXCallback callback;

    /**
     * Until postResult runs, resultData is null and httpStatusCode is -1.
     */
    GNAlbumCoverArtPostHandler(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, FPXCallback inCallback) {
        config = inConfig;
        resultData = null;
        httpStatusCode = -1;
        resultReady = inResultReady;
        result = inResult;
        callback = inCallback;
    }

    /**
     * Returns null if postResult has not run yet.
     */
    String getResultData() {
        return resultData;
    }

    // implement GNPostHandler interface

    public String formatXML() {

        String clientId = config.getProperty("clientId");
        String userId = config.getProtectedProperty("userId");
        String lang = config.getProperty("lang");
        String version = config.getProperty("version");

        GNAssert.Assert((result != null), "result is null");

        GNAssert.Assert((result.getFingerprintData() != null), "fingerprint XML is null");
        String fingerprintData = result.getFingerprintData();

        GNFingerprintQueryElement fingerprint = null;

        boolean returnMatchedPositionEnabled = false;

        // Philips streaming
        if (fingerprintData.indexOf("Philips") != -1) {
            // Any occurrence of "Philips" in the fingerprint data selects the stream element, and
            // only this branch asks the server for the matched position.
            fingerprint = new GNMIDStreamFingerprintQueryElement(fingerprintData);

            // Check this flag to turn on return_matched_position
            returnMatchedPositionEnabled = true;
        }
        // file fingerprint
        else {
            fingerprint = new GNMIDFileFingerprintQueryElement(fingerprintData);
        }

        // Extended content: artist biography, review and artist image
        boolean isArtistBiographyExtendedEnabled = config.getBooleanProperty("Content.contributor.biography");
        boolean isReviewExtendedEnabled = config.getBooleanProperty("Content.review");
        boolean isArtistImageExtendedEnabled = config.getBooleanProperty("Content.contributor.images");

        // Whether to enable inline cover art in search result from server.
        boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
        
        // Take cover art size request
        String coverArtSizePreference = config.getProperty("webservices.coverArtSizePreference");

        // Link preferred source
        String preferredLinkSource = config.getProperty("preferredLinkSource");
        
        // Enable genre coverart
        boolean isFallbackGenreCoverEnabled = config.getBooleanProperty("isGenreCoverArtEnabled");

        // wrap the fingerprint into a query object
        GNQuery query;
        // The positional booleans must follow the constructor order. The fifth argument, true,
        // always adds LINK to SELECT_EXTENDED.
        query = new GNAlbumCoverFingerprintQuery(fingerprint, isInlineCoverArtEnabled, coverArtSizePreference, isFallbackGenreCoverEnabled,
                true, isArtistBiographyExtendedEnabled, isReviewExtendedEnabled, isArtistImageExtendedEnabled,returnMatchedPositionEnabled, preferredLinkSource);

        // wrap the query in query auth tags
        String queryXML = GNQuery.formatAuthQuery(clientId, userId, version, lang, query);

        return queryXML;
    }

    /**
     * Blocking call: the timer is armed before the post and cancelled after it, and postResult
     * runs inside webservicesBlockingPost, so result is filled in by the time doPost returns.
     */
    public void doPost(String queryXML) {
        // Create fxpweb service
        FpxWebService myService = new FpxWebService( queryXML, true, config, this, callback);
        // Start timer
        myService.setTimerAndWebservicesBlockingPost(60);
        // Doing the actual blocking webservices call, it'll invoke postResult after result is back
        myService.webservicesBlockingPost();
        // cancel timer
        myService.cancelTimer();
    }

    public void postResult(String resultData, int httpStatusCode, String errorMessage) {
        // When result is retuend, called from FpxWebService

        this.resultData = resultData;
        this.httpStatusCode = httpStatusCode;

        // Error condition
        if (this.httpStatusCode == 408) {
            result.setErrCode(GNResult.WSNetworkFailure);
            result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
        } else if (this.httpStatusCode == 500) {
            result.setErrCode(GNResult.WSRegistrationFailure);
            result.setErrMessage(errorMessage);
        } else if (this.httpStatusCode != 200) {
            result.setErrCode(GNResult.WSFailure);
            result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMessage);
        } else {

            // For status 200, the webservice returned OK
            GNAssert.Assert((resultData != null), "resultData is null");
            // A null root means the body could not be parsed as XML.
            Node rootNode = GNDOM.parseDOM(this.resultData);

            // Bad xml format
            if (rootNode == null) {
                result.setErrCode(GNResult.WSInvalidDataFormatFailure);
                result.setErrMessage("webservices xml can't be parsed");
            }
            // Good xml format, parse it
            else {
                parseResponses(rootNode);
            }
        }
    }

    // parse </RESPONSES>
    protected void parseResponses(Node responsesNode) {

        // Album cover art response
        parseAlbumCoverArtResponses(responsesNode);
    }

    // parse </RESPONSE> including the inline album cover art
    protected void parseAlbumCoverArtResponses(Node responsesNode) {
        
        // Parse single response
        String status, errorMsgStr;
        Node responseNode;
        
        // parseResponse returns status, error message and response node in slots 0, 1 and 2.
        Object[] results = GNDOM.parseResponse( responsesNode );
        status = (String) results[0];
        errorMsgStr = (String) results[1];
        responseNode = (Node) results[2];

        // no match
        if (status.equals("NO_MATCH")) {
            // NO_MATCH sets only a status code and leaves the responses unset.
            result.setStatusCode(GNResult.WSFingerprintSearchNoMatchStatus);
        }
        // webservice error response
        else if (status.equals("ERROR")) {
            result.setErrMessage("webservices error: " + errorMsgStr);
            result.setErrCode(GNResult.WSFailure);
        }
        // good single match, parse the match info
        else {
            String coverArtSize = null;
            byte[] coverArtData = null;
            String mimeType = null;

            // Begin parsing the tags.

            // ALBUM node (represents album info)
            Node albumNode = GNDOM.singleChildNodeNamed(responseNode, "ALBUM");
            String gnid = GNDOM.singleChildNodeValue(albumNode, "GN_ID");

            // ARTIST (represents artist info)
            String artist = GNDOM.singleChildNodeValue(albumNode, "ARTIST");
            String artistYomi = null;
            String artistBetsumei = null;
            ArrayList<Node> artistPhoneticNodes = GNDOM.childNodesNamed(albumNode, "ARTIST_PHONETIC");
            for (Node node : artistPhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                if (dataSource.equals("aim-yomi")) {
                    // It is ARTIST_PHONETIC YOMI string
                    artistYomi = GNDOM.getNodeValue(node);
                } else if (dataSource.equals("aim-betsumei")) {
                    // It is ARTIST_PHONETIC BETSUMEI string
                    artistBetsumei = GNDOM.getNodeValue(node);
                }
            }

            String albumReviewUrl = null;
            String artistBiographyUrl = null;
            String artistImageUrl = null;
            ArrayList<Node> urlNodes = GNDOM.childNodesNamed(albumNode, "URL");
            for (Node node : urlNodes) {
                String urlType = GNDOM.attributeValue(node, "TYPE");
                // The first URL of each TYPE wins; later duplicates and unknown types are ignored.
                if (urlType.equals("REVIEW") && albumReviewUrl == null) {
                    albumReviewUrl = GNDOM.getNodeValue(node);
                } else if (urlType.equals("ARTIST_BIOGRAPHY") && artistBiographyUrl == null) {
                    artistBiographyUrl = GNDOM.getNodeValue(node);
                } else if (urlType.equals("ARTIST_IMAGE") && artistImageUrl == null) {
                    artistImageUrl = GNDOM.getNodeValue(node);
                }
            }

            // TITLE (album title)
            String albumTitle = GNDOM.singleChildNodeValue(albumNode, "TITLE");
            String albumTitleYomi = null;
            ArrayList<Node> albumTitlePhoneticNodes = GNDOM.childNodesNamed(albumNode, "TITLE_PHONETIC");
            for (Node node : albumTitlePhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                if (dataSource.equals("aim-yomi")) {
                    // It is TITLE_PHONETIC YOMI string
                    albumTitleYomi = GNDOM.getNodeValue(node);
                }
            }

            // TRACK_COUNT (represents the number of tracks on this album)
            String albumTrackCount = GNDOM.singleChildNodeValue(albumNode, "TRACK_COUNT");

            // GENRE (optional)
            String genre = GNDOM.optionalSingleChildNodeValue(albumNode, "GENRE");
            String genreId = null;
            if (genre != null) {
                // The GENRE ID attribute is read only when a GENRE value was found.
                Node genreNode = GNDOM.singleChildNodeNamed(albumNode, "GENRE");
                genreId = GNDOM.attributeValue(genreNode, "ID");
            }

            // DATE (optional)
            String albumReleaseYear = GNDOM.optionalSingleChildNodeValue(albumNode, "DATE");

            GNLinkData[] albumLinkData;
            albumLinkData = GNLinkData.parseLinkData(albumNode);

            // TRACK (represents the track level info)
            String trackNum = null;
            String trackTitle = null;
            String trackId = null;
            String trackTitleYomi = null;
            String trackArtistBiography = null;
            String trackArtistImage = null;

            // Server only returns position if the returnMatchedPosition flag is true.
            String matchedPosition = null;

            Node trackNode = GNDOM.singleChildNodeNamed(albumNode, "TRACK");
            trackNum = GNDOM.singleChildNodeValue(trackNode, "TRACK_NUM");
            trackTitle = GNDOM.singleChildNodeValue(trackNode, "TITLE");
            trackId = GNDOM.singleChildNodeValue(trackNode, "GN_ID");
            ArrayList<Node> trackTitlePhoneticNodes = GNDOM.childNodesNamed(trackNode, "TITLE_PHONETIC");
            for (Node node : trackTitlePhoneticNodes) {
                String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                if (dataSource.equals("aim-yomi")) {
                    // It is TITLE_PHONETIC YOMI string
                    trackTitleYomi = GNDOM.getNodeValue(node);
                }
            }

            ArrayList<Node> urlTrackNodes = GNDOM.childNodesNamed(trackNode, "URL");
            for (Node node : urlTrackNodes) {
                String urlType = GNDOM.attributeValue(node, "TYPE");
                if (urlType.equals("ARTIST_BIOGRAPHY") && trackArtistBiography == null) {
                    // A track-level URL replaces the album-level one of the same type, because the
                    // guard checks only the track variable. The first track URL of each type wins.
                    artistBiographyUrl = GNDOM.getNodeValue(node);
                    trackArtistBiography = artistBiographyUrl;
                } else if (urlType.equals("ARTIST_IMAGE") && trackArtistImage == null) {
                    artistImageUrl = GNDOM.getNodeValue(node);
                    trackArtistImage = artistImageUrl;
                }
            }

            // Present only when the query requested RETURN_MATCHED_POSITION; otherwise this stays
            // null.
            matchedPosition = GNDOM.optionalSingleChildNodeValue(trackNode, "MATCHED_POSITION");

            // Optionally override album artist info with the more specific track artist info.
            String trackArtist = GNDOM.optionalSingleChildNodeValue(trackNode, "ARTIST");
            if (trackArtist != null) {
                // The track artist replaces the album artist. Yomi and betsumei are replaced only
                // if the track carries matching ARTIST_PHONETIC nodes; otherwise the album values
                // stay.
                artist = trackArtist;
                ArrayList<Node> trackArtistPhoneticNodes = GNDOM.childNodesNamed(trackNode, "ARTIST_PHONETIC");
                for (Node node : trackArtistPhoneticNodes) {
                    String dataSource = GNDOM.attributeValue(node, "DATASOURCE");
                    if (dataSource.equals("aim-yomi")) {
                        // It is ARTIST_PHONETIC YOMI string
                        artistYomi = GNDOM.getNodeValue(node);
                    } else if (dataSource.equals("aim-betsumei")) {
                        // It is ARTIST_PHONETIC BETSUMEI string
                        artistBetsumei = GNDOM.getNodeValue(node);
                    }
                }
            }
            // Parse DATA node
            boolean isInlineCoverArtEnabled = config.getBooleanProperty("webservices.isInlineCoverArtEnabled");
            if (isInlineCoverArtEnabled) {

                // Inline cover art is only used when exactly one DATA node is present
                ArrayList<Node> nodes = GNDOM.childNodesNamed(albumNode, "DATA");
                // Zero or several DATA nodes turn inline cover art off for this response only, so
                // coverArt stays null even when the config asks for it.
                if (nodes.size() != 1) {
                    isInlineCoverArtEnabled = false;
                }
            }

            // track level Link
            GNLinkData[] trackLinkData;
            trackLinkData = GNLinkData.parseLinkData(trackNode);

            // This flag is re-read from config, not taken from the query, and can only have been
            // switched off above. When true, exactly one DATA node exists.
            if (isInlineCoverArtEnabled) {
                Node dataNode = GNDOM.singleChildNodeNamed(albumNode, "DATA");

                String type, encoding;
                type = GNDOM.attributeValue(dataNode, "TYPE");
                coverArtSize = GNDOM.attributeValue(dataNode, "SIZE");
                mimeType = GNDOM.attributeValue(dataNode, "MIME_TYPE");
                encoding = GNDOM.attributeValue(dataNode, "ENCODING");

                // for now, these are code assumptions that must be true -
                // for potential future expansion, we want to know if these assumptions are broken
                GNAssert.Assert( type.equals("COVERART") || type.equals("GENRE_COVERART"), "can't handle DATA TYPE other than COVERART or GENRE_COVERART" );
                GNAssert.Assert( encoding.equals("BASE64"), "can't handle ENCODING other than BASE64" );

                String base64Str = GNDOM.singleChildNodeValue(albumNode, "DATA");
                // Requires the asserted BASE64 encoding; the decoded bytes become the cover art
                // image.
                coverArtData = Base64Coder.decode(base64Str);
            }

            //
            // Create a GNCoverArt object which contains the image data from the cover art NODE.
            //
            GNCoverArt coverArt = null;
            
            if (isInlineCoverArtEnabled) {
                // coverArt stays null unless inline art is enabled and exactly one DATA node was
                // found.
                coverArt = new GNCoverArt( coverArtSize, coverArtData, mimeType );
            }

            // If inline cover art is enabled, a cover art object would have been created,
            // otherwise it is set to Null.
            String albumId = gnid;
            GNSearchResponse oneResponse;
            oneResponse = new GNSearchResponse(status,
                    albumTitle, albumTitleYomi, artist, artistYomi, artistBetsumei,
                    trackTitle, trackId, trackTitleYomi, coverArt,
                    albumId, albumReleaseYear, genre, genreId, albumLinkData, trackLinkData,
                    albumTrackCount, trackNum, matchedPosition,
                    albumReviewUrl, artistBiographyUrl, artistImageUrl);

            // Store the parsed response in the search result.
            result.setResponses( new GNSearchResponse[] {oneResponse} );
        }
    }
}
