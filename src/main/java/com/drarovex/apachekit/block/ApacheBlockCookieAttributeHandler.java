/*
 * Lets native code handle one cookie attribute. It parses the attribute value into a cookie,
 * validates the cookie against its origin, and decides whether the cookie matches a request
 * origin.
 */
package com.drarovex.apachekit.block;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieAttributeHandler;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.SetCookie;

public class ApacheBlockCookieAttributeHandler implements CookieAttributeHandler {

    @Override
    public native boolean match(Cookie cookie, CookieOrigin origin);

    @Override
    public native void parse(SetCookie cookie, String value);

    @Override
    public native void validate(Cookie cookie, CookieOrigin origin);
}
