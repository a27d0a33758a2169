package app.db;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Text codec for float arrays. It uses little-endian order, so its bytes do not match the
 * big-endian embedding blob.
 */
public abstract class FloatArrayCodec {

    /**
     * Each float takes 4 bytes: 2 floats give 8 bytes, which encode to 11 unpadded URL-safe
     * characters. Null stays null.
     */
    public static String encodeFloats(float[] value) {
        if (value == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(value.length * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        for (float v : value) {
            buffer.putFloat(v);
        }
        return Base64.encodeToString(buffer.array(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The decode flags must match encodeFloats. Trailing bytes short of 4 are ignored.
     */
    public static float[] decodeFloats(String value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int floatCount = bytes.length / 4;
        float[] value2 = new float[floatCount];
        for (int i = 0; i < floatCount; i++) {
            value2[i] = buffer.getFloat();
        }
        return value2;
    }
}
