package alteto.support.webview;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

final class DocumentStartScriptHelper {

    private DocumentStartScriptHelper() {
    }

    /**
     * Installs a document-start JS script on the given WebView when the
     * underlying WebKit build supports {@link WebViewFeature#DOCUMENT_START_SCRIPT}.
     * Returns {@code true} on success, {@code false} when the feature is
     * unavailable or when {@link WebViewCompat#addDocumentStartJavaScript}
     * throws.
     */
    public static boolean install(WebView webView, String script) {
        // Catching Throwable also covers older WebView providers that fail at call time despite
        // the feature check.
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
                return false;
            // The "*" origin rule matches every origin, so the script runs in frames from any
            // site.
            WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton("*"));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
