/*
 * Weak reference registered with the given queue that keeps its referent's identity hash, still
 * readable after the referent is cleared.
 */
package com.drarovex;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class BridgeReference extends WeakReference<Object> {
    final int hash;

    public BridgeReference(Object obj, ReferenceQueue<Object> queue) {
        super(obj, queue);
        hash = System.identityHashCode(obj);
    }

    public int bridgeIdentifier() {
        return hash;
    }
}
