/*
 * Holds one WebView's provider object and forwards listener and flag calls to it, converting the
 * provider's callback arguments into the compat types.
 */
package webviewsupport;

import app.webview.compat.ReplyProxy;
import app.webview.compat.WebMessagePayload;
import app.webview.compat.WebViewCompat;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Turns the compat calls into calls on the provider's object for one WebView.
 */
public class WebViewProviderAdapter {
    public final WebViewProviderBoundaryInterface provider;

    public WebViewProviderAdapter(WebViewProviderBoundaryInterface provider) {
        this.provider = provider;
    }

    public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, WebViewCompat.OnPostMessageListener listener) {
        // The provider calls back with its own message and reply objects; each call wraps them in
        // a new WebMessagePayload and ReplyProxy before the app's listener sees them.
        provider.addWebMessageListener(jsObjectName, allowedOriginRules, (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                listener.onPostMessage(view, new WebMessagePayload(message, null), sourceOrigin, isMainFrame, new ReplyProxy(replyProxy)));
    }

    public void removeWebMessageListener(String jsObjectName) {
        provider.removeWebMessageListener(jsObjectName);
    }

    public void setWebViewFlag(boolean value) {
        provider.setWebViewFlag(value);
    }
}
