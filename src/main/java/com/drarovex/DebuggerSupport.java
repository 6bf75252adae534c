/*
 * Launches a gdbserver process attached to this app's pid on a background thread, then logs its
 * output and exit code. The static process field records the launch, and later calls return early
 * once it is set. The worker checks the exit value at once. A thrown IllegalThreadStateException
 * means the server is still running, so its output is read until it is closed and the exit code is
 * then awaited.
 */
package com.drarovex;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DebuggerSupport {

    private static final String TAG = "DebuggerSupport";

    private static Process sGdbProcess = null;

    /**
     * path is the gdbserver executable and port the TCP port it listens on; the call returns at
     * once while the worker thread does the work.
     */
    public static void startGdbServer(final String path, final int port) {

        if (sGdbProcess != null) {
            Log.d(TAG, "Attempting to start gdb server twice, ignoring second launch");
            return;
        }

        final Thread processThread = new Thread(new Runnable() {
            public void run() {

                try {
                    int pid = android.os.Process.myPid();
                    // Standard error is merged into standard output, so draining one stream
                    // captures all server output.
                    sGdbProcess = new ProcessBuilder()
                        .command(path, "tcp:" + port, "--attach", pid + "")
                        .redirectErrorStream(true)
                        .start();

                    // -1 marks "still running". If exitValue succeeds with, say, code 1, that code
                    // is kept, the read loop is skipped and the final log reads "exited with code
                    // 1".
                    int errorStatus = -1;
                    try {
                        errorStatus = sGdbProcess.exitValue();
                        Log.d(TAG, "gdbserver failed with value " + errorStatus);
                    } catch (IllegalThreadStateException ex) {
                        Log.d(TAG, "Started gdbserver on port " + port + " attached to pid " + pid);
                    }

                    if (errorStatus == -1) {
                        InputStream stdout = sGdbProcess.getInputStream();
                        // Output is read until gdbserver closes it, so a full pipe never blocks it,
                        // then the exit code is awaited; all gdbserver output is logged at once.
                        byte[] buffer = new byte[1024];

                        String text = "";
                        int len;
                        while ((len = stdout.read(buffer,0,buffer.length)) > 0) {
                            text += new String(buffer, 0, len);
                        }
                        errorStatus = sGdbProcess.waitFor();
                        String[] lines = text.split("\\n");
                        for (String line : lines) {
                            Log.d(TAG, line);
                        }
                        stdout.close();
                    }

                    Log.d(TAG, "gdb server exited with code " + errorStatus);

                } catch (IOException ex) {
                    Log.e(TAG, "IOException failed to start/run gdbserver");
                } catch (InterruptedException ex) {
                    Log.e(TAG, "gdbserver output was interrupted");
                }
            }
        });
        processThread.start();
    }
}
