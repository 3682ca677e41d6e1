/*
 * Builds the XML text of an ALBUM_SEARCH query element from artist, album title and track title
 * text plus option flags. The constructor sets searchCmdMode to an empty string and nothing else
 * here assigns it, so formatXML leaves out the MODE element and skips the cover format, cover size
 * and fallback genre cover blocks. Only the SELECT_EXTENDED and PREFER_XID options can then appear
 * after the three TEXT elements. The text values are HTML-encoded through the Android TextUtils
 * helper, while option values are inserted as given.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

/**
 * Formats the ALBUM_SEARCH query node.
 */
class GNAlbumSearchQuery extends GNQuery {
    private String artist;
    private String album;
    private String track;
    /**
     * Read only by coverFormatXML, which formatXML calls only in SINGLE_BEST_COVER mode, so with
     * the empty mode this flag has no effect on the output.
     */
    private boolean inlineCoverArtEnabled;
    private String coverArtSizePreference;
    /**
     * Like the inline flag, only used through genreCoverXML in SINGLE_BEST_COVER mode.
     */
    private boolean fallbackGenreCoverEnabled;
    private String preferredLinkSource;
    /**
     * Both the MODE element and the three cover options depend on this value: empty means no MODE
     * and no cover options.
     */
    private String searchCmdMode;


    /**
     * The four extended flags are combined into one comma-separated SELECT_EXTENDED value.
     */
    private boolean linkExtendedEnabled;
    private boolean artistBiographyExtendedEnabled;
    private boolean reviewExtendedEnabled;
    private boolean artistImageExtendedEnabled;

    GNAlbumSearchQuery(
            String inArtist, String inAlbum, String inTrack
            , boolean inInlineCoverArtEnabled, String inCoverArtSizePreference
            , boolean inFallbackGenreCoverEnabled
            , boolean inLinkExtendedEnabled, boolean inArtistBiographyExtendedEnabled
            , boolean inReviewExtendedEnabled
            , boolean inArtistImageExtendedEnabled
            , String inPreferredLinkSource) {

        artist = inArtist;
        album = inAlbum;
        track = inTrack;
        inlineCoverArtEnabled = inInlineCoverArtEnabled;
        coverArtSizePreference = inCoverArtSizePreference;
        fallbackGenreCoverEnabled = inFallbackGenreCoverEnabled;

        linkExtendedEnabled = inLinkExtendedEnabled;
        artistBiographyExtendedEnabled = inArtistBiographyExtendedEnabled;
        reviewExtendedEnabled = inReviewExtendedEnabled;
        artistImageExtendedEnabled = inArtistImageExtendedEnabled;

        preferredLinkSource = inPreferredLinkSource;

        searchCmdMode = ""; /* no MODE element is sent */

    }

    String formatXML() {
        String coverFormat = "";
        String coverSize = "";
        String fallbackGenreCover = "";

        // Only the exact string SINGLE_BEST_COVER turns on the three cover options; for any other
        // mode the three strings stay empty and add nothing.
        if( searchCmdMode.equals("SINGLE_BEST_COVER")) {
            coverFormat = coverFormatXML();
            coverSize = coverSizeXML();
            fallbackGenreCover = genreCoverXML();
        }

        // Null text becomes an empty element, so all three TEXT elements are always sent. Non-null
        // text is HTML-encoded, for example "Simon & Garfunkel" becomes "Simon &amp; Garfunkel".
        String artistStr = artist;
        if (artistStr == null) {
            artistStr = "";
        } else {
            artistStr = TextUtils.htmlEncode(artistStr);
        }
        String albumStr = album;
        if (albumStr == null) {
            albumStr = "";
        } else {
            albumStr = TextUtils.htmlEncode(albumStr);
        }

        String trackStr = track;
        if (trackStr == null) {
            trackStr = "";
        } else {
            trackStr = TextUtils.htmlEncode(trackStr);
        }

        // MODE is written only when searchCmdMode is non-empty; the TEXT elements always appear in
        // the order ARTIST, ALBUM_TITLE, TRACK_TITLE, followed by the options and the closing tag.
        return new StringBuilder( "  <QUERY CMD=\"ALBUM_SEARCH\">\n" )
                .append( searchCmdMode.length() > 0
                        ? ("    <MODE>" + searchCmdMode + "</MODE>\n")
                        : "")
                .append("    <TEXT TYPE=\"ARTIST\">").append(artistStr).append("</TEXT>").append("\n")
                .append("    <TEXT TYPE=\"ALBUM_TITLE\">").append(albumStr).append("</TEXT>").append("\n")
                .append("    <TEXT TYPE=\"TRACK_TITLE\">").append(trackStr).append("</TEXT>").append("\n")
                .append(coverFormat)
                .append(coverSize)
                .append(fallbackGenreCover)
                .append( formatSelectExtendedXML() )
                .append(preferredLinkSourceXML())
                .append("  </QUERY>").append("\n")
                .toString();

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

    private String coverSizeXML() {
        String xml = "";
        // An empty size string is still sent; only null leaves the option out.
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
     * Each enabled flag is appended with a comma unless the list is empty, in the order LINK,
     * ARTIST_BIOGRAPHY, REVIEW, ARTIST_IMAGE; biography and image on with the rest off gives
     * ARTIST_BIOGRAPHY,ARTIST_IMAGE.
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

        // No flag set leaves the list empty, so no SELECT_EXTENDED option is sent at all.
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
        // Unlike the TEXT values, the link source goes into the VALUE element without HTML
        // encoding; a null value omits the PREFER_XID option.
        if (preferredLinkSource != null) {
            xml = "<OPTION>\n"
                    + "  <PARAMETER>PREFER_XID</PARAMETER>\n"
                    + "  <VALUE>" + preferredLinkSource + "</VALUE>\n"
                    + "</OPTION>\n";
        }
        return xml;
    }
}
