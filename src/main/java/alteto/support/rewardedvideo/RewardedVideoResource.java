/*
 * Runs one rewarded video ad. A player is prepared from a source and then shown in a fullscreen
 * Dialog, where a TextureView draws the frames. Around it sit a countdown label, a close button
 * that is revealed on request, and an optional companion. The companion is laid out beside or
 * under the video, or held back as an end card until playback completes. The constructor creates
 * the player, registers activity lifecycle callbacks and starts a 250 ms progress loop on a
 * main-looper Handler. loadVideo stores the configuration and prepares asynchronously, and
 * readiness gates both show() and play(). updatePlaybackState is the one place that reconciles the
 * requested play, background state, readiness, completion and presentation with the player.
 * close() tears down the views and reports onClose, and destroy() releases the player, surface,
 * texture and bitmap and ends the loop.
 */
package alteto.support.rewardedvideo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import alteto.support.resource.Resource;
import alteto.support.video.VideoPlayer;
import alteto.support.video.VideoPlayerFactory;

import java.util.HashMap;

/**
 * Rewarded video resource implementation.
 * Manages video playback, fullscreen presentation, companion, close button
 * and layout management.
 *
 * The companion is either displayed concurrently alongside the video
 * (horizontal or vertical layout) or shown as an end card after completion.
 */
public class RewardedVideoResource extends Resource {

    /**
     * Listener for video playback events.
     * All callbacks are invoked on the main thread.
     */
    public interface Listener {
        /**
         * Called once preparation completes, before playback starts when autoplay or an earlier
         * play() request is pending.
         */
        void onReady();
        /**
         * Times are in seconds, taken from the player's millisecond values divided by 1000, and a
         * report goes out only when one of the four values differs from the previous report.
         */
        void onProgress(boolean playing, boolean complete, double currentTime, double duration);
        /**
         * The code comes from the player, or is 2 when loadVideo itself throws while configuring
         * the player.
         */
        void onError(String message, int code);
        void onWarning(String message);
        /**
         * Fired at most once per load: when a concurrent companion loads while presented, or when
         * the end card is revealed.
         */
        void onCompanionView();
        /**
         * Passes on the URL the companion reported for the click.
         */
        void onCompanionClick(String url);
        /**
         * watchedToCompletion holds mVideoHasCompleted as it was when close() ran. It is true once
         * the completion callback fired or a progress check found the position within
         * COMPLETE_THRESHOLD of the end.
         */
        void onClose(boolean watchedToCompletion);
    }

    /**
     * Seconds between progress checks; scheduleProgressTracker turns it into 0.25 * 1000 = 250 ms.
     */
    private static final double PROGRESS_INTERVAL = 0.25; // Check progress every 250ms
    /**
     * Seconds before the end that already count as complete; with a 30.0 s duration, a position of
     * 29.95 s or later marks completion.
     */
    private static final double COMPLETE_THRESHOLD = 0.05; // Within 50ms to end = complete

    // Pending audio volume for resources that don't exist yet
    private static HashMap<Integer, Double> sPendingVolume = new HashMap<>();

    /**
     * Used for views, resources and the Application, and to match lifecycle callbacks to this
     * activity only.
     */
    private Activity mActivity;
    /**
     * Created eagerly in the constructor and set to null by destroy(), after which the methods
     * that use it are not expected to run.
     */
    private VideoPlayer mVideoPlayer;
    /**
     * Wraps the current SurfaceTexture; replaced and the old one released each time a new texture
     * becomes available.
     */
    private Surface mVideoPlayerSurface;
    /**
     * Texture of the latest presentation, kept past its destroyed callback so that destroy() or
     * the next presentation can release it.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set after the first surface assignment; onActivityResumed reassigns the surface to the
     * player only when this is true.
     */
    private boolean mDidAssignSurface;
    private String mVideoSource;
    private boolean mAutoplay;
    /**
     * The caller's wish to play, seeded by autoplay and changed by play()/pause();
     * updatePlaybackState acts on it only when the other conditions allow.
     */
    private boolean mPlayRequested;
    /**
     * Set on the main thread when preparation completes; show() does nothing and play() only
     * records the request until it is true.
     */
    private boolean mVideoReadyToPlay;
    /**
     * Mirrors whether this class last told the player to play or to pause, so repeated updates
     * don't re-send commands.
     */
    private boolean mVideoPlaying;
    /**
     * Stays true until the next loadVideo, and blocks any further play() from restarting the
     * player.
     */
    private boolean mVideoHasCompleted;
    /**
     * Last position in seconds sampled by checkProgress, used for the remaining-seconds countdown.
     */
    private double mVideoTime;
    private double mLastPosition;
    private Listener mListener;

    /**
     * Every posted block and the progress loop run on the main looper, so player callbacks and
     * timers all touch the state below from one thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Once true, posted prepare and completion blocks return early and the progress loop stops
     * rescheduling.
     */
    private boolean mDestroyed;
    /**
     * Set synchronously in show() and close(), ahead of their posted UI work, so a second call is
     * rejected at once.
     */
    private boolean mIsPresented;

    // Audio volume applied to the video player
    private double mAudioVolume;

