// Stand-in for the WebView provider's support library boundary (not served): the interfaces the
// app's webviewsupport glue calls across to the installed WebView.
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

public interface WebViewProviderFactoryBoundaryInterface {
    WebViewProviderBoundaryInterface createWebView(WebView webview);

    String[] getSupportedFeatures();

    StaticsBoundaryInterface getStatics();
}
