/*
 * Passes a feature name straight to FeatureRegistry to ask whether it is supported.
 */
package app.webview.compat;

import webviewsupport.FeatureRegistry;

/** WebViewFeature compat. */
public class WebViewFeatureUtil {
  public static boolean isFeatureSupported(String feature) {
    return FeatureRegistry.isFeatureSupported(feature);
  }
}
