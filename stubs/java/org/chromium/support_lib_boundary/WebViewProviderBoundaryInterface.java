// Stand-in for the WebView provider's support library boundary (not served): the calls on one WebView.
package org.chromium.support_lib_boundary;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, WebMessageListenerBoundaryInterface listener);

    void removeWebMessageListener(String jsObjectName);

    void setWebViewFlag(boolean value);
}
