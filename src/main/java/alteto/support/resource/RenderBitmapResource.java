package alteto.support.resource;

import android.graphics.Bitmap;

/**
 * A resource that renders into a bitmap which native code reads by resource id.
 */
public interface RenderBitmapResource {
    /** One of Resource's ALTETO_BITMAP_FORMAT_* values. */
    int getTargetBitmapFormat();

    /** The bitmap, locked for reading, or null when it can't be read now. */
    Bitmap tryLockBitmap();

    /**
     * Ends a lock that tryLockBitmap granted.
     */
    void unlockBitmap(boolean withPixelFetch);

    /**
     * Asks for a fresh render that a later lock can read.
     */
    void requestBitmapRender();
}
