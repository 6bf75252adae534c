/*
 * Renders a web view in software into an off-screen bitmap of the host's size, for a host that
 * reads the pixels back. The view's draws go into a Canvas over that bitmap, through interceptDraw
 * or, when an explicit interval is given, through a self-reposting loop on the host handler. A
 * frame cycles through shared flags: the view is shown and draws into the bitmap, the post-render
 * step hides it and reports the bitmap ready, the caller locks and reads the bitmap, and unlocking
 * with a pixel fetch posts a request that shows the view again. An atomic busy flag guards the
 * bitmap against both readers and destroyBitmap.
 */
package alteto.support.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

final class WebViewSoftwareRenderer implements WebViewRenderer {

    /**
     * True once onBitmapReady has been reported for the current bitmap; destroyBitmap clears it so
     * a replacement bitmap is reported again.
     */
    private boolean mBitmapReady;
    /**
     * Lock over mBitmap, claimed with getAndSet by tryLockBitmap and destroyBitmap and released by
     * unlockBitmap or at the end of a destroy.
     */
    private AtomicBoolean mBitmapBusy;
    private Bitmap mBitmap;
    private Bitmap.Config mBitmapConfig;
    private Canvas mCanvas;
    private ViewGroup mParent;
    private boolean mDidRequestBitmapRender;
    private boolean mVerticalFlip;
    /**
     * Set when a caller unlocks after reading pixels; while set, canFetchBitmap refuses locks
     * until the next post-render step clears it.
     */
    private AtomicBoolean mDidFetchBitmapPixels;
    /**
     * Tracks whether the web view is shown; locks are only allowed while it is false, so the
     * bitmap is not read while the view may be drawing into it.
     */
    private AtomicBoolean mWebViewVisible;
    /**
     * Keeps interceptDraw from posting the post-render runnable again before the pending one has
     * run.
     */
    private boolean mPostRenderWebViewScheduled;
    private Runnable mPostFetchPixelsRunnable;
    private Runnable mPostRenderWebViewRunnable;
    private Runnable mRequestBitmapRenderRunnable;
    /**
     * Seconds between draws of the explicit loop; zero or less starts no loop.
     */
    private double mExplicitDrawInterval;
    private Runnable mExplicitDrawRunnable;
    private final Host mHost;
    private final int mWidth;
    private final int mHeight;
    private final Handler mHandler;


    public WebViewSoftwareRenderer(Host host, double explicitDrawInterval, ViewGroup parent) {
        mHost = host;
        mHandler = mHost.handler();
        mWidth = mHost.width();
        mHeight = mHost.height();
        mWebViewVisible = new AtomicBoolean(false);
        mDidFetchBitmapPixels = new AtomicBoolean(false);
        mVerticalFlip = false;
        mDidRequestBitmapRender = false;
        mExplicitDrawRunnable = null;
        mExplicitDrawInterval = explicitDrawInterval;
        // Without a given parent, the web view is added to the root view of the host activity's
        // window.
        mParent = parent == null ?
                (ViewGroup)host.activity().getWindow().getDecorView().getRootView() : parent;
        mCanvas = null;
        mBitmap = null;
        mBitmapBusy = new AtomicBoolean(false);
        mBitmapReady = false;

        // The runnables are built here so scheduling calls always find them set.
        initRequestBitmapRenderRunnable();
        initPostRenderWebViewRunnable();
        initPostFetchPixelsRunnable();
    }


    @Override
    public boolean allowsVideoPlayback() {
        return false;
    }


    /**
     * An external bitmap is taken only when none is held, so a held bitmap is never replaced; its
     * canvas is made on the next attach.
     */
    public void adoptBitmap(Bitmap bitmap) {
        if (mBitmap == null && bitmap != null) {
            mBitmap = bitmap;
            mBitmapConfig = bitmap.getConfig();
        }
    }


