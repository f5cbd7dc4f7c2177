import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's data files from the JAR: string tables, palettes,
 * palette-indexed image sets and the animation tables.
 * All numbers in the binary files are big-endian (DataInputStream).
 * No method throws: on a missing or broken file it returns null.
 */
final class ResourceLoader {

    /** Current palette, 0xRRGGBB per entry, or null. */
    private int[] palette;

    /**
     * Open a resource; "res/x" and "/res/x" name the same file.
     */
    private InputStream open(String path) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        return getClass().getResourceAsStream(path);
    }

    /**
     * Close a stream, ignoring errors.
     */
    private static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Read a whole resource into a byte array, or null.
     */
    private byte[] readAll(String path) {
        InputStream is = open(path);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(is);
        }
    }

    /**
     * Load a string table: UTF-8 text, one string per line.
     */
    String[] loadStrings(String path) {
        byte[] data = readAll(path);
        if (data == null) {
            return null;
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
        int start = 0;
        int len = text.length();
        // Ignore a trailing newline.
        if (len > start && text.charAt(len - 1) == '\n') {
            len--;
        }
        int count = 1;
        for (int i = start; i < len; i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        int line = 0;
        int i = start;
        while (line < count) {
            int end = text.indexOf('\n', i);
            if (end < 0 || end > len) {
                end = len;
            }
            int stop = end;
            if (stop > i && text.charAt(stop - 1) == '\r') {
                stop--;
            }
            lines[line++] = text.substring(i, stop);
            i = end + 1;
        }
        return lines;
    }

    /**
     * Load a palette (raw RGB triples) and make it the current one.
     */
    void loadPalette(String path) {
        byte[] data = readAll(path);
        if (data == null) {
            palette = null;
            return;
        }
        int n = data.length / 3;
        palette = new int[n];
        for (int i = 0; i < n; i++) {
            palette[i] = ((data[i * 3] & 0xFF) << 16)
                    | ((data[i * 3 + 1] & 0xFF) << 8)
                    | (data[i * 3 + 2] & 0xFF);
        }
    }

    /**
     * Overwrite entry i of the current palette (unsigned components).
     * Only images loaded afterwards use the new colour.
     */
    void setPaletteColor(int i, byte r, byte g, byte b) {
        palette[i] = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Drop the current palette.
     */
    void clearPalette() {
        palette = null;
    }

    /**
     * Load an image set through the current palette: 1 byte count, then
     * per image width, height (unsigned shorts) and width*height palette
     * indices. Index 0 is transparent.
     */
    Image[] loadImages(String path) {
        InputStream is = open(path);
        if (is == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(is);
        try {
            int count = in.readUnsignedByte();
            Image[] images = new Image[count];
            byte[] pixels = null;
            int[] argb = null;
            for (int n = 0; n < count; n++) {
                int w = in.readUnsignedShort();
                int h = in.readUnsignedShort();
                int size = w * h;
                if (pixels == null || pixels.length < size) {
                    pixels = new byte[size];
                    argb = new int[size];
                }
                in.readFully(pixels, 0, size);
                for (int i = 0; i < size; i++) {
                    int c = pixels[i] & 0xFF;
                    if (c == 0) {
                        argb[i] = 0;
                    } else {
                        argb[i] = 0xFF000000 | palette[c];
                    }
                }
                images[n] = Image.createRGBImage(argb, w, h, true);
            }
            return images;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Load a byte table: row count, then per row length and bytes.
     */
    byte[][] loadBytes(String path) {
        InputStream is = open(path);
        if (is == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(is);
        try {
            byte[][] rows = new byte[in.readUnsignedShort()][];
            for (int r = 0; r < rows.length; r++) {
                rows[r] = new byte[in.readUnsignedShort()];
                in.readFully(rows[r]);
            }
            return rows;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Load a short table: row count, then per row length and shorts.
     */
    short[][] loadShorts(String path) {
        InputStream is = open(path);
        if (is == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(is);
        try {
            short[][] rows = new short[in.readUnsignedShort()][];
            for (int r = 0; r < rows.length; r++) {
                short[] row = new short[in.readUnsignedShort()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = in.readShort();
                }
                rows[r] = row;
            }
            return rows;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Load an int list: count, then that many ints.
     */
    int[] loadInts(String path) {
        InputStream is = open(path);
        if (is == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(is);
        try {
            int[] values = new int[in.readUnsignedShort()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
            return values;
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }
}
