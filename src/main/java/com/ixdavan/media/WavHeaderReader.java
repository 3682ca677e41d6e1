/*
 * Reads a WAV file's fmt fields into a WavHeader and finds the byte offset where the sample data
 * begins. The reads run strictly in order. First come 16 bytes of RIFF and fmt IDs, then seven
 * fields through DataInputStream, whose big-endian reads are swapped back to the file's
 * little-endian values. Last, a block scan from offset 36 looks for the data chunk.
 */
package com.ixdavan.media;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WavHeaderReader {

	/**
	 * Example - Sample data sets.
	 *
	 *	52 49 46 46            "RIFF"
	 *	88 29 08 00  ChunkSize
	 *	57 41 56 45            "WAVE"
	 *	66 6D 74 20            SubChunkID "fmt_"
	 *	10 00 00 00  SubChunkSize
	 *	01 00        Format (PCM)
	 *	01 00  ChannelSize
	 *	80 3E 00 00  Frequency
	 *	00 7D 00 00  Byte rate (freq * channel * bps)
	 *	02 00		 Bytes per sample
	 *	10 00        Bits per sample
	 *	64 61 74 61   			 SubChunk2ID
	 *	82 5D 27 00  SubChunk2Size (data size)
	 *	Data...
	 */
	public WavHeader extractWavHeader(File wavFile) throws IOException {
		FileInputStream is = new FileInputStream(wavFile);
		DataInputStream dataIn = new DataInputStream(is);
		byte[] tempBytes = new byte[256];

		// Moves the stream to offset 16, where the field reads start.
		dataIn.read(tempBytes, 0, 16);

		// Chunk IDs
		String strChunkID		= new String(tempBytes, 0, 4);
		String strChunkSize		= new String(tempBytes, 4, 4);
		String strFormat		= new String(tempBytes, 8, 4);
		String strSubChunkID	= new String(tempBytes, 12, 4);

		WavHeader wavheader = new WavHeader();

		wavheader.format	 	= this.littleEndianToBigEndianInt(dataIn.readInt());
		wavheader.encoding		= this.littleEndianToBigEndianShort(dataIn.readShort());
		wavheader.channels	 	= this.littleEndianToBigEndianShort(dataIn.readShort());
		wavheader.sampleRate	= this.littleEndianToBigEndianInt(dataIn.readInt());
		wavheader.byteRate		= this.littleEndianToBigEndianInt(dataIn.readInt());
		wavheader.bytesPerSample= this.littleEndianToBigEndianShort(dataIn.readShort());
		wavheader.bitsPerSample	= this.littleEndianToBigEndianShort(dataIn.readShort());

		// Scans on from byte 36 for the data chunk's ID, a block at a time, so that a long chunk
		// before it is passed over. Each byte is one char, and the last 3 are kept so that an ID
		// split between two blocks is still found.
		int scanned = 36;
		String strData = "";
		int count;
		while (strData.indexOf("data") < 0 && (count = dataIn.read(tempBytes, 0, 256)) > 0) {
			int keep = Math.min(3, strData.length());
			scanned += strData.length() - keep;
			strData = strData.substring(strData.length() - keep) + new String(tempBytes, 0, count, "ISO-8859-1");
		}
		// scanned is the file offset of strData's first char, so this is the ID's offset plus 4
		// bytes of ID and 4 bytes of size; with the data chunk right after fmt it gives 36 + 0 + 8
		// = 44.
		int headerLength = scanned + strData.indexOf("data") + 4 + 4;

		wavheader.headerLength  = headerLength;

		dataIn.close();

		return wavheader;
	}

	private int littleEndianToBigEndianShort(int val) {
		// Masks off readShort's sign extension while swapping, so bytes 10 00, read as 0x1000,
		// give 16.
		return (((val >> 8) & 0x000000FF)
				+ ((val << 8) & 0x0000FF00));
	}

	private int littleEndianToBigEndianInt(int value) {
		// A first file byte of 0x80 or more lands in the sign bit and gives a negative result.
		return ((value & 0x000000FF) << 24)
				+ ((value & 0x0000FF00) << 8)
				+ ((value & 0x00FF0000) >> 8)
				+ ((value >> 24) & 0x000000FF);
	}
}
