/*
 * Runs GNOperations' fingerprint, search and fetch calls end to end under Robolectric. setUp
 * writes random WAVs, two PNG images and a two-album catalog whose FILE paths match the WAVs, and
 * WebServiceStandIn serves that catalog to every config made by config(). Each call gets a fresh
 * Ready collector, and await idles the main looper, where the SDK posts results, until one
 * arrives. The tests cover result fields, the error codes for bad files, a bad client id and no
 * network, cancellation, extra content downloads and connection closing. SdkTestSupport.reset runs
 * around each test because GNConfig's registration state is static.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The SDK's public calls against the native and web-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GNOperationsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private WebServiceStandIn server;
	/**
	 * stranger has audio but no catalog entry; cover and artistImage are the files named by the
	 * catalog's COVER and ARTIST_IMAGE attributes.
	 */
	private File one, two, stranger, cover, artistImage;

	/** Collects what the SDK reports. */
	static class Ready implements GNSearchResultReady, GNFingerprintResultReady
	{
		final List<GNResult> results = new CopyOnWriteArrayList<GNResult>();

		public void GNResultReady(GNSearchResult result) { results.add(result); }

		public void GNResultReady(GNFingerprintResult result) { results.add(result); }
	}

	@Before
	public void setUp() throws Exception
	{
		SdkTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		File root = tmp.getRoot();
		// Distinct seeds give distinct random audio, so One and Two fingerprint differently; the
		// paths match the catalog's FILE attributes relative to the root.
		one = wav(new File(root, "music/The Band/First Album/One.wav"), 16000, 1);
		two = wav(new File(root, "music/The Band/First Album/Two.wav"), 12000, 2);
		wav(new File(root, "music/Other/Second/Solo.wav"), 9000, 3);
		stranger = wav(new File(root, "elsewhere/Stranger.wav"), 16000, 4);
		cover = png(new File(root, "covers/a.png"), 0xff336699);
		artistImage = png(new File(root, "covers/artist.png"), 0xff00ff00);
		File catalog = new File(root, "catalog.xml");
		// A1 carries a cover, a two-line review through the &#10; newline entity, a biography and
		// an artist image; B2 has none of these, which the cover and content checks rely on.
		Files.write(catalog.toPath(), ("<CATALOG>\n"
				+ "<ALBUM ID=\"A1\" ARTIST=\"The Band\" TITLE=\"First Album\" DATE=\"2001\" GENRE=\"Rock\" COVER=\"covers/a.png\""
				+ " REVIEW=\"Loud.&#10;Then quiet.\" BIOGRAPHY=\"Formed in 1999.\" ARTIST_IMAGE=\"covers/artist.png\">\n"
				+ "  <TRACK ID=\"A1-1\" NUM=\"1\" TITLE=\"One\" FILE=\"music/The Band/First Album/One.wav\"/>\n"
				+ "  <TRACK ID=\"A1-2\" NUM=\"2\" TITLE=\"Two\" FILE=\"music/The Band/First Album/Two.wav\"/>\n"
				+ "</ALBUM>\n"
				+ "<ALBUM ID=\"B2\" ARTIST=\"Other\" TITLE=\"Second\">\n"
				+ "  <TRACK ID=\"B2-1\" NUM=\"1\" TITLE=\"Solo\" FILE=\"music/Other/Second/Solo.wav\"/>\n"
				+ "</ALBUM>\n</CATALOG>\n").getBytes("UTF-8"));
		server = WebServiceStandIn.start(catalog);
	}

	@After
	public void tearDown()
	{
		server.stop();
		SdkTestSupport.reset();
	}

	/**
	 * Points each new config at WebServiceStandIn before any call uses it.
	 */
	private GNConfig config(String clientId)
	{
		GNConfig config = GNConfig.init(clientId, app);
		server.pointAt(config);
		return config;
	}

	private GNConfig config()
	{
		return config("1234567-89ABCDEF");
	}

	/** An 8 kHz 8-bit mono WAV with the given number of (random) samples. */
	static File wav(File f, int samples, long seed) throws Exception
	{
		byte[] audio = new byte[samples];
		new Random(seed).nextBytes(audio);
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes()).putInt(samples).put(audio);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b.array());
		return f;
	}

	private static File png(File f, int argb) throws Exception
	{
		// Every pixel stays transparent except (1,1), whose colour tells the two images apart
		// after a round trip.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(1, 1, argb);
		f.getParentFile().mkdirs();
		ImageIO.write(image, "png", f);
		return f;
	}

	/** Idles the main looper, where results come, until one result is in (bounded). */
	@SuppressWarnings("unchecked")
	static <R extends GNResult> R await(Ready ready) throws InterruptedException
	{
		// At most 2000 rounds with a 5 ms sleep each, about ten seconds; the loop stops as soon as
		// anything is in the list.
		for (int i = 0; i < 2000 && ready.results.isEmpty(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Exactly one: nothing arriving fails here, and so does a second report that came before
		// this point.
		assertEquals(1, ready.results.size());
		return (R) ready.results.get(0);
	}

	/**
	 * Static and given the config as a parameter because GNConfigTest calls it too.
	 */
	static GNFingerprintResult fingerprint(GNConfig config, String path) throws InterruptedException
	{
		Ready ready = new Ready();
		GNOperations.fingerprintMIDFileFromFile(ready, config, path);
		return await(ready);
	}

	private GNSearchResult byFingerprint(GNConfig config, File file) throws InterruptedException
	{
		Ready ready = new Ready();
		// Two round trips on the same config: the fingerprint result is awaited first, then its
		// text is searched.
		GNOperations.searchByFingerprint(ready, config, fingerprint(config, file.getPath()).getFingerprintData());
		return await(ready);
	}

	private GNSearchResult byText(GNConfig config, String artist, String album, String track) throws InterruptedException
	{
		Ready ready = new Ready();
		GNOperations.searchByText(ready, config, artist, album, track);
		return await(ready);
	}

	private GNSearchResult fetch(GNConfig config, String id) throws InterruptedException
	{
		Ready ready = new Ready();
		GNOperations.fetchByAlbumId(ready, config, id);
		return await(ready);
	}

	private void assertCoverIsCatalogImage(GNCoverArt art) throws Exception
	{
		assertNotNull(art);
		assertEquals("image/png", art.getMimeType());
		// The SDK hands back the PNG bytes unchanged; decoding them and checking the width and
		// pixel (1,1) confirms they form the catalog's image.
		assertArrayEquals(Files.readAllBytes(cover.toPath()), art.getData());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(art.getData()));
		assertEquals(3, image.getWidth());
		assertEquals(0xff336699, image.getRGB(1, 1));
	}

	@Test
	public void fingerprintsAudioFilesAndReportsFileErrorsAsFpxCodes() throws Exception
	{
		GNConfig config = config();
		GNFingerprintResult ok = fingerprint(config, one.getPath());
		assertFalse(ok.isFailure());
		assertTrue(ok.getFingerprintData().startsWith("<FP_BLOCK"));
		// The fingerprint text is exactly what ShadowDECODERJNI.fingerprintOf gives for the file.
		assertEquals(ShadowDECODERJNI.fingerprintOf(one), ok.getFingerprintData());
		assertFalse(ok.getFingerprintData().equals(fingerprint(config, two.getPath()).getFingerprintData()));

		// The same WAV bytes under an .ogg name are refused, so the format is decided by the file
		// extension, not by the content.
		File ogg = tmp.newFile("song.ogg");
		Files.write(ogg.toPath(), Files.readAllBytes(one.toPath()));
		GNFingerprintResult unsupported = fingerprint(config, ogg.getPath());
		assertEquals(GNResult.FPXFailure, unsupported.getErrCode());
		assertTrue(unsupported.getErrMessage().startsWith("Unsupported file format"));
		assertNull(unsupported.getFingerprintData());

		// 7999 samples are one short of a second at 8 kHz; the file opens but holds too little
		// audio, which gives a different code from the file errors around it.
		File shortWav = wav(new File(tmp.getRoot(), "short.wav"), 7999, 5);
		GNFingerprintResult tooShort = fingerprint(config, shortWav.getPath());
		assertEquals(GNResult.FPXFingerprintingFailure, tooShort.getErrCode());
		assertEquals("Not enough audio in input stream.", tooShort.getErrMessage());

		GNFingerprintResult missing = fingerprint(config, new File(tmp.getRoot(), "gone.mp3").getPath());
		assertEquals(GNResult.FPXFailure, missing.getErrCode());
		// Only the file name, not the full path, appears in the message.
		assertEquals("Could not find gone.mp3", missing.getErrMessage());
	}

	@Test
	public void searchByFingerprintRegistersOnceAndFindsTheTrackWithItsCover() throws Exception
	{
		GNConfig config = config();
		// No user id exists before the first web call; the search registers and stores one.
		assertNull(config.getUserId());
		GNSearchResult result = byFingerprint(config, two);
		String userId = config.getUserId();
		assertNotNull(userId);
		assertFalse(result.isFailure());
		GNSearchResponse best = result.getBestResponse();
		assertEquals("A1", best.getAlbumId());
		assertEquals("First Album", best.getAlbumTitle());
		assertEquals("The Band", best.getArtist());
		assertEquals("Two", best.getTrackTitle());
		assertEquals(2, best.getTrackNumber());
		assertEquals(2, best.getAlbumTrackCount());
		assertEquals("2001", best.getAlbumReleaseYear());
		assertEquals("Rock", best.getGenre());
		assertCoverIsCatalogImage(best.getCoverArt());

		GNSearchResult none = byFingerprint(config, stranger);
		assertFalse(none.isFailure());
		assertTrue(none.isFingerprintSearchNoMatchStatus());
		assertNull(none.getBestResponse());
		// The second search reuses the stored id, so registration happened only once.
		assertEquals(userId, config.getUserId());
		// a match reply without any album entry has no best response either
		none.setResponses(new GNSearchResponse[0]);
		assertNull(none.getBestResponse());
	}

	@Test
	public void searchByTextMatchesFieldsCaseInsensitivelyWithMatchingTracks() throws Exception
	{
		GNConfig config = config();
		// Matching ignores case, and a null field does not restrict; the album's tracks come back
		// in track order.
		GNSearchResponse[] album = byText(config, "the band", "FIRST ALBUM", null).getResponses();
		assertEquals(2, album.length);
		assertEquals("One", album[0].getTrackTitle());
		assertEquals("Two", album[1].getTrackTitle());
		assertEquals("A1", album[1].getAlbumId());
		// Text search results carry no cover art, unlike fingerprint and fetch results for the
		// same album.
		assertNull(album[0].getCoverArt());

		GNSearchResponse[] track = byText(config, null, null, "solo").getResponses();
		assertEquals(1, track.length);
		assertEquals("Other", track[0].getArtist());
		assertEquals("B2-1", track[0].getTrackId());

		// Artist and album must both match, so a real artist with another artist's album gives a
		// no-match status rather than a failure.
		GNSearchResult none = byText(config, "The Band", "Second", null);
		assertFalse(none.isFailure());
		assertTrue(none.isTextSearchNoMatchStatus());
	}

	@Test
	public void fetchByAlbumIdReturnsEveryTrackWithTheCover() throws Exception
	{
		GNConfig config = config();
		GNSearchResponse[] tracks = fetch(config, "A1").getResponses();
		assertEquals(2, tracks.length);
		assertEquals("A1-1", tracks[0].getTrackId());
		assertEquals("A1-2", tracks[1].getTrackId());
		assertCoverIsCatalogImage(tracks[0].getCoverArt());

		// B2's entry has no COVER attribute, so its response has no cover art.
		assertNull(fetch(config, "B2").getBestResponse().getCoverArt());
		assertTrue(fetch(config, "Z9").isAlbumFetchNoMatchStatus());
	}

	@Test
	public void badClientIdFailsRegistrationAndEveryLaterCall() throws Exception
	{
		// The part after the dash is not hexadecimal, and registration rejects it.
		GNConfig config = config("1234567-not-hex");
		GNSearchResult first = byText(config, "The Band", null, null);
		assertEquals(GNResult.WSRegistrationInvalidClientIdFailure, first.getErrCode());
		// The failure is remembered: the later fetch gets the same code, and no user id is ever
		// stored.
		assertEquals(GNResult.WSRegistrationInvalidClientIdFailure, fetch(config, "A1").getErrCode());
		assertNull(config.getUserId());
	}

	@Test
	public void offlineDeviceReportsNetworkFailure() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are marked disconnected before the fetch.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
		{
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		GNSearchResult result = fetch(config(), "A1");
		assertEquals(GNResult.WSNetworkFailure, result.getErrCode());
		assertTrue(result.isNetworkFailure());

		// a wifi-only device has no mobile network at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(GNResult.WSNetworkFailure, fetch(config(), "A1").getErrCode());
	}

	@Test
	public void cancelledOperationsNeverReport() throws Exception
	{
		GNConfig config = config();
		Ready running = new Ready();
		Ready waiting = new Ready();
		Ready witness = new Ready();
		GNOperations.searchByText(running, config, "The Band", null, null);
		// the first web call registers; the second waits for it
		GNOperations.fetchByAlbumId(waiting, config, "A1");
		// The cast picks the search-listener form of cancel, since Ready implements both listener
		// interfaces.
		GNOperations.cancel((GNSearchResultReady) waiting);
		GNOperations.cancel((GNSearchResultReady) running);
		// A new fetch after both cancellations must still run and report, showing the queue was
		// not left blocked.
		GNOperations.fetchByAlbumId(witness, config, "B2");
		assertEquals("B2", GNOperationsTest.<GNSearchResult>await(witness).getBestResponse().getAlbumId());
		// Extra idle rounds give any late report from the cancelled calls time to arrive before
		// the lists are checked.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(running.results.isEmpty());
		assertTrue(waiting.results.isEmpty());
		// The cancelled operations are gone from both the executing and the waiting queues.
		assertTrue(config.getOpQueue().executing.isEmpty());
		assertTrue(config.getOpQueue().waiting.isEmpty());
	}

	@Test
	public void extendedContentOfAResponseComesFromTheServer() throws Exception
	{
		GNConfig config = config();
		// Turns on review, biography and artist image content for the responses that follow.
		config.setProperty("Content.review", "1");
		config.setProperty("Content.contributor.biography", "1");
		config.setProperty("Content.contributor.images", "1");
		GNSearchResponse response = byFingerprint(config, one).getBestResponse();
		// called on the main thread, as an app would: each getter waits for its download
		assertArrayEquals(new String[] {"Loud.", "Then quiet."}, response.getAlbumReview());
		assertArrayEquals(new String[] {"Formed in 1999."}, response.getArtistBiography());
		// a download that got nothing gives null, and a later call downloads again
		byte[] image = Files.readAllBytes(artistImage.toPath());
		// With the image file gone, the server has nothing to send for it.
		artistImage.delete();
		assertNull(response.getArtistImage());
		Files.write(artistImage.toPath(), image);
		assertArrayEquals(image, response.getArtistImage());
	}

	// Each content download closes its connection, whatever the server answered.
	@Test
	public void contentDownloadsCloseTheirConnection() throws Exception
	{
		// A bare socket on a free loopback port, with a backlog of one, plays the server, so the
		// test sees exactly when the client closes.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			final String url = "http://127.0.0.1:" + server.getLocalPort() + "/content/review/A1";
			// Both the string and the byte-array download paths are checked.
			for (final boolean asString : new boolean[] {true, false})
			{
				Thread client = new Thread(new Runnable()
				{
					public void run()
					{
						if (asString) new SyncWebService().getStringFromHttpGetURL(url);
						else new SyncWebService().getDataFromHttpGetURL(url);
					}
				});
				client.start();
				try (Socket s = server.accept())
				{
					// A 404 is sent at once, without waiting for the request, so it is the error
					// path that must close the connection.
					s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found".getBytes());
					// If the client keeps the connection open, the read below throws after five
					// seconds and fails the test.
					s.setSoTimeout(5000);
					// past the request, the client's close ends the stream; a kept connection times out
					while (s.getInputStream().read() != -1) ;
				}
				// Bounded, so a stuck client thread cannot hang the test.
				client.join(5000);
			}
		}
	}
}
