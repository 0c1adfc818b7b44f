/*
 * Checks PelvadorLiveApi's static pixel conversions on frames of a few pixels, comparing whole
 * output buffers. `bytes` turns 0..255 values into Java bytes, and `pixels` builds RGBA pixels
 * that can be told apart. The tests cover layout swaps between YV12, NV21, I420 and NV12, RGB to
 * NV12-style YUV in three byte orders, clockwise rotation, YUV to RGBA, and packing a padded
 * plane.
 */
package com.pelvador.jni;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's static pixel conversions, on small frames worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * The cast keeps the low eight bits, so values 128..255 are stored as negative bytes with the
     * same bit pattern.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** RGBA pixels whose four bytes are id, id + 10, id + 20, id + 30. */
    private static byte[] pixels(int... ids) {
        // For example, pixels(1, 2) gives 1, 11, 21, 31, 2, 12, 22, 32.
        byte[] out = new byte[ids.length * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (ids[i / 4] + 10 * (i % 4));
        return out;
    }

    @Test
    public void yuvLayoutsSwapToI420AndNV12() {
        // 4x2 frame: luma 1..8, chroma u = 20, 21 and v = 30, 31
        byte[] yv12 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 30, 31, 20, 21);
        // NV21 interleaves the chroma as V, U pairs.
        byte[] nv21 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21);
        byte[] i420 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 21, 30, 31);
        // NV12 interleaves the chroma as U, V pairs.
        byte[] nv12 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 30, 21, 31);
        // 4 x 2 luma plus one quarter each for U and V gives 12 bytes. The buffer is reused
        // because every call overwrites all of it.
        byte[] out = new byte[12];
        PelvadorLiveApi.SwapYV122YuvPlanar(yv12, out, 4, 2);
        assertArrayEquals(i420, out);
        PelvadorLiveApi.SwapYV122SemiPlanar(yv12, out, 4, 2);
        assertArrayEquals(nv12, out);
        PelvadorLiveApi.SwapNV212YuvPlanar(nv21, out, 4, 2);
        assertArrayEquals(i420, out);
        PelvadorLiveApi.SwapNV212SemiPlanar(nv21, out, 4, 2);
        assertArrayEquals(nv12, out);
    }

    @Test
    public void rgb8888ToYuv420SemiPlanarByByteOrder() {
        // red, green / blue, white: luma 82, 144, 41, 235; the block's mean is grey: u = v = 128
        byte[] expected = bytes(82, 144, 41, 235, 128, 128);
        byte[] out = new byte[6];
        // ARGB puts alpha first, so 255, 255, 0, 0 is opaque red.
        PelvadorLiveApi.ConvertARGB8888ToYUV420SP(bytes(255, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 255), out, 2, 2);
        assertArrayEquals(expected, out);
        // The same four colours in RGBA order, with alpha last.
        PelvadorLiveApi.ConvertRGBA8888ToYUV420SP(bytes(255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 255, 255), out, 2, 2);
        assertArrayEquals(expected, out);
        // ABGR reads A, B, G, R, so 255, 0, 0, 255 is red and 255, 255, 0, 0 is blue.
        PelvadorLiveApi.ConvertABGR8888ToYUV420SP(bytes(255, 0, 0, 255, 255, 0, 255, 0, 255, 255, 0, 0, 255, 255, 255, 255), out, 2, 2);
        assertArrayEquals(expected, out);
    }

    @Test
    public void rotationsTurnClockwise() {
        // RGBA 3x2: a b c / d e f
        byte[] rgba = pixels(1, 2, 3, 4, 5, 6);
        // 3 x 2 pixels at four bytes each.
        byte[] out = new byte[24];
        PelvadorLiveApi.RGBARotate(rgba, out, 90, 3, 2);
        // At 90 degrees, the 2-wide, 3-tall result has rows d a / e b / f c.
        assertArrayEquals(pixels(4, 1, 5, 2, 6, 3), out);
        PelvadorLiveApi.RGBARotate(rgba, out, 180, 3, 2);
        assertArrayEquals(pixels(6, 5, 4, 3, 2, 1), out);
        PelvadorLiveApi.RGBARotate(rgba, out, 270, 3, 2);
        // At 270 degrees, the rows are c f / b e / a d.
        assertArrayEquals(pixels(3, 6, 2, 5, 1, 4), out);

        // NV12 4x2: luma 1 2 3 4 / 5 6 7 8, chroma pairs (20, 30) (21, 31)
        byte[] nv12 = bytes(1, 2, 3, 4, 5, 6, 7, 8, 20, 30, 21, 31);
        byte[] yuv = new byte[12];
        PelvadorLiveApi.YUV420spRotate90(nv12, yuv, 90, 4, 2);
        // The luma turns to rows 5 1 / 6 2 / 7 3 / 8 4. Each U, V pair moves as a unit and is
        // never split.
        assertArrayEquals(bytes(5, 1, 6, 2, 7, 3, 8, 4, 20, 30, 21, 31), yuv);
        PelvadorLiveApi.YUV420spRotate90(nv12, yuv, 180, 4, 2);
        // At 180 degrees, the chroma pairs swap places but each keeps its U, V order.
        assertArrayEquals(bytes(8, 7, 6, 5, 4, 3, 2, 1, 21, 31, 20, 30), yuv);
        PelvadorLiveApi.YUV420spRotate90(nv12, yuv, 270, 4, 2);
        assertArrayEquals(bytes(4, 8, 3, 7, 2, 6, 1, 5, 21, 31, 20, 30), yuv);
    }

    @Test
    public void yuv420SemiPlanarToRgba() {
        // luma 235, 16, 82, 82 with u = 90, v = 240
        byte[] out = new byte[16];
        // All four pixels share one U, V pair, so they differ only through luma. The high v gives
        // red 255 in three of them, and every alpha byte is 255.
        PelvadorLiveApi.YUV420spToRBGA(bytes(235, 16, 82, 82, 90, 240), out, 2, 2);
        assertArrayEquals(bytes(255, 179, 178, 255, 179, 0, 0, 255, 255, 1, 0, 255, 255, 1, 0, 255), out);
    }

    @Test
    public void abgrPlaneWithLineSizeIsPacked() {
        // 1x2 plane, 8 bytes a line
        byte[] plane = bytes(1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8);
        byte[] out = new byte[8];
        // The four padding bytes after the first line are dropped, and the two pixels are packed
        // back to back.
        PelvadorLiveApi.ConvertABGRPlaneToData(plane, out, 1, 2, 8, 8);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), out);
    }
}