    // UI elements
    private Dialog mDialog;
    /**
     * Dialog content: the main layout holder first, then the end-card companion, countdown label
     * and close button, so later children draw on top.
     */
    private FrameLayout mContainerLayout;
    /**
     * Rebuilt by setupLayout with a row or column; made INVISIBLE when the end card is revealed.
     */
    private FrameLayout mMainLayoutHolder;
    /**
     * Holder of the TextureView and last-frame image, recreated on every layout rebuild.
     */
    private FrameLayout mVideoContainer;
    private TextureView mTextureView;
    /**
     * Covers the video with a captured frame after completion, on pause to background and during
     * rebuilds.
     */
    private ImageView mLastFrameImageView;
    private Bitmap mLastFrameBitmap;
    /**
     * Created only when loadVideo received an icon bitmap; otherwise no close button exists.
     */
    private ImageButton mCloseButton;
    private TextView mCountdownLabel;
    private Bitmap mCloseIconBitmap;
    /**
     * Corner 1 to 4 as handled in setCloseButtonPosition; any other value falls back to top right.
     */
    private int mCloseButtonPosition;
    private double mCloseButtonDelay;
    /**
     * True once showCloseButton revealed the button; checkProgress stops the dots animation only
     * after that.
     */
    private boolean mCloseButtonVisible;
    /**
     * Last container size seen; the layout listener rebuilds only when the size differs from
     * these.
     */
    private int mLastContainerWidth;
    private int mLastContainerHeight;

    // Companion state
    private RewardedVideoCompanion mCompanion;
    /**
     * Companion configuration as passed to loadVideo, read when show() creates the companion.
     */
    private String mCompanionUrl;
    private String mCompanionContent;
    private int mCompanionWidth;
    private int mCompanionHeight;
    private boolean mCompanionIsHtml;
    /**
     * Chooses end-card mode: the companion waits hidden over everything until completion instead
     * of sitting next to the video.
     */
    private boolean mCompanionEndCard;
    /**
     * Ensures the end card is revealed only once per load.
     */
    private boolean mEndCardShown;
    /**
     * Guard so onCompanionView fires at most once per load.
     */
    private boolean mCompanionViewNotified;

    // Safe area insets in physical pixels
    private int mSafeTop;
    /**
     * Both insets are refreshed by computeSafeInsets at each show() and stay 0 before API 30.
     */
    private int mSafeBottom;

    // Lifecycle
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    private boolean mShouldPlayWhenResumingFromBackground;
    /**
     * True between onActivityPaused and onActivityResumed of mActivity; forces a pause in
     * updatePlaybackState.
     */
    private boolean mCurrentlyInBackground;

    // Cached progress state for change detection
    private boolean mLastProgressPlaying;
    /**
     * Compared field by field in emitProgress; loadVideo resets them, so a report equal to
     * false/false/0/0 right after loading is dropped.
     */
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;

    // Countdown label loading animation frame counter
    private int mLoadingAnimationFrame;

    /**
     * Sets the pending audio volume for a resource that doesn't exist yet.
     */
    public static void setPendingAudioVolume(int instanceId, double volume) {
        // A later call for the same id overwrites the earlier value; the constructor with that id
        // consumes and removes it.
        sPendingVolume.put(instanceId, volume);
    }

    /**
     * Creates a new RewardedVideoResource.
     *
     * @param instanceId Unique ID for this resource instance
     * @param activity   Android activity context
     */
    public RewardedVideoResource(int instanceId, Activity activity) {
        super(instanceId);
        mActivity = activity;

        // The player exists from construction on, so setAudioVolume and the progress loop can
        // query it before loadVideo.
        mVideoPlayer = VideoPlayerFactory.create(activity);
        mVideoPlayerSurface = null;
        mSurfaceTexture = null;
        mDidAssignSurface = false;
        mVideoSource = null;
        mAutoplay = false;
        mPlayRequested = false;
        mVideoReadyToPlay = false;
        mVideoPlaying = false;
        mVideoHasCompleted = false;
        mVideoTime = 0;
        mLastPosition = -1;
        mListener = null;
        mDestroyed = false;
        mIsPresented = false;

        // Apply pending volume if one was queued before resource creation
        Double pendingVol = sPendingVolume.get(instanceId);
        // A volume queued earlier, such as 0.5, becomes the starting volume; with none queued the
        // player starts at full volume 1.0.
        mAudioVolume = (pendingVol != null) ? pendingVol.doubleValue() : 1.0;
        // Removed so a later instance reusing the same id doesn't pick up a stale volume.
        sPendingVolume.remove(instanceId);

        mDialog = null;
        mContainerLayout = null;
        mMainLayoutHolder = null;
        mVideoContainer = null;
        mTextureView = null;
        mLastFrameImageView = null;
        mLastFrameBitmap = null;
        mCloseButton = null;
        mCountdownLabel = null;
        mCloseIconBitmap = null;
        // Default corner 2 is top right.
        mCloseButtonPosition = 2;
        mCloseButtonDelay = 0;
        mCloseButtonVisible = false;
        mLastContainerWidth = 0;
        mLastContainerHeight = 0;
        mCompanion = null;
        mCompanionUrl = null;
        mCompanionContent = null;
        mCompanionWidth = 0;
        mCompanionHeight = 0;
        mCompanionIsHtml = false;
        mCompanionEndCard = false;
        mEndCardShown = false;
        mCompanionViewNotified = false;
        mSafeTop = 0;
        mSafeBottom = 0;
        mShouldPlayWhenResumingFromBackground = false;
        mCurrentlyInBackground = false;
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0;
        mLastProgressDuration = 0;
        mLoadingAnimationFrame = 0;

        // Registered on the activity's Application; only destroy() unregisters it.
        setupLifecycleCallbacks();
        // The loop starts before any load; checkProgress stays inert on the player until
        // mVideoReadyToPlay is set.
        scheduleProgressTracker();
    }

    // ---- Public Lifecycle ----

