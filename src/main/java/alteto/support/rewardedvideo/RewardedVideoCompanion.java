package alteto.support.rewardedvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A companion ad view for rewarded video ads.
 * Renders either static HTML5 companion ads (in a WebView) or image companion ads
 * (in an ImageView). A click on the content is tracked back to the companion ad.
 */
public class RewardedVideoCompanion extends FrameLayout {

    /** Tag used for logging from this view. */
    private static final String TAG = "AltetoRewardedVideo";

    /** Time after a touch release during which a navigation counts as a click. */
    private static final long TOUCH_NAVIGATION_WINDOW_MS = 300;

    /** Maximum scale factor over the natural size of the companion. */
    private static final float MAX_SCALE_FACTOR = 2.0f;

    /** Interface for notifications about this view. */
    public interface Listener {
        /** Called when this view's content is loaded. */
        void onCompanionLoaded();

        /** Called when this view fails to load content. */
        void onCompanionFailed(String errorMessage);

        /** Called when the content in this view is clicked.
         * @param url Destination URL of the click, or null for a click without a destination. */
        void onCompanionClick(String url);
    }

    /** Listener for this view's events. */
    private Listener mListener;

    /** Companion ad URL. */
    private String mCompanionUrl;

    /** Companion ad content (for HTML contents). */
    private String mCompanionContent;

    /** Whether the companion is an HTML5 companion ad. */
    private boolean mIsHtml;

    /** Main thread handler. */
    private Handler mHandler;

    /** Previous upTime of a MotionEvent with ACTION_UP. */
    private long mLastTouchUpTime = -1;

    /** Whether a MotionEvent with ACTION_UP resulted in a reported click. */
    private boolean mClickReportedForTouch = true;

    /** Whether this view has loaded content. */
    private boolean mIsLoaded;

    /** Whether this view failed loading its content. */
    private boolean mHasFailed;

    /** Whether this view has been destroyed. */
    private boolean mDestroyed;

    /** Thread executor for this view. */
    private ExecutorService mExecutor;

    /** View that renders HTML companion ads. */
    private WebView mWebView;

    /** View that renders image companion ads. */
    private ImageView mImageView;

    /** Whether load has started. */
    private boolean mLoadStarted;

    /** Original width of the companion view, in pixels. */
    private int mOriginalWidth;

    /** Original height of the companion view, in pixels. */
    private int mOriginalHeight;

    /** Maximum width of the companion view, in pixels. Zero means unlimited. */
    private int mMaxWidth = 0;

    /** Maximum height of the companion view, in pixels. Zero means unlimited. */
    private int mMaxHeight = 0;

    /**
     * Constructor.
     * @param context Context.
     * @param url Companion ad URL.
     * @param content Companion ad content (for HTML contents).
     * @param width Original width of the companion view, before scaling.
     * @param height Original height of the companion view, before scaling.
     * @param isHtml Whether the companion is an HTML5 companion ad.
     */
    public RewardedVideoCompanion(Context context, String url, String content, int width, int height, boolean isHtml) {
        // The companion content is not loaded here; loading starts only in loadCompanion.
        super(context);
        mCompanionUrl = url;
        mCompanionContent = content;
        // Width and height are incoming in dp and need to be converted to pixels
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels, e.g. 300 dp at density 2.75 gives 825 px.
        mOriginalWidth = Math.round(width * metrics.density);
        mOriginalHeight = Math.round(height * metrics.density);
        mIsHtml = isHtml;
        mIsLoaded = false;
        mHandler = new Handler(Looper.getMainLooper());
        // A single thread downloads the image, so one load never runs concurrently with another on
        // the same view.
        mExecutor = Executors.newSingleThreadExecutor();
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(true);
        setClickable(true);
        // HTML companions take over clicks, but image companions have a handler
        if (!mIsHtml) {
            // Image companions report every click with a null URL, since there is no destination
            // link.
            setOnClickListener(view -> {
                if (mListener != null) {
                    mListener.onCompanionClick(null);
                }
            });
        }
    }

    /** Loads HTML content. */
    private void loadHtmlContent() {
        // Create a WebView
        mWebView = new WebView(getContext());
        WebSettings settings = mWebView.getSettings();
        // The settings allow companion scripts to run, to keep state in DOM storage and to
        // autoplay media.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Add a client to handle load and errors
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished may run more than once, for example after redirects or frames;
                // notifyLoaded ignores every call after the first.
                notifyLoaded();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported for the page marks the whole companion as failed unless it
                // has already loaded.
                notifyFailed("WebView error " + errorCode + ": " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // For click tracking, a notification is sent while a click is still fresh
                if (!mClickReportedForTouch && (request.hasGesture() || (request.isForMainFrame() && recentTouch()))) {
                    reportClick(request.getUrl().toString());
                    // Returning true stops the WebView from navigating; the listener takes over
                    // the destination URL.
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Click tracking
                if (recentTouch()) {
                    // This older callback has no gesture information, so it relies only on the 300
                    // ms touch window.
                    reportClick(url);
                    return true;
                }
                return false;
            }
        });

