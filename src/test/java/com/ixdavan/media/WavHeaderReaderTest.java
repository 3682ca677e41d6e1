/*
 * Writes small WAV files into a temporary folder and checks that WavHeaderReader reads the fmt
 * fields and reports a header length ending just after the data chunk's eight-byte header.
 * writeWav places an optional extra chunk between fmt and data, so the same helper shows the
 * reader skipping both a short LIST chunk and a long one.
 */
package com.ixdavan.media;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavHeaderReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a 16-bit stereo 22050 Hz PCM header, then extraChunk, then a data chunk header
     * declaring 400 bytes; those 400 bytes follow as zeros because ByteBuffer.allocate zero-fills.
     */
    private File writeWav(String name, byte[] extraChunk) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + extraChunk.length + 400).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own eight bytes: 44 + extra + 400 - 8.
        b.put("RIFF".getBytes()).putInt(36 + extraChunk.length + 400).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(22050).putInt(22050 * 4).putShort((short) 4).putShort((short) 16);
        b.put(extraChunk);
        b.put("data".getBytes()).putInt(400);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    @Test
    public void readsFormatFieldsAndFindsTheDataChunk() throws Exception {
        WavHeader h = new WavHeaderReader().extractWavHeader(writeWav("plain.wav", new byte[0]));
        assertEquals(16, h.format);
        assertEquals(1, h.encoding);
        assertEquals(2, h.channels);
        assertEquals(22050, h.sampleRate);
        assertEquals(22050 * 4, h.byteRate);
        assertEquals(4, h.bytesPerSample);
        assertEquals(16, h.bitsPerSample);
        // 12 bytes of RIFF header, 24 of fmt chunk and 8 of data chunk header give 44.
        assertEquals(44, h.headerLength);

        // An 8-byte chunk header plus a 6-byte payload, so the header grows by 14.
        byte[] list = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .put("LIST".getBytes()).putInt(6).put("INFOab".getBytes()).array();
        assertEquals(44 + 14, new WavHeaderReader().extractWavHeader(writeWav("list.wav", list)).headerLength);

        // a chunk past the first 256 bytes, of text whose characters take two bytes each
        ByteBuffer tags = ByteBuffer.allocate(8 + 600).order(ByteOrder.LITTLE_ENDIAN).put("LIST".getBytes()).putInt(600);
        // 300 characters of two bytes each fill the 600 payload bytes exactly, so only the chunk's
        // size field, not a character count, gives the 608 bytes to skip.
        while (tags.hasRemaining()) {
            tags.put("\u00e9".getBytes("UTF-8"));
        }
        assertEquals(44 + 608, new WavHeaderReader().extractWavHeader(writeWav("tags.wav", tags.array())).headerLength);
    }
}
