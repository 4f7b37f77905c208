/*
 * Wraps the provider's boundary object and answers feature queries from the names it reports,
 * copying them into a fresh set on each call. The create and statics calls go straight to the
 * boundary.
 */
package webviewsupport;

import android.webkit.WebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The WebView provider's factory, seen through its boundary; without a provider it supports
 * nothing.
 */
public class ProviderFactory {
    public final WebViewProviderFactoryBoundaryInterface boundary;

    public ProviderFactory(WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    public Set<String> getSupportedFeatures() {
        // With no provider the set is empty, so FeatureRegistry.isSupported is false for every
        // feature.
        return boundary == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(boundary.getSupportedFeatures()));
    }

    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        return boundary.createWebView(webview);
    }

    public StaticsBoundaryInterface getStatics() {
        return boundary.getStatics();
    }
}
