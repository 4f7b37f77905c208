// Stand-in for an installed WebView's support library glue (a device's WebView is not rebuilt): a
// plain in-process provider that reports its features, keeps one provider object a WebView, and
// delivers a posted message to the listeners whose origin rules match.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public class SupportLibReflectionUtil implements WebViewProviderFactoryBoundaryInterface {
    /** The features this provider reports; a test may narrow them. */
    public static String[] features = {"WEB_MESSAGE_LISTENER", "WEBVIEW_FLAG", "MULTI_PROCESS"};

    private final Map<WebView, Provider> providers = new WeakHashMap<>();

    public static WebViewProviderFactoryBoundaryInterface createWebViewProviderFactory() {
        return new SupportLibReflectionUtil();
    }

    @Override
    public synchronized Provider createWebView(WebView webview) {
        return providers.computeIfAbsent(webview, Provider::new);
    }

    @Override
    public String[] getSupportedFeatures() {
        return features;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // This provider renders in the app's own process.
        return () -> false;
    }

    public static class Provider implements WebViewProviderBoundaryInterface {
        public final WebView webview;
        public final Map<String, String[]> rules = new HashMap<>();
        public final Map<String, WebMessageListenerBoundaryInterface> listeners = new HashMap<>();
        public boolean webViewFlag;

        Provider(WebView webview) {
            this.webview = webview;
        }

        @Override
        public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, WebMessageListenerBoundaryInterface listener) {
            rules.put(jsObjectName, allowedOriginRules);
            listeners.put(jsObjectName, listener);
        }

        @Override
        public void removeWebMessageListener(String jsObjectName) {
            rules.remove(jsObjectName);
            listeners.remove(jsObjectName);
        }

        @Override
        public void setWebViewFlag(boolean value) {
            webViewFlag = value;
        }

        /**
         * What a page at origin does when it calls jsObjectName.postMessage(message): the listener
         * hears it when a rule is "*" or the page's scheme://host[:port].
         */
        public boolean postMessage(String jsObjectName, String message, Uri origin, boolean isMainFrame) {
            WebMessageListenerBoundaryInterface listener = listeners.get(jsObjectName);
            if (listener == null) {
                return false;
            }
            String pageOrigin = origin.getScheme() + "://" + origin.getAuthority();
            for (String rule : rules.get(jsObjectName)) {
                if (rule.equals("*") || rule.equals(pageOrigin)) {
                    listener.onPostMessage(webview, message, Uri.parse(pageOrigin), isMainFrame, this);
                    return true;
                }
            }
            return false;
        }
    }
}
