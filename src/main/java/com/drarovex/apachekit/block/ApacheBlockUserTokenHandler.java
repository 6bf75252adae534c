/*
 * Lets native code compute the user token for a request from its execution context.
 */
package com.drarovex.apachekit.block;

import org.apache.http.client.UserTokenHandler;
import org.apache.http.protocol.HttpContext;

public class ApacheBlockUserTokenHandler implements UserTokenHandler {

    @Override
    public native Object getUserToken(HttpContext context);

}
