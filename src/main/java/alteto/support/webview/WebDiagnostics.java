package alteto.support.webview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import alteto.bind.Support;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide logger for emulation-internal diagnostics. Always writes to
 * Android logcat using tag "ALTETO". Optionally forwards lines to an in-app
 * handler, delivered on the main thread.
 *
 * <p>Messages logged before any handler is installed are queued (up to a
 * fixed limit) and replayed in order when {@link #setHandler} is called.
 */
public final class WebDiagnostics {

    private static final String TAG = "ALTETO";

    private static Support.Func1<String, Void> sHandler;

    private static final int MAX_PENDING = 64;

    private static final List<String> sPending = new ArrayList<>();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private WebDiagnostics() {}

    private static void deliver(final Support.Func1<String, Void> handler, final String line) {
        try {
            handler.run(line);
        } catch (Throwable ignored) {
        }
    }

    public static void log(final String line) {
        Log.i(TAG, line);
        final Support.Func1<String, Void> handler;
        synchronized (sPending) {
            // The handler is read under the lock so a line is either queued or delivered, never
            // both or neither, when racing setHandler.
            handler = sHandler;
            if (handler == null) {
                // Lines past the first 64 logged before a handler exists are dropped, not queued.
                if (sPending.size() < MAX_PENDING)
                    sPending.add(line);
                return;
            }
        }
        // Off the main thread the line is posted, so lines from different threads may reach the
        // handler out of order.
        if (Support.isUIThread()) {
            deliver(handler, line);
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override public void run() {
                deliver(handler, line);
            }
        });
    }

    public static void setHandler(final Support.Func1<String, Void> handler) {
        final ArrayList<String> drained;
        synchronized (sPending) {
            sHandler = handler;
            // The queue is copied and cleared under the lock, then replayed outside it so a
            // handler that logs cannot deadlock.
            drained = new ArrayList<>(sPending);
            sPending.clear();
        }
        // Setting a null handler still discards everything queued so far.
        if (handler == null)
            return;
        final Runnable replay = new Runnable() {
            @Override public void run() {
                for (final String line : drained)
                    deliver(handler, line);
            }
        };
        // Off the main thread the replay is posted, as log() posts its lines.
        if (Support.isUIThread())
            replay.run();
        else
            sMainHandler.post(replay);
    }
}
