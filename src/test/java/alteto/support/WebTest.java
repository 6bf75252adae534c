/*
 * Robolectric tests for Web and WebResource, driven with the callbacks native code would pass,
 * each turned into a readable event string in events. setUp points the host at a fresh activity
 * and selects software rendering with a fixed bridge script; tearDown destroys every resource and
 * turns HTML capture off so no state carries into the next test. The WebView is exercised through
 * its shadow: tests fire page-finished, errors and request interception by hand and read what was
 * loaded or evaluated. Cases cover resource reuse and size rules, bridge injection, software and
 * GPU bitmap rendering, load errors, release, the page bridge's messages and WebView availability.
 */
package alteto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alteto.support.resource.Resource;
import alteto.support.webview.WebResource;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * The head tag inside the comment comes first, so the injected script must land after the real
     * head start tag, as the expected strings show.
     */
    static final String PAGE = "<html><!-- <head> --><head lang=\"en\"><title>ad</title></head><body>ad</body></html>";

    /**
     * Callback results in arrival order, compared whole in several tests.
     */
    private final List<String> events = new ArrayList<>();

    /** Keeps every script a WebView evaluates, where ShadowWebView keeps the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView, so the test that uses it clears it before each
         * phase.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the shadow's last-evaluated script, which the assertions also
            // read.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Keeps only scripts that begin with the page bridge object followed by the given call, so a
     * script starting with another call is not counted even if it contains this one.
     */
    private static List<String> sent(String call) {
        List<String> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith("window.gadsmebridge." + call)) {
                found.add(script);
            }
        }
        return found;
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The bridge is a fixed marker so injected text can be matched exactly; no addon until a
        // test sets one.
        Web.setRenderMode(WebResource.RENDER_MODE_SOFTWARE);
        Web.setAltetoBridgeJs("BRIDGE();");
        Web.setAltetoBridgeJsAddon(null);
    }

    @After
    public void tearDown() {
        // Each leftover resource is destroyed directly, and HTML capture, a static setting, is
        // reset.
        for (Resource resource : Resource.instances()) {
            ((WebResource) resource).destroy();
        }
        Web.setHtmlCaptureEnabled(false);
    }

    /** Web.load as its native caller makes it; html goes in as the content. */
    private WebResource load(int id, String url, String html, int width, int height, int contentWidth, int contentHeight) {
        // Each callback turns its arguments into one event string, such as "bitmap 2 320x240" for
        // the bitmap callback.
        Web.load(id, url, html, false, width, height, contentWidth, contentHeight, 2,
                () -> event("loaded"),
                (format, w, h) -> event("bitmap " + format + " " + w + "x" + h),
                impression -> event("impression " + impression),
                click -> event("click " + click),
                () -> event("destroyed"),
                warning -> event("warning " + warning),
                (error, code) -> event("error " + error + " " + code),
                capture -> event("capture " + capture));
        // idle lets the load's posted work run before the resource is looked up by id.
        idle();
        return (WebResource) Resource.getInstance(id);
    }

    private WebResource load(int id, String html) {
        // A 320x240 view with 300x250 content.
        return load(id, null, html, 320, 240, 300, 250);
    }

    private Void event(String event) {
        events.add(event);
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishPage(WebResource resource) {
        // Reports the page finished as the WebView client would; a draw is still needed before any
        // bitmap can be locked.
        shadowOf(resource.webView()).getWebViewClient().onPageFinished(resource.webView(), "about:blank");
        idle();
    }

    private static WebResourceRequest get(String url, boolean mainFrame) {
        // A minimal GET request; the tests pass true for the page itself and false for mraid.js.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Accept", "text/html"); }
        };
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Reads the whole response stream as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void loadCreatesOrReusesTheResourceAtItsSize() {
        WebResource created = load(1, PAGE);
        assertEquals(320, created.getWidth());
        assertEquals(240, created.getHeight());

        // Loading id 1 again returns the same resource, while a different size for it throws, as
        // does constructing a second resource with id 1; neither failed attempt replaces the
        // registered one.
        assertSame(created, load(1, PAGE));
        assertThrows(RuntimeException.class, () -> load(1, null, PAGE, 640, 480, 300, 250));
        assertThrows(RuntimeException.class, () -> new WebResource(1, UnityPlayer.currentActivity, false, 320, 240, -1.0));
        assertSame(created, Resource.getInstance(1));
    }

    @Test
    public void htmlGetsTheBridgeAfterItsHeadAndMraidJsGetsItOnce() throws Exception {
        WebResource resource = load(2, PAGE);
        ShadowWebView web = shadowOf(resource.webView());
        // The bridge goes in a script tag right after the real head start tag, not after the one
        // in the comment.
        assertEquals("<html><!-- <head> --><head lang=\"en\"><script type=\"text/javascript\">BRIDGE();</script>"
                + "<title>ad</title></head><body>ad</body></html>", web.getLastLoadDataWithBaseURL().data);

        Web.setAltetoBridgeJsAddon("ADDON();");
        load(2, "https://ads.example/page.html", null, 320, 240, 300, 250);
        WebViewClient client = web.getWebViewClient();
        // With an addon, mraid.js is answered with the addon and the bridge joined by a space; a
        // second request for it gets an empty body, so the bridge is served only once.
        assertEquals("ADDON(); BRIDGE();", body(client.shouldInterceptRequest(resource.webView(), get("https://ads.example/mraid.js", false))));
        assertEquals("", body(client.shouldInterceptRequest(resource.webView(), get("https://ads.example/mraid.js", false))));
    }

    @Test
    public void fetchedPagesGetTheAddonAfterTheirHead() throws Exception {
        // A local server on a free port serves PAGE as UTF-8 HTML for any path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Web.setAltetoBridgeJsAddon("ADDON();");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad.html";
            WebResource resource = load(3, url, null, 320, 240, 300, 250);

            // Intercepting the main-frame request fetches the page and injects only the addon,
            // after the real head tag; the MIME type comes back without the charset.
            WebResourceResponse response = shadowOf(resource.webView()).getWebViewClient()
                    .shouldInterceptRequest(resource.webView(), get(url, true));
            assertEquals("text/html", response.getMimeType());
            assertEquals(PAGE.replace("<title>", "<script type=\"text/javascript\">ADDON();</script><title>"), body(response));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void softwareRenderDrawsIntoTheBitmapNativeCodeReads() {
        WebResource resource = load(4, PAGE);
        assertEquals("software", resource.getRenderModeName());
        finishPage(resource);
        // The page has finished but nothing was drawn yet, so there is no bitmap to lock.
        assertNull(Resource.tryLockBitmap(4));

        Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // Drawing the webview fills the resource's bitmap; events then show loaded and a format-2
        // 320x240 bitmap.
        resource.webView().draw(new Canvas(screen));
        idle();

        assertEquals(List.of("loaded", "bitmap 2 320x240"), events);
        assertEquals(2, Resource.getTargetBitmapFormat(4));
        // A lock succeeds once and blocks a second lock; after an unlock with pixel fetch no lock
        // succeeds until a render is requested and drawn, which hands back the same bitmap.
        Bitmap bitmap = Resource.tryLockBitmap(4);
        assertNotNull(bitmap);
        assertEquals(320, bitmap.getWidth());
        assertNull(Resource.tryLockBitmap(4));
        Resource.unlockBitmap(4, true);
        assertNull(Resource.tryLockBitmap(4));
        Web.requestBitmapRender(4);
        resource.webView().draw(new Canvas(screen));
        idle();
        assertSame(bitmap, Resource.tryLockBitmap(4));
        // An id with no resource reports format 0.
        assertEquals(0, Resource.getTargetBitmapFormat(99));

        // A lock tried before the bitmap exists holds nothing, so the bitmap locks once drawn.
        WebResource early = new WebResource(12, UnityPlayer.currentActivity, false, 320, 240, -1.0);
        assertNull(Resource.tryLockBitmap(12));
        // Bitmap set up directly with format 2, the same one the load path reported for id 4.
        early.initBitmap(Bitmap.Config.ARGB_8888, 2);
        early.load(null, PAGE, 320, 240, null);
        early.webView().draw(new Canvas(screen));
        idle();
        assertNotNull(Resource.tryLockBitmap(12));
    }

    @Test
    public void explicitDrawsStopWhenTheWebviewIsDetached() {
        // Built with 0.5 where the other direct constructions pass -1.0, then destroyed right
        // after loading.
        WebResource ticking = new WebResource(13, UnityPlayer.currentActivity, false, 320, 240, 0.5);
        ticking.initBitmap(Bitmap.Config.ARGB_8888, 2);
        ticking.load(null, PAGE, 300, 250, null);
        ticking.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Duration.ZERO means nothing is left scheduled after a second; a repeating draw task
        // would still show a future time.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void gpuRendersOnAVirtualDisplayAndFallsBackToSoftwareWhenNoneFits() {
        // GPU mode renders on a virtual display; content 300 wide and 10000 tall fits none, so id
        // 6 falls back to software and warns with its id.
        Web.setRenderMode(WebResource.RENDER_MODE_GPU);
        assertEquals("gpu", load(5, PAGE).getRenderModeName());

        WebResource tall = load(6, null, PAGE, 320, 240, 300, 10000);
        assertEquals("software", tall.getRenderModeName());
        assertTrue(events.toString(), events.contains("warning Webview #6: no virtual display can host it, falling back to software"));
    }

    /** A WebView that can't start, as when the system's WebView package is missing. */
    @Implements(WebView.class)
    public static class UnstartableWebView extends ShadowWebView {
        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            // Throwing from setWebViewClient makes WebView setup fail as it would with no WebView
            // package.
            throw new IllegalStateException("no WebView package");
        }
    }

    @Test
    @Config(shadows = UnstartableWebView.class)
    public void aWebviewThatCannotStartIsRecordedWithOrWithoutAListener() {
        // The failure is recorded on the resource even without a listener; the later Web.load for
        // id 11 reuses it, and the stored error with code 3 is the only event.
        new WebResource(11, UnityPlayer.currentActivity, false, 320, 240, -1.0).load(null, PAGE, 300, 250, null);
        load(11, PAGE);

        assertEquals(List.of("error Cannot load content because web resource has errors 3"), events);
    }

    @Test
    public void failingTargetUrlReportsAnError() {
        WebResource resource = load(7, "https://ads.example/missing.html", null, 320, 240, 300, 250);
        // The error for another url is ignored; only the target url's failure is reported, with
        // code 1, and no loaded event follows even after the page finishes.
        shadowOf(resource.webView()).getWebViewClient()
                .onReceivedError(resource.webView(), -2, "no host", "https://ads.example/other.js");
        shadowOf(resource.webView()).getWebViewClient()
                .onReceivedError(resource.webView(), -2, "no host", "https://ads.example/missing.html");
        finishPage(resource);

        assertEquals(List.of("error Failed to load target url: https://ads.example/missing.html 1"), events);
    }

    @Test
    public void releaseReportsWhetherThereWasAResource() {
        load(8, PAGE);
        List<String> results = new ArrayList<>();
        // The first release succeeds with a null message and removes the resource; the second
        // finds none and reports false.
        Web.release(8, (ok, message) -> { results.add(ok + " " + message); return null; });
        Web.release(8, (ok, message) -> { results.add(ok + " " + message); return null; });

        assertEquals(List.of("true null", "false No web resource to release associated with resource id #8"), results);
        assertNull(Resource.getInstance(8));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void bridgeBootsOnceThenExposureClicksImpressionsAndCapturesFlow() {
        RecordingWebView.scripts.clear();
        WebResource resource = load(9, PAGE);
        finishPage(resource);
        ShadowWebView web = shadowOf(resource.webView());
        // The object the page calls into, looked up by the name it is exposed under.
        WebResource.MraidBridge bridge = (WebResource.MraidBridge) web.getJavascriptInterface("AltetoNativeBridgeAndroid");

        // Visibility set before boot sends nothing; boot sends state and ready, and position and
        // exposure follow within the next second.
        Web.setVisibility(9, 0, 0, 0.25);
        assertNull(web.getLastEvaluatedJavascript());
        bridge.boot();
        idle();
        assertEquals("window.gadsmebridge.setState('default'); window.gadsmebridge.notifyReadyEvent(); ", web.getLastEvaluatedJavascript());
        // Position and exposure go once, at the ad's own size, and are not re-sent while nothing changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("window.gadsmebridge.setDefaultPosition(0,0,300.0,250.0); window.gadsmebridge.setCurrentPosition(0,0,300.0,250.0);"),
                sent("setDefaultPosition"));
        assertEquals(1, sent("setExposure").size());
        // A German device writes decimals with a comma, which JavaScript would read as two arguments.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Web.setVisibility(9, 0, 0, 0.25);
        } finally {
            Locale.setDefault(locale);
        }
        String exposure = "window.gadsmebridge.setExposure(75.000000, {x:0,y:0,width:300.0,height:250.0}, []);";
        // 0.25 comes out as 75.000000 with a dot under a German default locale, together with the
        // 300x250 rectangle.
        assertEquals(exposure, web.getLastEvaluatedJavascript());
        // A second boot sends nothing new: the last script is still the exposure.
        bridge.boot();
        idle();
        assertEquals(exposure, web.getLastEvaluatedJavascript());

        // An open before any click is not reported; after Web.click(9, 0.5, 0.5) the next open is
        // reported as a click with its url.
        bridge.runCommand("open", "[\"url\", \"https://shop.example/before-click\"]");
        idle();
        Web.click(9, 0.5, 0.5);
        bridge.runCommand("open", "[\"url\", \"https://shop.example/item\"]");
        idle();
        WebViewClient client = web.getWebViewClient();
        // A market: link is overridden (true) and adds no event.
        assertTrue(client.shouldOverrideUrlLoading(resource.webView(), "market://details?id=x"));
        bridge.impression("https://ads.example/impression");
        idle();

        Web.captureHtml(9, "v1'); alert('x");
        // In this example everything but letters and digits is dropped from the capture id, so
        // "v1'); alert('x" becomes 'v1alertx' inside the script.
        assertEquals("window.gadsmebridge&&window.gadsmebridge.captureHtml&&window.gadsmebridge.captureHtml('v1alertx');",
                web.getLastEvaluatedJavascript());
        // This capture comes before capture is enabled and is dropped; the one after is passed on
        // raw.
        bridge.htmlCapture("{\"k\":\"before\"}");
        Web.setHtmlCaptureEnabled(true);
        idle();
        bridge.htmlCapture("{\"k\":\"raw\"}");
        idle();

        assertEquals(List.of("loaded", "click https://shop.example/item", "impression https://ads.example/impression",
                "capture {\"k\":\"raw\"}"), events);
        // After a reset nobody listens, so a late impression is dropped.
        resource.reset();
        bridge.impression("https://ads.example/late");
        idle();
        assertEquals(4, events.size());

        // A 2x320 strip is below 1.6% of the 470x320 screen: it is sent upscaled to that share, once.
        RecordingWebView.scripts.clear();
        WebResource strip = load(10, null, PAGE, 320, 240, 2, 320);
        finishPage(strip);
        ((WebResource.MraidBridge) shadowOf(strip.webView()).getJavascriptInterface("AltetoNativeBridgeAndroid")).boot();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("window.gadsmebridge.setDefaultPosition(0,0,8.0,1203.0); window.gadsmebridge.setCurrentPosition(0,0,8.0,1203.0);"),
                sent("setDefaultPosition"));
    }

    @Test
    public void webviewAvailabilityAndAbiWarning() {
        List<Boolean> available = new ArrayList<>();
        // The result is already in the list without idling, and is true in this environment.
        Web.testWebviewAvailability(result -> { available.add(result); return null; });

        assertEquals(List.of(true), available);
        String warning = Web.processAbiWarning();
        // The warning is empty in a 64-bit process and otherwise begins with the 32-bit notice.
        assertTrue(warning, android.os.Process.is64Bit() ? warning.isEmpty() : warning.startsWith("The app runs as a 32-bit process"));
    }
}
