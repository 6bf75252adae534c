/*
 * Robolectric tests that drive rewarded videos the way native code does, calling
 * bind_RewardedVideo from a plain thread, draining the main looper, and checking the callback
 * strings that reach native code. ShadowMediaPlayer is told that VIDEO lasts 30 seconds, and a
 * local HTTP server on a free port serves an 8x8 PNG as a companion image. A captured list is
 * taken only after the native thread has run everything queued before the check. The tests cover
 * load, playback and the countdown, the close icon and button, an HTML end card, and companions
 * that load or fail, and tearDown destroys any resource left behind.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.rewardedvideo.RewardedVideoCompanion;

import com.drarovex.Engine;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    /**
     * The 30000 ms duration registered for this url in setUp shows up as 30 in the progress
     * callbacks.
     */
    static final String VIDEO = "https://ads.example/video.mp4";

    /**
     * Filled by the create listener with each MediaPlayer's shadow in creation order, so
     * players.get(0) belongs to the first load.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Unity loads the game's native plug-in, which holds the bind_ callbacks' native side.
        System.load(new File("target/native/libApplication.so").getAbsolutePath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // MediaInfo(30000, 0) gives a 30000 ms duration and no preparation delay, so preparation
        // completes as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Port 0 lets the system pick a free port, which url() reads back. Only /icon.png has a
        // handler, so the missing paths below get the server's 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            byte[] png = png();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroys leftover rewarded videos through the production path with no callback, then
        // drains the looper so posted cleanup runs before the next test.
        for (Resource resource : Resource.instances()) {
            RewardedVideo.destroy(resource.getResourceId(), null);
        }
        idle();
    }

    private static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed to PNG, a small valid image for both the base64 icon and
        // the served companion.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        // Runs each task now due on the main looper; delayed tasks wait until idleFor moves the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call as native code makes it, off the UI thread, then lets the UI thread run it. */
    private static void fromNative(Runnable call) throws Exception {
        // The call runs on its own thread, which is joined, so the bind_ code sees a non-UI
        // thread; idle then runs whatever it posted to the main looper.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        idle();
    }

    /** What reached native code, once the native thread has handed on everything posted so far. */
    private static List<String> callbacks(Engine.Action action) throws Exception {
        // The latch task queues behind everything already posted to the single native thread, so
        // once it counts down (within 5 s) each earlier native-bound callback has been handed on
        // before the list is taken.
        return Engine.calls(() -> {
            action.run();
            CountDownLatch drained = new CountDownLatch(1);
            Support.runInNativeThread(drained::countDown);
            assertTrue(drained.await(5, TimeUnit.SECONDS));
        });
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 seconds, draining the main looper on each pass
        // so results from the server thread are processed; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void load(int id, String companionUrl, String companionHtml, int isHtml, int endCard) throws Exception {
        // Matching the direct call for id 7, the arguments are autoplay 0, periodClose 2, a close
        // button after 5.0 s, a 300x250 companion, then isHtml and endCard as 0 or 1; the strings
        // are the callback handles seen in the recorded calls.
        fromNative(() -> bind_RewardedVideo.load(id, VIDEO, 0, 2, 5.0, companionUrl, companionHtml, 300, 250,
                isHtml, endCard, "progress", "ready", "close", "warning", "error", "companionClick", "companionView"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Depth first, root included, returning the first view of the type in child order, or null
        // when there is none.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void videoLoadsPlaysCountsDownAndClosesThroughTheNativeCallbacks() throws Exception {
        // No resource for id 1 exists yet, so the volume is held and applied at load, where the
        // first player reads 0.5.
        fromNative(() -> bind_RewardedVideo.setAudioVolume(1, 0.5));
        List<String> calls = callbacks(() -> {
            load(1, null, null, 0, 0);
            fromNative(() -> bind_RewardedVideo.setupCloseIcon(Base64.encodeToString(png(), Base64.DEFAULT), "icon"));
        });
        // Expected order: ready, then progress with not playing, not complete, 0 of 30 s, then the
        // icon callback with 1 for the decoded PNG.
        assertEquals(List.of(
                "bind_RewardedVideo.callN_Void(ready)",
                "bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid(progress, 0, 0, 0, 30)",
                "bind_RewardedVideo.callN_BooleanVoid(icon, 1)"), calls);
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0f);

        fromNative(() -> bind_RewardedVideo.show(1));
        fromNative(() -> bind_RewardedVideo.play(1));
        // show presents a dialog; the first TextView in it is the countdown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        TextView countdown = find(root, TextView.class);
        // After 1.5 s of the 30 s video, 28.5 s remain and the countdown shows 29; the first
        // progress reports playing as 1, and there is no close button yet.
        calls = callbacks(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)));
        assertEquals("29", countdown.getText().toString());
        assertTrue(calls.toString(), calls.get(0).startsWith("bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid(progress, 1, 0, "));
        assertNull(find(root, ImageButton.class));

        calls = callbacks(() -> {
            fromNative(() -> bind_RewardedVideo.pause(1));
            fromNative(() -> bind_RewardedVideo.close(1));
        });
        assertFalse(dialog.isShowing());
        // Closing after a pause reports close with 0 as the last callback, since the video did not
        // reach its end.
        assertEquals("bind_RewardedVideo.callN_BooleanVoid(close, 0)", calls.get(calls.size() - 1));

        calls = callbacks(() -> {
            fromNative(() -> bind_RewardedVideo.destroy(1, "destroyed"));
            fromNative(() -> bind_RewardedVideo.destroy(1, "destroyed"));
        });
        // The first destroy reports 1 with null; the second finds no resource and reports 0 with
        // the missing-id message.
        assertEquals(List.of("bind_RewardedVideo.callN_BooleanStringVoid(destroyed, 1, null)",
                "bind_RewardedVideo.callN_BooleanStringVoid(destroyed, 0, No rewarded video to destroy associated with resource id #1)"), calls);

        // Destroyed after the player reported prepared, before that report reached the UI thread.
        RewardedVideo.load(7, VIDEO, false, 2, 5.0, null, null, 300, 250, false, false, null, null, null, null, null, null, null);
        // runOneTask runs a single queued task and leaves the rest, so destroy falls between them;
        // the idle that follows must then run the remaining tasks without throwing.
        shadowOf(Looper.getMainLooper()).runOneTask();
        RewardedVideo.destroy(7, null);
        idle();
    }

    @Test
    public void closeIconShowsWhenAskedAndABrokenIconIsRefused() throws Exception {
        List<String> calls = callbacks(() -> {
            fromNative(() -> bind_RewardedVideo.setupCloseIcon("not base64 !", "broken"));
            fromNative(() -> bind_RewardedVideo.setupCloseIcon(Base64.encodeToString(png(), Base64.DEFAULT), "icon"));
        });
        // "not base64 !" fails to decode and reports 0; the PNG then decodes and reports 1, so the
        // next load gets the icon.
        assertEquals(List.of("bind_RewardedVideo.callN_BooleanVoid(broken, 0)", "bind_RewardedVideo.callN_BooleanVoid(icon, 1)"), calls);
        callbacks(() -> load(2, null, null, 0, 0));
        fromNative(() -> bind_RewardedVideo.show(2));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ImageButton close = find(root, ImageButton.class);
        // With the clock not advanced, the icon-backed close button exists but is GONE.
        assertEquals(View.GONE, close.getVisibility());

        fromNative(() -> bind_RewardedVideo.showCloseButton(2));
        assertEquals(View.VISIBLE, close.getVisibility());
        calls = callbacks(() -> {
            close.performClick();
            idle();
        });
        // A click on close reports 0 because the video never played.
        assertEquals(List.of("bind_RewardedVideo.callN_BooleanVoid(close, 0)"), calls);

        // Presented again, the new close button starts hidden and still shows when asked.
        fromNative(() -> bind_RewardedVideo.play(2));
        // play after the close presents a new dialog, so the button is looked up again rather than
        // reusing close.
        ImageButton again = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class);
        assertEquals(View.GONE, again.getVisibility());
        fromNative(() -> bind_RewardedVideo.showCloseButton(2));
        assertEquals(View.VISIBLE, again.getVisibility());
    }

    @Test
    public void htmlEndCardShowsOnceTheVideoCompletesAndReportsClicks() throws Exception {
        // isHtml 1 and endCard 1 make the HTML companion the end card.
        load(3, null, "<html><body><a href='https://shop.example'>buy</a></body></html>", 1, 1);
        fromNative(() -> bind_RewardedVideo.play(3));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RewardedVideoCompanion companion = find(root, RewardedVideoCompanion.class);
        WebView page = find(companion, WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // Although its page has finished, the end card stays INVISIBLE while the video has not
        // ended.
        assertEquals(View.INVISIBLE, companion.getVisibility());

        // 31 s runs the 30 s video to its end: progress reports not playing, complete, 30 of 30,
        // the companion becomes VISIBLE, and companionView comes exactly once.
        List<String> calls = callbacks(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)));
        assertEquals(View.VISIBLE, companion.getVisibility());
        assertTrue(calls.contains("bind_RewardedVideo.callN_BooleanBooleanDoubleDoubleVoid(progress, 0, 1, 30, 30)"));
        assertEquals(1, calls.stream().filter("bind_RewardedVideo.callN_Void(companionView)"::equals).count());

        calls = callbacks(() -> {
            long now = SystemClock.uptimeMillis();
            companion.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            // A touch on the companion comes first, then the link is overridden (true) and
            // reported as a click with its url; closing after completion reports 1.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/"));
            fromNative(() -> bind_RewardedVideo.close(3));
        });
        assertEquals(List.of("bind_RewardedVideo.callN_StringVoid(companionClick, https://shop.example/)",
                "bind_RewardedVideo.callN_BooleanVoid(close, 1)"), calls);
    }

    @Test
    public void companionsLoadAlongsideTheVideoReportClicksAndAreDroppedWhenTheyFail() throws Exception {
        // An image companion from the local server loads along with the video, and ready is still
        // the first callback.
        List<String> calls = callbacks(() -> load(4, url("/icon.png"), null, 0, 0));
        assertEquals("bind_RewardedVideo.callN_Void(ready)", calls.get(0));
        calls = callbacks(() -> {
            fromNative(() -> bind_RewardedVideo.show(4));
            View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The image arrives from the server thread, so await polls until the companion is
            // loaded before clicking; an image click reports a null url.
            await(() -> find(root, RewardedVideoCompanion.class).isLoaded());
            find(root, RewardedVideoCompanion.class).performClick();
        });
        assertEquals(List.of("bind_RewardedVideo.callN_Void(companionView)", "bind_RewardedVideo.callN_StringVoid(companionClick, null)"), calls);

        // A rewarded video renders no bitmap for native code: it reports format 0 and nothing to
        // lock, as an unknown id does.
        assertEquals(0, Resource.getTargetBitmapFormat(4));
        assertNull(Resource.tryLockBitmap(4));

        // /missing.png has no handler, so the fetch fails and the companion is removed from the
        // dialog.
        load(5, url("/missing.png"), null, 0, 0);
        fromNative(() -> bind_RewardedVideo.show(5));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> find(root, RewardedVideoCompanion.class) == null);

        load(6, url("/missing.html"), null, 1, 0);
        fromNative(() -> bind_RewardedVideo.show(6));
        View page = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        WebView web = find(page, WebView.class);
        // An HTML companion whose WebView client gets a 404 is removed as well, once idle runs.
        shadowOf(web).getWebViewClient().onReceivedError(web, 404, "Not Found", url("/missing.html"));
        idle();
        assertNull(find(page, RewardedVideoCompanion.class));
    }
}
