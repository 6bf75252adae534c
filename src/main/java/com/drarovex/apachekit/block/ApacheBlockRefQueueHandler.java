/*
 * Hands references taken from a reference queue to native code.
 */
package com.drarovex.apachekit.block;

import java.lang.ref.Reference;

import org.apache.http.impl.conn.tsccm.RefQueueHandler;

public class ApacheBlockRefQueueHandler implements RefQueueHandler {

    @Override
    public native void handleReference(Reference reference);
}