    @Override
    public void attachWebView(WebResource.WebResourceWebView webView) {
        if (mExplicitDrawInterval > 0.0) {
            mParent.addView(webView);

            // A loop left from an earlier attach stops, so only one loop runs.
            if (mExplicitDrawRunnable != null)
                mHandler.removeCallbacks(mExplicitDrawRunnable);
            mExplicitDrawRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean isLoaded = mHost.isLoaded();
                    WebResource.WebResourceWebView webView = mHost.webView();

                    if (isLoaded && webView != null)
                        explicitDraw(webView);

                    // The runnable reposts itself on every run, so the loop keeps going until its
                    // callbacks are removed from the handler, on detach or on the next attach.
                    mHandler.postDelayed(mExplicitDrawRunnable,
                            Math.round(mExplicitDrawInterval * 1000));
                }
            };
            // The interval is in seconds: 0.5 gives a first draw after 500 ms and another every
            // 500 ms after that.
            mHandler.postDelayed(mExplicitDrawRunnable,
                    Math.round(mExplicitDrawInterval * 1000));
        } else {
            mParent.addView(webView);
        }

        // The canvas is created only once a bitmap exists; until then draws are not intercepted
        // and content size changes set no matrix.
        if (mCanvas == null && mBitmap != null)
            mCanvas = new Canvas(mBitmap);

        mWebViewVisible.set(true);
    }


    @Override
    public float contentToViewScale() {
        return 1.0f;
    }


    @Override
    public boolean canFetchBitmap() {
        boolean isVisible = mWebViewVisible.get();
        boolean didFetchPixels = mDidFetchBitmapPixels.get();

        // Locking is allowed only between a finished render and the next pixel fetch:
        // onPostRenderWebView hides the view and clears the fetch flag, and unlockBitmap with a
        // fetch sets it again.
        return !isVisible && !didFetchPixels;
    }


    @Override
    public void destroyBitmap() {
        if (mBitmap == null)
            return;

        // A locked bitmap is not recycled; the attempt retries every 100 ms until unlockBitmap
        // clears the busy flag. The flag is claimed here, so no lock is taken during the recycle.
        if (mBitmapBusy.getAndSet(true)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
        } else {
            mBitmap.recycle();
            mBitmap = null;
            // The canvas drew into the recycled bitmap, so draws stop with it, and a new bitmap is
            // reported ready again.
            mCanvas = null;
            mBitmapReady = false;
            mBitmapBusy.set(false);
        }
    }


    @Override
    public void detachWebView(WebResource.WebResourceWebView webView) {
        // The view is marked hidden and the draw loop is stopped before the view leaves its
        // parent.
        mWebViewVisible.set(false);
        if (mExplicitDrawRunnable != null)
            mHandler.removeCallbacks(mExplicitDrawRunnable);
        if (webView != null) {
            ViewGroup parent = mParent;

            if (parent != null)
                parent.removeView(webView);
        }
    }


    @Override
    public void explicitDraw(WebResource.WebResourceWebView webView) {
        if (mCanvas != null)
            webView.drawInto(mCanvas);
    }


    @Override
    public Bitmap initBitmap(Bitmap.Config config) {
        // A held bitmap is returned unchanged and the given config is ignored, so size and config
        // stay fixed until destroyBitmap.
        if (mBitmap != null)
            return mBitmap;

        mBitmapConfig = config;
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, config);

        return mBitmap;
    }


    public void initPostFetchPixelsRunnable() {
        mPostFetchPixelsRunnable = new Runnable() {
            @Override
            public void run() {
                if (mHost.isDestroyed())
                    return;

                onPostFetchPixels();
            }
        };
    }


    public void initPostRenderWebViewRunnable() {
        mPostRenderWebViewScheduled = false;
        mPostRenderWebViewRunnable = new Runnable() {
            @Override
            public void run() {
                if (mHost.isDestroyed())
                    return;

                // The flag clears before the work, so a draw during onPostRenderWebView can
                // schedule another pass.
                mPostRenderWebViewScheduled = false;
                onPostRenderWebView();
            }
        };
    }


    public void initRequestBitmapRenderRunnable() {
        mRequestBitmapRenderRunnable = new Runnable() {
            @Override
            public void run() {
                requestBitmapRender();
            }
        };
    }


    @Override
    public boolean interceptDraw(WebResource.WebResourceWebView webView, Canvas canvas) {
        // Returns true only when the draw went into the bitmap; before a canvas exists nothing is
        // redirected.
        if (mCanvas != null) {
            webView.drawInto(mCanvas);
            schedulePostRenderWebViewRunnable();
            return true;
        }

        return false;
    }


    @Override
    public String name() {
        return "software";
    }


    @Override
    public void onContentSizeChanged(WebResource.WebResourceWebView webView, int contentWidth, int contentHeight) {
        // The view is laid out at the content size, and the matrix maps that content onto the
        // bitmap: content of 800 by 600 into a 400 by 300 bitmap scales by 0.5 on both axes. A
        // zero dimension leaves the identity matrix and avoids a division by zero.
        Rect vr = new Rect(0, 0, contentWidth, contentHeight);
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(vr.width(), vr.height());

        lp.setMargins(vr.left, vr.top, 0, 0);
        webView.setLayoutParams(lp);
        webView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY));

        Matrix mat = new Matrix();

        mat.reset();
        if (contentWidth > 0 && contentHeight > 0)
            mat.setScale((float) mWidth/(float) contentWidth, (float) mHeight/(float) contentHeight);

        // The flip is applied after scaling and mirrors about the bitmap's horizontal middle, so
        // content at the top row lands on the bottom row.
        if (mVerticalFlip)
            mat.postScale(1.0f, -1.0f, 0.5f * (float) mWidth, 0.5f * (float) mHeight);

        if (mCanvas != null)
            mCanvas.setMatrix(mat);
    }


    public void onPostFetchPixels() {
        requestBitmapRender();
    }


    /**
     * Ends a frame: clearing the fetch flag and hiding the view make canFetchBitmap true, and the
     * host is told once per bitmap that it may read it.
     */
    public void onPostRenderWebView() {
        mDidRequestBitmapRender = false;
        mDidFetchBitmapPixels.set(false);
        setWebViewVisibility(false);
        if (mBitmap != null && !mBitmapReady) {
            mBitmapReady = true;
            mHost.onBitmapReady(mBitmapConfig, mWidth, mHeight);
        }
    }


    @Override
    public void onWebViewGone(WebResource.WebResourceWebView webView) {
        mWebViewVisible.set(false);
        ViewGroup parent = mParent;

        if (parent != null)
            parent.removeView(webView);
    }


    @Override
    public void requestBitmapRender() {
        // Showing the view makes it draw again; without a bitmap there is nothing to draw into, so
        // visibility is left as it is.
        if (mBitmap != null) {
            mDidRequestBitmapRender = true;
            setWebViewVisibility(true);
        }
    }


    public void schedulePostFetchPixelsRunnable() {
        mHandler.post(mPostFetchPixelsRunnable);
    }


    public void schedulePostRenderWebViewRunnable() {
        if (!mPostRenderWebViewScheduled) {
            mPostRenderWebViewScheduled = true;
            mHandler.post(mPostRenderWebViewRunnable);
        }
    }


    public void setWebViewVisibility(boolean isVisible) {
        // getAndSet makes the view change only on a real transition; INVISIBLE rather than GONE
        // keeps the view in layout while hidden.
        if (!mHost.isDestroyed() && mWebViewVisible.getAndSet(isVisible) != isVisible) {
            View webView = mHost.webView();

            if (webView != null)
                webView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    @Override
    public Bitmap tryLockBitmap() {
        // The busy flag is claimed only when fetching is allowed, and a flag already claimed makes
        // any further caller get null until unlock or destroy releases it.
        if (canFetchBitmap() && !mBitmapBusy.getAndSet(true)) {
            Bitmap bitmap = mBitmap;
            // Without a bitmap the caller has nothing to unlock, so the lock is let go here.
            if (bitmap == null)
                mBitmapBusy.set(false);
            return bitmap;
        }

        return null;
    }


    @Override
    public void unlockBitmap(boolean withPixelFetch) {
        // With a fetch, canFetchBitmap turns false and the posted runnable asks for the next
        // render; without one, the same frame can be locked again.
        if (withPixelFetch) {
            mDidFetchBitmapPixels.set(true);
            schedulePostFetchPixelsRunnable();
        }
        mBitmapBusy.set(false);
    }



    @Override
    public Context webViewContext() {
        return mHost.activity();
    }
}
