/*
 * Lets native code drive HTTP authentication. It decides whether a response asks for credentials,
 * collects that response's challenges keyed by scheme, and then picks an authentication scheme
 * from those challenges for the same response and context.
 */
package com.drarovex.apachekit.block;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.protocol.HttpContext;

public class ApacheBlockAuthenticationHandler implements AuthenticationHandler {

    @Override
    public native Map getChallenges(HttpResponse response, HttpContext context);

    @Override
    public native boolean isAuthenticationRequested(HttpResponse response, HttpContext context);

    @Override
    public native AuthScheme selectScheme(Map challenges, HttpResponse response, HttpContext context);
}
