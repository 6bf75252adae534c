/*
 * Runs an Android WebView off screen as a resource whose page is drawn into a bitmap by a renderer
 * chosen at creation, either a GPU surface renderer or a software one. The host drives it through
 * load, click, bitmap lock and unlock, and destroy. loadInternal resets per-load state, creates
 * the webview on demand, and places the bridge script in the page in one of three ways: inline in
 * the HTML head, as a document start script, or as the answer to an mraid.js request. Page script
 * calls back through a JavaScript interface whose state-changing work is posted to a main-looper
 * handler. Once the page's bridge has booted, the host pushes screen size, exposure, volume and
 * orientation into it. A lost renderer process drops the webview and can switch the session to
 * software rendering. Optional HTML capture forwards page HTML, console messages and network
 * errors to the listener as JSON.
 */
package alteto.support.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alteto.support.Audio;
import alteto.support.Native;
import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns at most one webview at a time. The first load creates it, and destroy or the
 * loss of the renderer process drops it. Per-load state is cleared by reset, which every load
 * calls first.
 */
public class WebResource extends Resource implements RenderBitmapResource, WebViewRenderer.Host
{
	/**
	 * Webview that never consumes hover or generic motion input. It accepts touches only while the
	 * 300 ms window opened by click is running.
	 */
	public class WebResourceWebView extends WebView
	{
		public WebResourceWebView(Context context)
		{
			super(context);
		}

		// Draws the webview content into the given canvas, bypassing the renderer's interceptDraw.
		public void drawInto(Canvas canvas)
		{
			super.onDraw(canvas);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			// When interceptDraw returns true, the renderer has handled this frame and the default
			// drawing is skipped.
			if (!mRenderer.interceptDraw(this, canvas))
				super.onDraw(canvas);
		}

		@Override
		public boolean onFilterTouchEventForSecurity(MotionEvent event)
		{
			// Returning false drops the touch before it is dispatched, so every touch outside the
			// click window is discarded.
			return mIsClicking;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (mIsClicking)
				return super.onTouchEvent(event);
			else
				return false;
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event)
		{
			return false;
		}

		@Override
		public boolean onHoverEvent(MotionEvent event)
		{
			return false;
		}

