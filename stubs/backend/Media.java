// The backend stand-in written for this project: the pictures and sounds the server makes itself
// (avatars, the stock photos behind the Pexels/Unsplash answers, template and badge images, the
// spoken-text WAV and the Motion-JPEG video), drawn with java.awt and ImageIO.
package backend;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

final class Media {
    private Media() {}

    /** The stock set answered by the photo searches: a keyword and two colours each. */
    static final String[][] STOCK = {
            {"sky", "#5DADE2", "#D6EAF8"}, {"sea", "#1B4F72", "#48C9B0"}, {"nature", "#145A32", "#7DCEA0"},
            {"sunset", "#E67E22", "#8E44AD"}, {"dark", "#0B0C2A", "#34495E"}, {"pink", "#C0392B", "#F5B7B1"},
            {"rain", "#566573", "#AEB6BF"}, {"yellow", "#D4AC0D", "#FCF3CF"}, {"snow", "#EBF5FB", "#AED6F1"},
            {"pattern", "#E74C3C", "#FADBD8"}, {"travel", "#2C3E50", "#F39C12"}, {"flower", "#AF7AC5", "#F9E79F"},
            {"moon", "#1C2833", "#D5D8DC"}, {"texture", "#4D5656", "#A9CCE3"}, {"autumn", "#A04000", "#F0B27A"},
            {"art", "#6E2C00", "#EDBB99"}, {"design", "#784212", "#FDEBD0"}, {"bokeh", "#5B2C6F", "#A3E4D7"},
            {"wallpapers", "#F7DC6F", "#FFFFFF"}, {"blue", "#154360", "#85C1E9"}, {"birds", "#196F3D", "#F9E79F"},
            {"flatlay", "#212F3D", "#5D6D7E"}, {"animals", "#58D68D", "#FDFEFE"}, {"colors", "#B03A2E", "#F4D03F"},
    };

    static Color color(String hex) {
        return Color.decode(hex);
    }

