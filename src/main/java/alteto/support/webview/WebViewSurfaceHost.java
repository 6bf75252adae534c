package alteto.support.webview;

import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A surface host for HTML/WebView ad creatives.
 *
 * <p>Every creative is a SLOT in ONE VirtualDisplay showing ONE hidden Presentation
 * window. Each frame of the display is read through an {@link ImageReader} and handed
 * to every slot's {@link FrameSink}, which reads its own rect out of it.
 *
 * <p>Slots are packed into height shelves (up to 1/3 slack above a creative's height);
 * the display grows on demand up to {@link #MAX_WIDTH} x {@link #MAX_HEIGHT}. Freed
 * slots are reused by an acquire of the identical size, and when no slot is live a
 * grace timer releases the whole host.
 */
final class WebViewSurfaceHost {

  private static final String TAG = "ALTETO";
  /** Android's base DPI. Keeping the ratio 1:1 pins WebView CSS px to display px. */
  private static final int DPI = 160;
  /** Max backing width. */
  static final int MAX_WIDTH = 2048;
  /** Max backing height. Beyond this acquire declines. */
  static final int MAX_HEIGHT = 4096;
  /** How long the host may sit with no live slot before it releases itself. */
  static final long GRACE_MS = 10000L;

  private static WebViewSurfaceHost sShared;
  private static int sNextId = 1;

  private final Activity mActivity;
  private final Handler mMainHandler;
  private final boolean mShared;
  private final String mName;

  private DisplayManager mDisplayManager;
  private ImageReader mReader;
  private HandlerThread mReaderThread;
  private Handler mReaderHandler;
  private VirtualDisplay mVirtualDisplay;
  private Presentation mPresentation;
  private FrameLayout mContainer;
  private int mWidth = 0;
  private int mHeight = 0;

  /** Frame-thread-visible slot list (copy-on-write under the lock). */
  private final Object mSlotsLock = new Object();
  private final List<Shelf> mShelves = new ArrayList<>();
  private final List<Slot> mSlots = new ArrayList<>();
  private Slot[] mSlotsSnapshot = new Slot[0];

  private int mLiveSlots = 0;
  private boolean mReleased = false;
  private Runnable mGraceRunnable = null;
  private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = null;
  private long mFrames = 0;

  private WebViewSurfaceHost(Activity activity, boolean shared) {
    mActivity = activity;
    mShared = shared;
    mMainHandler = new Handler(Looper.getMainLooper());
    // The sequence number keeps virtual display names distinct across hosts.
    mName = "alteto-webview-" + (shared ? "shared" : "private") + "-" + (sNextId++);
    if (!isSupported()) {
      mReleased = true;
      return;
    }
    try {
      mDisplayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
      if (mDisplayManager == null) {
        throw new IllegalStateException("no DisplayManager");
      }
      mReaderThread = new HandlerThread("alteto-webview-gpu");
      mReaderThread.start();
      mReaderHandler = new Handler(mReaderThread.getLooper());
      registerLifecycle();
    } catch (Throwable t) {
      WebDiagnostics.log("Webview surface host unavailable: " + t);
      release();
    }
  }

  /**
   * The process-wide shared host, tied to one activity. A released host or one bound
   * to a different activity is replaced. Returns null when a host cannot be created.
   */
  public static WebViewSurfaceHost shared(Activity activity) {
    if (sShared != null && sShared.mReleased) {
      sShared = null;
    }
    // Views of the old activity's Presentation cannot be moved over, so the host is replaced
    // rather than rebound.
    if (sShared != null && sShared.mActivity != activity) {
      // Activity change: tear the stale host down and start a new one.
      sShared.release();
      sShared = null;
    }
    if (sShared == null) {
      WebViewSurfaceHost host = new WebViewSurfaceHost(activity, true);
      // A host that failed in its constructor is not stored, so the next call tries again.
      if (host.mReleased) {
        return null;
      }
      sShared = host;
    }
    return sShared;
  }

  /** A host of its own, not shared; null when it cannot be created. */
  public static WebViewSurfaceHost createPrivate(Activity activity) {
    WebViewSurfaceHost host = new WebViewSurfaceHost(activity, false);
    return host.mReleased ? null : host;
  }

  public static boolean isSupported() {
    return true;
  }

  /** Releases the host when its activity is destroyed. */
  private void registerLifecycle() {
    mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      public void onActivityDestroyed(Activity a) {
        if (a != mActivity) {
          return;
        }
        // Posted, so release runs on the main thread after the destroy callback returns.
        mMainHandler.post(new Runnable() {
          public void run() {
            release();
          }
        });
      }

      public void onActivityCreated(Activity a, Bundle b) {}

      public void onActivityStarted(Activity a) {}

      public void onActivityResumed(Activity a) {}

      public void onActivityPaused(Activity a) {}

      public void onActivityStopped(Activity a) {}

      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    };
    mActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
  }

  // == ACQUIRE / RELEASE (main thread) ====================================

  /** Receives every frame of the host's display. */
  public interface FrameSink {
    /** One frame of the whole display, RGBA_8888, with its row and pixel stride;
     * the sink reads its slot's rect out of it. */
    void onFrame(ByteBuffer buffer, int rowStride, int pixelStride, Slot slot);
  }

  /** A horizontal row of slots in the window. */
  public static final class Shelf {
    final int y;
    final int height;
    /**
     * The left edge for the next slot on this shelf. It only grows; freed slots keep their space.
     */
    int nextX = 0;
    final List<Slot> slots = new ArrayList<>();

    public Shelf(int y, int height) {
      this.y = y;
      this.height = height;
    }
  }

  /** A handed-out region: its shelf, its rect and its live sink. */
  public static final class Slot {
    final Shelf shelf;
    final int x;
    final int y;
    final int width;
    final int height;
    /**
     * Volatile because the frame thread reads it without the lock.
     */
    volatile FrameSink sink;
    /** True while released and reusable by an acquire of the same size. */
    boolean free;

    public Slot(Shelf shelf, int x, int y, int width, int height) {
      this.shelf = shelf;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Reserves a {@code width} x {@code height} rect, growing the window as needed.
   * Main thread. A slot freed by {@link #release(Slot)} is reused on an exact-size
   * match. Returns null past the caps or when a surface create fails.
   */
  public Slot acquire(int width, int height) {
    if (mReleased || width <= 0 || height <= 0
        || width > MAX_WIDTH || height > MAX_HEIGHT) {
      return null;
    }
    // A live acquire stops any pending self-release, including when the acquire later declines.
    cancelGrace();
    // Reuse a freed slot of the identical size.
    synchronized (mSlotsLock) {
      // Reuse needs an exact size match. A freed slot keeps its rect and its place in its shelf,
      // so slots are never compacted.
      for (Slot recycled : mSlots) {
        if (recycled.free && recycled.width == width && recycled.height == height) {
          recycled.free = false;
          mLiveSlots++;
          return recycled;
        }
      }
    }
    // First shelf of the same height class (up to 1/3 taller) with room to the right.
    Shelf picked = null;
    for (Shelf shelf : mShelves) {
      // Height class: a request of height 90 fits shelves 90 to 120 tall (90 + 90/3). Taller
      // shelves are skipped to bound wasted rows.
      if (shelf.height >= height && shelf.height <= height + height / 3
          && shelf.nextX + width <= mWidth) {
        picked = shelf;
        break;
      }
    }
    // Otherwise a shelf of that class that fits once the window widens up to MAX_WIDTH.
    if (picked == null) {
      // Second pass: the same height class, but accepting a shelf whose tail would fit only after
      // the window widens, up to MAX_WIDTH.
      for (Shelf shelf : mShelves) {
        if (shelf.height >= height && shelf.height <= height + height / 3
            && shelf.nextX + width <= MAX_WIDTH) {
          picked = shelf;
          break;
        }
      }
    }
    // Grow the window to fit: a new shelf below when none matched, or wider for the
    // picked shelf's tail.
    int neededWidth = mWidth;
    int neededHeight = mHeight;
    // A new shelf goes at the current bottom edge. For example, with the window 800x300, a 200x100
    // request makes a shelf at y=300 and the window becomes 800x400.
    if (picked == null) {
      neededHeight += height;
      if (neededHeight > MAX_HEIGHT) {
        return graceIfEmpty(null); // at the ceiling: decline
      }
      neededWidth = Math.max(neededWidth, width);
      picked = new Shelf(mHeight, height);
    } else if (picked.nextX + width > neededWidth) {
      neededWidth = picked.nextX + width;
    }
    if (neededWidth > MAX_WIDTH) {
      return graceIfEmpty(null);
    }
    // The surface is also created when no display exists yet, even if the size is unchanged.
    if (neededWidth != mWidth || neededHeight != mHeight
        || mVirtualDisplay == null) {
      if (!ensureSurface(neededWidth, neededHeight)) {
        return graceIfEmpty(null);
      }
    }
    // Register the shelf only after the surface succeeded, so a failed grow leaves no shelf whose
    // rows lie outside the window.
    if (!mShelves.contains(picked)) {
      mShelves.add(picked);
    }
    Slot slot = new Slot(picked, picked.nextX, picked.y, width, height);
    picked.nextX += width;
    picked.slots.add(slot);
    synchronized (mSlotsLock) {
      mSlots.add(slot);
      // Publish a new array so the frame thread never sees a list being mutated.
      mSlotsSnapshot = mSlots.toArray(new Slot[0]);
      mLiveSlots++;
    }
    return slot;
  }

  /**
   * Frees a slot for reuse: its sink is detached and it stays in the window. When no
   * slot is live any more, the grace timer starts.
   */
  public void release(Slot slot) {
    if (slot == null || slot.free) {
      return;
    }
    // Detach the sink before marking the slot free, so no later frame reaches the old owner.
    slot.sink = null;
    synchronized (mSlotsLock) {
      slot.free = true;
      mLiveSlots--;
    }
    // A release that brings the live count to zero starts the grace timer.
    if (mLiveSlots <= 0) {
      scheduleGrace();
    }
  }

  /** Attaches a view to the window at the slot's rect, moving it from any other parent. */
  public void addView(View view, Slot slot) {
    if (mReleased || mContainer == null) {
      return;
    }
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(slot.width, slot.height);
    lp.leftMargin = slot.x;
    lp.topMargin = slot.y;
    ViewGroup oldParent = (ViewGroup) view.getParent();
    // A view already in this container keeps its parent and only gets new layout params.
    if (oldParent != null && oldParent != mContainer) {
      oldParent.removeView(view);
    }
    if (view.getParent() == null) {
      mContainer.addView(view, lp);
    } else {
      view.setLayoutParams(lp);
    }
  }

  /** Detaches a view from the window if it is there. */
  public void removeView(View view) {
    if (mContainer == null) {
      return;
    }
    ViewParent parent = view.getParent();
    if (parent == mContainer) {
      mContainer.removeView(view);
    }
  }

  /**
   * Called on a declined acquire: if no slot is live and a display exists, the grace
   * timer starts. Returns its argument.
   */
  private Slot graceIfEmpty(Slot declined) {
    // The timer starts only once a display exists.
    if (mLiveSlots <= 0 && mVirtualDisplay != null) {
      scheduleGrace();
    }
    return declined;
  }

  private void scheduleGrace() {
    // Only one grace runnable is pending at a time; rescheduling restarts the full GRACE_MS.
    cancelGrace();
    mGraceRunnable = new Runnable() {
      public void run() {
        mGraceRunnable = null;
        // Re-check when the timer fires; an acquire in between normally cancels it, and this check
        // covers a timer that still ran.
        if (mLiveSlots <= 0) {
          release();
        }
      }
    };
    mMainHandler.postDelayed(mGraceRunnable, GRACE_MS);
  }

  private void cancelGrace() {
    if (mGraceRunnable != null) {
      mMainHandler.removeCallbacks(mGraceRunnable);
      mGraceRunnable = null;
    }
  }

  /** The Presentation's context for creating slot WebViews, or null before it exists. */
  public Context webViewContext() {
    return mPresentation == null ? null : mPresentation.getContext();
  }

  /** Creates the Presentation on the virtual display if needed and shows it. */
  private void showPresentation() {
    Display display = mVirtualDisplay.getDisplay();
    if (mPresentation == null) {
      mPresentation = new Presentation(mActivity, display);
      Window window = mPresentation.getWindow();
      if (window != null) {
        // The title feature must be requested before setContentView, or the window throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Neither focusable nor touchable.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      mContainer = new FrameLayout(mPresentation.getContext());
      // Opaque black, so unused areas of the frame are fixed and not left undefined.
      mContainer.setBackgroundColor(Color.BLACK);
      mPresentation.setContentView(mContainer,
          new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      View decor = mPresentation.getWindow() == null
          ? null : mPresentation.getWindow().getDecorView();
      if (decor != null) {
        // Zero padding puts container pixel (0,0) at display pixel (0,0), so slot rects map
        // directly into the frame.
        decor.setPadding(0, 0, 0, 0);
      }
    }
    if (!mPresentation.isShowing()) {
      mPresentation.show();
    }
  }

  // == SURFACE: one reader + one display + one window =====================

  /** Creates the surface on first call; afterwards resizes it onto a fresh reader. */
  private boolean ensureSurface(int width, int height) {
    if (mReleased) {
      return false;
    }
    try {
      if (mVirtualDisplay == null) {
        // Two images: one can be held by the frame path while the next is produced.
        mReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mReader.setOnImageAvailableListener(mOnImage, mReaderHandler);
        mVirtualDisplay = mDisplayManager.createVirtualDisplay(mName,
            width, height, DPI, mReader.getSurface(),
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        if (mVirtualDisplay == null) {
          throw new IllegalStateException("createVirtualDisplay returned null");
        }
        mWidth = width;
        mHeight = height;
        showPresentation();
        WebDiagnostics.log("Webview surface host " + mName
            + ": display " + width + "x" + height);
        return true;
      }
      // Grow: swap to a fresh reader on the SAME display; the old reader is closed
      // on the reader thread.
      final ImageReader oldReader = mReader;
      ImageReader fresh = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      fresh.setOnImageAvailableListener(mOnImage, mReaderHandler);
      // Resize before pointing the display at the fresh reader, so that its surface matches the
      // new size. A failure closes the fresh reader, which nothing else holds.
      try {
        mVirtualDisplay.resize(width, height, DPI);
        mVirtualDisplay.setSurface(fresh.getSurface());
      } catch (Throwable t) {
        fresh.close();
        throw t;
      }
      mReader = fresh;
      mWidth = width;
      mHeight = height;
      mReaderHandler.post(new Runnable() {
        public void run() {
          try {
            oldReader.close();
          } catch (Throwable ignore) {}
        }
      });
      WebDiagnostics.log("Webview surface host " + mName
          + ": display grown to " + width + "x" + height
          + " (" + mLiveSlots + " live slot(s))");
      return true;
    } catch (Throwable t) {
      WebDiagnostics.log("Webview surface host " + mName + ": display failure: " + t);
      if (mVirtualDisplay == null && mReader != null) {
        // The display never came up, so its reader is closed rather than left for the next
        // attempt to overwrite.
        mReader.close();
        mReader = null;
      }
      return false;
    }
  }

  /**
   * The reader's frame path (reader thread): hands each frame's buffer to every slot
   * that has a sink.
   */
  private final ImageReader.OnImageAvailableListener mOnImage =
      new ImageReader.OnImageAvailableListener() {
        public void onImageAvailable(ImageReader reader) {
          Image frame = null;
          try {
            // acquireLatestImage drops any older queued frames, so a slow sink skips frames rather
            // than falling behind.
            frame = reader.acquireLatestImage();
          } catch (Throwable ignore) {}
          if (frame == null) {
            return;
          }
          try {
            mFrames++;
            // Read the array reference once; acquire and release replace the whole array under the
            // lock instead of mutating it, so this thread iterates a stable copy without locking.
            Slot[] slots = mSlotsSnapshot;
            // Skip the buffer access when no slot has a sink.
            boolean anySink = false;
            for (Slot slot : slots) {
              if (slot.sink != null) {
                anySink = true;
                break;
              }
            }
            if (!anySink) {
              return;
            }
            // RGBA_8888 has a single plane. The row stride can exceed width * pixelStride, so
            // sinks must step rows by rowStride rather than by the width.
            Image.Plane plane = frame.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            for (Slot slot : slots) {
              FrameSink sink = slot.sink;
              if (sink == null) {
                continue;
              }
              try {
                sink.onFrame(buffer, rowStride, pixelStride, slot);
              } catch (Throwable t) {
                Log.w(TAG, "Webview surface host: frame sink failure: " + t);
              }
            }
          } finally {
            // Every acquired image must be closed, including on the no-sink early return; the
            // reader holds only 2 images, and once both are held it stops delivering frames.
            try {
              frame.close();
            } catch (Throwable ignore) {}
          }
        }
      };

  // == TEARDOWN ===========================================================

  /** Closes the whole window: every slot dies, display and thread follow. */
  public void release() {
    if (mReleased) {
      return;
    }
    // Set first, so a second call and any acquire or ensureSurface made afterwards return at once.
    mReleased = true;
    cancelGrace();
    if (this == sShared) {
      sShared = null;
    }
    if (mLifecycleCallbacks != null) {
      try {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
      } catch (Throwable ignore) {}
      mLifecycleCallbacks = null;
    }
    // Sever every sink synchronously so frames racing the teardown dispatch to
    // nothing.
    synchronized (mSlotsLock) {
      for (Slot slot : mSlots) {
        slot.sink = null;
      }
      mSlotsSnapshot = new Slot[0];
    }
    try {
      if (mContainer != null) {
        mContainer.removeAllViews();
      }
    } catch (Throwable ignore) {}
    // The views and Presentation go before the display they render onto.
    try {
      if (mPresentation != null && mPresentation.isShowing()) {
        mPresentation.dismiss();
      }
    } catch (Throwable ignore) {}
    mPresentation = null;
    mContainer = null;
    try {
      if (mVirtualDisplay != null) {
        mVirtualDisplay.release();
      }
    } catch (Throwable ignore) {}
    mVirtualDisplay = null;
    final ImageReader reader = mReader;
    mReader = null;
    final HandlerThread thread = mReaderThread;
    mReaderThread = null;
    // Close the reader on ITS thread, after any in-flight dispatch, then quit.
    if (mReaderHandler != null && thread != null) {
      mReaderHandler.post(new Runnable() {
        public void run() {
          try {
            if (reader != null) {
              reader.close();
            }
          } catch (Throwable ignore) {}
          thread.quit();
        }
      });
    } else if (reader != null) {
      try {
        reader.close();
      } catch (Throwable ignore) {}
    }
    mReaderHandler = null;
    WebDiagnostics.log("Webview surface host " + mName
        + ": released after " + mFrames + " frames");
  }

  // == TELEMETRY ==========================================================

  public boolean isReleased() {
    return mReleased;
  }

  /** One-line status. */
  public String describe() {
    return mName + " " + mWidth + "x" + mHeight
        + ", " + mLiveSlots + " live slot(s)";
  }

  public long frames() {
    return mFrames;
  }

  public String name() {
    return mName;
  }
}
