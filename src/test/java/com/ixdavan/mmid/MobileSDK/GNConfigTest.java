/*
 * Checks three things under Robolectric on a fresh GNConfig: how the cover-art size preference is
 * cleaned or replaced, how the debugLog and debugEnabled properties create and later delete log
 * files around a fingerprint operation, and how GNUtil writes, appends and reads UTF-8 text. The
 * fingerprint run reuses GNOperationsTest's static helpers, so it goes through the same
 * asynchronous call and main-looper wait.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GNConfig properties, GNUtil files and saveFingerprintAs. */
@RunWith(RobolectricTestRunner.class)
public class GNConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GNConfig config;

	@Before
	public void setUp()
	{
		// Runs before init so init builds a new config instead of finding one left in GNConfig's
		// static state by an earlier test.
		SdkTestSupport.reset();
		config = GNConfig.init("1234567-89ABCDEF", RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		SdkTestSupport.reset();
	}

	@Test
	public void coverArtSizeListKeepsKnownSizesInOrderElseRestoresTheDefault()
	{
		String key = "webservices.coverArtSizePreference";
		String standard = "SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE";
		// Spaces are trimmed, and both the order and the duplicate XLARGE are kept.
		config.setProperty(key, " XLARGE, SMALL ,XLARGE");
		assertEquals("XLARGE,SMALL,XLARGE", config.getProperty(key));
		// A single unknown name discards the whole list, not just that entry, and the standard
		// order comes back.
		config.setProperty(key, "LARGE,HUGE");
		assertEquals(standard, config.getProperty(key));
		config.setProperty(key, " , ");
		assertEquals(standard, config.getProperty(key));
	}

	@Test
	public void debugLogRecordsOperationsAndTurningItOffDeletesItsFiles_fingerprintSavesAsText() throws Exception
	{
		File dir = new File(tmp.getRoot(), "ixdavan");
		// The log folder does not exist yet; the SDK creates it once debugging is on, as the log
		// check below shows.
		config.setProperty("debugLog", dir.getPath());
		config.setProperty("debugEnabled", "1");
		// 9000 samples is more than one second at 8 kHz; GNOperationsTest shows 7999 is too few to
		// fingerprint.
		File wav = GNOperationsTest.wav(new File(tmp.getRoot(), "song.wav"), 9000, 7);
		GNFingerprintResult result = GNOperationsTest.fingerprint(config, wav.getPath());
		File log = new File(dir, "debug.log");
		assertTrue(GNUtil.readUTF8(log.getPath()).contains("Decoding song.wav"));

		File saved = new File(tmp.getRoot(), "fp.xml");
		result.saveFingerprintAs(saved.getPath());
		// The saved file holds exactly the fingerprint text, with nothing added.
		assertEquals(result.getFingerprintData(), GNUtil.readUTF8(saved.getPath()));

		File pcm = new File(dir, "recorded.pcm");
		// A file the test makes itself shows that switching debugging off removes recorded.pcm
		// too, not only what the SDK wrote in this run.
		assertTrue(pcm.createNewFile());
		config.setProperty("debugEnabled", "0");
		assertFalse(log.exists());
		assertFalse(pcm.exists());
		// With debugging off, a later operation writes no new log.
		GNOperationsTest.fingerprint(config, wav.getPath());
		assertFalse(log.exists());
	}

	@Test
	public void utilWritesReplacesAppendsAndReadsUtf8Text() throws Exception
	{
		String path = new File(tmp.getRoot(), "t.txt").getPath();
		assertTrue(GNUtil.writeUTF8(path, "old"));
		// The second write replaces "old" rather than appending to it.
		assertTrue(GNUtil.writeUTF8(path, "Gr\u00fc\u00dfe "));
		assertTrue(GNUtil.appendUTF8(path, "\u65e5\u672c"));
		assertEquals("Gr\u00fc\u00dfe \u65e5\u672c", GNUtil.readUTF8(path));
		// A missing file reads as an empty string rather than null or an exception.
		assertEquals("", GNUtil.readUTF8(new File(tmp.getRoot(), "none.txt").getPath()));
		// A missing parent folder gives false; the folder is not created.
		assertFalse(GNUtil.writeUTF8(new File(tmp.getRoot(), "no/dir.txt").getPath(), "x"));
	}
}
