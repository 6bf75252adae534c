/*
 * String key-value store for runtime settings, optionally seeded from a file of key=value lines
 * that is deleted once read. Values are added directly, from Files as absolute paths or from
 * Bundle flags. They are read back as strings, booleans or ints, and iteration yields the keys.
 * The constants name keys that callers look up.
 */
package com.drarovex;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Environment implements Iterable<String> {

    public static final String ANDROID_EXTERNAL_STORAGE = "ANDROID_EXTERNAL_STORAGE";
    public static final String ANDROID_DATA_DIRECTORY = "ANDROID_DATA_DIRECTORY";
    public static final String ANDROID_DOWNLOAD_DIRECTORY = "ANDROID_DOWNLOAD_DIRECTORY";

    public static final String PACKAGE_CODE_PATH = "PACKAGE_CODE_PATH";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String PACKAGE_RESOURCE_PATH = "PACKAGE_RESOURCE_PATH";
    public static final String OBBDIR = "OBBDIR";

    public static final String LOCALE = "LOCALE";
    public static final String LANGUAGES = "LANGUAGES";

    public static final String TZ = "TZ";
    public static final String HOME = "HOME";
    public static final String TMPDIR = "TMPDIR";
    public static final String TMP = "TMP";
    public static final String TEMP = "TEMP";
    public static final String TEMPDIR = "TEMPDIR";

    public static final String CACHEDIR = "CACHEDIR";
    public static final String EXTERNAL_CACHEDIR = "EXTERNAL_CACHEDIR";

    public static final String CFFIXED_USER_HOME = "CFFIXED_USER_HOME";

    public static final String MALLOCSCRIBBLE = "MallocScribble";
    public static final String MALLOCGUARDEDGES = "MallocGuardEdges";
    public static final String MALLOCCORRUPTIONABORT = "MallocCorruptionAbort";
    public static final String NSZOMBIEENABLED = "NSZombieEnabled";
    public static final String NSUNRECOGNIZEDFORWARDINGDISABLED = "NSUnrecognizedForwardingDisabled";
    public static final String CFPROCESSPATH = "CFProcessPath";

    public static final String DEBUG_BUILD = "DEBUG_BUILD";
    public static final String WAIT_FOR_ATTACH = "WAIT_FOR_ATTACH";
    public static final String EARLY_LIFECYCLE_DEBUG = "EARLY_LIFECYCLE_DEBUG";
    public static final String DEBUGGER_PATH = "DEBUGGER_PATH";
    public static final String DEBUGGER_PORT = "DEBUGGER_PORT";
    public static final String PROFILE = "PROFILE";

    private static final String TAG = "Environment";

    /**
     * put never stores null, so get returning null always means the key is absent.
     */
    private Map<String, String> mValues = new HashMap<String, String>();

    public Environment() {}

    /**
     * A null or missing file leaves the environment empty; read errors are swallowed.
     */
    public Environment(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        FileInputStream stream = null;
        Map<String, String> contents = new HashMap<String, String>();
        try {
            stream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
            while(true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Every line is logged, including lines that hold no pair.
                Log.d(TAG, line);
                // Splitting at the first '=' lets values contain '=': "HOME = /a=b" gives key HOME
                // and value /a=b after trimming. Lines with no '=' are dropped.
                String[] pair = line.split("=", 2);
                if (pair.length == 2) {
                    contents.put(pair[0].trim(), pair[1].trim());
                }
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Pairs read before an IOException are still kept, since contents is merged after the try;
        // a later duplicate key in the file overwrites an earlier one.
        mValues.putAll(contents);
        // The file is deleted even when reading failed partway, so a later Environment built from
        // the same path finds nothing.
        if (!file.delete()) {
            Log.d(TAG, "Unable to unlink previous environment");
        }
    }

    public void put(String key, String value) {
        // A null value is ignored rather than removing the key, so an existing value survives.
        if (value != null) {
            mValues.put(key, value);
        }
    }

    public void put(String key, File value) {
        if (value != null) {
            mValues.put(key, value.getAbsolutePath());
        }
    }

    /**
     * Only the exact string "1" counts as set; a null bundle or a missing key gives false.
     */
    private static boolean getBooleanFlag(String key, Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        String value = bundle.getString(key);
        return "1".equals(value);
    }

    public void applyBoolean(String key, Bundle bundle) {
        boolean value = getBooleanFlag(key, bundle);
        // When the flag is not set, nothing is written and an earlier value for the key stays in
        // place.
        if (value) {
            put(key, "YES");
        }
    }

    public String get(String key) {
        return mValues.get(key);
    }

    public boolean getBoolean(String key) {
        String value = mValues.get(key);
        if (value != null) {
            // Accepts exactly 1, YES, yes, TRUE and true; mixed case such as Yes counts as false.
            return "1".equals(value) || "YES".equals(value) || "yes".equals(value) || "TRUE".equals(value) || "true".equals(value);
        } else {
            return false;
        }
    }

    public int getInt(String key) {
        String value = mValues.get(key);
        // A missing key gives 0, but a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (value == null) {
            return 0;
        } else {
            return Integer.parseInt(value);
        }
    }

    public Iterator<String> iterator() {
        // Keys come in HashMap order, not insertion order.
        return mValues.keySet().iterator();
    }
}
