/*
 * Each static entry point looks up the rewarded video resource registered under the given id and
 * hands the call to it. When no resource exists, load creates one, setAudioVolume parks the volume
 * for it, destroy reports the miss, and the other calls do nothing. load adapts the native
 * callbacks, any of which may be null, into one RewardedVideoResource.Listener. setupCloseIcon
 * keeps a decoded bitmap in a static field that each later load passes to its resource, so it has
 * to run before the load that should use it.
 */
package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.rewardedvideo.RewardedVideoResource;

/**
 * Rewarded videos by resource id, as native code drives them through bind_RewardedVideo. Runs on
 * the UI thread.
 */
public class RewardedVideo {
    /** The close button's icon for later loads, set by setupCloseIcon. */
    private static Bitmap sCloseIcon = null;

    /**
     * Loads into the resource already registered for the id, or into a new one bound to the host
     * activity, so a second load for the same id reuses the first resource; later calls find the
     * new one by id.
     */
    public static void load(
            final int resource_id,
            final String url,
            final boolean autoplay,
            final int periodClose,
            final double showCloseButtonAfterSeconds,
            final String companionUrl,
            final String companionHtml,
            final int companionWidth,
            final int companionHeight,
            final boolean companionIsHtml,
            final boolean companionEndCard,
            final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress,
            final Support.Func0<Void> onReady,
            final Support.Func1<Boolean, Void> onClose,
            final Support.Func1<String, Void> onWarning,
            final Support.Func2<String, Integer, Void> onError,
            final Support.Func1<String, Void> onCompanionClick,
            final Support.Func0<Void> onCompanionView) {
        // A null lookup means no resource yet; the cast assumes that whatever is registered under
        // this id is a rewarded video.
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource == null) {
            // The Unity host's current activity is cast because the resource needs an Activity to
            // present in.
            resource = new RewardedVideoResource(resource_id, (Activity) Support.getContext());
        }

        // The icon is passed as it stands now: a later setupCloseIcon replaces the field but not
        // the value already handed over. A null icon means none was set.
        resource.loadVideo(url, autoplay, sCloseIcon, periodClose, showCloseButtonAfterSeconds,
                companionUrl, companionHtml, companionWidth, companionHeight, companionIsHtml, companionEndCard,
                new RewardedVideoResource.Listener() {
                    // Each listener method forwards only when its native callback was given; the
                    // test's load for id 7 passes every callback as null.
                    @Override
                    public void onReady() {
                        if (onReady != null) onReady.run();
                    }

                    @Override
                    public void onProgress(boolean playing, boolean complete, double currentTime, double duration) {
                        if (onProgress != null) onProgress.run(playing, complete, currentTime, duration);
                    }

                    @Override
                    public void onError(String message, int code) {
                        if (onError != null) onError.run(message, code);
                    }

                    @Override
                    public void onWarning(String message) {
                        if (onWarning != null) onWarning.run(message);
                    }

                    @Override
                    public void onCompanionView() {
                        if (onCompanionView != null) onCompanionView.run();
                    }

                    @Override
                    public void onCompanionClick(String url) {
                        if (onCompanionClick != null) onCompanionClick.run(url);
                    }

                    @Override
                    public void onClose(boolean watchedToCompletion) {
                        // Native code sees the flag as 0 or 1: the tests get 0 for a close before
                        // the end and 1 after the video completed.
                        if (onClose != null) onClose.run(watchedToCompletion);
                    }
                });
    }

    /**
     * Like pause, show, close and showCloseButton, this ignores an id with no resource, so a call
     * after destroy is harmless.
     */
    public static void play(int resource_id) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.play();
        }
    }

    public static void pause(int resource_id) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.pause();
        }
    }

    public static void show(int resource_id) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.show();
        }
    }

    public static void close(int resource_id) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.close();
        }
    }

    public static void showCloseButton(int resource_id) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.showCloseButton();
        }
    }

    /**
     * A volume set before the resource exists is kept for it and applied when it is created.
     */
    public static void setAudioVolume(int resource_id, double volume) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        if (resource != null) {
            resource.setAudioVolume(volume);
        } else {
            // The volume is kept per id; the test sets 0.5 before any load and finds 0.5 on the
            // first player's left volume.
            RewardedVideoResource.setPendingAudioVolume(resource_id, volume);
        }
    }

    /**
     * Decodes the close icon that later loads use; the callback hears whether it could be decoded.
     */
    public static void setupCloseIcon(String base64ImageData, Support.Func1<Boolean, Void> callback) {
        // Bad base64 makes Base64.decode throw IllegalArgumentException, and bytes that aren't an
        // image make decodeByteArray return null; either way icon stays null.
        Bitmap icon = null;
        try {
            byte[] data = Base64.decode(base64ImageData, Base64.DEFAULT);
            icon = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException ex) {
            // not base64: no icon
        }
        // Only a decoded icon replaces the stored one, so a broken icon leaves an earlier good
        // icon in place.
        if (icon != null) {
            sCloseIcon = icon;
        }
        if (callback != null) {
            callback.run(icon != null);
        }
    }

    public static void destroy(int resource_id, Support.Func2<Boolean, String, Void> callback) {
        RewardedVideoResource resource = (RewardedVideoResource) Resource.getInstance(resource_id);
        // success starts false, so a missing resource and a throwing destroy both report false
        // with a message; only a completed destroy reports true with a null message.
        boolean success = false;
        String message;
        if (resource != null) {
            try {
                resource.destroy();
                success = true;
                message = null;
            } catch (Throwable ex) {
                // Anything thrown by the resource is caught so the callback still runs, with a
                // message naming the id and the exception.
                ex.printStackTrace();
                message = "Failed to destroy rewarded video #" + resource_id + ": " + ex;
            }
        } else {
            // A second destroy of the same id ends here: the test sees 0 and this message after
            // the first destroy reported 1.
            message = "No rewarded video to destroy associated with resource id #" + resource_id;
        }
        if (callback != null) {
            callback.run(success, message);
        }
    }
}
