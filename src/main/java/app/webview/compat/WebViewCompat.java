/*
 * Gives static access to WebView features served by the WebView support provider. Each feature
 * call is gated on a FeatureRegistry check and throws the registry's unsupported-operation
 * exception when the feature is missing. Per-WebView calls wrap a newly created provider boundary
 * object in a WebViewProviderAdapter, while process-wide queries go through the factory's statics.
 * The loaded WebView's package info comes from a helper on Android O and later, and from
 * reflection on older releases.
 */
package app.webview.compat;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import webviewsupport.FeatureRegistry;
import webviewsupport.ProviderFactories;
import webviewsupport.ProviderFactory;
import webviewsupport.WebViewPackageHelper;
import webviewsupport.WebViewProviderAdapter;

public class WebViewCompat {
    public static final Uri wildcardUri = Uri.parse("*");
    public static final Uri emptyUri = Uri.parse("");

    public static void removeWebMessageListener(WebView webview, String jsObjectName) {
        if (FeatureRegistry.WEB_MESSAGE_LISTENER.isSupported()) {
            getWebViewAdapter(webview).removeWebMessageListener(jsObjectName);
        } else {
            // The registry builds the exception and this line throws it, so the caller sees it as
            // an unchecked failure.
            throw FeatureRegistry.unsupportedOperation();
        }
    }

    public static void setWebViewFlag(WebView webview, boolean val) {
        if (FeatureRegistry.WEBVIEW_FLAG.isSupported()) {
            getWebViewAdapter(webview).setWebViewFlag(val);
        } else {
            throw FeatureRegistry.unsupportedOperation();
        }
    }

    public static boolean isMultiProcessEnabled() {
        if (FeatureRegistry.MULTI_PROCESS.isSupported()) {
            return getFactory().getStatics().isMultiProcessEnabled();
        } else {
            throw FeatureRegistry.unsupportedOperation();
        }
    }

    public static void addWebMessageListener(WebView webview, String jsObjectName, Set<String> allowedOriginRules, OnPostMessageListener listener) {
        if (!FeatureRegistry.WEB_MESSAGE_LISTENER.isSupported()) {
            throw FeatureRegistry.unsupportedOperation();
        }
        // The origin rules are copied into a String array, the form the adapter takes.
        getWebViewAdapter(webview).addWebMessageListener(jsObjectName, allowedOriginRules.toArray(new String[0]), listener);
    }

    @SuppressLint("PrivateApi")
    public static PackageInfo loadWebViewPackageInfo() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getLoadedPackageInfo is static, so invoke gets null as its target.
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }

    public static ProviderFactory getFactory() {
        return ProviderFactories.getFactory();
    }

    public static PackageInfo getWebViewPackageInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebViewPackageHelper.getCurrentPackage();
        }
        try {
            return loadWebViewPackageInfo();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any reflection failure gives null, so callers must handle a missing package.
            return null;
        }
    }

    public static WebViewProviderAdapter getWebViewAdapter(WebView webview) {
        // Nothing is cached: each call creates a new provider and adapter for the given WebView.
        return new WebViewProviderAdapter(createProvider(webview));
    }

    public static WebViewProviderBoundaryInterface createProvider(WebView webview) {
        return getFactory().createWebView(webview);
    }

    public interface OnPostMessageListener {
        void onPostMessage(WebView webview, WebMessagePayload webMessagePayload, Uri sourceUri, boolean isMainFrame, ReplyProxy replyProxy);
    }
}
