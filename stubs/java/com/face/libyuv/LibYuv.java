package com.face.libyuv;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native libyuv binding (com.face.libyuv, not served): the two conversions the
 * face code calls, written in Java (BT.601 limited range).
 */
public final class LibYuv {
    private LibYuv() {}

    /** A YUV_420_888 image to I420 (Y, U, V planes), rotated by 0, 90, 180 or 270 degrees. */
    public static byte[] imageToI420(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        boolean swap = rotationDegrees == 90 || rotationDegrees == 270;
        int ow = swap ? h : w, oh = swap ? w : h;
        byte[] out = new byte[ow * oh + 2 * ((ow / 2) * (oh / 2))];
        Image.Plane[] planes = image.getPlanes();
        int offset = 0;
        for (int p = 0; p < 3; p++) {
            int s = p == 0 ? 1 : 2;
            int pw = w / s, ph = h / s, opw = ow / s, oph = oh / s;
            ByteBuffer buf = planes[p].getBuffer();
            int row = planes[p].getRowStride(), pix = planes[p].getPixelStride();
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    int dx = x, dy = y;
                    if (rotationDegrees == 90) { dx = ph - 1 - y; dy = x; }
                    else if (rotationDegrees == 180) { dx = pw - 1 - x; dy = ph - 1 - y; }
                    else if (rotationDegrees == 270) { dx = y; dy = pw - 1 - x; }
                    if (dx < opw && dy < oph) out[offset + dy * opw + dx] = buf.get(y * row + x * pix);
                }
            }
            offset += opw * oph;
        }
        return out;
    }

    /** I420 to 32-bit pixels; FOURCC_ABGR gives the bytes R, G, B, A of each pixel. */
    public static byte[] convertFromI420(byte[] i420, int width, int height, int fourcc) {
        byte[] out = new byte[width * height * 4];
        int uBase = width * height, vBase = uBase + (width / 2) * (height / 2), cw = width / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = Math.min(y / 2, height / 2 - 1) * cw + Math.min(x / 2, cw - 1);
                int yy = ((i420[y * width + x] & 0xff) - 16) * 298;
                int u = (i420[uBase + c] & 0xff) - 128, v = (i420[vBase + c] & 0xff) - 128;
                int o = (y * width + x) * 4;
                out[o] = clamp((yy + 409 * v + 128) >> 8);
                out[o + 1] = clamp((yy - 100 * u - 208 * v + 128) >> 8);
                out[o + 2] = clamp((yy + 516 * u + 128) >> 8);
                out[o + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    private static byte clamp(int v) {
        return (byte) Math.max(0, Math.min(255, v));
    }
}