        // Fill entire size
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mWebView, layoutParams);

        // Load data
        if (mCompanionContent != null && !mCompanionContent.isEmpty()) {
            // Inline content takes precedence over the URL when both are set.
            mWebView.loadDataWithBaseURL(null, mCompanionContent, "text/html", "UTF-8", null);
        } else if (mCompanionUrl != null && !mCompanionUrl.isEmpty()) {
            mWebView.loadUrl(mCompanionUrl);
        } else {
            // The failure is posted instead of reported directly, so the listener is never called
            // from inside loadCompanion.
            mHandler.post(() -> notifyFailed("No HTML content"));
        }
    }

    /** Loads image content. */
    private void loadImageContent() {
        if (mCompanionUrl == null || mCompanionUrl.isEmpty()) {
            // Posted for the same reason as the HTML case: failure is always reported
            // asynchronously.
            mHandler.post(() -> notifyFailed("No image URL"));
            return;
        }

        // Create an image view
        mImageView = new ImageView(getContext());
        // Center crop fills the space and crops. Fit center shows the whole image
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Fill entire size
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mImageView, layoutParams);

        // Load the image on background thread
        final String imageUrl = mCompanionUrl;
        mExecutor.execute(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                final Bitmap bitmap;
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                } finally {
                    // Frees the socket on every path, also when an error status or a broken
                    // stream left the input open.
                    connection.disconnect();
                }

                // Set the image on UI thread
                mHandler.post(() -> {
                    // The decode may finish after destroy; the callback then does nothing, and the
                    // bitmap is discarded.
                    if (!mDestroyed && mImageView != null) {
                        if (bitmap != null) {
                            mImageView.setImageBitmap(bitmap);
                            notifyLoaded();
                        } else {
                            notifyFailed("Image data could not be decoded");
                        }
                    }
                });
            } catch (Exception e) {
                // Network or URL failures arrive here on the worker thread and are marshalled to
                // the main thread; notifyFailed then ignores them after destroy.
                mHandler.post(() -> notifyFailed(e.toString()));
            }
        });
    }

    /** Notifies that loading has failed. */
    private void notifyFailed(String errorMessage) {
        // Load and failure are mutually exclusive and reported at most once; both stop after
        // destroy.
        if (!mDestroyed && !mIsLoaded && !mHasFailed) {
            mHasFailed = true;
            Log.w(TAG, "Failed to load companion: " + errorMessage);
            if (mListener != null) {
                mListener.onCompanionFailed(errorMessage);
            }
        }
    }

    /** Notifies that loading has completed. */
    private void notifyLoaded() {
        if (!mDestroyed && !mIsLoaded && !mHasFailed) {
            mIsLoaded = true;
            if (mListener != null) {
                mListener.onCompanionLoaded();
            }
        }
    }

    /** Whether the previous touch event is relatively recent. */
    private boolean recentTouch() {
        // A negative value means no touch release has happened yet. The window is 300 ms of
        // uptime, so deep sleep does not count toward it.
        return !mClickReportedForTouch && mLastTouchUpTime >= 0 &&
                (SystemClock.uptimeMillis() - mLastTouchUpTime) < TOUCH_NAVIGATION_WINDOW_MS;
    }

    /** Reports a click with a URL string.
     * @param urlString URL to use with the click event, as the destination link for a web view,
     * or null to track a click without a destination link. */
    private void reportClick(String urlString) {
        // The flag is set before the listener runs, so a navigation triggered from the callback is
        // not reported again.
        mClickReportedForTouch = true;
        if (mListener != null) {
            mListener.onCompanionClick(urlString);
        }
    }

    /** Cleans up resources. */
    public void destroy() {
        // Set first so that callbacks posted to the handler become no-ops, even though they may
        // still run.
        mDestroyed = true;
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        if (mExecutor != null) {
            // shutdown lets a running download finish; its result is then dropped by the
            // mDestroyed check.
            mExecutor.shutdown();
            mExecutor = null;
        }
        mImageView = null;
        mListener = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Track touch events for click tracking
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP arms click tracking; the event is recorded before children receive
            // it, so WebView callbacks triggered by this touch see the fresh time.
            mLastTouchUpTime = SystemClock.uptimeMillis();
            mClickReportedForTouch = false;
        }
        return super.dispatchTouchEvent(event);
    }

    /** Gets whether this view has loaded content. */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /** Loads the companion content. */
    public void loadCompanion() {
        // Repeated calls are ignored, so the content views are created only once.
        if (mLoadStarted) {
            return;
        }
        mLoadStarted = true;
        if (mIsHtml) {
            loadHtmlContent();
        } else {
            loadImageContent();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a positive original size there is no aspect ratio, so default FrameLayout
        // measuring applies.
        if (mOriginalWidth <= 0 || mOriginalHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Calculate the max size we can use while maintaining the aspect ratio
        float aspectRatio = (float) mOriginalWidth / mOriginalHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finalWidth, finalHeight;
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Width is known, calculate height from aspect ratio.
            finalWidth = parentWidth;
            // For example, an exact width of 600 px with a 2:1 ratio gives a height of 300 px.
            finalHeight = (int) (finalWidth / aspectRatio);
            if (mMaxHeight > 0 && finalHeight > mMaxHeight) {
                // Over maximum height, scale down
                finalHeight = mMaxHeight;
                // Recalculate width without growing above the given width
                float sizeByHeight = finalHeight * aspectRatio;
                // Reducing the height can only shrink the width, never increase it beyond the
                // exact width.
                finalWidth = (int) (sizeByHeight > finalWidth ? finalWidth : sizeByHeight);
            }
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // Height is known, calculate width from aspect ratio.
            finalHeight = parentHeight;
            finalWidth = (int) (finalHeight * aspectRatio);
            if (mMaxWidth > 0 && finalWidth > mMaxWidth) {
                // Over maximum width, scale down
                finalWidth = mMaxWidth;
                // Recalculate height without growing above the given height
                float sizeByWidth = finalWidth / aspectRatio;
                finalHeight = (int) (sizeByWidth > finalHeight ? finalHeight : sizeByWidth);
            }
        } else if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            // Start with both dimensions unknown and find the maximum size that
            // fits the aspect ratio. Do not scale up over the maximum size.
            int targetWidth = parentWidth > 0 ? parentWidth : mOriginalWidth;
            int targetHeight = parentHeight > 0 ? parentHeight : mOriginalHeight;
            // A companion wider than the target is limited by width, otherwise by height, e.g. 2:1
            // in 400x400 gives 400x200.
            float targetAspectRatio = (float) targetWidth / targetHeight;
            if (aspectRatio > targetAspectRatio) {
                // Width constrained
                finalWidth = targetWidth;
                finalHeight = (int) (finalWidth / aspectRatio);
            } else {
                // Height constrained
                finalHeight = targetHeight;
                finalWidth = (int) (finalHeight * aspectRatio);
            }
            // Respect max size constraints
            if (mMaxWidth > 0 && finalWidth > mMaxWidth) {
                finalWidth = mMaxWidth;
                finalHeight = (int) (finalWidth / aspectRatio);
            }
            // The height check runs after the width check, so both limits hold even if the first
            // one did not apply.
            if (mMaxHeight > 0 && finalHeight > mMaxHeight) {
                finalHeight = mMaxHeight;
                finalWidth = (int) (finalHeight * aspectRatio);
            }
        }
        else {
            // Both width and height are known
            finalWidth = parentWidth;
            finalHeight = parentHeight;
        }

        // Apply a limit on the companion size. For portrait content in a landscape view,
        // this prevents the companion to simply stretch over the entire video area.
        int maxAllowedWidth = (int) (mOriginalWidth * MAX_SCALE_FACTOR);
        int maxAllowedHeight = (int) (mOriginalHeight * MAX_SCALE_FACTOR);

        if (finalWidth > maxAllowedWidth || finalHeight > maxAllowedHeight) {
            // Using the smaller ratio keeps both dimensions within the cap and preserves the
            // proportions.
            float scaleDown = Math.min((float) maxAllowedWidth / finalWidth,
                                       (float) maxAllowedHeight / finalHeight);
            finalWidth = (int) (finalWidth * scaleDown);
            finalHeight = (int) (finalHeight * scaleDown);
        }

        setMeasuredDimension(finalWidth, finalHeight);
        // Measure children with these dimensions
        int childWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
        measureChildren(childWidthSpec, childHeightSpec);
    }

    /** Sets the listener. */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Sets maximum dimensions for the companion. Use 0 for no limit on a dimension. */
    public void setMaxSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        // requestLayout applies the new limits through onMeasure.
        requestLayout();
    }
}
