package alteto.support.resource;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Information and data for a resource.
 */
public class Resource {

    /**
     * Error codes reported for a resource; each value is distinct so a single int identifies the
     * cause.
     */
    public static final int ALTETO_NETWORK_ERROR = 1;
    public static final int ALTETO_DECODING_ERROR = 2;
    public static final int ALTETO_RESOURCE_UNAVAILABLE_ERROR = 3;

    /**
     * Bitmap format codes start at 1 so that 0 can mean "not a bitmap" in getTargetBitmapFormat.
     */
    public static final int ALTETO_BITMAP_FORMAT_RGB_565 = 1;
    public static final int ALTETO_BITMAP_FORMAT_RGBA_8888 = 2;
    public static final int ALTETO_BITMAP_FORMAT_BGRA_8888 = 3;
    public static final int ALTETO_BITMAP_FORMAT_ARGB_8888 = 4;
    public static final int ALTETO_BITMAP_FORMAT_ABGR_8888 = 5;

    /** Instances of this class, indexed by resource ID. */
    private static ConcurrentHashMap<Integer, Resource> sInstances = new ConcurrentHashMap<Integer, Resource>();
    
    /** The ID of this resource. */
    protected int mResourceId;

    /**
     * Match a resource ID with the object that describes & contains a resource.
     * @param resourceId Resource ID.
     * @param instance Resource object.
     * @return Any previous instance that was added for this ID, which stays matched.  If
     * null, this was the first time the ID was added.
     */
    public static Resource addInstance(int resourceId, Resource instance) {
        // ConcurrentHashMap.putIfAbsent is atomic, so when two threads add the same ID, exactly
        // one of them gets null back, and the first instance is never replaced.
        return sInstances.putIfAbsent(resourceId, instance);
    }

    /**
     * Get the object that describes & contains the resource that matches a
     * resource ID.
     * @param resourceId Resource ID.
     * @return Instance of object describing & containing a resource.  Null if
     * no instance exists for the resource ID.
     */
    public static Resource getInstance(int resourceId) {
        return sInstances.get(resourceId);
    }

    /**
     * Get the target bitmap format for the resource that matches a resource ID.
     * @param resourceId Resource ID.
     * @return One of the ALTETO_BITMAP_FORMAT_* values, or 0 if the resource
     * is not a bitmap.
     */
    public static int getTargetBitmapFormat(int resourceId) {
        Resource resource = getInstance(resourceId);
        // Any non-bitmap resource yields 0.
        return (resource instanceof RenderBitmapResource)
                ? ((RenderBitmapResource)resource).getTargetBitmapFormat() : 0;
    }

    /**
     * Get an iterable collection that will provide objects describing & containing
     * resources in the class as an instances() call would.  The iterator is thread
     * safe, but be aware the collection might change during iteration, and weakly
     * consistent results is the best guarantee from the thread-safe iterator.
     * @return Iterable collection.
     */
    public static Collection<Resource> instances() {
        return sInstances.values();
    }

    /**
     * Unmatch a resource ID with the object that describes & contains a
     * resource.
     * @param resourceId Resource ID.
     * @return Removed instance.  Null if no instance exists for the resource ID.
     * It is up to the caller to dispose of the resource.
     */
    public static Resource removeInstance(int resourceId) {
        return sInstances.remove(resourceId);
    }

    /**
     * Try to lock a bitmap that resides with a resource ID.
     * @param resourceId Resource ID.
     * @return Bitmap data.  Null if the resource is not a bitmap, or if the
     * resource could not be locked.
     */
    public static Bitmap tryLockBitmap(int resourceId) {
        Resource resource = getInstance(resourceId);
        // A missing ID and a non-bitmap resource both give null, the same result as a failed lock,
        // so callers cannot tell these cases apart.
        return (resource instanceof RenderBitmapResource)
                ? ((RenderBitmapResource)resource).tryLockBitmap() : null;
    }

    /**
     * Unlock a bitmap that resides with a resource ID.
     * @param resourceId Resource ID.
     * @param withPixelFetch Whether the bitmap's pixels were fetched.
     */
    public static void unlockBitmap(int resourceId, boolean withPixelFetch) {
        Resource resource = getInstance(resourceId);
        // Unlocking an unknown or non-bitmap ID silently does nothing.
        if (resource instanceof RenderBitmapResource) {
            ((RenderBitmapResource)resource).unlockBitmap(withPixelFetch);
        }
    }

    /**
     * Get the ID of this resource.
     * @return The ID of this resource.
     */
    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Constructor.
     * @param resourceId The ID of this resource.
     */
    public Resource(int resourceId) {
        // The ID is set before registration so that the instance is complete once another thread
        // can see it in the map.
        mResourceId = resourceId;

        //  Add to instance map.
        if (addInstance(resourceId, this) != null) {
            //  The instance already existed for the ID.
            //  We can't proceed.  The caller will have to handle the exception.
            throw new RuntimeException("An instance already exists for resource id: " + resourceId);
        }
    }
}
