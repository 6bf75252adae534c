/*
 * Hosts a WebView in a slot of a virtual display and copies that slot's frame pixels into a bitmap
 * of the host's size. The slot is sized from the page's content size so the scaled content covers
 * the output. If the shared display cannot host the slot, a private display is created. Frames
 * arrive through onFrame and are copied only when requestBitmapRender has armed a request and the
 * bitmap is not locked. The consumer then reads the pixels between tryLockBitmap and unlockBitmap,
 * and unlockBitmap arms the next request, so each copied frame is read before it is overwritten.
 */
package alteto.support.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renderer that places the WebView on a slot of a virtual display surface
 * and then grabs the delivered frame pixels into a bitmap.
 */
final class WebViewSurfaceRenderer implements WebViewRenderer, WebViewSurfaceHost.FrameSink {
    /**
     * Host callbacks and the output size; mWidth and mHeight are the dimensions of every bitmap
     * handed out.
     */
    private final Host mHost;
    private final Handler mHandler;
    private final int mWidth;
    private final int mHeight;

    private WebViewSurfaceHost mSurfaceHost;
    /**
     * Set once this renderer has switched to a display it created itself. That display is then
     * released as a whole on detach, and no second private display is attempted.
     */
    private boolean mPrivateHost = false;
    private WebViewSurfaceHost.Slot mSlot = null;

    private Bitmap mBitmap;
    /**
     * Lock on mBitmap shared by the frame copy, consumers, destroyBitmap and the fallback
     * handover; whoever wins getAndSet(true) owns the bitmap until it sets this back to false.
     */
    private final AtomicBoolean mBitmapBusy = new AtomicBoolean(false);
    /**
     * Becomes true on the first successful copy after initBitmap or destroyBitmap. From then on,
     * all-black frames are discarded instead of overwriting real pixels.
     */
    private final AtomicBoolean mBitmapReady = new AtomicBoolean(false);
    /**
     * Armed request for one frame copy; onFrame clears it with getAndSet and re-arms it when the
     * copy cannot happen.
     */
    private final AtomicBoolean mDidRequestBitmapRender = new AtomicBoolean(false);
    /**
     * True once the consumer has read the current pixels; while the bitmap is ready and this is
     * false, new frames are withheld.
     */
    private final AtomicBoolean mDidFetchLastBitmapPixels = new AtomicBoolean(false);
    /**
     * Remembers that a frame was dropped while pixels were unread or locked, so unlockBitmap can
     * provoke a fresh one.
     */
    private final AtomicBoolean mFrameMissed = new AtomicBoolean(false);
    private Bitmap.Config mBitmapConfig;

    private int mContentWidth = 0;
    private int mContentHeight = 0;
    private float mScale = 1f;
    private int mScalePercent = 100;
    private int mSlotWidth = 0;
    private int mSlotHeight = 0;

    private ByteBuffer mTight; // scratch buffer holding the tightly packed slot pixels
    private Bitmap mStaging; // ARGB_8888 staging bitmap used when the frame must be scaled
    private Canvas mCanvas;
    private Paint mPaint;

    private WebResource.WebResourceWebView mWebView = null;

    /**
     * Counters of copied frames and discarded all-black frames; they are only incremented here.
     */
    private long mCopied = 0L;
    private long mBlackSkipped = 0L;

    public WebViewSurfaceRenderer(Host host, WebViewSurfaceHost surfaceHost) {
        mHost = host;
        mHandler = host.handler();
        mWidth = host.width();
        mHeight = host.height();
        mSurfaceHost = surfaceHost;
    }

