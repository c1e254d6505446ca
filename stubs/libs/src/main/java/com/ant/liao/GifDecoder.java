// Stand-in for the GifView library (com.ant.liao, a plain GifView.jar that no package registry
// serves): the GIF decoding behind GifView, written from the GIF89a format description.
package com.ant.liao;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the blocks of a GIF (87a or 89a) and composes its frames one after another into a pixel
 * canvas of the logical screen size. Frame data stays LZW-compressed until the frame is shown, so
 * only one canvas (plus one copy for "restore to previous") is held in memory.
 */
final class GifDecoder {

    /** Largest logical screen or frame area (in pixels) this decoder accepts. */
    private static final long MAX_PIXELS = 2048L * 2048L;

    /** Delays below this many milliseconds are taken as {@link #DEFAULT_DELAY_MS}, as browsers do. */
    private static final int MIN_DELAY_MS = 20;
    private static final int DEFAULT_DELAY_MS = 100;

    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    private static final int MAX_CODES = 4096;

    /** One image of the GIF with the graphic control values that apply to it. */
    private static final class Frame {
        int x;
        int y;
        int w;
        int h;
        boolean interlaced;
        int[] palette;
        int transparent = -1;
        int delayMs;
        int disposal;
        int minCodeSize;
        byte[] data;
    }

    /** Logical screen width and height. */
    final int width;
    final int height;

    private final List<Frame> frames;

    private final int[] pixels;
    private int[] restore = null;
    private final byte[] indices;
    private int shown = -1;

    private final short[] prefix = new short[MAX_CODES];
    private final byte[] suffix = new byte[MAX_CODES];
    private final byte[] first = new byte[MAX_CODES];
    private final byte[] stack = new byte[MAX_CODES + 1];

