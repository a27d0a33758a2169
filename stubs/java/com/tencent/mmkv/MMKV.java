package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for Tencent MMKV (com.tencent:mmkv), whose served package loads only Android native code.
 * A key-value store with the members model/SP calls: each value is kept in memory and written through to
 * the file {@code <filesDir>/mmkv/<mmapID>}, so values survive a restart of the process.
 */
public class MMKV {
    private static File rootDir;
    private static MMKV defaultInstance;

    private final String mmapID;
    private final Properties values = new Properties();

    private MMKV(String mmapID) {
        this.mmapID = mmapID;
    }

    /** Sets the root folder ({@code filesDir/mmkv}) and (re)loads the default store from it. */
    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        if (defaultInstance != null) defaultInstance.load();
        return rootDir.getAbsolutePath();
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        if (defaultInstance == null) {
            defaultInstance = new MMKV("mmkv.default");
            defaultInstance.load();
        }
        return defaultInstance;
    }

    private File file() {
        return new File(rootDir, mmapID);
    }

    private synchronized void load() {
        values.clear();
        File f = file();
        if (!f.exists()) return;
        try (FileInputStream in = new FileInputStream(f)) {
            values.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean put(String key, String value) {
        values.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(file())) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean encode(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, float value) {
        return put(key, String.valueOf(value));
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = decodeString(key, null);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(decodeString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long decodeLong(String key, long defaultValue) {
        try {
            return Long.parseLong(decodeString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float decodeFloat(String key, float defaultValue) {
        String v = decodeString(key, null);
        try {
            return v == null ? defaultValue : Float.parseFloat(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