		// No pointer icon is shown over the webview.
		@Override
		public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex)
		{
			return null;
		}
	}

	/**
	 * Only the listener passed to the latest load is notified. reset calls onReset on it and then
	 * forgets it.
	 */
	public interface Listener
	{
		/**
		 * errorCode is 3 when the webview cannot be created or failed before, and 1 when the
		 * target url itself failed to load.
		 */
		void onError(String error, int errorCode);
		void onWarning(String warning);
		void onPageLoaded();
		void onBitmapReady(Bitmap.Config format, int width, int height);
		void onImpression(String location);
		void onPageClick(String link);
		void onReset();
		// Called once the webview has been destroyed after its renderer process went away.
		void onDestroyWebView();

		/**
		 * Receives HTML capture and diagnostic data as a json payload. Only fired while HTML capture is enabled.
		 */
		void onHtmlCapture(String jsonPayload);
	}

	/**
	 * Values for setRenderMode. Any other value gives software rendering plus a warning.
	 */
	public static final int RENDER_MODE_SOFTWARE = 0;
	public static final int RENDER_MODE_GPU = 1;

	/**
	 * Raw HTML longer than this is cut before it goes into a capture payload, and the payload is
	 * then marked tr=true.
	 */
	private static final int HTML_CAPTURE_MAX_BODY = 1 << 20; // body chars, pre-envelope
	/**
	 * Read only in the constructor, so a change affects only instances created afterwards.
	 */
	private static volatile int sRenderMode = RENDER_MODE_GPU;
	/**
	 * Global capture switch. setHtmlCaptureEnabled changes it and reapplies the chrome client on
	 * the live instances.
	 */
	private static volatile boolean sHtmlCaptureEnabled = false;
	/**
	 * Never cleared once set. From then on, new instances start in software, and GPU instances
	 * switch over the next time they load without a webview.
	 */
	private static volatile boolean sGpuUnavailable = false;
	// Set once the GPU renderer crashed; selects the warning given on the switch to software.
	private static volatile boolean sGpuRendererCrashed = false;
	/**
	 * Makes the debug crash property be read at most once for the class.
	 */
	private static boolean sCrashRendererHookChecked = false;

	private final ViewGroup mParent;
	private final double mExplicitDrawInterval;

	/**
	 * Bridge script and optional addon, shared by all instances. A null script disables every
	 * injection path for it.
	 */
	private static String sAltetoBridgeJavascript;
	private static String sAltetoBridgeJavascriptAddon;

	private Activity mActivity;

	/**
	 * Weak set of live instances, so an instance that is never destroyed can still be collected.
	 * Access is guarded by synchronizing on the set itself.
	 */
	private static final Set<WebResource> sInstances =
		Collections.newSetFromMap(new WeakHashMap<WebResource, Boolean>());

	private int mWidth;
	private int mHeight;
	private int mContentWidth;
	private int mContentHeight;
	private String mTargetUrl;
	private String mTargetContent;
	private String mLoadedUrl;
	private String mLoadedContent;
	private WebResourceWebView mWebView;
	private boolean mHardwareAccelerated;
	private Handler mHandler;
	private boolean mIsClicked;
	private boolean mIsClicking;
	private boolean mIsLoaded;
	private boolean mHasVisitedClick;
	private boolean mWebViewDestroyed;
	private Listener mListener;
	private boolean mHasWebViewError;
	/**
	 * Id of the load being listened to, or -1 after reset. Ids come from mNextLoadRequestId and
	 * start at 1.
	 */
	private int mCurrentLoadRequestId;
	private int mNextLoadRequestId = 1;
	private boolean mPageLoading;
	private boolean mHasPageError;
	private boolean mHasTargetUrlError;
	/**
	 * Whether the bridge script is already in the current page, either inline or as the mraid.js
	 * answer. It is atomic because shouldInterceptRequest runs on a webview background thread.
	 */
	private AtomicBoolean mAltetoBridgeInserted;
	/**
	 * Cleared whenever a new webview is created, so each webview gets the document start script at
	 * most once.
	 */
	private boolean mDocStartRegistered = false;
	/**
	 * Warning held while no listener exists. It is delivered on the next load that brings a
	 * listener.
	 */
	private String mPendingRendererWarning = null;
	/**
	 * Set by the page's boot call and cleared by reset or by a new webview. Until it is set,
	 * nothing is pushed into the page.
	 */
	private boolean mMraidStateReady = false;

	/**
	 * Last values sent to the page, compared against so the page is only updated when something
	 * changes.
	 */
	private float mMraidAdWidth = 0.0f;
	private float mMraidAdHeight = 0.0f;
	private int mMraidScreenWidth = 0;
	private int mMraidScreenHeight = 0;
	private float mMraidExposedPercentage = 0.0f;
	private String mMraidVisibleRectangle = null;
	private float mCurrentAudioVolume = 1.0f;
	private String mCurrentOrientation = "portrait";
	private boolean mOrientationLocked = false;
	private boolean mVolumeMonitoringStarted = false;
	private boolean mOrientationMonitoringStarted = false;
	private Runnable mVolumeMonitoringRunnable = null;
	private OrientationEventListener mOrientationListener = null;

	// Render backend, picked by sRenderMode at creation, only switched to software on render failure.
	private volatile WebViewRenderer mRenderer;

	/**
	 * Format code given by the host to initBitmap and handed back unchanged by
	 * getTargetBitmapFormat.
	 */
	private int mTargetBitmapFormat = 0;

	private boolean mDestroyed;

	public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval)
	{
		this(resourceId, activity, hardwareAccelerated, width, height, explicitDrawInterval, null);
	}

	/**
	 * Registers the instance and picks the renderer from the current global mode. The webview
	 * itself is only created by the first load.
	 */
	public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval, ViewGroup parent)
	{
		super(resourceId);

		mActivity = activity;
		mWidth = width;
		mHeight = height;
		mContentWidth = 0;
		mContentHeight = 0;
		mTargetContent = null;
		mTargetUrl = null;
		mLoadedContent = null;
		mLoadedUrl = null;
		mWebView = null;
		// Delayed work and bridge callbacks run through this main-looper handler.
		mHandler = new Handler(Looper.getMainLooper());

		synchronized (sInstances)
		{
			sInstances.add(this);
		}

		mIsClicked = false;
		mIsLoaded = false;
		mHasVisitedClick = false;
		mListener = null;
		mHasWebViewError = false;
		mCurrentLoadRequestId = -1;
		mPageLoading = false;
		mHasPageError = false;
		mHasTargetUrlError = false;
		mAltetoBridgeInserted = new AtomicBoolean(false);
		mWebViewDestroyed = false;
		mDestroyed = false;
		mHardwareAccelerated = hardwareAccelerated;
		mExplicitDrawInterval = explicitDrawInterval;
		mParent = parent;
		mRenderer = createRenderer(sRenderMode, explicitDrawInterval, parent);
	}

	/**
	 * GPU is used only when the mode asks for it, GPU has not been given up for the session, and a
	 * shared surface host is obtained; otherwise software is used. Example: mode 1 on a device
	 * where isSupported is false sets sGpuUnavailable and a pending warning, so later instances
	 * get software with no new warning. Mode 7 gives software with an unknown-mode warning.
	 */
	private WebViewRenderer createRenderer(int renderMode, double explicitDrawInterval, ViewGroup parent)
	{
		if (renderMode == RENDER_MODE_GPU)
		{
			if (!sGpuUnavailable)
			{
				WebViewSurfaceHost host = null;
				// Any failure while getting the host counts as no host.
				try
				{
					if (WebViewSurfaceHost.isSupported())
						host = WebViewSurfaceHost.shared(mActivity);
				}
				catch (Throwable err)
				{
					// treated as no host available
				}

				if (host != null)
					return new WebViewSurfaceRenderer(this, host);

				// Also makes later instances skip the GPU attempt.
				sGpuUnavailable = true;
				mPendingRendererWarning = "Webview #" + mResourceId + ": gpu render mode unavailable (no virtual display), falling back to software";
			}
		}
		else if (renderMode != RENDER_MODE_SOFTWARE)
		{
			mPendingRendererWarning = "Unknown webview render mode " + renderMode + ", using software";
		}

		return new WebViewSoftwareRenderer(this, explicitDrawInterval, parent);
	}

	private void fallBackToSoftware()
	{
		fallBackToSoftware("no virtual display can host it, falling back to software");
	}

 	/**
 	 * Null when no bridge script is set. When the renderer allows video playback, a global flag is
 	 * put in front so it is defined before the script runs.
 	 */
 	private String bridgeJavascript()
 	{
 		if (sAltetoBridgeJavascript == null)
 			return null;
 		WebViewRenderer renderer = mRenderer;
 		if (renderer != null && renderer.allowsVideoPlayback())
 			return "window.ALTETO_ALLOW_VIDEO=true;" + sAltetoBridgeJavascript;
 		return sAltetoBridgeJavascript;
 	}

	// Script run at document start: the addon, if any, followed by the bridge script.
	private String buildDocStartPayload()
	{
		// Returns an empty string rather than null when no bridge script is set, so the addon is
		// never sent alone.
		if (sAltetoBridgeJavascript == null)
			return "";
		String appended = bridgeJavascript();
		String addon = sAltetoBridgeJavascriptAddon;
		if (addon == null || addon.length() <= 0)
			return appended;
		return addon + " " + appended;

 	}

	/**
	 * Acts only when the current renderer is the GPU one. The new software renderer adopts what
	 * the GPU renderer releases, GPU is marked unavailable for the session, and the warning goes
	 * through onRendererWarning, which holds it if no listener is attached.
	 */
	private void fallBackToSoftware(String logMessage)
	{
		if (!(mRenderer instanceof WebViewSurfaceRenderer))
			return;
		sGpuUnavailable = true;
		WebViewSurfaceRenderer from = (WebViewSurfaceRenderer)mRenderer;
		WebViewSoftwareRenderer to = new WebViewSoftwareRenderer(this, mExplicitDrawInterval, mParent);
		to.adoptBitmap(from.releaseForFallback());
		mRenderer = to;
		onRendererWarning("Webview #" + mResourceId + ": " + logMessage);
	}

	// Index of the first "<head" tag outside HTML comments, or -1.
	private int findHtmlHeadIndex(String html)
	{
		// Scans character by character with one flag for being inside a comment. The tag match
		// ignores case. Example: "<!-- <head> --><HEAD>" skips the commented tag and returns 15.
		int length = html.length();
		boolean inComment = false;
		for (int i = 0; i < length; i++)
		{
			char c = html.charAt(i);
			if (inComment)
			{
				if (c == '-')
				{
					// Clipped at the end of the string, so a trailing "-" or "--" cannot read past
					// it.
					String candidate = html.substring(i, Math.min(i + 3, length));
					if (candidate.equals("-->"))
					{
						// Moves to the last character of "-->"; the loop increment then steps past
						// it.
						i += 3 - 1;
						inComment = false;
					}
				}
			}
			else if (c == '<')
			{
				String candidate = html.substring(i, Math.min(i + 4, length));
				if (candidate.equals("<!--"))
				{
					i += 4 - 1;
					inComment = true;
				}
				else
				{
					// Lowercased so that "<HEAD" matches too.
					candidate = html.substring(i, Math.min(i + 5, length)).toLowerCase();
					if (candidate.equals("<head"))
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Puts the addon in a script element right after the '>' that closes the first head tag. HTML
	 * with no head tag, or no '>' after it, is returned unchanged. Example: "<head><title>" with
	 * addon "A" becomes "<head><script type=\"text/javascript\">A</script><title>".
	 */
	private String insertAltetoBridgeAddonInHtml(String html)
	{
		String addon = sAltetoBridgeJavascriptAddon;
		if (addon != null)
		{
			int headIndex = findHtmlHeadIndex(html);
			if (headIndex != -1)
			{
				int insertIndex = html.indexOf('>', headIndex);
				if (insertIndex != -1)
				{
					insertIndex += 1;
					html = html.substring(0, insertIndex)
						+ "<script type=\"text/javascript\">"
						+ addon
						+ "</script>"
						+ html.substring(insertIndex);
				}
			}
		}
		return html;
	}

	/**
	 * Same insertion as for the addon, but with bridgeJavascript, so the video flag travels with
	 * the script.
	 */
	private String insertAltetoBridgeJavascriptInHtml(String html)
	{
 		if (sAltetoBridgeJavascript != null)
		{
			int headIndex = findHtmlHeadIndex(html);
			if (headIndex != -1)
			{
				int insertIndex = html.indexOf('>', headIndex);
				if (insertIndex != -1)
				{
					insertIndex++;
					html = html.substring(0, insertIndex)
						+ "<script type=\"text/javascript\">"
						+ bridgeJavascript()
						+ "</script>"
						+ html.substring(insertIndex);
				}
			}
		}
		return html;
	}

 	/**
 	 * Inserts the full document start payload, addon then bridge, after the head tag. It is used
 	 * for subframe HTML fetched while capture is on. An empty payload or a missing head leaves the
 	 * HTML unchanged.
 	 */
 	private String insertHtmlCapturePayloadInHtml(String html)
 	{
 		String payload = buildDocStartPayload();
 		if (payload == null || payload.isEmpty())
 			return html;
 		int headIndex = findHtmlHeadIndex(html);
 		if (headIndex == -1)
 			return html;
 		int insertIndex = html.indexOf('>', headIndex);
 		if (insertIndex == -1)
 			return html;
 		insertIndex++;
 		return html.substring(0, insertIndex)
 			+ "<script type=\"text/javascript\">" + payload + "</script>"
			+ html.substring(insertIndex);
 	}

	/**
	 * Pushes screen metrics now and again every 100 ms until the resource is destroyed. Each call
	 * starts its own chain. Before boot, mraidSetScreenMetrics returns early, but the chain keeps
	 * running.
	 */
	private void mraidBindScreenMetrics()
	{
		mraidSetScreenMetrics();

		// try again later to catch layout changes
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mDestroyed)
					mraidBindScreenMetrics();
			}
		}, 100);
	}

	/**
	 * Returning true stops the webview from navigating itself. It happens only after a click on a
	 * loaded page, and only for http, https or market urls. The listener hears about the first
	 * such url per click; later ones are swallowed without notice.
	 */
	private boolean openClickUrl(String url)
	{
		if (mWebView == null || url == null || !mIsClicked || !mIsLoaded)
			return false;

		if (((!url.startsWith("http://") && !url.startsWith("https://")) || !mIsClicked) && !url.startsWith("market://"))
			return false;

		if (!mHasVisitedClick)
		{
			mHasVisitedClick = true;
			if (mListener != null)
				mListener.onPageClick(url);
		}
		return true;
	}

	/**
	 * The switch is checked again on the main thread, so payloads queued before capture was turned
	 * off are dropped.
	 */
	private void postHtmlCapture(String json)
	{
		mHandler.post(new Runnable()
		{
			@Override public void run()
			{
				if (sHtmlCaptureEnabled && mListener != null)
					mListener.onHtmlCapture(json);
			}
		});
	}

	/**
	 * Builds a diag/neterr payload with the url cut to 2000 characters and the message to 500. A
	 * null url or message becomes an empty field.
	 */
	private void reportNetworkError(String url, int code, String message)
	{
		if (!sHtmlCaptureEnabled)
			return;
		try
		{
			JSONObject d = new JSONObject();
			d.put("k", "diag");
			d.put("sub", "neterr");
			d.put("url", truncate(url, 2000));
			d.put("code", code);
			d.put("m", truncate(message, 500));
			postHtmlCapture(d.toString());
		}
		catch (Throwable err)
		{
			// never let capture break the webview
		}
	}

	/**
	 * The raw payload carries the status, content type, time in milliseconds and body. main and
	 * refetch are always false here.
	 */
	private void reportRawHtml(String url, int status, String contentType, String html)
	{
		if (!sHtmlCaptureEnabled || html == null)
			return;
		try
		{
			boolean truncated = false;
			if (html.length() > HTML_CAPTURE_MAX_BODY)
			{
				html = html.substring(0, HTML_CAPTURE_MAX_BODY);
				truncated = true;
			}
			JSONObject d = new JSONObject();
			d.put("k", "raw");
			d.put("url", truncate(url, 2000));
			d.put("st", status);
			d.put("ct", truncate(contentType, 200));
			d.put("main", false);
			d.put("refetch", false);
			d.put("tr", truncated);
			d.put("t", System.currentTimeMillis());
			d.put("d", html);
			postHtmlCapture(d.toString());
		}
		catch (Throwable err)
		{
			// never let capture break the webview
		}
	}

	private static String truncate(String value, int max)
	{
		// Null becomes an empty string, so JSON fields are never null.
		if (value == null)
			return "";
		return (value.length() > max) ? value.substring(0, max) : value;
	}

	// Registers the document start script once per webview, on the first load that has a script.
	private void tryRegisterDocStartScript()
	{
		if (mDocStartRegistered) return;
		WebResourceWebView view = mWebView;
		if (view == null) return;
		String payload = buildDocStartPayload();
		// The flag is set only when there is a payload, so a load made before the bridge script
		// was set leaves registration to a later load.
		if (payload == null || payload.isEmpty()) return;
		// Set before the attempt, so a failing install is not retried on this webview.
		mDocStartRegistered = true;
		try
		{
			// Only when the androidx webkit library is present.
			Class.forName("androidx.webkit.WebViewCompat");
			DocumentStartScriptHelper.install(view, payload);
		}
		catch (Throwable ignored)
		{
			// library missing or feature not supported
		}
	}

	private void mraidSetScreenMetrics()
	{
		// Nothing is pushed before boot or while there is no webview.
		if (!mMraidStateReady || mWebView == null)
			return;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = mActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		if (height > 0 && width> 0)
		{
			// Scale the screen size up so the content fits within it.
			float scale = Math.max(1f*mContentWidth / height, 1f*mContentHeight / width);
			// Example: display width 1000 and height 2000 with content 3000x500 give scale
			// max(3000/2000, 500/1000) = 1.5, so 3000 and 1500 are sent. Content 1000x250 gives
			// scale 0.5, which shrinks the size to 1000 and 500.
			height = (int) Math.ceil(height * scale);
			width = (int) Math.ceil(width * scale);
			if (mMraidScreenWidth != height || mMraidScreenHeight != width)
			{
				mMraidScreenWidth = height;
				mMraidScreenHeight = width;
				String js = "window.gadsmebridge.setScreenSize(" + mMraidScreenWidth + "," + mMraidScreenHeight + "); " +
						"window.gadsmebridge.setMaxSize(" + mMraidScreenWidth + "," + mMraidScreenHeight + ");";
				mWebView.evaluateJavascript(js, null);
			}
		}

		int contentWidth = mContentWidth;
		if (contentWidth > 0 && mHeight > 0)
		{
			int contentHeight = mContentHeight;
			// Content below 1.6% of the screen area is upscaled to that share.
			if (contentHeight > 0 && (float) contentWidth * contentHeight / (height * width) < 0.016)
			{
				float upscaleFactor = (float) height * width * 0.016f / ((float) contentWidth * contentHeight);
				contentWidth = Math.round(contentWidth * upscaleFactor);
				contentHeight = Math.round(contentHeight * upscaleFactor);
			}


			// Position and visible rectangle are sent again, followed by exposure, only when the
			// size changed.
			if (contentWidth != mMraidAdWidth || contentHeight != mMraidAdHeight)
			{
				mMraidAdWidth = contentWidth;
				mMraidAdHeight = contentHeight;
				mMraidVisibleRectangle = "{x:0,y:0,width:" + mMraidAdWidth + ",height:" + mMraidAdHeight + "}";

				String js = "window.gadsmebridge.setDefaultPosition(0,0," + mMraidAdWidth + "," + mMraidAdHeight + "); " +
						"window.gadsmebridge.setCurrentPosition(0,0," + mMraidAdWidth + "," + mMraidAdHeight + ");";
				mWebView.evaluateJavascript(js, null);

				// update exposure state as well
				mraidSetExposure(mMraidExposedPercentage);
			}
		}
	}

	/**
	 * Polls the last resolved volume every 970 ms on the handler, with the first poll run right
	 * away. Calling it again while already running does nothing.
	 */
	private void startAudioVolumeMonitoring()
	{
		if (mVolumeMonitoringStarted)
			return;

		mVolumeMonitoringStarted = true;

		mVolumeMonitoringRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (mDestroyed || !mVolumeMonitoringStarted)
					return;

				float volume = (float) Audio.sLastResolvedAudioVolume;
				updateAudioVolume(volume);

				// Reposts itself. The check at the top ends the chain after destroy or stop.
				mHandler.postDelayed(mVolumeMonitoringRunnable, 970);
			}
		};
		mVolumeMonitoringRunnable.run();
	}

	/**
	 * Opens a 300 ms window in which the webview accepts touches. Overlapping clicks each post
	 * their own close, so the first pending close ends the window.
	 */
	private void startClickTimeFrame()
	{
		mIsClicking = true;

		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mIsClicking = false;
			}
		}, 300);
	}

	/**
	 * Sends the orientation once now and again on each sensor change. If the device cannot detect
	 * orientation, the listener is created but never enabled.
	 */
	private void startOrientationMonitoring()
	{
		if (mOrientationMonitoringStarted)
			return;

		mOrientationMonitoringStarted = true;

		updateOrientation();

		mOrientationListener = new OrientationEventListener(mActivity)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				updateOrientation();
			}
		};

		if (mOrientationListener.canDetectOrientation())
		{
			mOrientationListener.enable();
		}
	}

	/**
	 * Clears the flag so a pending run returns early, then removes the posted callback.
	 */
	private void stopAudioVolumeMonitoring()
	{
		mVolumeMonitoringStarted = false;

		if (mVolumeMonitoringRunnable != null)
		{
			mHandler.removeCallbacks(mVolumeMonitoringRunnable);
			mVolumeMonitoringRunnable = null;
		}
	}

	private void stopOrientationMonitoring()
	{
		mOrientationMonitoringStarted = false;

		if (mOrientationListener != null)
		{
			mOrientationListener.disable();
			mOrientationListener = null;
		}
	}

	/**
	 * @return true when the call was rescheduled, the caller must do nothing else
	 */
	private boolean switchToSoftwareIfGpuGivenUp(final Runnable retry)
	{
		// Applies only when GPU has been given up for the session and this instance still uses the
		// GPU renderer.
		if (!sGpuUnavailable || !(mRenderer instanceof WebViewSurfaceRenderer))
			return false;

		// The switch happens only between webviews, never under a live one.
		if (null != mWebView)
			return false;

		WebViewSurfaceRenderer gpu = (WebViewSurfaceRenderer)mRenderer;
		// If the GPU renderer cannot be released yet, the whole call is retried after 16 ms.
		if (!gpu.tryAcquireForFallback())
		{
			// Retry shortly.
			mHandler.postDelayed(retry, 16);
			return true;
		}

		// Returns false afterwards, so the caller goes on with the load on the software renderer.
		fallBackToSoftware(sGpuRendererCrashed
			? "gpu webview renderer crashed, switching to software rendering for this session"
			: "gpu render mode unavailable, switching to software");
		return false;
	}

	/**
	 * Sent as Java's float text; for example 0.5 becomes setAudioVolume(0.5).
	 */
	private void updateAudioVolume(float volume)
	{
		if (!mMraidStateReady || mWebView == null)
			return;

		mCurrentAudioVolume = volume;
		mWebView.evaluateJavascript("window.gadsmebridge.setAudioVolume(" + volume + ");", null);
	}

	/**
	 * Rotation 0 or 180 maps to portrait and 90 or 270 to landscape. The lock is read from the
	 * auto-rotate setting with a default of 1, so a missing setting counts as unlocked.
	 */
	private void updateOrientation()
	{
		WindowManager wm = mActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();
		String orientation = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? "portrait" : "landscape";

		boolean locked = false;
		try
		{
			int rotationMode = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
			locked = (rotationMode == 0);
		}
		catch (Exception ignored)
		{
		}

		if (!mCurrentOrientation.equals(orientation) || mOrientationLocked != locked)
		{
			mCurrentOrientation = orientation;
			mOrientationLocked = locked;

			// Before boot or without a webview, the new state is still recorded but not sent.
			if (!mMraidStateReady || mWebView == null)
				return;

			String js = "window.gadsmebridge.setAppOrientation('" + orientation + "', " + locked + ");";
			mWebView.evaluateJavascript(js, null);
		}
	}

	@Override
	public Activity activity()
	{
		return mActivity;
	}

	public boolean canFetchBitmap()
	{
		return mRenderer.canFetchBitmap();
	}

	// Asks the page's bridge script to capture its HTML; the id is reduced to safe characters first.
	public void captureHtml(String variant)
	{
		if (mWebView == null || mWebViewDestroyed || variant == null)
			return;
		// Example: "a'b c" becomes "abc", so the id cannot end the quoted string.
		String safe = variant.replaceAll("[^A-Za-z0-9_.-]", "");
		// The guard makes a page without the capture function do nothing.
		mWebView.evaluateJavascript(
			"window.gadsmebridge&&window.gadsmebridge.captureHtml&&window.gadsmebridge.captureHtml('" + safe + "');",
			null);
	}

	public void click(int x, int y)
	{
		// Does nothing without a webview. The click flag stays set until the next reset, which is
		// what lets openClickUrl and runCommand act.
		if (mWebView != null)
		{
			mIsClicked = true;
			mHasVisitedClick = false;

			startClickTimeFrame();

			long downTime = SystemClock.uptimeMillis();
			// Both events share the same times, 100 ms ahead of the down time. The renderer's
			// scale maps content to view coordinates; with a scale of 2, content point (10,20) is
			// sent at (20,40).
			long eventTime = SystemClock.uptimeMillis() + 100;
			float scale = mRenderer.contentToViewScale();
			float viewX = x * scale;
			float viewY = y * scale;
			MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, viewX, viewY, 0);
			MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, viewX, viewY, 0);

			mWebView.dispatchTouchEvent(downEvent);
			mWebView.dispatchTouchEvent(upEvent);
		}
	}

	@Override
	public int contentHeight()
	{
		return mContentHeight;
	}

	@Override
	public int contentWidth()
	{
		return mContentWidth;
	}

	public void destroy()
	{
		// Repeat calls return at once. The unload notice goes first because mraidNotifyUnload
		// returns once mDestroyed is set.
		if (mDestroyed)
			return;
		mraidNotifyUnload();
		mDestroyed = true;
		stopAudioVolumeMonitoring();
		stopOrientationMonitoring();

		Resource.removeInstance(mResourceId);

		synchronized (sInstances) {
			sInstances.remove(this);
		}

		mPageLoading = false;
		mIsLoaded = false;

		// Let the renderer give up whatever it still holds on the webview first
		mRenderer.detachWebView(mWebView);
		if (mWebView != null)
		{
			mWebView.destroy();
			mWebView = null;
		}

		// The bitmap is released only after the webview is gone.
		destroyBitmap();
	}

	public void destroyBitmap()
	{
		mRenderer.destroyBitmap();
	}

	public int getContentHeight()
	{
		return mContentHeight;
	}

	public int getContentWidth()
	{
		return mContentWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public static int getRenderMode()
	{
		return sRenderMode;
	}

	public String getRenderModeName()
	{
		return mRenderer.name();
	}

	@Override
	public int getTargetBitmapFormat()
	{
		return mTargetBitmapFormat;
	}

	public int getWidth()
	{
		return mWidth;
	}

	@Override
	public int height()
	{
		return mHeight;
	}

	@Override
	public Handler handler()
	{
		return mHandler;
	}

	/**
	 * Keeps the format for getTargetBitmapFormat; the renderer builds the bitmap from the config.
	 */
	public Bitmap initBitmap(Bitmap.Config bitmapConfig, int format)
	{
		mTargetBitmapFormat = format;
		return mRenderer.initBitmap(bitmapConfig);
	}

	public static boolean isHtmlCaptureEnabled()
	{
		return sHtmlCaptureEnabled;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public boolean isLoaded()
	{
		return mIsLoaded;
	}

	/**
	 * Can be called from any thread. The flag changes at once, while the chrome clients of the
	 * instances live at that moment are updated later on the main thread.
	 */
	public static void setHtmlCaptureEnabled(boolean enabled) {
		if (sHtmlCaptureEnabled == enabled) return;
		sHtmlCaptureEnabled = enabled;
		WebResource[] instances;
		synchronized (sInstances) {
			// Copied under the lock so the loop runs without holding it.
			instances = sInstances.toArray(new WebResource[0]);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				for (WebResource instance : instances) {
					instance.applyHtmlCaptureToWebView();
				}
			}
		});
	}

	// While HTML capture is on, a chrome client forwards console messages and dismisses JS dialogs.
	@SuppressLint("SetJavaScriptEnabled")
	public void applyHtmlCaptureToWebView() {
		if (mWebView == null || mWebViewDestroyed) return;
		if (sHtmlCaptureEnabled) {
			mWebView.setWebChromeClient(new android.webkit.WebChromeClient() {
				@Override public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
					try {
						JSONObject d = new JSONObject();
						d.put("k", "diag");
						d.put("sub", "console");
						d.put("l", cm.messageLevel() != null ? cm.messageLevel().name().toLowerCase() : "log");
						d.put("m", truncate(cm.message(), 2000));
						d.put("src", truncate(cm.sourceId(), 500));
						d.put("line", cm.lineNumber());
						postHtmlCapture(d.toString());
					} catch (Throwable err) { /* never break the webview */ }
					return false; // keep the default console handling
				}
				// Dialogs are cancelled and before-unload is confirmed, so the page never waits
				// for a user answer.
				@Override public boolean onJsAlert(WebView view, String url, String message,
						android.webkit.JsResult result) { result.cancel(); return true; }
				@Override public boolean onJsConfirm(WebView view, String url, String message,
						android.webkit.JsResult result) { result.cancel(); return true; }
				@Override public boolean onJsPrompt(WebView view, String url, String message,
						String defaultValue, android.webkit.JsPromptResult result) {
					result.cancel(); return true;
				}
				@Override public boolean onJsBeforeUnload(WebView view, String url, String message,
						android.webkit.JsResult result) { result.confirm(); return true; }
			});
		} else {
			// Turning capture off removes the chrome client altogether.
			mWebView.setWebChromeClient(null);
		}
	}

	public void load(String url, String content, int width, int height, Listener listener)
	{
		// Content wins over url when both are given.
		if (content != null)
			loadContent(content, width, height, listener);
		else
			loadUrl(url, width, height, listener);
	}

	public void loadContent(String content, int width, int height, Listener listener)
	{
		loadInternal(null, content, width, height, listener);
	}

	public void loadInternal(final String url, final String content, final int width, final int height, final Listener listener)
	{
		// Order matters. A pending GPU-to-software switch is settled first. The old load is then
		// reset, which sends onReset to the old listener. Finally a new id and listener are set
		// before any error can be reported.
		if (mDestroyed || switchToSoftwareIfGpuGivenUp(new Runnable() {
			@Override public void run() { loadInternal(url, content, width, height, listener); }
		}))
			return;

		reset();

		mCurrentLoadRequestId = mNextLoadRequestId++;
		mListener = listener;
		// A warning held from creation or from a fallback is delivered once, to the first load
		// that brings a listener.
		if (mPendingRendererWarning != null && listener != null)
		{
			listener.onWarning(mPendingRendererWarning);
			mPendingRendererWarning = null;
		}
		// A webview that failed to initialize stays failed, and every later load reports error 3.
		if (mHasWebViewError)
		{
			if (mListener != null)
				mListener.onError("Cannot load content because web resource has errors", 3);

			return;
		}

		mContentWidth = width;
		mContentHeight = height;

		if (mWebView == null)
			initWebView();

		// initWebView reports its own failure to the listener, so nothing more is done here.
		if (mHasWebViewError || mWebView == null)
			return;

		mTargetContent = content;
		mTargetUrl = url;
		mPageLoading = true;

		mRenderer.onContentSizeChanged(mWebView, mContentWidth, mContentHeight);

		// This runs only once per webview, even across reloads; the flag is cleared only when a
		// new webview is created.
		tryRegisterDocStartScript();

		if (content != null)
		{
			String html = content;
			// The bridge goes inline only once per page. The flag also makes
			// shouldInterceptRequest answer later mraid.js requests with an empty script.
			if (!mAltetoBridgeInserted.get() && sAltetoBridgeJavascript != null)
			{
				mAltetoBridgeInserted.set(true);
				html = insertAltetoBridgeJavascriptInHtml(content);
			}

			mWebView.setVisibility(View.VISIBLE);

			// Checked only for GPU rendering, and only on the first such content load in the
			// process.
			if (mRenderer instanceof WebViewSurfaceRenderer && consumeCrashRendererHook())
			{
				WebDiagnostics.log("Webview #" + mResourceId + ": crashing the renderer on purpose"
					+ " (debug.alteto.webview.crash_renderer)");
				mWebView.loadUrl("chrome://crash");
				return;
			}

			mWebView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);
		}
		else
		{
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Reads a system property through reflection. Any value other than empty or "0" turns the hook
	 * on, and any failure counts as off.
	 */
	private static boolean consumeCrashRendererHook()
	{
		if (sCrashRendererHookChecked)
			return false;
		sCrashRendererHookChecked = true;
		try
		{
			Object value = Class.forName("android.os.SystemProperties")
				.getMethod("get", String.class)
				.invoke(null, "debug.alteto.webview.crash_renderer");
			return value instanceof String && !((String)value).isEmpty() && !"0".equals(value);
		}
		catch (Throwable err)
		{
			return false;
		}
	}

	public void loadUrl(String url, int width, int height, Listener listener)
	{
		loadInternal(url, null, width, height, listener);
	}

	public void mraidNotifyUnload()
	{
		if (mDestroyed || !mMraidStateReady || mWebView == null)
			return;

		mWebView.evaluateJavascript("window.gadsmebridge.notifyUnloadEvent();", null);
	}

	public void mraidSetExposure(float exposedPercentage)
	{
		// Returns before storing anything, so a percentage given before boot is not kept.
		if (mDestroyed)
			return;

		if (!mMraidStateReady || mWebView == null)
			return;

		mMraidExposedPercentage = exposedPercentage;
		// The rectangle is the last one built by mraidSetScreenMetrics, or the script literal null
		// before any size was sent. Example: 50 with size 3200x16 sends setExposure(50.000000,
		// {x:0,y:0,width:3200.0,height:16.0}, []).
		String visibleRect = mMraidVisibleRectangle;
		if (visibleRect == null)
			visibleRect = "null";

		//TODO set geometries
		String occlusionRects = "[]";

		// %f is formatted in Locale.US, so the decimal separator is always a point, as JavaScript
		// reads it.
		String js = String.format(java.util.Locale.US, "window.gadsmebridge.setExposure(%f, %s, %s);",
				exposedPercentage, visibleRect, occlusionRects);
		mWebView.evaluateJavascript(js, null);
	}

	@Override
	public void onBitmapReady(Bitmap.Config format, int width, int height)
	{
		if (mListener != null)
			mListener.onBitmapReady(format, width, height);
	}

	@Override
	public void onRendererWarning(String warning)
	{
		// Without a listener, only the first warning is held; later ones are dropped until it is
		// delivered.
		if (mListener != null)
			mListener.onWarning(warning);
		else if (mPendingRendererWarning == null)
			mPendingRendererWarning = warning;
	}

	@Override
	public void requestBitmapRender()
	{
		mRenderer.requestBitmapRender();
	}

	/**
	 * Ends the current load but keeps the webview. It sends unload, stops polling, notifies and
	 * drops the listener, and clears the per-load flags, so a late onPageFinished from the old
	 * page is ignored.
	 */
	public void reset()
	{
		if (mIsLoaded && mMraidStateReady)
			mraidNotifyUnload();
		if (mVolumeMonitoringStarted) {
			stopAudioVolumeMonitoring();
		}
		if (mOrientationMonitoringStarted) {
			stopOrientationMonitoring();
		}

		if (mListener != null)
		{
			mListener.onReset();

			mListener = null;
		}

		mPageLoading = false;
		mTargetUrl = null;
		mTargetContent = null;
		mHasPageError = false;
		mHasTargetUrlError = false;
		mIsClicked = false;
		mIsLoaded = false;
		mHasVisitedClick = false;

		mMraidScreenWidth = 0;
		mMraidScreenHeight = 0;
		mMraidAdWidth = 0.0f;
		mMraidAdHeight = 0.0f;
		mMraidStateReady = false;
		// Lets the bridge be inserted again into the next page.
		mAltetoBridgeInserted.set(false);

		// signify that we no longer listen to this load instance
		mCurrentLoadRequestId = -1;
	}

	/**
	 * Takes effect on the next injection; pages already loaded keep what they got.
	 */
	public static void setAltetoBridgeJavascript(String javascript)
	{
		sAltetoBridgeJavascript = javascript;
	}

	public static void setAltetoBridgeJavascriptAddon(String javascriptAddon)
	{
		sAltetoBridgeJavascriptAddon = javascriptAddon;
	}

	/**
	 * Only instances created afterwards use the new mode.
	 */
	public static void setRenderMode(int renderMode)
	{
		sRenderMode = renderMode;
	}

	@Override
	public Bitmap tryLockBitmap()
	{
		return mRenderer.tryLockBitmap();
	}

	@Override
	public void unlockBitmap(boolean withPixelFetch)
	{
		mRenderer.unlockBitmap(withPixelFetch);
	}

	@Override
	public WebResourceWebView webView()
	{
		return mWebView;
	}

	@Override
	public int width()
	{
		return mWidth;
	}

	/**
	 * Builds and configures the webview in the renderer's context. Any failure marks the resource
	 * as failed for good and reports error 3.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView()
	{
		try
		{
			Context context = mRenderer.webViewContext();
			// A GPU renderer with no context is swapped for software, and the new renderer is
			// asked again.
			if (context == null && mRenderer instanceof WebViewSurfaceRenderer)
			{
				fallBackToSoftware();
				context = mRenderer.webViewContext();
			}
			if (context == null)
				throw new IllegalStateException("renderer " + mRenderer.name() + " cannot host a webview");

			mWebView = new WebResourceWebView(context);

			if (mHardwareAccelerated)
			{
				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}

			mWebView.setInitialScale(100);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);

			mWebView.setWebViewClient(getWebViewClient());
			// Touches are dropped while another window covers the view.
			mWebView.setFilterTouchesWhenObscured(true);
			// Exposes MraidBridge to page script as the global AltetoNativeBridgeAndroid.
			mWebView.addJavascriptInterface(new MraidBridge(), "AltetoNativeBridgeAndroid");
			applyHtmlCaptureToWebView();

			WebSettings settings = mWebView.getSettings();
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(false);
			settings.setJavaScriptEnabled(true);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

			// A new webview waits for a new boot before metrics are pushed; the call below starts
			// the 100 ms polling chain.
			mMraidStateReady = false;
			mraidBindScreenMetrics();

			final CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);

			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			cookieManager.setAcceptThirdPartyCookies(mWebView, true); // Enables 3rd party cookies

			// Attached last, so the renderer gets a fully configured view.
			mRenderer.attachWebView(mWebView);
			mWebViewDestroyed = false;
			// A new webview has no document start script yet.
			mDocStartRegistered = false;
		}
		catch (Throwable err)
		{
			// Never cleared, so every later load fails at once.
			mHasWebViewError = true;

			mWebView = null;

			if (mListener != null)
				mListener.onError("Failed to initialize webview", 3);
		}
	}

	private WebViewClient getWebViewClient()
	{
		// Ties page events to load state. Finishing marks the page loaded, an error on the target
		// url fails the load, navigation becomes click reports, and requests can be intercepted to
		// inject scripts.
		return new WebViewClient()
		{
			/**
			 * Drops the webview whose renderer process went away and reloads a page that was still loading.
			 */
			@SuppressLint("NewApi")
			private boolean handleRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					if (!detail.didCrash() && mListener != null)
						mListener.onWarning("Render process was killed by the system, webview will be recreated on next load");

					// Only a load that had not finished is replayed. A finished page stays gone
					// until the host loads again.
					final boolean willReload = !mIsLoaded && (mTargetContent != null || mTargetUrl != null);

					// Copied now because the state is cleared below and the replay runs later.
					final String targetUrl = mTargetUrl;
					final String targetContent = mTargetContent;
					final int targetWidth = mContentWidth;
					final int targetHeight = mContentHeight;
					final Listener listener = mListener;

					String rendererName = mRenderer.name();
					if (mRenderer instanceof WebViewSurfaceRenderer)
						rendererName += ", " + ((WebViewSurfaceRenderer)mRenderer).describePlacement();

					int priorityAtExit = -1;
					try
					{
						priorityAtExit = detail.rendererPriorityAtExit();
					}
					catch (Throwable err)
					{
						// priority stays unknown
					}

					WebDiagnostics.log("Webview #" + mResourceId + ": renderer process gone ("
						+ (detail.didCrash() ? "crashed" : "killed by the system")
						+ ", priority at exit " + priorityAtExit
						+ ", " + rendererName
						+ ", page " + (mIsLoaded ? "loaded" : willReload ? "loading, reloaded right away" : "none") + ")");

					if (detail.didCrash() && mRenderer instanceof WebViewSurfaceRenderer)
					{
						// a crashed GPU renderer turns GPU rendering off for the session
						sGpuRendererCrashed = true;
						sGpuUnavailable = true;
					}

					mWebViewDestroyed = true;
					mIsLoaded = false;
					mPageLoading = false;

					// The renderer lets go of the view before it is destroyed.
					mRenderer.onWebViewGone((WebResourceWebView)view);

					view.destroy();

					mWebView = null;
					if (null != mListener)
						mListener.onDestroyWebView();

					// Reload a page that was still loading
					if (willReload && listener != null)
					{
						final Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								// Skips the replay if the resource was destroyed or another load
								// has already made a new webview.
								if (mDestroyed || mWebView != null)
									return;

								loadInternal(targetUrl,
										targetContent,
										targetWidth,
										targetHeight,
										listener);
							}
						};
						mHandler.post(runnable);
					}
				}

				// Returning true tells the system the app handled the loss, so the app process is
				// not killed.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Only the first finish of a load counts. Finishes after a target url error, after
				// reset, or on an already loaded page are ignored.
				if (mIsLoaded || mHasTargetUrlError || !mPageLoading)
					return;

				mPageLoading = false;
				mIsLoaded = true;
				mLoadedContent = mTargetContent;
				mLoadedUrl = mTargetUrl;

				if (mListener != null)
					mListener.onPageLoaded();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				reportNetworkError(failingUrl, errorCode, description);
				// Any error during a load sets the page error flag. Only an error on exactly the
				// target url fails the load with code 1; content loads have no target url, so only
				// the flag is set.
				if (!mPageLoading)
					return;

				mHasPageError = true;

				if (mTargetUrl != null && (mTargetUrl.equals(failingUrl)))
				{
					mPageLoading = false;
					mHasTargetUrlError = true;
					if (mListener != null)
						mListener.onError("Failed to load target url: " + mTargetUrl, 1);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				super.onReceivedError(view, request, error);
				// The base class hands main-frame errors to the callback above, which has handled
				// them already.
				if (request.isForMainFrame())
					return;
				reportNetworkError(request.getUrl() != null ? request.getUrl().toString() : null,
					error.getErrorCode(), String.valueOf(error.getDescription()));
				if (!mPageLoading)
					return;

				mHasPageError = true;

				if (mTargetUrl != null)
				{
					Uri url = request.getUrl();
					if (url != null && mTargetUrl.equals(url.toString()))
					{
						mPageLoading = false;
						mHasTargetUrlError = true;
						if (mListener != null)
							mListener.onError("Failed to load target url: " + mTargetUrl, 1);
					}
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
			{
				// Only reported to capture; HTTP errors never fail the load.
				super.onReceivedHttpError(view, request, errorResponse);
				reportNetworkError(request.getUrl() != null ? request.getUrl().toString() : null,
					errorResponse.getStatusCode(),
					"HTTP " + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
			{
				// Below API 26 the base class handles the event.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					return handleRenderProcessGone(view, detail);
				}
				else
				{
					return super.onRenderProcessGone(view, detail);
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
			{
				// Runs on a webview background thread. Any request ending in mraid.js is answered
				// from memory: the first time per page with addon plus bridge, and with an empty
				// script afterwards.
				if (sAltetoBridgeJavascript != null && request.getUrl().toString().endsWith("mraid.js"))
				{
					if (!mAltetoBridgeInserted.getAndSet(true))
					{
						String body = bridgeJavascript();
						if (sAltetoBridgeJavascriptAddon != null)
						{
							body = sAltetoBridgeJavascriptAddon + " " + body;
						}
						ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
						return new WebResourceResponse("text/javascript", "UTF-8", stream);
					}
					// the bridge was already inserted, later mraid.js requests get an empty script
					ByteArrayInputStream empty = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
					return new WebResourceResponse("text/javascript", "UTF-8", empty);
				}

				// Network-level HTML intercept for the bridge addon and subframe capture.
				boolean captureSubframes = sHtmlCaptureEnabled && !request.isForMainFrame();
				// The probe runs only when an addon exists or capture wants subframe HTML, and
				// only for GET requests that accept HTML.
				boolean wantProbe = sAltetoBridgeJavascriptAddon != null || captureSubframes;
				if (wantProbe && "GET".equals(request.getMethod().toUpperCase()) && acceptsHtml(request))
				{
					try
					{
						HttpURLConnection connection = (HttpURLConnection)(new URL(request.getUrl().toString()).openConnection());
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);
						for (Map.Entry<String, String> pair : request.getRequestHeaders().entrySet())
							connection.setRequestProperty(pair.getKey(), pair.getValue());
						connection.setRequestMethod(request.getMethod());

						// getContentType sends the request. Non-HTML responses are dropped here,
						// and the webview fetches them again itself.
						String contentType = connection.getContentType();
						if (contentType != null && contentType.toLowerCase().startsWith("text/html"))
						{
							Map<String, String> headers = new HashMap<String, String>();
							for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
							{
								// The status line has a null key and is skipped; only the first
								// value of each header is kept.
								if (header.getKey() == null || header.getValue().isEmpty())
								{
									continue;
								}

								// Length and encoding headers are left out because the body handed
								// back is rewritten text of a different length.
								if (!header.getKey().equalsIgnoreCase("Content-Encoding")
										&& !header.getKey().equalsIgnoreCase("Content-Length")
										&& !header.getKey().equalsIgnoreCase("Transfer-Encoding"))
								{
									headers.put(header.getKey(), header.getValue().get(0));
								}
							}

							StringBuilder result = new StringBuilder(8192);
							// The body is always decoded as UTF-8.
							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 8192);
							char[] buffer = new char[4096];
							int read;
							// The reader, and with it the connection's stream, is closed also when a
							// read fails.
							try
							{
								while ((read = reader.read(buffer)) != -1)
								{
									result.append(buffer, 0, read);
								}
							}
							finally
							{
								reader.close();
							}

							String html = result.toString();
							// Full capture payload for subframes, only the addon otherwise.
							String out = captureSubframes
									? insertHtmlCapturePayloadInHtml(html)
									: insertAltetoBridgeAddonInHtml(html);

							// Hand the raw HTML to the capture listener.
							if (captureSubframes) {
								reportRawHtml(request.getUrl().toString(), connection.getResponseCode(), contentType, html);
							}

							// Always answered as 200 OK in UTF-8, with the MIME type before any
							// ';'. Example: "text/html; charset=ISO-8859-1" gives "text/html".
							return new WebResourceResponse(
									contentType.split(";")[0],
									"UTF-8",
									200,
									"OK",
									headers,
									new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8)));
						}
						else
						{
							connection.disconnect();
						}
					}
					catch (Throwable err)
					{
						// ignore
					}
				}

				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				Uri uri  = request.getUrl();
				return openClickUrl((uri != null) ? uri.toString() : null);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return openClickUrl(url);
			}
		};
	}

	private static boolean acceptsHtml(WebResourceRequest request)
	{
		Map<String, String> requestHeaders = request.getRequestHeaders();
		if (requestHeaders == null) return true;
		String acceptValue = null;
		for (Map.Entry<String, String> entry : requestHeaders.entrySet())
		{
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Accept"))
			{
				acceptValue = entry.getValue();
				break;
			}
		}
		if (acceptValue == null)
			return true;
		return acceptValue.toLowerCase().contains("text/html");
	}

	/**
	 * Page script calls these methods on a webview background thread, so those that touch state
	 * post their work to the main handler.
	 */
	public class MraidBridge
	{
		private MraidBridge()
		{
		}

		@JavascriptInterface
		public void boot()
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only the first boot per page starts monitoring and pushes metrics, version,
					// default state and the ready event. reset clears the flag for the next page.
					if (!mMraidStateReady)
					{
						// Set before the pushes below, which each return early without it.
						mMraidStateReady = true;

						mraidSetScreenMetrics();
						startAudioVolumeMonitoring();
						startOrientationMonitoring();

						String js = "";

						if (Native.ALTETO_SDK_VERSION != null)
							js += "window.gadsmebridge.setHostSDKVersion('" + Native.ALTETO_SDK_VERSION + "'); ";

						js += "window.gadsmebridge.setState('default'); window.gadsmebridge.notifyReadyEvent(); ";

						if (mWebView != null)
							mWebView.evaluateJavascript(js, null);
					}
				}
			});
		}

		@JavascriptInterface
		public void plugFrame(String id, String dataType)
		{
		}

		@JavascriptInterface
		public void runCommand(final String name, final String arguments)
		{
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try
					{
						// Acts only after a click, and only on an open command whose arguments are
						// "url" followed by the url. Bad JSON is printed and ignored.
						JSONArray params = new JSONArray(arguments);

						if (mIsClicked)
						{
							if ("open".equals(name) && params.length() >= 2 && "url".equals(params.getString(0)))
							{
								String url = params.getString(1);

								if (url != null)
									openClickUrl(url);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		@JavascriptInterface
		public void consoleLog(String message)
		{
			Log.d("ALTETO", "console.log: " + message);
		}

		@JavascriptInterface
		public void impression(final String impressionLocation)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Reported for the current listener; the location string is passed through
					// unchanged.
					if (mListener != null)
						mListener.onImpression(impressionLocation);
				}
			});
		}

		@JavascriptInterface
		public void htmlCapture(final String json)
		{
			// Capture data sent by the bridge script, handed to the listener on the main thread.
			if (!sHtmlCaptureEnabled || json == null || json.length() > (2 * (1 << 20)))
				return;
			mHandler.post(new Runnable() {
				@Override public void run() {
					if (mListener != null)
						mListener.onHtmlCapture(json);
				}
			});
		}
	}
}
