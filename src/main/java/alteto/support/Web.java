/*
 * Static entry points for web resources kept in a registry keyed by integer id. load fetches or
 * creates the WebResource for an id, prepares its bitmap only when it creates it, starts the load
 * and routes each listener event to the matching callback. click, setVisibility,
 * requestBitmapRender and captureHtml look the resource up again by the same id and do nothing
 * when none is registered, while release reports through its callback. The remaining setters
 * forward process-wide settings to static members of WebResource and WebDiagnostics.
 */
package alteto.support;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.webview.WebDiagnostics;
import alteto.support.webview.WebResource;

@SuppressWarnings("WeakerAccess")
public class Web {
    /**
     * A second call for the same id reuses the resource, so transparent and method only take
     * effect on the first call, which is the only one that reads them.
     */
    public static void load(
            final int resource_id,
            final String url,
            final String baseUrl,
            final boolean transparent,
            final int requested_width,
            final int requested_height,
            final int max_width,
            final int max_height,
            final int method,
            final Support.Func0<Void> onPageLoaded,
            final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady,
            final Support.Func1<String, Void> onImpression,
            final Support.Func1<String, Void> onPageClick,
            final Support.Func0<Void> onDestroyWebView,
            final Support.Func1<String, Void> onWarning,
            final Support.Func2<String, Integer, Void> onError,
            final Support.Func1<String, Void> onHtmlCapture) {

        // Set only when this call created the resource, so only a new resource gets its bitmap set
        // up.
        WebResource createdResource = null;

        // The cast means the id must belong to a WebResource; any other registered type throws
        // ClassCastException here.
        WebResource resource = (WebResource) Resource.getInstance(resource_id);

        if (resource == null) {
            createdResource = new WebResource(resource_id, (Activity)Support.getContext(), transparent, requested_width, requested_height, -1.0);
            resource = createdResource;
        } else if (resource.getWidth() != requested_width || resource.getHeight() != requested_height) {
            // The size the existing resource reports must match the size asked for now: if it
            // reports 320x50, a call asking for 300x250 throws, while another 320x50 call reuses
            // it.
            throw new RuntimeException("Requesting a texture size different from the initial call for the same resource id: " + resource_id);
        }

        if (createdResource != null) {
            // method 1 renders into a 16-bit bitmap, every other method into a 32-bit one
            Bitmap.Config bitmapFormat = method == 1 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            // The new resource gets its bitmap format through initBitmap before its first render
            // is requested.
            createdResource.initBitmap(bitmapFormat, method);
            createdResource.requestBitmapRender();
        }

        // resource is assigned in two places, so it is not effectively final; this final copy lets
        // the anonymous listener capture it.
        final WebResource loadedResource = resource;

        loadedResource.load(url, baseUrl, max_width, max_height, new WebResource.Listener() {
            @Override
            public void onReset() {
            }

            @Override
            public void onPageLoaded() {
                onPageLoaded.run();
            }

            @Override
            public void onBitmapReady(Bitmap.Config config, int width, int height) {
                // The config argument is not passed on; the first value reported is the resource's
                // target format, read when the event arrives.
                onBitmapReady.run(loadedResource.getTargetBitmapFormat(), width, height);
            }

            @Override
            public void onImpression(String impressionUrl) {
                onImpression.run(impressionUrl);
            }

            @Override
            public void onPageClick(String contentUrl) {
                onPageClick.run(contentUrl);
            }

            @Override
            public void onWarning(String filename) {
                onWarning.run(filename);
            }

            @Override
            public void onError(String filename, int code) {
                onError.run(filename, code);
            }

            @Override
            public void onDestroyWebView() {
                onDestroyWebView.run();
            }

            @Override
            public void onHtmlCapture(String html) {
                onHtmlCapture.run(html);
            }
        });
    }

