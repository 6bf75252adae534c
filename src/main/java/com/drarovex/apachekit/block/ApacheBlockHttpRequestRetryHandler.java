/*
 * Lets native code decide, from the I/O exception, the attempt count and the context, whether a
 * failed request is retried.
 */
package com.drarovex.apachekit.block;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class ApacheBlockHttpRequestRetryHandler implements HttpRequestRetryHandler {

    @Override
    public native boolean retryRequest(IOException exception, int executionCount, HttpContext context);
}
