package com.face.libyuv;

/** Stand-in for libyuv's FOURCC codes (com.face.libyuv, native, not served). */
public final class FourCC {
    private FourCC() {}

    /** libyuv "ABGR": bytes R, G, B, A in memory. */
    public static final int FOURCC_ABGR = 0x52474241;
}