    private GifDecoder(int width, int height, List<Frame> frames) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.pixels = new int[width * height];
        int maxArea = 0;
        for (Frame f : frames) {
            maxArea = Math.max(maxArea, f.w * f.h);
        }
        this.indices = new byte[maxArea];
    }

    /**
     * Reads the GIF in data.
     *
     * @return the decoder, or null when data is not a GIF or holds no readable frame. A GIF cut
     *         off part way keeps the frames read in full before the cut.
     */
    static GifDecoder parse(byte[] data) {
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return null;
        }
        Reader in = new Reader(data, 6);
        List<Frame> frames = new ArrayList<Frame>();
        int screenW = 0;
        int screenH = 0;
        try {
            screenW = in.u16();
            screenH = in.u16();
            int packed = in.u8();
            in.u8(); // background colour index: the background is left transparent
            in.u8(); // pixel aspect ratio
            if (screenW <= 0 || screenH <= 0 || (long) screenW * screenH > MAX_PIXELS) {
                return null;
            }
            int[] global = (packed & 0x80) != 0 ? in.palette(2 << (packed & 7)) : null;

            int delay = 0;
            int disposal = 0;
            int transparent = -1;
            blocks:
            while (true) {
                int introducer = in.u8();
                if (introducer == 0x21) {
                    int label = in.u8();
                    if (label == 0xF9) {
                        byte[] gce = in.subBlocks();
                        if (gce.length >= 4) {
                            disposal = (gce[0] >> 2) & 7;
                            transparent = (gce[0] & 1) != 0 ? gce[3] & 0xff : -1;
                            delay = ((gce[1] & 0xff) | (gce[2] & 0xff) << 8) * 10;
                        }
                    } else {
                        in.subBlocks();
                    }
                } else if (introducer == 0x2C) {
                    Frame f = new Frame();
                    f.x = in.u16();
                    f.y = in.u16();
                    f.w = in.u16();
                    f.h = in.u16();
                    int fp = in.u8();
                    f.interlaced = (fp & 0x40) != 0;
                    f.palette = (fp & 0x80) != 0 ? in.palette(2 << (fp & 7)) : global;
                    f.minCodeSize = in.u8();
                    f.data = in.subBlocks();
                    f.delayMs = delay < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delay;
                    f.disposal = disposal;
                    f.transparent = transparent;
                    // a graphic control extension applies to the one image that follows it
                    delay = 0;
                    disposal = 0;
                    transparent = -1;
                    if (f.palette != null && f.w > 0 && f.h > 0
                            && (long) f.w * f.h <= MAX_PIXELS
                            && f.minCodeSize >= 1 && f.minCodeSize <= 8) {
                        frames.add(f);
                    }
                } else {
                    // 0x3B is the trailer; any other byte means the rest cannot be read
                    break blocks;
                }
            }
        } catch (EOFException e) {
            // cut off: keep the frames read in full
        }
        if (frames.isEmpty()) {
            return null;
        }
        return new GifDecoder(screenW, screenH, frames);
    }

    int frameCount() {
        return frames.size();
    }

    /** The time frame index stays on screen, in milliseconds. */
    int delayOf(int index) {
        return frames.get(index).delayMs;
    }

    /**
     * Composes frame index on the canvas (replaying from the first frame when index does not
     * follow the last composed one) and copies the canvas into target, which must be a mutable
     * bitmap of {@link #width} x {@link #height}.
     */
    void render(int index, Bitmap target) {
        int from = (index == shown + 1) ? index : 0;
        for (int i = from; i <= index; i++) {
            compose(i);
        }
        target.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private void compose(int index) {
        if (index == 0) {
            Arrays.fill(pixels, 0);
        } else {
            Frame prev = frames.get(index - 1);
            if (prev.disposal == DISPOSE_BACKGROUND) {
                clear(prev);
            } else if (prev.disposal == DISPOSE_PREVIOUS && restore != null) {
                System.arraycopy(restore, 0, pixels, 0, pixels.length);
            }
        }
        Frame f = frames.get(index);
        if (f.disposal == DISPOSE_PREVIOUS) {
            if (restore == null) {
                restore = new int[pixels.length];
            }
            System.arraycopy(pixels, 0, restore, 0, pixels.length);
        }
        int count = decodeLzw(f.data, f.minCodeSize, f.w * f.h);
        int[] rows = f.interlaced ? interlacedRows(f.h) : null;
        for (int r = 0; r < f.h && r * f.w < count; r++) {
            int py = f.y + (rows != null ? rows[r] : r);
            if (py >= height) {
                continue;
            }
            int rowStart = r * f.w;
            int rowEnd = Math.min(rowStart + f.w, count);
            for (int n = rowStart; n < rowEnd; n++) {
                int px = f.x + (n - rowStart);
                if (px >= width) {
                    break;
                }
                int idx = indices[n] & 0xff;
                if (idx != f.transparent && idx < f.palette.length) {
                    pixels[py * width + px] = f.palette[idx];
                }
            }
        }
        shown = index;
    }

    /** Sets the area of frame f back to transparent. */
    private void clear(Frame f) {
        int right = Math.min(f.x + f.w, width);
        int bottom = Math.min(f.y + f.h, height);
        for (int y = f.y; y < bottom; y++) {
            if (f.x < right) {
                Arrays.fill(pixels, y * width + f.x, y * width + right, 0);
            }
        }
    }

    /** Maps the n-th stored row of an interlaced image to its row on screen. */
    private static int[] interlacedRows(int h) {
        int[] rows = new int[h];
        int k = 0;
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            for (int r = pass[0]; r < h; r += pass[1]) {
                rows[k++] = r;
            }
        }
        return rows;
    }

    /**
     * Decompresses GIF LZW data into {@link #indices}.
     *
     * @return how many colour indices were decoded (at most limit); fewer when the data ends early
     *         or is corrupt
     */
    private int decodeLzw(byte[] data, int minCodeSize, int limit) {
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        for (int i = 0; i < clear; i++) {
            prefix[i] = -1;
            suffix[i] = (byte) i;
            first[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int prev = -1;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int out = 0;
        while (out < limit) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return out;
                }
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                prev = -1;
                continue;
            }
            if (code == end) {
                return out;
            }
            if (prev == -1) {
                if (code >= clear) {
                    return out;
                }
                indices[out++] = suffix[code];
                prev = code;
                continue;
            }
            if (code > next || (code == next && next >= MAX_CODES)) {
                return out;
            }
            int sp = 0;
            int walk = code;
            if (code == next) {
                // the code being defined: the previous string plus its own first byte
                stack[sp++] = first[prev];
                walk = prev;
            }
            while (walk > end) {
                stack[sp++] = suffix[walk];
                walk = prefix[walk];
            }
            stack[sp++] = suffix[walk];
            byte head = suffix[walk];
            if (next < MAX_CODES) {
                prefix[next] = (short) prev;
                suffix[next] = head;
                first[next] = first[prev];
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            while (sp > 0 && out < limit) {
                indices[out++] = stack[--sp];
            }
            prev = code;
        }
        return out;
    }

    /** Byte cursor over the GIF data; reading past the end throws {@link EOFException}. */
    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        int u8() throws EOFException {
            if (pos >= data.length) {
                throw new EOFException();
            }
            return data[pos++] & 0xff;
        }

        int u16() throws EOFException {
            int lo = u8();
            return lo | (u8() << 8);
        }

        int[] palette(int size) throws EOFException {
            int[] colors = new int[size];
            for (int i = 0; i < size; i++) {
                colors[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
            }
            return colors;
        }

        /** Reads a chain of data sub-blocks up to its zero-length terminator. */
        byte[] subBlocks() throws EOFException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;
            while ((size = u8()) != 0) {
                if (pos + size > data.length) {
                    throw new EOFException();
                }
                out.write(data, pos, size);
                pos += size;
            }
            return out.toByteArray();
        }
    }
}
