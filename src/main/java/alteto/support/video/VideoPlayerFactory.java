/*
 * Supplies the VideoPlayer used for playback, backed by android.media.MediaPlayer, with its
 * listeners adapted to the VideoPlayer ones. Errors are routed by preparation state: before the
 * prepared callback fires they go to the prepare listener, and after it to the error listener.
 * setDataSource clears that state, so the expected order is setDataSource, prepareAsync, then
 * play, as MediaPlayer itself requires.
 */
package alteto.support.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public final class VideoPlayerFactory {
    private VideoPlayerFactory() {
    }

    /**
     * Each call returns a new player with its own MediaPlayer, which the caller must release.
     */
    public static VideoPlayer create(Context context) {
        return new MediaVideoPlayer();
    }

    /** A VideoPlayer on android.media.MediaPlayer. */
    private static final class MediaVideoPlayer implements VideoPlayer {
        private final MediaPlayer mPlayer = new MediaPlayer();
        /**
         * Set by the prepared callback and cleared by setDataSource; it decides which listener an
         * error goes to.
         */
        private boolean mPrepared;
        private PrepareListener mPrepareListener;
        private OnErrorListener mErrorListener;

        MediaVideoPlayer() {
            // Registered once at construction so errors are caught whatever listeners come later;
            // returning true tells MediaPlayer the error was handled, so it doesn't go on to call
            // the completion listener.
            mPlayer.setOnErrorListener((player, what, extra) -> {
                // For what 1 and extra 2 the message is "MediaPlayer error 1 (2)"; what is also
                // passed on as the code.
                String message = "MediaPlayer error " + what + " (" + extra + ")";
                // Until the source is prepared an error belongs to the prepare request.
                if (!mPrepared && mPrepareListener != null) {
                    mPrepareListener.onError(message, what);
                } else if (mErrorListener != null) {
                    mErrorListener.onError(message, what);
                }
                return true;
            });
        }

        @Override
        public void setDataSource(String url) throws IOException {
            mPrepared = false;
            mPlayer.setDataSource(url);
        }

        @Override
        public void setVolume(float left, float right) {
            mPlayer.setVolume(left, right);
        }

        @Override
        public void setLooping(boolean looping) {
            mPlayer.setLooping(looping);
        }

        @Override
        public void prepareAsync(PrepareListener listener) {
            // Stored before prepareAsync starts so an error during preparation can reach this
            // listener.
            mPrepareListener = listener;
            // Replaced on each call, so only the latest prepare request hears success.
            mPlayer.setOnPreparedListener(player -> {
                mPrepared = true;
                listener.onPrepared();
            });
            mPlayer.prepareAsync();
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            mPlayer.setOnCompletionListener(player -> listener.onCompletion());
        }

        @Override
        public void setOnErrorListener(OnErrorListener listener) {
            mErrorListener = listener;
        }

        @Override
        public void setSurface(Surface surface) {
            mPlayer.setSurface(surface);
        }

        @Override
        public void play() {
            mPlayer.start();
        }

        @Override
        public void pause() {
            mPlayer.pause();
        }

        @Override
        public void stop() {
            mPlayer.stop();
        }

        @Override
        public void release() {
            mPlayer.release();
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public int getVideoWidth() {
            return mPlayer.getVideoWidth();
        }

        @Override
        public int getVideoHeight() {
            return mPlayer.getVideoHeight();
        }
    }
}