    /**
     * Loads a video from the given source.
     * Configures close button, optional companion ad, and listener.
     * Prepares the video player asynchronously.
     */
    public void loadVideo(String videoUrl, boolean autoplay, Bitmap closeIconBitmap,
                          int closeButtonPosition, double closeButtonDelay,
                          String companionUrl, String companionContent,
                          int companionWidth, int companionHeight,
                          boolean companionIsHtml, boolean companionEndCard,
                          Listener listener) {
        // Resets all per-load playback, progress and companion state before configuring the player
        // with the new source.
        mListener = listener;
        mVideoSource = videoUrl;
        mAutoplay = autoplay;
        mCloseIconBitmap = closeIconBitmap;
        mCloseButtonPosition = closeButtonPosition;
        mCloseButtonDelay = closeButtonDelay;
        mCloseButtonVisible = false;
        mCompanionUrl = companionUrl;
        mCompanionContent = companionContent;
        mCompanionWidth = companionWidth;
        mCompanionHeight = companionHeight;
        mCompanionIsHtml = companionIsHtml;
        mCompanionEndCard = companionEndCard;
        mEndCardShown = false;
        mCompanionViewNotified = false;
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0;
        mLastProgressDuration = 0;
        // With autoplay, the prepared callback calls play(), which calls show() since nothing is
        // presented yet, so autoplay also presents the overlay.
        mPlayRequested = autoplay;
        mVideoReadyToPlay = false;
        mVideoPlaying = false;
        mVideoHasCompleted = false;
        mVideoTime = 0;

        // Any exception while setting the source or preparing is reported as onError with code 2
        // instead of propagating.
        try {
            mVideoPlayer.setDataSource(videoUrl);
            // The stored volume is reapplied so a volume set before or between loads carries over.
            mVideoPlayer.setVolume((float) mAudioVolume, (float) mAudioVolume);
            mVideoPlayer.setLooping(false);

            mVideoPlayer.prepareAsync(new VideoPlayer.PrepareListener() {
                @Override
                public void onPrepared() {
                    // Player callbacks are moved onto the main thread, where all other state here
                    // is read and written. A destroy() in between released the player, so the
                    // posted block then does nothing.
                    mHandler.post(() -> {
                        if (mDestroyed) return;
                        // Must be set before play() below, which presents only when the player is
                        // ready.
                        mVideoReadyToPlay = true;

                        if (mListener != null) {
                            mListener.onReady();
                        }

                        // Without a pending play, the duration is reported right away as a paused
                        // position 0, e.g. 30000 ms becomes (false, false, 0, 30.0).
                        if (mPlayRequested) {
                            play();
                        } else {
                            double duration = mVideoPlayer.getDuration() / 1000.0;
                            emitProgress(false, false, 0, duration);
                        }
                    });
                }

                @Override
                public void onError(String message, int what) {
                    mHandler.post(() -> {
                        if (mListener != null) {
                            mListener.onError(message, what);
                        }
                    });
                }
            });

            // The completion block runs on the main thread like the prepare callback and is
            // skipped after destroy().
            mVideoPlayer.setOnCompletionListener(() -> mHandler.post(() -> {
                if (mDestroyed) return;
                // Captured first, while the texture still holds the final frame, so the overlay
                // freezes on it.
                captureLastFrame();
                mVideoHasCompleted = true;
                mVideoPlaying = false;
                double dur = mVideoPlayer.getDuration() / 1000.0;
                // Reports position equal to duration, e.g. 30000 ms gives (false, true, 30.0,
                // 30.0).
                emitProgress(false, true, dur, dur);
                // Reveals the end card only if presented and the companion has loaded; otherwise
                // onCompanionLoaded retries.
                showEndCardIfPossible();
            }));

            mVideoPlayer.setOnErrorListener((message, code) -> mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onError(message, code);
                }
            }));

        } catch (Exception e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError("Error loading video: " + e.getMessage(), 2);
            }
        }
    }

    /** Shows the fullscreen video overlay on the UI thread. */
    public void show() {
        // Does nothing until prepared or while already presented; the flag is set before posting
        // so a repeat call in between also returns.
        if (mIsPresented || !mVideoReadyToPlay) {
            return;
        }
        mIsPresented = true;

        mHandler.post(() -> {
            // Not cancelable, so the back key and outside touches don't dismiss it; only close()
            // ends the presentation.
            mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            // Container layout (black, full screen)
            mContainerLayout = new FrameLayout(mActivity);
            mContainerLayout.setBackgroundColor(Color.BLACK);

            // Holder that the main layout is built into
            mMainLayoutHolder = new FrameLayout(mActivity);
            // The holder fills the container; rebuilt layouts go inside it while the end card and
            // close controls stay siblings above.
            mContainerLayout.addView(mMainLayoutHolder, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Reactive layout: respond to container resizes (orientation changes, system bars)
            mContainerLayout.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                int w = right - left;
                int h = bottom - top;
                // Comparing with the stored size skips layout passes that don't resize, such as
                // those triggered by a rebuild itself.
                if (w != mLastContainerWidth || h != mLastContainerHeight) {
                    mLastContainerWidth = w;
                    mLastContainerHeight = h;
                    // Zero sizes are recorded but never rebuild, since the layout math needs real
                    // dimensions.
                    if (w > 0 && h > 0) {
                        onLayoutNeedsUpdate();
                    }
                }
            });

            // Video TextureView
            mTextureView = new TextureView(mActivity);
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    // The previous texture is kept aside and released only after the player has
                    // moved to the new surface.
                    final SurfaceTexture previousTexture = mSurfaceTexture;
                    mSurfaceTexture = st;
                    if (mVideoPlayerSurface != null) {
                        mVideoPlayerSurface.release();
                    }
                    mVideoPlayerSurface = new Surface(st);
                    // The player is switched to the new surface before the earlier texture is
                    // released below.
                    mVideoPlayer.setSurface(mVideoPlayerSurface);
                    // The texture of an earlier presentation is ours to release, as its destroyed
                    // callback kept it; the player has left it by now.
                    if (previousTexture != null && previousTexture != st) {
                        previousTexture.release();
                    }
                    // Frames will now render, so the overlay is removed and playback is
                    // re-evaluated.
                    mDidAssignSurface = true;
                    hideLastFrameOverlay();
                    updatePlaybackState();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                    // Any size change of the texture recomputes the aspect-fit size.
                    updateVideoLayoutParams();
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // The SurfaceTexture is released via mSurfaceTexture in destroy(), or when the
                    // next presentation's texture replaces it.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });

            // Last frame ImageView (hidden initially)
            mLastFrameImageView = new ImageView(mActivity);
            mLastFrameImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Stays GONE until captureLastFrame shows a bitmap.
            mLastFrameImageView.setVisibility(View.GONE);

            // Capture insets and create the companion
            computeSafeInsets();
            // Leaves mCompanion null when there is no URL or content or no positive size.
            createCompanion();

            // End-card companion stays hidden over the container until the video completes
            if (mCompanionEndCard && mCompanion != null) {
                // Kept INVISIBLE until showEndCardIfPossible reveals it; the top and bottom
                // margins keep it inside the system bar insets.
                mCompanion.setVisibility(View.INVISIBLE);
                mCompanion.setMaxSize(0, 0);
                ViewGroup.MarginLayoutParams endCardParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                endCardParams.setMargins(0, mSafeTop, 0, mSafeBottom);
                // Added after the holder, so the revealed end card draws over the video area.
                mContainerLayout.addView(mCompanion, endCardParams);
            }

            // Setup close button and countdown (always present, manages its own state)
            setupCloseButton();

            // Set content view and show
            mDialog.setContentView(mContainerLayout);

            Window window = mDialog.getWindow();
            if (window != null) {
                // Sets the dialog window's enter and exit animation.
                window.setWindowAnimations(android.R.style.Animation_InputMethod);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                // Allow content to extend into the cutout region
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28, the window may draw into short-edge display cutouts.
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(params);
                }
            }

            // After show() the container gets measured; the posted block below runs with its real
            // size.
            mDialog.show();

            // Setup layout after container has been measured so we have real dimensions
            mContainerLayout.post(() -> {
                // Storing the measured size first keeps the layout listener from rebuilding a
                // second time for the same size.
                mLastContainerWidth = mContainerLayout.getWidth();
                mLastContainerHeight = mContainerLayout.getHeight();
                setupLayout();
            });
        });
    }

    /** Hides the fullscreen overlay and fires {@code onClose(mVideoHasCompleted)}. */
    public void close() {
        // Closing twice, or before presenting, does nothing.
        if (!mIsPresented) return;

        mIsPresented = false;

        // Read before posting so onClose reports completion as it stood when close() was called.
        final boolean watchedToCompletion = mVideoHasCompleted;
        final Listener listener = mListener;

        // Pause video
        if (mVideoPlaying) {
            // Paused synchronously; with mIsPresented false, updatePlaybackState won't start the
            // player again.
            mVideoPlayer.pause();
            mVideoPlaying = false;
        }

        // View teardown and the onClose callback are posted, so they run after any UI work show()
        // already posted.
        mHandler.post(() -> {
            // Dismiss dialog
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            // Destroy companion
            if (mCompanion != null) {
                // Only the concurrent or end-card companion of this presentation is destroyed; the
                // next show() creates a new one.
                mCompanion.destroy();
                mCompanion = null;
            }

            // Clear UI references; the next presentation builds a hidden close button
            mCloseButton = null;
            mCloseButtonVisible = false;
            mCountdownLabel = null;
            mContainerLayout = null;
            mMainLayoutHolder = null;
            mVideoContainer = null;
            mTextureView = null;
            mLastFrameImageView = null;

            if (listener != null) {
                // Uses the listener captured at call time, so onClose still fires when destroy()
                // clears mListener right after.
                listener.onClose(watchedToCompletion);
            }
        });
    }

    /** Releases all resources (player, surface, bitmaps, lifecycle callbacks). */
    public void destroy() {
        // Only the first call does anything.
        if (mDestroyed) return;
        mDestroyed = true;

        if (mIsPresented) {
            // close() posts onClose with the listener captured now, before mListener is cleared
            // below.
            close();
        }

        // Unregister lifecycle callbacks
        if (mActivity != null && mLifecycleCallbacks != null) {
            // Stops pause and resume handling for this instance.
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            mLifecycleCallbacks = null;
        }

        // Remove from instance manager
        Resource.removeInstance(mResourceId);

        // Release video player
        if (mVideoPlayer != null) {
            // stop() only when the player is known to be playing, then release() either way.
            if (mVideoPlaying) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;
        }

        // Release surface
        if (mVideoPlayerSurface != null) {
            // The Surface is released after the player has been released.
            mVideoPlayerSurface.release();
            mVideoPlayerSurface = null;
        }

        // Release surface texture
        if (mSurfaceTexture != null) {
            // Releases the texture kept past its destroyed callback.
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        // Clear bitmaps
        if (mLastFrameBitmap != null) {
            // Recycled since the overlay view is dropped or about to be dismissed.
            mLastFrameBitmap.recycle();
            mLastFrameBitmap = null;
        }

        // Blocks later callbacks, except the onClose already captured by close().
        mListener = null;
    }

    /** Sets the audio volume applied to the video player. */
    public void setAudioVolume(double volume) {
        // Stored so the next loadVideo applies it as well; after destroy() only the stored value
        // changes.
        mAudioVolume = volume;
        if (mVideoPlayer != null) {
            mVideoPlayer.setVolume((float) volume, (float) volume);
        }
    }

    /** Starts or resumes video playback. */
    public void play() {
        // Before readiness this only records the request, which onPrepared acts on; when ready but
        // not presented it presents, and playback then starts from the next updatePlaybackState,
        // run by the surface callback or the progress loop.
        mPlayRequested = true;
        if (!mIsPresented && mVideoReadyToPlay) {
            show();
            return;
        }
        updatePlaybackState();
    }

    /** Pauses video playback. */
    public void pause() {
        // Clearing the request pauses the player right away if it is playing.
        mPlayRequested = false;
        updatePlaybackState();
    }

    /**
     * Shows the close button and hides the countdown label.
     */
    public void showCloseButton() {
        // Posted to the main thread; hides the countdown even when no icon was given and no close
        // button exists.
        mHandler.post(() -> {
            if (mCountdownLabel != null) {
                mCountdownLabel.setVisibility(View.GONE);
            }
            if (mCloseButton != null && !mCloseButtonVisible) {
                mCloseButtonVisible = true;
                mCloseButton.setVisibility(View.VISIBLE);
            }
        });
    }

    // ---- Private: Layout ----

    private void setupLayout() {
        // The holder is null when not presented, e.g. after close().
        if (mMainLayoutHolder == null) return;

        boolean hasCompanion = hasConcurrentCompanion();

        // Companion width over height, e.g. 300 x 250 gives 1.2; 0 when there is no concurrent
        // companion or no size.
        float companionAspect = (hasCompanion && mCompanionWidth > 0 && mCompanionHeight > 0) ?
                (float) mCompanionWidth / mCompanionHeight : 0f;

        int orientation = mActivity.getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        int containerW = mContainerLayout.getWidth();
        int containerH = mContainerLayout.getHeight();

        // Side-by-side in landscape when the companion is tall, or too tall to stack under the video
        boolean shouldUseHorizontal = false;
        // Side by side only in landscape: a 0.5 aspect goes horizontal at once; for 1.2 in a 2000
        // x 1000 container, 2000 / 1.2 = 1667 exceeds 500, so also horizontal.
        if (isLandscape && companionAspect > 0) {
            if (companionAspect < 1.0f) {
                shouldUseHorizontal = true;
            } else if (containerW > 0 && containerH > 0) {
                shouldUseHorizontal = containerW / companionAspect > containerH * 0.5f;
            }
        }

        // Set max size on companion so it knows its constraints before layout
        if (hasCompanion && containerW > 0 && containerH > 0 && companionAspect > 0) {
            // Estimate video intrinsic aspect from the VideoPlayer (available after prepareAsync)
            float videoAspect = 16f / 9f;
            // The player's frame size is known only after preparation; until then 16:9 is assumed.
            int videoWidth  = (mVideoPlayer != null) ? mVideoPlayer.getVideoWidth()  : 0;
            int videoHeight = (mVideoPlayer != null) ? mVideoPlayer.getVideoHeight() : 0;
            if (videoWidth > 0 && videoHeight > 0) {
                videoAspect = (float) videoWidth / videoHeight;
            }

            // 0 means no limit; at most one of the two limits is set.
            int maxW = 0, maxH = 0;
            if (shouldUseHorizontal) {
                // Side by side: limit the companion width when the video doesn't fit next to it
                float companionW    = companionAspect * containerH;
                float videoTargetW  = containerH * videoAspect;
                // E.g. 2000 x 1000 with aspect 1.2: companion 1200 wide, 16:9 video wants 1778,
                // more than 800 left, so maxW = max(222, 800) = 800.
                if (videoTargetW > containerW - companionW) {
                    float minCompanionW = containerW * 0.4f;
                    if (companionW > minCompanionW) {
                        maxW = (int) Math.max(containerW - videoTargetW, minCompanionW);
                    }
                }
            } else {
                // Stacked: limit the companion height when the video doesn't fit above it
                float companionH    = containerW / companionAspect;
                float videoTargetH  = containerW / videoAspect;
                // E.g. 1000 x 1200 with aspect 1.2: companion 833 high, 16:9 video wants 562, more
                // than 367 left, so maxH = max(367, 480) = 480.
                if (videoTargetH > containerH - companionH) {
                    float minCompanionH = containerH * 0.4f;
                    if (companionH > minCompanionH) {
                        maxH = (int) Math.max(containerH - videoTargetH, minCompanionH);
                    }
                }
            }
            // Gives the companion its limits before it is added to the new row or column.
            mCompanion.setMaxSize(maxW, maxH);
        }

        // Drops the previous row or column; the reused views are detached again before re-adding.
        mMainLayoutHolder.removeAllViews();

        if (shouldUseHorizontal) {
            setupHorizontalLayout();
        } else {
            // Portrait, no concurrent companion or a wide one that fits underneath all end here.
            setupVerticalLayout();
        }

        // Update video layout params after layout
        mMainLayoutHolder.post(this::updateVideoLayoutParams);
    }

    /**
     * Vertical layout: column of [video + companion] stacked vertically.
     */
    private void setupVerticalLayout() {
        LinearLayout column = new LinearLayout(mActivity);
        column.setOrientation(LinearLayout.VERTICAL);

        mVideoContainer = createVideoContainer();
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Height 0 with weight 1 gives the video all height the wrapped companion leaves.
        column.addView(mVideoContainer, videoParams);

        if (hasConcurrentCompanion()) {
            // A view can have only one parent, so the companion is taken out of the old layout
            // first.
            detachViewFromParent(mCompanion);
            LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            companionParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Centered horizontally below the video.
            column.addView(mCompanion, companionParams);
        }

        mMainLayoutHolder.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Horizontal layout: row of [video (left) | companion (right)].
     */
    private void setupHorizontalLayout() {
        LinearLayout row = new LinearLayout(mActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        mVideoContainer = createVideoContainer();
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        // Width 0 with weight 1 gives the video all width the wrapped companion leaves.
        row.addView(mVideoContainer, videoParams);

        if (hasConcurrentCompanion()) {
            detachViewFromParent(mCompanion);
            LinearLayout.LayoutParams companionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            companionParams.gravity = Gravity.CENTER_VERTICAL;
            // Centered vertically to the right of the video.
            row.addView(mCompanion, companionParams);
        }

        mMainLayoutHolder.addView(row, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private FrameLayout createVideoContainer() {
        FrameLayout container = new FrameLayout(mActivity);

        // Both views are reused across rebuilds and must leave the previous container first.
        detachViewFromParent(mTextureView);
        detachViewFromParent(mLastFrameImageView);

        FrameLayout.LayoutParams texParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        texParams.gravity = Gravity.CENTER;
        // Fills the container for now; updateVideoLayoutParams replaces this with the fitted size.
        container.addView(mTextureView, texParams);

        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        imgParams.gravity = Gravity.CENTER;
        // Added after the texture, so the last-frame image covers it when visible.
        container.addView(mLastFrameImageView, imgParams);

        return container;
    }

    private void updateVideoLayoutParams() {
        if (mTextureView == null || mVideoContainer == null) return;

        int containerW = mVideoContainer.getWidth();
        int containerH = mVideoContainer.getHeight();
        // Before measurement the size is 0; the call posted by setupLayout runs after layout.
        if (containerW == 0 || containerH == 0) return;

        int videoW = mVideoPlayer.getVideoWidth();
        int videoH = mVideoPlayer.getVideoHeight();
        // Falls back to 16:9 when the player has no frame size yet.
        float videoAspect = (videoW > 0 && videoH > 0) ?
                (float) videoW / videoH : 16f / 9f;
        float containerAspect = (float) containerW / containerH;

        int targetW, targetH;
        // Aspect fit: in 1000 x 1000, a 16:9 video becomes 1000 x 562; in 2000 x 900 it becomes
        // 1600 x 900.
        if (videoAspect > containerAspect) {
            targetW = containerW;
            targetH = (int) (containerW / videoAspect);
        } else {
            targetH = containerH;
            targetW = (int) (containerH * videoAspect);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetW, targetH);
        params.gravity = Gravity.CENTER;
        mTextureView.setLayoutParams(params);

        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(targetW, targetH);
        imgParams.gravity = Gravity.CENTER;
        // Same size and gravity as the texture, so the overlay covers exactly the video area.
        mLastFrameImageView.setLayoutParams(imgParams);
    }

    private void detachViewFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    // ---- Private: Companion ----

    private boolean hasConcurrentCompanion() {
        // An end-card companion lives in the container, never in the main layout.
        return mCompanion != null && !mCompanionEndCard;
    }

    private void createCompanion() {
        // Only attempt to create if we have a URL or inline content
        if ((mCompanionUrl == null || mCompanionUrl.isEmpty()) &&
            (mCompanionContent == null || mCompanionContent.isEmpty())) {
            return;
        }

        // Skip if no companion dimensions are known
        if (mCompanionWidth <= 0 || mCompanionHeight <= 0) {
            // Without a positive size the aspect math in setupLayout can't be done, so no
            // companion is created.
            return;
        }

        mCompanion = new RewardedVideoCompanion(
                mActivity, mCompanionUrl, mCompanionContent,
                mCompanionWidth, mCompanionHeight, mCompanionIsHtml);
        mCompanion.setListener(new RewardedVideoCompanion.Listener() {
            @Override
            public void onCompanionLoaded() {
                // Loading may finish before or after completion; both paths call
                // showEndCardIfPossible, so the later one reveals it.
                if (mCompanionEndCard) {
                    showEndCardIfPossible();
                } else if (mIsPresented) {
                    // A concurrent companion counts as viewed once it loads while presented.
                    notifyCompanionView();
                }
            }

            @Override
            public void onCompanionFailed(String error) {
                // Drop the failed companion and rebuild the layout without it
                if (mCompanion != null) {
                    // Detached, then destroyed; a concurrent companion's space is reclaimed by
                    // rebuilding while presented.
                    detachViewFromParent(mCompanion);
                    mCompanion.destroy();
                    mCompanion = null;
                }
                if (!mCompanionEndCard && mIsPresented && mMainLayoutHolder != null) {
                    onLayoutNeedsUpdate();
                }
            }

            @Override
            public void onCompanionClick(String url) {
                if (mListener != null) {
                    mListener.onCompanionClick(url);
                }
            }
        });
        // Loading starts right away; the callbacks above run when it finishes or fails.
        mCompanion.loadCompanion();
    }

    private void notifyCompanionView() {
        if (mCompanionViewNotified) return;
        // Set before the callback, so the flag holds even without a listener.
        mCompanionViewNotified = true;
        if (mListener != null) {
            mListener.onCompanionView();
        }
    }

    private void showEndCardIfPossible() {
        // Each requirement must hold, e.g. completion before the companion loaded returns here,
        // and the later onCompanionLoaded call succeeds.
        if (!mCompanionEndCard || mEndCardShown || !mIsPresented ||
            !mVideoHasCompleted || mCompanion == null || !mCompanion.isLoaded() ||
            mMainLayoutHolder == null) {
            return;
        }
        mEndCardShown = true;
        // Hides the video and last frame; the countdown label and close button above stay visible.
        mMainLayoutHolder.setVisibility(View.INVISIBLE);
        mCompanion.setVisibility(View.VISIBLE);
        notifyCompanionView();
    }

    // ---- Private: Close Button ----

    /**
     * Creates and adds the countdown label and close button to mContainerLayout.
     * The countdown label is shown immediately; the close button stays hidden
     * until showCloseButton().
     */
    private void setupCloseButton() {
        // 44 dp square controls, 20 dp from the screen edges.
        int buttonSize = dpToPx(44);
        int padding = dpToPx(20);
        // Add safe area physical-pixel insets so the button stays on-screen
        int safePaddingTop = mSafeTop;
        int safePaddingBottom = mSafeBottom;

        // Countdown label — shown immediately
        mCountdownLabel = new TextView(mActivity);
        mCountdownLabel.setTextColor(Color.WHITE);
        mCountdownLabel.setTextSize(16);
        mCountdownLabel.setGravity(Gravity.CENTER);
        // Half-transparent black behind the white digits.
        mCountdownLabel.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mCountdownLabel.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // Label and button share the corner, so the button appears where the countdown was.
        setCloseButtonPosition(labelParams, padding, safePaddingTop, safePaddingBottom);
        mContainerLayout.addView(mCountdownLabel, labelParams);

        // Close button — hidden until showCloseButton()
        if (mCloseIconBitmap != null) {
            mCloseButton = new ImageButton(mActivity);
            mCloseButton.setImageBitmap(mCloseIconBitmap);
            mCloseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mCloseButton.setBackgroundColor(Color.TRANSPARENT);
            int iconPadding = dpToPx(8);
            mCloseButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            // GONE until showCloseButton; the presentation can then be closed only by calling
            // close().
            mCloseButton.setVisibility(View.GONE);

            // A click runs close(), which fires onClose.
            mCloseButton.setOnClickListener(v -> close());

            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            setCloseButtonPosition(btnParams, padding, safePaddingTop, safePaddingBottom);
            mContainerLayout.addView(mCloseButton, btnParams);
        }
    }

    /** Converts density-independent pixels to physical pixels. */
    private int dpToPx(int dp) {
        // E.g. 44 dp at density 2.75 is 121 px.
        return Math.round(dp * mActivity.getResources().getDisplayMetrics().density);
    }

    /**
     * Captures system bar insets in physical pixels (API 30+).
     */
    private void computeSafeInsets() {
        // Reset first, so devices below API 30 or missing insets use 0.
        mSafeTop = 0;
        mSafeBottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets rootInsets =
                    mActivity.getWindow().getDecorView().getRootWindowInsets();
            if (rootInsets != null) {
                mSafeTop = rootInsets.getInsets(
                        WindowInsets.Type.systemBars()).top;
                mSafeBottom = rootInsets.getInsets(
                        WindowInsets.Type.systemBars()).bottom;
            }
        }
    }

    /**
     * Positions a close-button/label LayoutParams in the configured corner
     * using gravity and margins that include the safe-area insets.
     */
    private void setCloseButtonPosition(FrameLayout.LayoutParams params,
                                         int padding, int safePaddingTop, int safePaddingBottom) {
        // Corners add the top inset at the top and the bottom inset at the bottom; the default
        // case matches case 2.
        switch (mCloseButtonPosition) {
            case 1: // top_left
                params.gravity = Gravity.TOP | Gravity.START;
                params.setMargins(padding, padding + safePaddingTop, 0, 0);
                break;
            case 2: // top_right (default)
                params.gravity = Gravity.TOP | Gravity.END;
                params.setMargins(0, padding + safePaddingTop, padding, 0);
                break;
            case 3: // bottom_right
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.setMargins(0, 0, padding, padding + safePaddingBottom);
                break;
            case 4: // bottom_left
                params.gravity = Gravity.BOTTOM | Gravity.START;
                params.setMargins(padding, 0, 0, padding + safePaddingBottom);
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.END;
                params.setMargins(0, padding + safePaddingTop, padding, 0);
                break;
        }
    }

    // ---- Private: Playback State ----

    private void updatePlaybackState() {
        // Don't play when asked to, or if we're not in the foreground
        boolean shouldPlay = mPlayRequested && !mCurrentlyInBackground;
        // Starts only when requested, in the foreground, not already playing, prepared, not
        // completed and presented.
        if (shouldPlay && !mVideoPlaying && mVideoReadyToPlay && !mVideoHasCompleted && mIsPresented) {
            mVideoPlayer.play();
            mVideoPlaying = true;
            emitCurrentProgress();
        } else if (!shouldPlay && mVideoPlaying) {
            mVideoPlayer.pause();
            mVideoPlaying = false;
            emitCurrentProgress();
        }
    }

    private void captureLastFrame() {
        if (mTextureView != null && mTextureView.isAvailable()) {
            // Copies the frame currently shown by the texture.
            Bitmap bitmap = mTextureView.getBitmap();
            if (bitmap != null) {
                if (mLastFrameBitmap != null) {
                    // The old bitmap is recycled only when a new one replaces it; a failed capture
                    // keeps the earlier one.
                    mLastFrameBitmap.recycle();
                }
                mLastFrameBitmap = bitmap;
            }
        }
        // Shows whichever bitmap is held, even one from an earlier capture.
        if (mLastFrameBitmap != null && mLastFrameImageView != null) {
            mLastFrameImageView.setImageBitmap(mLastFrameBitmap);
            mLastFrameImageView.setVisibility(View.VISIBLE);
            if (mTextureView != null) {
                // INVISIBLE, not GONE, so the texture view keeps its place in the layout.
                mTextureView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ---- Private: Layout Update ----

    /** Rebuilds the video/companion layout; call after orientation change or layout invalidation. */
    private void onLayoutNeedsUpdate() {
        // Capturing first lets the overlay show the frame during the rebuild, until
        // hideLastFrameOverlay runs again.
        captureLastFrame();
        detachViewFromParent(mTextureView);
        detachViewFromParent(mLastFrameImageView);
        // An end-card companion stays in the container and isn't touched.
        if (hasConcurrentCompanion()) {
            detachViewFromParent(mCompanion);
        }
        setupLayout();
    }

    // ---- Private: Progress Tracking ----

    private void scheduleProgressTracker() {
        // 0.25 s gives 250 ms.
        int intervalMs = (int) Math.round(PROGRESS_INTERVAL * 1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After destroy() the runnable is not reposted, which ends the loop.
                if (!mDestroyed) {
                    checkProgress();
                    mHandler.postDelayed(this, intervalMs);
                }
            }
        }, intervalMs);
    }

    private void checkProgress() {
        // Running this each tick also starts playback once presentation and readiness allow it.
        updatePlaybackState();

        // Polls while playing or not yet complete; after completion and pause, no more progress is
        // reported.
        if (mVideoReadyToPlay && (mVideoPlaying || !mVideoHasCompleted) && mListener != null) {
            double pos = mVideoPlayer.getCurrentPosition() / 1000.0;
            double dur = mVideoPlayer.getDuration() / 1000.0;

            mVideoTime = pos;

            // E.g. duration 30.0 and position 29.96 count as complete before the completion
            // callback arrives.
            if (!mVideoHasCompleted && pos >= dur - COMPLETE_THRESHOLD) {
                mVideoHasCompleted = true;
            }

            // Uses the player's own playing state rather than mVideoPlaying.
            emitProgress(mVideoPlayer.isPlaying(), mVideoHasCompleted, pos, dur);
        }

        // Update countdown label / loading animation
        if (mCountdownLabel != null && mCountdownLabel.getVisibility() == View.VISIBLE) {
            // After completion and until the close button shows, the label cycles through four
            // frames, one per tick, so a full cycle takes one second.
            if (mVideoHasCompleted && !mCloseButtonVisible) {
                // Show pulsing dots animation in label
                String[] frames = {"", "\u2022", "\u2022\u2022", "\u2022\u2022\u2022"};
                mCountdownLabel.setText(frames[mLoadingAnimationFrame % 4]);
                mLoadingAnimationFrame++;
                return;
            }

            // Show remaining seconds
            double duration = mVideoPlayer.getDuration() / 1000.0;
            if (duration > 0) {
                // E.g. duration 30.0 and time 12.3 give ceil(17.7) = 18.
                int remaining = (int) Math.ceil(duration - mVideoTime);
                // Clamped so a position past the reported duration shows 0.
                if (remaining < 0) remaining = 0;
                mCountdownLabel.setText(String.valueOf(remaining));
            }
        }
    }

    private void emitCurrentProgress() {
        double pos = mVideoPlayer.getCurrentPosition() / 1000.0;
        double dur = mVideoPlayer.getDuration() / 1000.0;
        // Reports the flag this class tracks, right after changing it, rather than asking the
        // player.
        emitProgress(mVideoPlaying, mVideoHasCompleted, pos, dur);
    }

    private void emitProgress(boolean playing, boolean complete, double position, double duration) {
        // Exact comparisons: while playing, the position changes every tick, so a report goes out
        // each 250 ms; while paused, repeated reports are dropped.
        if (mLastProgressPlaying != playing ||
                mLastProgressComplete != complete ||
                mLastProgressPosition != position ||
                mLastProgressDuration != duration) {

            mLastProgressPlaying = playing;
            mLastProgressComplete = complete;
            mLastProgressPosition = position;
            mLastProgressDuration = duration;

            if (mListener != null) {
                mListener.onProgress(playing, complete, position, duration);
            }
        }
    }

    private void hideLastFrameOverlay() {
        // Removes the frozen frame and shows the live texture again.
        if (mLastFrameImageView != null) {
            mLastFrameImageView.setVisibility(View.GONE);
        }
        if (mTextureView != null) {
            mTextureView.setVisibility(View.VISIBLE);
        }
    }

    // ---- Private: Lifecycle ----

    private void setupLifecycleCallbacks() {
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
                // Callbacks arrive for every activity in the app; only mActivity is handled.
                if (activity == mActivity) {
                    mCurrentlyInBackground = true;
                    // The frame is captured before pausing, so the overlay covers the video while
                    // in the background.
                    captureLastFrame();
                    updatePlaybackState();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == mActivity) {
                    mCurrentlyInBackground = false;
                    // Hands the surface back to the player on return, only once one was ever
                    // assigned.
                    if (mVideoPlayerSurface != null && mVideoPlayer != null && mDidAssignSurface) {
                        mVideoPlayer.setSurface(mVideoPlayerSurface);
                    }
                    // A completed video keeps its last frame on screen.
                    if (!mVideoHasCompleted) {
                        hideLastFrameOverlay();
                    }
                    updatePlaybackState();
                }
            }
        };

        // Unregistered only in destroy().
        mActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }
}
