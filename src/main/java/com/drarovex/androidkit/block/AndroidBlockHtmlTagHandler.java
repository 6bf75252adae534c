/*
 * Native code handles tags Html.fromHtml does not recognise, called once at opening and once at
 * closing.
 */
package com.drarovex.androidkit.block;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class AndroidBlockHtmlTagHandler implements Html.TagHandler {
    @Override
    public native void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
}