    /**
     * Extracts the slot's w×h region from the display frame, whose rows are stride bytes apart,
     * into mTight, then writes it to mBitmap. It returns false only when the bitmap already holds
     * a frame and this one is entirely black.
     */
    private boolean copy(ByteBuffer src, int stride, int pixelSize,
                                WebViewSurfaceHost.Slot slot) {
        final int w = slot.width;
        final int h = slot.height;
        // When no scaling is needed, copy directly to our bitmap
        final boolean direct = pixelSize == 4
                && w == mWidth && h == mHeight
                && mBitmap.getConfig() == Bitmap.Config.ARGB_8888 && mBitmap.getRowBytes() == mWidth * 4;

        // The scratch buffer only ever grows and is reused across frames; for example, a 1920x1200
        // slot needs 9,216,000 bytes.
        if (mTight == null || mTight.capacity() < w * h * 4) {
            mTight = ByteBuffer.allocateDirect(w * h * 4);
        }
        final ByteBuffer dst = mTight;
        dst.clear();
        if (pixelSize == 4) {
            // Bulk copy row by row through a duplicate, so the source buffer's
            // position and limit stay untouched.
            final ByteBuffer srcDup = src.duplicate();
            final int rowLen = w * pixelSize;
            for (int row = 0; row < h; row++) {
                // For a slot at x=10, y=20 with stride 5120 and 4-byte pixels, row 0 starts at
                // 20*5120 + 10*4 = 102440.
                final int srcRow = (slot.y + row) * stride;
                final int srcOff = srcRow + slot.x * pixelSize;

                // The limit is set before the position because a position beyond the current limit
                // would be rejected.
                srcDup.limit(srcOff + rowLen);
                srcDup.position(srcOff);
                dst.put(srcDup);
            }
        } else {
            // For other pixel sizes, only the first four bytes of each source pixel are kept, so
            // mTight always holds 4 bytes per pixel.
            for (int row = 0; row < h; row++) {
                final int srcRow = (slot.y + row) * stride;
                final int srcOff = srcRow + slot.x * pixelSize;

                for (int col = 0; col < w; col++) {
                    final int off = srcOff + col * pixelSize;
                    dst.put(src.get(off));
                    dst.put(src.get(off + 1));
                    dst.put(src.get(off + 2));
                    dst.put(src.get(off + 3));
                }
            }
        }
        // copyPixelsFromBuffer reads from the buffer's position, so the filled buffer must start
        // again at zero.
        dst.rewind();

        if (mBitmapReady.get()) {
            if (isAllBlack(dst, w * h)) {
                // Don't copy this, even if it kills an explicit request.
                // The caller will re-arm the request on this path.
                return false;
            }
            dst.rewind();
        }

        if (direct) {
            mBitmap.copyPixelsFromBuffer(dst);
        } else {
            // The staging bitmap and its filtering paint are rebuilt only when the slot size
            // changes.
            if (mStaging == null || mStaging.getWidth() != w || mStaging.getHeight() != h) {
                if (mStaging != null) mStaging.recycle();
                mStaging = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Filtered drawBitmap for the scaled copy.
                mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            }
            mStaging.copyPixelsFromBuffer(dst);
            if (mCanvas == null) {
                // The canvas draws into mBitmap; it is dropped whenever mBitmap is destroyed or
                // handed over, so it never targets a stale bitmap.
                mCanvas = new Canvas(mBitmap);
            }
            final Rect srcRect = new Rect(0, 0, w, h);
            final Rect dest = new Rect(0, 0, mWidth, mHeight);
            mCanvas.drawBitmap(mStaging, srcRect, dest, mPaint);
        }
        return true;
    }

    /**
     * Finds the smallest whole-percent scale at which the content covers the output in both
     * dimensions and secures a slot of that scaled size. Example: output 1920x1080 and content
     * 1280x800 give ratios 1.5 and 1.35, so 150% and a 1920x1200 slot. It returns false and leaves
     * mSlot null when no display can host it.
     */
    private boolean ensureSlot(int contentWidth, int contentHeight) {
        final float cover = Math.max(mWidth / (float) contentWidth,
                mHeight / (float) contentHeight);
        // The scale is rounded to an integer percent because it is also passed to setInitialScale;
        // it is at least 1%.
        final int scalePercent = Math.max(1, Math.round(cover * 100f));
        final float scale = scalePercent / 100f;
        int w = (int) Math.ceil(contentWidth * scale);
        int h = (int) Math.ceil(contentHeight * scale);
        // Rounding the percent down can leave the slot smaller than the output, so each side is
        // raised to at least the output size.
        if (w < mWidth) w = mWidth;
        if (h < mHeight) h = mHeight;

        // A slot of the same size is kept; only the scale values are refreshed.
        if (mSlot != null && w == mSlotWidth && h == mSlotHeight) {
            mScale = scale;
            mScalePercent = scalePercent;
            return true;
        }

        WebViewSurfaceHost.Slot fresh = null;
        // The old slot is released before acquiring a new one, so its area is available to the new
        // request.
        if (mSlot != null && mSurfaceHost != null) {
            mSlot.sink = null; // stop frame delivery to the old slot
            mSurfaceHost.release(mSlot);
            mSlot = null;
        }
        if (mSurfaceHost != null && !mSurfaceHost.isReleased()) {
            fresh = mSurfaceHost.acquire(w, h);
        }
        // Fall back to a private display when the shared one can't host the slot
        if (fresh == null && !mPrivateHost) {
            WebViewSurfaceHost priv =
                    WebViewSurfaceHost.createPrivate(mHost.activity());
            if (priv != null) {
                fresh = priv.acquire(w, h);
                if (fresh != null) {
                    mSurfaceHost = priv;
                    mPrivateHost = true;
                    mHost.onRendererWarning("Webview slot " + w + "x" + h + " " +
                            "does not fit the shared display, using a private one");
                } else {
                    // A private display that cannot fit the slot either is released at once, since
                    // nothing uses it.
                    priv.release();
                }
            }
        }

        if (fresh == null) {
            mHost.onRendererWarning("No virtual display can host this webview ("
                    + w + "x" + h + ")");
            return false;
        }

        mSlot = fresh;
        mSlotWidth = w;
        mSlotHeight = h;
        mScale = scale;
        mScalePercent = scalePercent;
        return true;
    }

