/*
 * Converts an HTTP response into a result object of any type in native code.
 */
package com.drarovex.apachekit.block;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

public class ApacheBlockResponseHandler implements ResponseHandler {

    @Override
    public native Object handleResponse(HttpResponse response);
}