    /** A colour picked from a word, the same each time ("#RRGGBB"). */
    static String colorFor(String word) {
        float hue = (Math.abs(word.toLowerCase().hashCode()) % 360) / 360f;
        Color c = Color.getHSBColor(hue, 0.55f, 0.75f);
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    static byte[] avatar(String username) {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        g.setColor(color(colorFor(username)));
        g.fillRect(0, 0, 200, 200);
        centred(g, username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase(), 200, 200, 110, Color.WHITE);
        return png(img, g);
    }

    /**
     * Each answer to a photo search is drawn here rather than fetched. It is a gradient between
     * the keyword's two STOCK colours, overlaid with twelve faint circles whose positions are
     * seeded from the index. The Pexels and Unsplash search APIs return real photographs instead.
     */
    static byte[] stock(int index, int size) {
        String[] s = STOCK[Math.floorMod(index, STOCK.length)];
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        g.setPaint(new GradientPaint(0, 0, color(s[1]), size, size, color(s[2])));
        g.fillRect(0, 0, size, size);
        Random r = new Random(index * 7919L);
        g.setStroke(new BasicStroke(Math.max(1, size / 100f)));
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(255, 255, 255, 30 + r.nextInt(60)));
            int d = size / 10 + r.nextInt(size / 3);
            g.drawOval(r.nextInt(size) - d / 2, r.nextInt(size) - d / 2, d, d);
        }
        return png(img, g);
    }

    /** A template's background: its colour in a soft gradient with a light pattern, no text. */
    static byte[] template(int id, int bgColor, int accentColor) {
        BufferedImage img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        Color bg = new Color(bgColor);
        g.setPaint(new GradientPaint(0, 0, bg.brighter(), 500, 500, bg.darker()));
        g.fillRect(0, 0, 500, 500);
        Color accent = new Color(accentColor);
        Random r = new Random(id * 104729L);
        for (int i = 0; i < 18; i++) {
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 18 + r.nextInt(30)));
            int d = 30 + r.nextInt(160);
            g.fillOval(r.nextInt(500) - d / 2, r.nextInt(500) - d / 2, d, d);
        }
        return png(img, g);
    }

    static byte[] badge(String name, boolean locked) {
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(img);
        g.setColor(locked ? Color.GRAY : color(colorFor(name)));
        g.fillOval(4, 4, 120, 120);
        centred(g, name.substring(0, 1).toUpperCase(), 128, 128, 64, Color.WHITE);
        return png(img, g);
    }

    /** A challenge banner: its title on a colour taken from the title. */
    static byte[] banner(String title) {
        BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        g.setPaint(new GradientPaint(0, 0, color(colorFor(title)), 600, 300, Color.DARK_GRAY));
        g.fillRect(0, 0, 600, 300);
        centred(g, title, 600, 300, 34, Color.WHITE);
        return png(img, g);
    }

    /** Speech stand-in: one short tone per word, its pitch taken from the word, as 8 kHz PCM WAV. */
    static byte[] wav(String text) {
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("[^\\p{L}\\p{N}']+");
        int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String w : words) {
            if (w.isEmpty()) continue;
            double freq = 180 + Math.floorMod(w.toLowerCase().hashCode(), 260);
            int n = rate * (120 + 40 * Math.min(w.length(), 8)) / 1000;
            for (int i = 0; i < n; i++) {
                double env = Math.min(1, Math.min(i, n - i) / 200.0);
                short v = (short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * env);
                pcm.write(v & 0xff);
                pcm.write((v >> 8) & 0xff);
            }
            for (int i = 0; i < rate / 10; i++) { pcm.write(0); pcm.write(0); }
        }
        byte[] data = pcm.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }

    /**
     * Video stand-in: a Motion-JPEG AVI that shows the uploaded frame with the narrated words as
     * captions, one frame per word at two frames a second.
     */
    static byte[] video(byte[] frameImage, List<String> captions) throws IOException {
        BufferedImage src = frameImage == null ? null : ImageIO.read(new ByteArrayInputStream(frameImage));
        int w = src == null ? 480 : Math.min(720, src.getWidth()) & ~1;
        int h = src == null ? 480 : (int) ((long) src.getHeight() * w / src.getWidth()) & ~1;
        if (captions.isEmpty()) captions = List.of("");
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        int maxFrame = 0;
        for (String caption : captions) {
            BufferedImage f = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = start(f);
            g.setColor(Color.DARK_GRAY);
            g.fillRect(0, 0, w, h);
            if (src != null) g.drawImage(src, 0, 0, w, h, null);
            if (!caption.isEmpty()) {
                g.setColor(new Color(0, 0, 0, 140));
                g.fillRect(0, h - h / 6, w, h / 6);
                centred(g, caption, w, 2 * h - h / 6, Math.max(12, h / 14), Color.WHITE);
            }
            g.dispose();
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(f, "jpg", jpg);
            byte[] data = jpg.toByteArray();
            maxFrame = Math.max(maxFrame, data.length);
            writeChunk(idx, "00dc", null);
            idx.write(le(0x10));
            idx.write(le(4 + movi.size()));
            idx.write(le(data.length));
            writeChunk(movi, "00dc", data);
        }
        int frames = captions.size();
        ByteArrayOutputStream strl = new ByteArrayOutputStream();
        ByteBuffer strh = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        strh.put("vids".getBytes(StandardCharsets.US_ASCII)).put("MJPG".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(2).putInt(0)
                .putInt(frames).putInt(maxFrame).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        writeChunk(strl, "strh", strh.array());
        ByteBuffer strf = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        strf.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        writeChunk(strl, "strf", strf.array());
        ByteArrayOutputStream hdrl = new ByteArrayOutputStream();
        ByteBuffer avih = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        avih.putInt(500000).putInt(maxFrame * 2).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1)
                .putInt(maxFrame).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        writeChunk(hdrl, "avih", avih.array());
        writeList(hdrl, "strl", strl.toByteArray());
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.write("AVI ".getBytes(StandardCharsets.US_ASCII));
        writeList(riff, "hdrl", hdrl.toByteArray());
        writeList(riff, "movi", movi.toByteArray());
        writeChunk(riff, "idx1", idx.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.write(le(riff.size()));
        out.write(riff.toByteArray());
        return out.toByteArray();
    }

    private static void writeList(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        out.write("LIST".getBytes(StandardCharsets.US_ASCII));
        out.write(le(content.length + 4));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
    }

    /** Writes a chunk; with null data only the four-letter id (an index entry's first field). */
    private static void writeChunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        if (data == null) return;
        out.write(le(data.length));
        out.write(data);
        if (data.length % 2 == 1) out.write(0);
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static Graphics2D start(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static void centred(Graphics2D g, String text, int w, int h, int size, Color c) {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, size);
        FontMetrics fm = g.getFontMetrics(font);
        while (fm.stringWidth(text) > w - 20 && size > 10) {
            font = font.deriveFont((float) --size);
            fm = g.getFontMetrics(font);
        }
        g.setFont(font);
        g.setColor(c);
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
    }

    private static byte[] png(BufferedImage img, Graphics2D g) {
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
