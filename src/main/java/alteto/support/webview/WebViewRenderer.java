package alteto.support.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

/**
 * How a WebResource's webview becomes a bitmap: drawn in software or grabbed from a virtual display.
 */
interface WebViewRenderer {

    /** The resource a renderer works for. */
    interface Host {
        /**
         * Everything the renderer needs from its resource, so the renderer holds no state of its
         * own about it.
         */
        Activity activity();

        Handler handler();

        int width();

        int height();

        int contentWidth();

        int contentHeight();

        boolean isLoaded();

        boolean isDestroyed();

        WebResource.WebResourceWebView webView();

        void onBitmapReady(Bitmap.Config format, int width, int height);

        void onRendererWarning(String warning);
    }

    String name();

    boolean allowsVideoPlayback();

    /** The context to create the webview in, or null when the renderer can't host one. */
    Context webViewContext();

    void attachWebView(WebResource.WebResourceWebView webView);

    /**
     * Undoes attachWebView; WebTest expects no draw to stay scheduled once the webview is
     * detached.
     */
    void detachWebView(WebResource.WebResourceWebView webView);

    void onWebViewGone(WebResource.WebResourceWebView webView);

    void onContentSizeChanged(WebResource.WebResourceWebView webView, int contentWidth, int contentHeight);

    float contentToViewScale();

    /** Returns true when the draw went to the bitmap instead of the canvas. */
    boolean interceptDraw(WebResource.WebResourceWebView webView, Canvas canvas);

    void explicitDraw(WebResource.WebResourceWebView webView);

    /**
     * The bitmap is made in the given config and is what tryLockBitmap later hands out.
     */
    Bitmap initBitmap(Bitmap.Config config);

    /**
     * Undoes initBitmap.
     */
    void destroyBitmap();

    boolean canFetchBitmap();

    void requestBitmapRender();

    Bitmap tryLockBitmap();

    /**
     * Pairs with a tryLockBitmap call that returned a bitmap.
     */
    void unlockBitmap(boolean withPixelFetch);
}
