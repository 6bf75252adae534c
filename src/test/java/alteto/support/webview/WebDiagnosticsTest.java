/*
 * Checks the static diagnostics path: lines logged while no handler is set are queued up to a
 * limit and replayed once one is set, and later lines from another thread reach the handler on the
 * main looper.
 */
package alteto.support.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import alteto.support.Web;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebDiagnosticsTest {

    @After
    public void tearDown() {
        // The handler is static, so clearing it keeps one test's handler from catching another
        // test's lines.
        Web.setDiagnosticsHandler(null);
    }

    @Test
    public void linesBeforeAHandlerAreQueuedAndReplayedLaterOnesReachTheMainThread() throws Exception {
        Web.setDiagnosticsHandler(null);
        for (int i = 0; i < 70; i++) {
            WebDiagnostics.log("line " + i);
        }
        List<String> lines = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        Web.setDiagnosticsHandler(line -> {
            lines.add(line);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
            return null;
        });

        assertEquals(64, lines.size());
        assertEquals("line 0", lines.get(0));
        assertEquals("line 63", lines.get(63));

        Thread thread = new Thread(() -> WebDiagnostics.log("from a worker"));
        thread.start();
        thread.join();
        assertEquals(64, lines.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("from a worker", lines.get(64));
        assertTrue(onMain.stream().allMatch(main -> main));
    }
}