    /**
     * Checks the first texels pixels by absolute int reads, which leaves the buffer's position
     * unchanged. The mask drops the fourth byte of each pixel: on little-endian it is the int's
     * top byte, otherwise its bottom byte. Alpha therefore does not affect the result.
     */
    private static boolean isAllBlack(ByteBuffer buf, int texels) {
        boolean black = true;
        final IntBuffer ints = buf.order(ByteOrder.nativeOrder()).asIntBuffer();
        final int mask = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                ? 0x00FFFFFF : 0xFFFFFF00;
        for (int i = 0; i < texels; i++) {
            if ((ints.get(i) & mask) != 0) {
                black = false;
                break;
            }
        }
        return black;
    }

    @Override
    public void attachWebView(WebResource.WebResourceWebView webView) {
        // If no slot exists yet, the view is placed later by onContentSizeChanged.
        mWebView = webView;
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setInitialScale(mScalePercent);
        final WebViewSurfaceHost.Slot slot = mSlot;
        if (slot != null && mSurfaceHost != null) {
            mSurfaceHost.addView(webView, slot);
            slot.sink = this;
        }
    }

    @Override
    public boolean canFetchBitmap() {
        // True only while a copied frame is waiting to be read.
        return mBitmapReady.get() && !mDidFetchLastBitmapPixels.get();
    }

    @Override
    public float contentToViewScale() {
        return mScale;
    }

    public String describePlacement() {
        final WebViewSurfaceHost host = mSurfaceHost;
        final WebViewSurfaceHost.Slot slot = mSlot;
        return (host != null ? host.describe() : "no host")
                + (slot != null ? ", slot " + slot.width + "x" + slot.height
                + " at " + slot.x + "," + slot.y
                : ", no slot");
    }

