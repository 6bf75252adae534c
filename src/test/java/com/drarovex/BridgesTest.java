/*
 * Loads the engine and a GLActivity, then runs views, a gesture listener, the run loop and
 * callback blocks inside Engine.calls, which gathers the lines the engine prints. It asserts which
 * calls arrived, how often and in what order. A last test checks that a BridgeReference keeps its
 * identifier after its referent is collected.
 */
package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.drarovex.androidkit.block.AndroidBlockViewTreeObserverOnGlobalLayoutListener;
import com.drarovex.apachekit.block.ApacheBlockHttpRequestRetryHandler;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Engine.load installs Start and loads the runtime libraries, so the code these tests run
        // can call into the engine.
        Engine.load();
        activity = Robolectric.buildActivity(GLActivity.class).setup().get();
    }

    /**
     * A prefix that stops before the arguments matches a call with any arguments.
     */
    private static long count(List<String> calls, String prefix) {
        return calls.stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Test
    public void runLoopIdlesEvery16ms() throws Exception {
        List<String> calls = Engine.calls(() -> {
            RunLoop.prepare(Looper.getMainLooper());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            assertEquals(0, count(Engine.calls(() -> { }), "RunLoop.idle("));
            // Idling 15 ms and then 33 ms more advances the looper 48 ms in all; at one idle per
            // 16 ms that gives idles at 16, 32 and 48, the three expected below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        });

        assertEquals(3, count(calls, "RunLoop.idle(" + Looper.getMainLooper() + ")"));
    }

    @Test
    public void viewsAndGesturesReachTheEngine() throws Exception {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        GLView view = new GLView(activity);
        GLEditText editText = new GLEditText(activity);
        GestureDetector detector = new GestureDetector(activity, new GLGestureListener());

        List<String> calls = Engine.calls(() -> {
            // The engine line must appear even though the view reports the touch as not handled.
            assertFalse(view.dispatchTouchEvent(down));
            editText.dispatchKeyEventPreIme(back);
            detector.onTouchEvent(down);
        });

        // The list must match exactly, one engine line per dispatch in this order; key code 4 is
        // KEYCODE_BACK.
        assertEquals(List.of(
                "GLView.onTouchEvent(" + down + ")",
                "GLEditText.onKeyPreIme(4, " + back + ")",
                "GLGestureListener.onDown(" + down + ")"), calls);
    }

    @Test
    public void blocksHandTheirCallbacksToTheEngine() throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new AndroidBlockViewTreeObserverOnGlobalLayoutListener());
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the request below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DefaultHttpClient client = new DefaultHttpClient();
        client.setHttpRequestRetryHandler(new ApacheBlockHttpRequestRetryHandler());

        List<String> calls = Engine.calls(() -> {
            // Requesting layout and idling the main looper runs a layout pass, which fires the
            // global layout listener.
            decor.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                client.execute(new HttpGet("http://127.0.0.1:" + port + "/"));
            } catch (HttpHostConnectException refused) {
                // the engine said not to retry
            }
        });

        assertTrue(calls.contains("AndroidBlockViewTreeObserverOnGlobalLayoutListener.onGlobalLayout()"));
        // Exactly one retryRequest call shows the refused connection was not retried; its
        // execution count of 1 appears in the logged arguments.
        assertEquals(1, count(calls, "ApacheBlockHttpRequestRetryHandler.retryRequest(org.apache.http.conn.HttpHostConnectException"));
        assertTrue(calls.toString(), calls.stream().anyMatch(call -> call.contains(":" + port + " refused, 1, ")));
    }

    @Test
    public void bridgeReferenceKeepsTheIdentityHashAfterCollection() throws Exception {
        ReferenceQueue<Object> queue = new ReferenceQueue<>();
        Object referent = new Object();
        int hash = System.identityHashCode(referent);
        BridgeReference reference = new BridgeReference(referent, queue);
        referent = null;

        Reference<?> enqueued = null;
        // System.gc does not promise a collection, so the loop tries up to 50 times, waiting 100
        // ms each for the reference to be enqueued.
        for (int i = 0; i < 50 && enqueued == null; i++) {
            System.gc();
            enqueued = queue.remove(100);
        }
        assertEquals(reference, enqueued);
        assertNull(reference.get());
        // The identifier must equal the referent's identity hash even after get returns null, so
        // it is fixed when the reference is built.
        assertEquals(hash, reference.bridgeIdentifier());
    }
}
