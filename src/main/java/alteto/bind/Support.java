package alteto.bind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the bind_ classes share with the native side: callbacks as Func objects, native handles as
 * HObject, and the threads both sides run on.
 */
public final class Support {
    public interface Func0<R> {
        R run();
    }

    public interface Func1<A1, R> {
        R run(A1 arg1);
    }

    public interface Func2<A1, A2, R> {
        R run(A1 arg1, A2 arg2);
    }

    public interface Func3<A1, A2, A3, R> {
        R run(A1 arg1, A2 arg2, A3 arg3);
    }

    public interface Func4<A1, A2, A3, A4, R> {
        R run(A1 arg1, A2 arg2, A3 arg3, A4 arg4);
    }

    /** A native-side callback, known on this side by the handle it was registered under. */
    public static class HObject {
        public final String address;

        public HObject(String address) {
            this.address = address;
        }
    }

    /** The native side's thread: one background thread that runs its work in posting order. */
    private static final ExecutorService sNativeThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "alteto-native");
        // Daemon, so a task still queued here never keeps the process from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Bound to the main looper, so whatever is posted here runs on the UI thread, whichever thread
     * posts it.
     */
    private static final Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    private Support() {
    }

    public static boolean isUIThread() {
        // True only on the main thread; a background thread with a looper of its own still gets
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getUIThreadHandler() {
        return sUIThreadHandler;
    }

    public static void runInNativeThread(Runnable runnable) {
        // Tasks run one at a time in posting order, so a task runs only after everything posted
        // before it.
        sNativeThread.execute(runnable);
    }

    /** The activity the plug-in runs in, as the Unity host sets it. */
    public static Context getContext() {
        // Read on every call, so a replaced activity is seen at once.
        return UnityPlayer.currentActivity;
    }
}
