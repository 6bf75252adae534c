/*
 * Stand-in for androidx.webkit's WebViewFeature (the library is not served here): answers as this
 * machine's WebView does, which offers no document-start scripts.
 */
package androidx.webkit;

public class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

    public static boolean isFeatureSupported(String feature) {
        // False for every feature, unlike the library, which asks the installed WebView.
        return false;
    }
}
