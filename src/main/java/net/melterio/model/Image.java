/*
 * Blurs a bitmap with a separable box filter. blur copies out the pixels, runs boxPass along rows
 * and then along columns, and builds a new ARGB_8888 bitmap, so the source is left untouched.
 */
package net.melterio.model;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the player screen.
 */
public class Image {

    /** A copy of source, each pixel the mean of the box of that radius around it. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Example with radius 1 on a 3 by 3 black image with a white centre: the row pass turns
        // the centre row into 127, 85, 127. The column pass then averages 0, 85, 0 to 28 at the
        // centre, and 0 and 127 to 63 at a corner.
        pixels = boxPass(boxPass(pixels, w, h, radius, true), w, h, radius, false);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Averages each channel along rows, or along columns. */
    private static int[] boxPass(int[] in, int w, int h, int radius, boolean rows) {
        int[] out = new int[in.length];
        int length = rows ? w : h, step = rows ? 1 : w;
        for (int i = 0; i < in.length; i++) {
            int at = rows ? i % w : i / w;
            // Near an edge the window is clipped, not padded, so n shrinks and a border pixel
            // averages fewer neighbours.
            int from = Math.max(0, at - radius), to = Math.min(length - 1, at + radius);
            int a = 0, r = 0, g = 0, b = 0, n = to - from + 1;
            for (int k = from; k <= to; k++) {
                int c = in[i + (k - at) * step];
                // The unsigned shift keeps alpha in 0 to 255; a signed shift would make an opaque
                // alpha negative.
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            // Integer division truncates every channel in every pass.
            out[i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
        }
        return out;
    }
}
