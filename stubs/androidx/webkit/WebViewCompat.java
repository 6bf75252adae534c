/*
 * Stand-in for androidx.webkit's WebViewCompat (the library is not served here): this machine's
 * WebView offers no document-start scripts, so the call throws as the library does for a feature
 * the WebView lacks.
 */
package androidx.webkit;

import android.webkit.WebView;

import java.util.Set;

public class WebViewCompat {
    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // Always throws here, whatever the WebView supports.
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
