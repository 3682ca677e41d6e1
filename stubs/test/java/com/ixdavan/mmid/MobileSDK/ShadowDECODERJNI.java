// Stand-in for the SDK's native decoder library "dec" (DECODERJNI's natives): a Robolectric shadow
// named in src/test/resources/robolectric.properties (shadows=). No acoustic algorithm: the
// fingerprint is the SHA-1 of the file's audio bytes (for WAV the bytes of the "data" chunk, for
// MP3/AAC the whole file), wrapped as <FP_BLOCK VERSION="1.1">HEX</FP_BLOCK>. Fewer than
// MIN_AUDIO_BYTES audio bytes (one second of 8 kHz 8-bit mono) give -10, "not enough audio";
// an unreadable file or a WAV without a data chunk gives -1.
package com.ixdavan.mmid.MobileSDK;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.ixdavan.mmid.MobileSDK.DECODERJNI")
public class ShadowDECODERJNI
{
	public static final int MIN_AUDIO_BYTES = 8000;
	public static final int NOT_ENOUGH_AUDIO = -10;
	public static final int DECODE_ERROR = -1;

	@Implementation
	public int nativeGetFingerprintFromWAV(String filename, Object blobHolder)
	{
		return fill(fingerprintOf(new File(filename)), filename, blobHolder);
	}

	@Implementation
	public int nativeGetFingerprintFromMP3(String filename, Object blobHolder)
	{
		return fill(fingerprintOf(new File(filename)), filename, blobHolder);
	}

	@Implementation
	public int nativeGetFingerprintFromAAC(String filename, Object blobHolder)
	{
		return fill(fingerprintOf(new File(filename)), filename, blobHolder);
	}

	private static int fill(String fingerprint, String filename, Object blobHolder)
	{
		if (fingerprint == null)
		{
			return errorOf(new File(filename));
		}
		((BlobHolder) blobHolder).blob = fingerprint.getBytes();
		return 0;
	}

	/** The fingerprint XML of a music file, or null when it has none (see errorOf). */
	public static String fingerprintOf(File file)
	{
		byte[] audio = audioBytesOf(file);
		if (audio == null || audio.length < MIN_AUDIO_BYTES) return null;
		return "<FP_BLOCK VERSION=\"1.1\">" + sha1Hex(audio) + "</FP_BLOCK>";
	}

	/** The HEX inside a fingerprint made by fingerprintOf, as the SDK sends it to the web service. */
	public static String fingerprintHexOf(File file)
	{
		String fingerprint = fingerprintOf(file);
		if (fingerprint == null) return null;
		return fingerprint.substring(fingerprint.indexOf('>') + 1, fingerprint.indexOf("</FP_BLOCK>"));
	}

	static int errorOf(File file)
	{
		return audioBytesOf(file) == null ? DECODE_ERROR : NOT_ENOUGH_AUDIO;
	}

	/** WAV: the data chunk's bytes; other formats: the whole file. Null when unreadable. */
	static byte[] audioBytesOf(File file)
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes(file.toPath());
		}
		catch (IOException ex)
		{
			return null;
		}
		if (!file.getName().toLowerCase().endsWith(".wav")) return bytes;
		if (bytes.length < 12 || !new String(bytes, 0, 4).equals("RIFF") || !new String(bytes, 8, 4).equals("WAVE")) return null;
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int offset = 12;
		while (offset + 8 <= bytes.length)
		{
			String id = new String(bytes, offset, 4);
			long size = b.getInt(offset + 4) & 0xffffffffL;
			int start = offset + 8;
			if (id.equals("data"))
			{
				int end = (int) Math.min(bytes.length, start + size);
				return Arrays.copyOfRange(bytes, start, end);
			}
			offset = (int) Math.min(bytes.length, start + size + (size & 1));
		}
		return null;
	}

	private static String sha1Hex(byte[] data)
	{
		try
		{
			StringBuilder sb = new StringBuilder(40);
			for (byte x : MessageDigest.getInstance("SHA-1").digest(data))
			{
				sb.append(String.format("%02X", x & 0xff));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
