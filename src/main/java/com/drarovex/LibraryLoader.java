/*
 * Loads an ordered list of native libraries and tells every listener before and after each one.
 * Debugger options are settled first: a gdb server starts only when waiting is requested and the
 * debugger path exists. Otherwise both wait flags are cleared in env, so no later step waits.
 * After the first library loads, the code may block in debugWait, then copies each Environment
 * entry into the native environment with setenv and calls init, so those natives run only after
 * that load returns.
 */
package com.drarovex;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LibraryLoader {
    /**
     * Carries the ABI string that had no supported libraries, exactly as the thrower passed it.
     */
    public static class InvalidArchitectureException extends IOException {
        private String mAbi;

        public InvalidArchitectureException(String msg, String abi) {
            super(msg);
            mAbi = abi;
        }

        public String getAbi() {
            return mAbi;
        }
    }

    public static class CorruptedAPKException extends IOException {
        public CorruptedAPKException(String msg) {
            super(msg);
        }
    }

    public interface LoadListener {
        public void onPreLoad(Library lib);

        public void onFailure(Exception exceptionThrown);

        public void onLoad(Library lib);
	}

    private static final String TAG = "LibraryLoader";

	private native static void init();

    private native static void debugWait();

    private native static void setenv(String name, String value);

    /**
     * Expects a non-empty list, since an empty one fails at libs.get(0). An IOException from any
     * load ends the loop, so later libraries are not loaded and onLoad is not called for the one
     * that failed.
     */
    public static void load(ArrayList<Library> libs, Environment env, ArrayList<LoadListener> listeners)
            throws IOException {

        if (env.getBoolean(Environment.WAIT_FOR_ATTACH)) {
            Log.d(TAG, "WAIT_FOR_ATTACH = true");
        }

        boolean debugging = false;
        if (env.getBoolean(Environment.WAIT_FOR_ATTACH)) {
            String debuggerPath = env.get(Environment.DEBUGGER_PATH);
            if (debuggerPath != null && new File(debuggerPath).exists()) {
                Log.d(TAG, "Starting debugger service");
				DebuggerSupport.startGdbServer(debuggerPath, env.getInt(Environment.DEBUGGER_PORT));
                debugging = true;
            }
        }
        if (debugging == false) {
            // No debugger service was started, so turn off the options
            // that depend on an attached debugger.
            env.put(Environment.WAIT_FOR_ATTACH, "0");
            env.put(Environment.EARLY_LIFECYCLE_DEBUG, "0");
        }

        if (!libs.get(0).getName().equals("libv.so")) {
            throw new IllegalArgumentException("libraries must have " + RuntimeService.BASE_LIB_NAME
                    + " as it's first element");
        }

        for (Library lib : libs) {
            for (LoadListener listener : listeners) {
                listener.onPreLoad(lib);
            }
            lib.load();
            // Identity check against the first element, so the native setup runs once, right after
            // that library loads.
            if (lib == libs.get(0)) {
                if (env.getBoolean(Environment.EARLY_LIFECYCLE_DEBUG)) {
                    Log.d(TAG, "Waiting for debugger to attach...");
                    debugWait();
                }

                for (String key : env) {
                    setenv(key, env.get(key));
                }

                init();
            }
            for (LoadListener listener : listeners) {
				listener.onLoad(lib);
			}
        }
    }

}
