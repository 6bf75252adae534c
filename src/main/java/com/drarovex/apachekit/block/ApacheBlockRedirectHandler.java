/*
 * Lets native code judge whether a response is a redirect and, when it is, supply the URI to
 * follow.
 */
package com.drarovex.apachekit.block;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class ApacheBlockRedirectHandler implements RedirectHandler {

    @Override
    public native URI getLocationURI(HttpResponse response, HttpContext context);

    @Override
    public native boolean isRedirectRequested(HttpResponse response, HttpContext context);

}