    /**
     * Returns an empty string unless the device lists at least one 64-bit ABI and this process is
     * not 64-bit.
     */
    public static String processAbiWarning() {
        int sdk = Build.VERSION.SDK_INT;
        String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
        if (abis64 == null || abis64.length == 0) return "";
        if (android.os.Process.is64Bit()) return "";
        String wv = "unknown";
        // getCurrentWebViewPackage exists from API level 26, so older devices, and any throwable
        // from the lookup, leave wv as "unknown".
        if (sdk >= 26) {
            try {
                PackageInfo pi = WebView.getCurrentWebViewPackage();
                wv = pi != null ? pi.packageName + " " + pi.versionName : "unknown";
            } catch (Throwable ignored) {}
        }
        return "The app runs as a 32-bit process on a 64-bit device (WebView " + wv + "): "
             + "its webviews use a 64-bit renderer, a combination known to crash the WebView "
             + "renderer with rich HTML ads. Ship 64-bit code (Unity: IL2CPP scripting backend "
             + "with ARM64 target architecture).";
    }

    /**
     * The callback receives true only if a WebView can be constructed and destroyed; an Exception
     * gives false, while an Error still propagates.
     */
    public static void testWebviewAvailability(Support.Func1<Boolean, Void> callback) {
        try {
            WebView testWebView = new WebView((Activity)Support.getContext());
            testWebView.destroy();
            callback.run(true);
        }
        catch (Exception ex) {
            callback.run(false);
        }
    }


    /**
     * The callback gets (true, null) after a successful destroy, and (false, message) when destroy
     * throws or no resource is registered for the id.
     */
    public static void release(int resource_id, Support.Func2<Boolean, String, Void> callback) {
        WebResource resource = (WebResource) Resource.getInstance(resource_id);
        if (resource != null) {
            try {
                resource.destroy();
                callback.run(true, null);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                callback.run(false, "Failed to release web resource #" + resource_id + ": " + ex);
            }
        } else {
            callback.run(false, "No web resource to release associated with resource id #" + resource_id);
        }
    }

    public static void setVisibility(int resource_id, double x, double y, double alpha) {
        WebResource resource = (WebResource) Resource.getInstance(resource_id);
        if (resource != null) {
            // Exposure is the complement of alpha as a percentage: alpha 1.0 gives 0, alpha 0.25
            // gives 75, alpha 0 gives 100.
            resource.mraidSetExposure((1.0f-(float)alpha)*100.0f);
        }
    }

    public static void click(int resource_id, double x_relative, double y_relative) {
        WebResource resource = (WebResource) Resource.getInstance(resource_id);
        if (resource != null) {
            // Relative coordinates are scaled by the content size and rounded: with a content
            // width of 320, x_relative 0.5 gives 160 and 0.999 gives 320.
            int x = (int) Math.round(resource.getContentWidth() * x_relative);
            int y = (int) Math.round(resource.getContentHeight() * y_relative);
            resource.click(x, y);
        }
     }

     public static void requestBitmapRender(int resource_id) {
         WebResource resource = (WebResource) Resource.getInstance(resource_id);
         if (resource != null) {
             resource.requestBitmapRender();
         }
     }

     public static void captureHtml(int resource_id, String filename) {
         WebResource resource = (WebResource) Resource.getInstance(resource_id);
         if (resource != null) {
             resource.captureHtml(filename);
         }
     }

    /**
     * This and the setters below act through static calls, not on a resource id.
     */
    public static void setHtmlCaptureEnabled(boolean enabled) {
        WebResource.setHtmlCaptureEnabled(enabled);
    }

    public static void setAltetoBridgeJs(String js) {
        WebResource.setAltetoBridgeJavascript(js);
    }

    public static void setAltetoBridgeJsAddon(String js) {
        WebResource.setAltetoBridgeJavascriptAddon(js);
    }

    public static void setDiagnosticsHandler(Support.Func1<String, Void> handler) {
        WebDiagnostics.setHandler(handler);
    }

    public static void setRenderMode(int mode) {
        WebResource.setRenderMode(mode);
    }
}