    @Override
    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }
        // While a frame copy or a consumer holds the bitmap it cannot be recycled, so destruction
        // is retried every 100 ms until the lock is released. The lock is claimed here, so no
        // frame copy starts during the recycle.
        if (mBitmapBusy.getAndSet(true)) {
            // Retry once the bitmap is no longer locked
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
            return;
        }
        mBitmapReady.set(false);
        mDidRequestBitmapRender.set(false);
        mDidFetchLastBitmapPixels.set(false);
        mBitmap.recycle();
        mBitmap = null;
        mCanvas = null;
        if (mStaging != null) {
            mStaging.recycle();
            mStaging = null;
        }
        mTight = null;
        mBitmapBusy.set(false);
    }

    @Override
    public void detachWebView(WebResource.WebResourceWebView webView) {
        if (mSlot != null) {
            // Stop frame delivery to this slot
            mSlot.sink = null;
        }
        if (mSurfaceHost != null) {
            if (webView != null) {
                mSurfaceHost.removeView(webView);
            }
            if (mSlot != null) {
                mSurfaceHost.release(mSlot);
            }
            if (mPrivateHost) {
                mSurfaceHost.release();
            }
        }
        mSlot = null;
        mWebView = null;
    }

    @Override
    public Bitmap initBitmap(Bitmap.Config bitmapConfig) {
        if (mBitmap != null) {
            return mBitmap;
        }
        mBitmapConfig = bitmapConfig;
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, mBitmapConfig);
        return mBitmap;
    }

    @Override
    public String name() {
        return "gpu";
    }

    @Override
    public void onContentSizeChanged(WebResource.WebResourceWebView view, int contentWidth, int contentHeight) {
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }
        final boolean changed = contentWidth != mContentWidth
                || contentHeight != mContentHeight;
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;

        if (changed || mSlot == null) {
            ensureSlot(contentWidth, contentHeight);
        }
        view.setInitialScale(mScalePercent);

        final WebViewSurfaceHost.Slot slot = mSlot;
        if (slot != null && mSurfaceHost != null) {
            mSurfaceHost.addView(view, slot);
            slot.sink = this;
        }
    }

    @Override
    public void onFrame(ByteBuffer src, int stride, int pixelSize,
                               WebViewSurfaceHost.Slot slot) {
        if (slot != mSlot || mBitmap == null) return;

        if (mBitmapReady.get() && !mDidFetchLastBitmapPixels.get()) {
            mFrameMissed.set(true);
            return;
        }
        if (mDidRequestBitmapRender.getAndSet(false)) {
            // Another holder has the bitmap, so the request is re-armed and the frame recorded as
            // missed.
            if (mBitmapBusy.getAndSet(true)) {
                mDidRequestBitmapRender.set(true);
                mFrameMissed.set(true);
                return;
            }
            try {
                if (copy(src, stride, pixelSize, slot)) {
                    mCopied++;
                    mDidFetchLastBitmapPixels.set(false);
                    // onBitmapReady is posted to the handler only on the first successful copy
                    // since the bitmap became unready, and only if the host is still alive.
                    if (!mBitmapReady.getAndSet(true)) {
                        final Bitmap.Config config = mBitmapConfig;
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!mHost.isDestroyed()) {
                                    mHost.onBitmapReady(config, mWidth, mHeight);
                                }
                            }
                        });
                    }
                } else {
                    // Skipped a black copy; re-arm so a later compositor tick can
                    // still satisfy this explicit request with real pixels.
                    mBlackSkipped++;
                    mDidRequestBitmapRender.set(true);
                }
            } catch (Throwable e) {
                // Re-arm the request so a later frame can retry the copy
                mDidRequestBitmapRender.set(true);
            } finally {
                mBitmapBusy.set(false);
            }
        }
    }

    @Override
    public void onWebViewGone(WebResource.WebResourceWebView view) {
        if (mSlot != null) {
            // This webview is not coming back, don't render to it
            mSlot.sink = null;
        }
        if (mSurfaceHost != null) {
            mSurfaceHost.removeView(view);
        }
        mWebView = null;
    }

    /**
     * Detaches from the virtual display, frees the scratch resources and hands
     * ownership of the bitmap to the caller.
     */
    public Bitmap releaseForFallback() {
        detachWebView(null);
        if (mStaging != null) {
            mStaging.recycle();
            mStaging = null;
        }
        mTight = null;
        mCanvas = null;
        mBitmapReady.set(false);

        final Bitmap bitmap = mBitmap;
        mBitmap = null;
        return bitmap;
    }

    @Override
    public void requestBitmapRender() {
        // Without a bitmap there is nothing to copy into, so the request is not armed.
        if (mBitmap != null) {
            mDidRequestBitmapRender.set(true);
        }
    }

    public boolean tryAcquireForFallback() {
        // Claims the bitmap lock; false means a frame copy or consumer holds it.
        return !mBitmapBusy.getAndSet(true);
    }

    @Override
    public Bitmap tryLockBitmap() {
        if (mBitmapReady.get() && !mDidFetchLastBitmapPixels.get()
                && !mBitmapBusy.getAndSet(true)) {
            return mBitmap;
        }
        return null;
    }

    @Override
    public void unlockBitmap(boolean withPixelFetch) {
        // A read with pixel fetch marks the frame consumed and arms the next copy; a read without
        // it leaves the same frame pending.
        if (withPixelFetch) {
            // Pixels were consumed; ask for the next frame
            mDidFetchLastBitmapPixels.set(true);
            mDidRequestBitmapRender.set(true);
        }
        mBitmapBusy.set(false);
        // The invalidate runs on the handler and asks the WebView to draw again, so the display
        // delivers a frame that onFrame can now accept.
        if (mFrameMissed.getAndSet(false)) {
            // A frame was skipped while the bitmap was locked; invalidate to get a fresh one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    final View view = mHost.webView();
                    if (view != null && !mHost.isDestroyed()) {
                        view.invalidate();
                    }
                }
            });
        }
    }

    @Override
    public Context webViewContext() {
        // The content size comes from the host if known, otherwise from the last reported size,
        // otherwise from the output size.
        final int cw = mHost.contentWidth() > 0 ? mHost.contentWidth() : (mContentWidth > 0 ? mContentWidth : mWidth);
        final int ch = mHost.contentHeight() > 0 ? mHost.contentHeight() : (mContentHeight > 0 ? mContentHeight : mHeight);
        mContentWidth = cw;
        mContentHeight = ch;
        if (!ensureSlot(cw, ch)) {
            // return null to signal that we're unable to establish a virtual display
            return null;
        }
        return mSurfaceHost.webViewContext();
    }

    @Override
    public boolean allowsVideoPlayback() {
        return true;
    }

    @Override
    public void explicitDraw(WebResource.WebResourceWebView view) {
        // Ignored. Frames come from the virtual display.
    }

    @Override
    public boolean interceptDraw(WebResource.WebResourceWebView view, Canvas canvas) {
        return false;
    }
}
