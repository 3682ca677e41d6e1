/*
 * Builds the XML text of an ALBUM_FETCH query element for one album GN_ID, from options fixed when
 * the object is constructed. formatXML places the GN_ID element first and then appends optional
 * OPTION blocks in a set order: cover format, cover size, fallback genre cover, extended data
 * selection, return cover and preferred link source. Each helper returns an empty string when its
 * setting is off or null, so a disabled option leaves no element behind. The fields are only read
 * after construction, so repeated formatXML calls return the same text.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Formats the ALBUM_FETCH query node.
 */
class GNAlbumFetchQuery extends GNQuery {

    /**
     * A null id still produces the element, but empty, as <GN_ID></GN_ID>.
     */
    private String gnId;
    /**
     * One flag drives two options: COVER_FORMAT with DATA and RETURN_COVER with YES are added
     * together or not at all.
     */
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    private boolean fallbackGenreCoverEnabled;

    /**
     * The four extended flags are joined into a single SELECT_EXTENDED value, in the order LINK,
     * ARTIST_BIOGRAPHY, REVIEW, ARTIST_IMAGE.
     */
    private boolean linkExtendedEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;

    /**
     * When non-null, sent as the PREFER_XID option value.
     */
    private String preferredLinkSource;

    GNAlbumFetchQuery(String inGnId, boolean inInlineCoverArtEnabled, String inCoverArtSizePreference, boolean inFallbackGenreCoverEnabled, boolean inLinkExtendedEnabled, boolean inArtistBiographyExtendedEnabled, boolean inReviewExtendedEnabled, boolean inArtistImageExtendedEnabled, String inPreferredLinkSource) {
        gnId = inGnId;
        inlineCoverArtEnabled = inInlineCoverArtEnabled;
        coverArtSizePreference = inCoverArtSizePreference;
        fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;
        linkExtendedEnabled = inLinkExtendedEnabled;
        artistBiographyExtendedEnabled = inArtistBiographyExtendedEnabled;
        reviewExtendedEnabled = inReviewExtendedEnabled;
        artistImageExtendedEnabled = inArtistImageExtendedEnabled;
        preferredLinkSource = inPreferredLinkSource;
    }

    @Override
    String formatXML() {
        String coverFormat = coverFormatXML();
        String coverSize = coverSizeXML();
        String fallbackGenreCover = genreCoverXML();


        // Two spaces indent the QUERY tags and four indent GN_ID, while OPTION blocks have no
        // indent; RETURN_COVER comes after SELECT_EXTENDED, not next to COVER_FORMAT.
        return "  <QUERY CMD=\"ALBUM_FETCH\">\n"
                + "    <GN_ID>" + (gnId == null ? "" : gnId) + "</GN_ID>\n"
                + coverFormat
                + coverSize
                + fallbackGenreCover
                + formatSelectExtendedXML()
                + formatReturnCoverXML()
                + preferredLinkSourceXML()
                + "  </QUERY>\n";
    }

    private String coverFormatXML() {
        String xml = "";
        //The following value is hardcode, please do not change
        if (inlineCoverArtEnabled) {
            xml = "<OPTION>\n"
                    + "<PARAMETER>COVER_FORMAT</PARAMETER>\n"
                    + "<VALUE>DATA</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }

    /*Requests that the cover art be returned in the response*/
    private String formatReturnCoverXML() {
        String xml = "";
        if (inlineCoverArtEnabled) {
            xml = "<OPTION>\n"
                    + "<PARAMETER>RETURN_COVER</PARAMETER>\n"
                    + "<VALUE>YES</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }

    private String coverSizeXML() {
        String xml = "";
        // Only null suppresses the option; an empty string still sends an empty COVER_SIZE value.
        if (coverArtSizePreference != null) {
            xml = "<OPTION>\n"
                    + "  <PARAMETER>COVER_SIZE</PARAMETER>\n"
                    + "  <VALUE>" + coverArtSizePreference + "</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }

    private String genreCoverXML() {
        String xml = "";
        //The following value is hardcode, please do not change
        if (fallbackGenreCoverEnabled) {
            xml = "<OPTION>\n"
                    + "<PARAMETER>FALLBACK_GENRECOVER</PARAMETER>\n"
                    + "<VALUE>YES</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }

    /**
     * Each enabled flag is appended with a comma unless the list is still empty, so no leading or
     * trailing comma appears; with link and review on and the other two off the value is
     * LINK,REVIEW.
     */
    private String formatSelectExtendedXML() {
        String xml = "";
        String extendedOptionsString = "";

        if (linkExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString = extendedOptionsString + ",LINK";
            } else {
                extendedOptionsString = "LINK";
            }
        }

        if (artistBiographyExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString = extendedOptionsString + ",ARTIST_BIOGRAPHY";
            } else {
                extendedOptionsString = "ARTIST_BIOGRAPHY";
            }
        }

        if (reviewExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString = extendedOptionsString + ",REVIEW";
            } else {
                extendedOptionsString = "REVIEW";
            }
        }

        if (artistImageExtendedEnabled) {
            if (extendedOptionsString.length() > 0) {
                extendedOptionsString = extendedOptionsString + ",ARTIST_IMAGE";
            } else {
                extendedOptionsString = "ARTIST_IMAGE";
            }
        }

        // With all four flags off the list stays empty and no SELECT_EXTENDED option is sent.
        if (extendedOptionsString.length() > 0) {
            xml = "<OPTION>\n"
                    + "<PARAMETER>SELECT_EXTENDED</PARAMETER>\n"
                    + "<VALUE>" + extendedOptionsString + "</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }

    private String preferredLinkSourceXML() {
        String xml = "";
        // As with cover size, only null skips the option.
        if (preferredLinkSource != null) {
            xml = "<OPTION>\n"
                    + "  <PARAMETER>PREFER_XID</PARAMETER>\n"
                    + "  <VALUE>" + preferredLinkSource + "</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }
}
