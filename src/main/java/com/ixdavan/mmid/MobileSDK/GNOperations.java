package com.ixdavan.mmid.MobileSDK;

public class GNOperations
{
	public static void fingerprintMIDFileFromFile(GNFingerprintResultReady resultReady, GNConfig config, String path) { throw new UnsupportedOperationException(); }
	public static void searchByFingerprint(GNSearchResultReady resultReady, GNConfig config, String fingerprintData) { throw new UnsupportedOperationException(); }
	public static void searchByText(GNSearchResultReady resultReady, GNConfig config, String artist, String album, String track) { throw new UnsupportedOperationException(); }
	public static void fetchByAlbumId(GNSearchResultReady resultReady, GNConfig config, String albumId) { throw new UnsupportedOperationException(); }
	public static void cancel(GNSearchResultReady resultReady) { throw new UnsupportedOperationException(); }
	public static void cancel(GNFingerprintResultReady resultReady) { throw new UnsupportedOperationException(); }
	static String stackTraceToString(Exception ex) { throw new UnsupportedOperationException(); }
}
