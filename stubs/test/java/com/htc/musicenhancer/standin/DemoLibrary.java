// Test data maker, no stand-in: writes a small music folder of generated WAV files, cover PNGs and
// a web-service catalog for them (the format WebServiceStandIn reads). Album A is known to the
// catalog by its track's fingerprint, Album B only by its artist/album/track text (the catalog's
// recording of it is another file), Album C not at all.
package com.htc.musicenhancer.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

public final class DemoLibrary {
    public static final String MUSIC = "music";
    public static final String CATALOG = "catalog.xml";

    private DemoLibrary() {
    }

    /** Writes dir/music, dir/covers, dir/studio and dir/catalog.xml; returns the catalog. */
    public static File write(File dir) throws IOException {
        File music = new File(dir, MUSIC);
        wav(new File(music, "Artist A/Album A/Song A1.wav"), 1);
        wav(new File(music, "Artist A/Album A/Song A2.wav"), 2);
        wav(new File(music, "Artist B/Album B/Song B.wav"), 3);
        wav(new File(music, "Artist C/Album C/Song C.wav"), 4);
        wav(new File(dir, "studio/Song B.wav"), 5);
        png(new File(dir, "covers/album-a.png"), 600, 600, Color.RED);
        png(new File(dir, "covers/album-b.png"), 300, 200, Color.BLUE);
        String xml = "<CATALOG>\n"
                + "  <ALBUM ID=\"100-A\" ARTIST=\"Artist A\" TITLE=\"Album A\" DATE=\"2001\" GENRE=\"Rock\""
                + " COVER=\"covers/album-a.png\">\n"
                + "    <TRACK ID=\"100-A1\" NUM=\"1\" TITLE=\"Song A1\" FILE=\"music/Artist A/Album A/Song A1.wav\"/>\n"
                + "    <TRACK ID=\"100-A2\" NUM=\"2\" TITLE=\"Song A2\" FILE=\"music/Artist A/Album A/Song A2.wav\"/>\n"
                + "  </ALBUM>\n"
                + "  <ALBUM ID=\"200-B\" ARTIST=\"Artist B\" TITLE=\"Album B\" DATE=\"2005\" GENRE=\"Jazz\""
                + " COVER=\"covers/album-b.png\">\n"
                + "    <TRACK ID=\"200-B1\" NUM=\"1\" TITLE=\"Song B\" FILE=\"studio/Song B.wav\"/>\n"
                + "  </ALBUM>\n"
                + "</CATALOG>\n";
        File catalog = new File(dir, CATALOG);
        Files.write(catalog.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return catalog;
    }

    /** Two seconds of 8 kHz 8-bit mono noise, different for each seed. */
    public static void wav(File file, long seed) throws IOException {
        byte[] data = new byte[16000];
        new Random(seed).nextBytes(data);
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(data.length);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(b.array());
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void png(File file, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
