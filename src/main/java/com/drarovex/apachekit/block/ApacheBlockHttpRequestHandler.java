/*
 * Serves HTTP requests in native code, which fills in the supplied response from the request and
 * its context.
 */
package com.drarovex.apachekit.block;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class ApacheBlockHttpRequestHandler implements HttpRequestHandler {

    @Override
    public native void handle(HttpRequest request, HttpResponse response, HttpContext context);
}
