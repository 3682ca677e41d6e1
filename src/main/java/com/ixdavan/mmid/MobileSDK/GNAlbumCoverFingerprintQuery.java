/*
 * Holds the settings for one album cover fingerprint lookup and renders them as a QUERY element.
 * formatXML joins the fingerprint's own XML with one OPTION block per enabled flag or non-null
 * string, in a fixed order. Each disabled flag or null string adds an empty string, so only
 * requested options appear. Every field is set once in the constructor and not changed afterwards.
 */
package com.ixdavan.mmid.MobileSDK;

// the definition of fingerprint query
class GNAlbumCoverFingerprintQuery extends GNQuery {

    private GNFingerprintQueryElement fingerprint;
    
    private boolean inlineCoverArtEnabled;
    
    private String coverArtSizePreference;
    
    private boolean fallbackGenreCoverEnabled;

    private boolean linkExtendedEnabled;
    
    private String preferredLinkSource;

    private boolean artistBiographyExtendedEnabled;
    
    private boolean reviewExtendedEnabled;
    
    private boolean artistImageExtendedEnabled;
    
    private boolean returnMatchedPositionEnabled;

    GNAlbumCoverFingerprintQuery(GNFingerprintQueryElement inFingerprint, boolean inInlineCoverArtEnabled, String inCoverArtSizePreference, boolean inFallbackGenreCoverEnabled, boolean inLinkExtendedEnabled, boolean inArtistBiographyExtendedEnabled, boolean inReviewExtendedEnabled, boolean inArtistImageExtendedEnabled, boolean inReturnMatchedPositionEnabled, String inPreferredLinkSource) {
        // This check runs only when JVM assertions are enabled; otherwise a null fingerprint
        // surfaces later as a NullPointerException inside formatXML.
        assert( inFingerprint != null );
        fingerprint = inFingerprint;
        
        inlineCoverArtEnabled = inInlineCoverArtEnabled;
        
        coverArtSizePreference = inCoverArtSizePreference;

        fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;

        linkExtendedEnabled = inLinkExtendedEnabled;
        preferredLinkSource = inPreferredLinkSource;

        artistBiographyExtendedEnabled = inArtistBiographyExtendedEnabled;
        reviewExtendedEnabled = inReviewExtendedEnabled;
        artistImageExtendedEnabled = inArtistImageExtendedEnabled;
        
        returnMatchedPositionEnabled = inReturnMatchedPositionEnabled;
        
    }

    // format XML for the QUERY tag, query mode, fingerprint and options
    String formatXML()
    {
        // The mode is always SINGLE_BEST_COVER, and options follow in this order: cover format,
        // size, genre fallback, extended content, preferred link source, matched position.
        return "\n<QUERY CMD=\"ALBUM_FINGERPRINT\">\n"
                + "<MODE>SINGLE_BEST_COVER</MODE>" + fingerprint.formatXML()
                + coverFormatXML()
                + coverSizeXML()
                + genreCoverXML()
                + formatSelectExtendedXML()
                + preferredLinkSourceXML()
                + formatReturnMatchedPositionXML()
                + "</QUERY>\n";
    }

    private String formatReturnMatchedPositionXML() {
        // Adds RETURN_MATCHED_POSITION=YES only when the flag is set; otherwise nothing is
        // emitted.
        return returnMatchedPositionEnabled ?
                "<OPTION>\n<PARAMETER>RETURN_MATCHED_POSITION</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n"
                : "";
    }

    private String coverFormatXML() {
        // Asks for the cover image as inline DATA rather than omitting it when the flag is off.
        return inlineCoverArtEnabled ? "<OPTION>\n<PARAMETER>COVER_FORMAT</PARAMETER>\n<VALUE>DATA</VALUE>\n</OPTION>\n" : "";
    }
    
    private String coverSizeXML() {
        // Null leaves out COVER_SIZE; any other value, even an empty string, is placed between the
        // VALUE tags as given.
        return coverArtSizePreference != null ?
                "<OPTION>\n" + "  <PARAMETER>COVER_SIZE</PARAMETER>\n" + "  <VALUE>" + coverArtSizePreference + "</VALUE>\n"+"</OPTION>\n" : "";
    }
    
    private String genreCoverXML() {
        return fallbackGenreCoverEnabled ? "<OPTION>\n<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n<VALUE>YES</VALUE>\n</OPTION>\n" : "";
    }

    private String formatSelectExtendedXML() {
        // Builds a comma-separated list in the fixed order LINK, ARTIST_BIOGRAPHY, REVIEW,
        // ARTIST_IMAGE, adding a comma only when an earlier item is present; for example, link and
        // review enabled give "LINK,REVIEW".
        String extendedOptionsString = "";
        if (linkExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString+= ",LINK";
            } else {
                extendedOptionsString = "LINK";
            }
        }
        if (artistBiographyExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString += ",ARTIST_BIOGRAPHY";
            } else {
                extendedOptionsString = "ARTIST_BIOGRAPHY";
            }
        }
        if (reviewExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString += ",REVIEW";
            } else {
                extendedOptionsString = "REVIEW";
            }
        }
        if (artistImageExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString += ",ARTIST_IMAGE";
            } else {
                extendedOptionsString = "ARTIST_IMAGE";
            }
        }
        // An empty list drops the SELECT_EXTENDED option entirely instead of sending an empty
        // value.
        return extendedOptionsString.length() > 0 ?
                "<OPTION>\n<PARAMETER>SELECT_EXTENDED</PARAMETER>\n<VALUE>" + extendedOptionsString + "</VALUE>\n</OPTION>\n" : "";
    }
    private String preferredLinkSourceXML() {
        // Null omits PREFER_XID; otherwise the configured source string is sent unchanged as its
        // value.
        return preferredLinkSource != null ?
                "<OPTION>\n" + "  <PARAMETER>PREFER_XID</PARAMETER>\n" + "  <VALUE>" + preferredLinkSource + "</VALUE>\n"+"</OPTION>\n" : "";
    }
}
