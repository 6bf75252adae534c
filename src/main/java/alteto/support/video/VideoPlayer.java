package alteto.support.video;

import android.view.Surface;

import java.io.IOException;

/**
 * Plays one video source onto a surface. Times are in milliseconds.
 */
public interface VideoPlayer {
    interface PrepareListener {
        void onPrepared();

        /**
         * Errors raised before the source is prepared come here, not to OnErrorListener.
         */
        void onError(String message, int what);
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    interface OnErrorListener {
        void onError(String message, int code);
    }

    /**
     * A new source is unprepared and needs prepareAsync again before play.
     */
    void setDataSource(String url) throws IOException;

    void setVolume(float left, float right);

    void setLooping(boolean looping);

    /** Prepares the source in the background; the listener hears how it went. */
    void prepareAsync(PrepareListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    /** Errors after the source was prepared. */
    void setOnErrorListener(OnErrorListener listener);

    void setSurface(Surface surface);

    /**
     * Call only once prepareAsync has reported onPrepared.
     */
    void play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();
}
