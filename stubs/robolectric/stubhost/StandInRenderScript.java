package stubhost;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

/**
 * Stand-in for the RenderScript runtime, which is native and has no body under Robolectric (the host here): the
 * host's own shadow gives every object the id 1 and moves no data. This one keeps each allocation's bytes and
 * bitmap apart and runs the YUV-to-RGB intrinsic (NV21 in, ARGB out, BT.601), the one kernel the app's frames
 * pass through (fenlenor's ImageConvert.nv21ToBitmap). Other kernels still do nothing. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(value = RenderScript.class, isInAndroidSdk = false)
public class StandInRenderScript extends ShadowRenderScript {
    private static final int YUV_TO_RGB = 6;

    private long lastId = 1;
    private final Map<Long, byte[]> bytes = new HashMap<>();
    private final Map<Long, Bitmap> bitmaps = new HashMap<>();
    private final Map<Long, int[]> pixels = new HashMap<>();
    private final Map<Long, Integer> kernels = new HashMap<>();
    private final Map<Long, Long> inputs = new HashMap<>();

    private synchronized long next() {
        return ++lastId;
    }

    @Implementation
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
        return next();
    }

    @Implementation
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        return next();
    }

    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        return next();
    }

    @Implementation
    protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bitmap, int usage) {
        long id = next();
        bitmaps.put(id, bitmap);
        return id;
    }

    @Implementation
    protected long rsnAllocationCreateBitmapBackedAllocation(long con, long type, int mip, Bitmap bitmap, int usage) {
        return rsnAllocationCreateFromBitmap(con, type, mip, bitmap, usage);
    }

    @Implementation
    protected long rsnScriptIntrinsicCreate(long con, int kernel, long eid) {
        long id = next();
        kernels.put(id, kernel);
        return id;
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object data, int sizeBytes,
                                       int dataType, int elementSize, boolean usePadding) {
        if (data instanceof byte[]) {
            byte[] stored = bytes.computeIfAbsent(id, k -> new byte[off + sizeBytes]);
            if (stored.length < off + sizeBytes) {
                stored = java.util.Arrays.copyOf(stored, off + sizeBytes);
                bytes.put(id, stored);
            }
            System.arraycopy(data, 0, stored, off, sizeBytes);
        }
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long script, int slot, long value) {
        inputs.put(script, value);
    }

    @Implementation
    protected void rsnScriptForEach(long con, long script, int slot, long[] ains, long aout, byte[] params,
                                    int[] limits) {
        Integer kernel = kernels.get(script);
        byte[] nv21 = bytes.get(inputs.get(script));
        Bitmap out = bitmaps.get(aout);
        if (kernel == null || kernel != YUV_TO_RGB || nv21 == null || out == null) {
            return;
        }
        int width = out.getWidth(), height = out.getHeight();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                int vu = width * height + (row / 2) * width + (col / 2) * 2;
                int v = (nv21[vu] & 0xff) - 128, u = (nv21[vu + 1] & 0xff) - 128;
                float luma = 1.164f * (y - 16);
                argb[row * width + col] = 0xff000000 | clamp(luma + 1.596f * v) << 16
                        | clamp(luma - 0.391f * u - 0.813f * v) << 8 | clamp(luma + 2.018f * u);
            }
        }
        pixels.put(aout, argb);
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long con, long id, Bitmap bitmap) {
        int[] argb = pixels.get(id);
        if (argb != null) {
            bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Implementation
    protected void rsnObjDestroy(long con, long id) {
        bytes.remove(id);
        bitmaps.remove(id);
        pixels.remove(id);
        kernels.remove(id);
        inputs.remove(id);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
