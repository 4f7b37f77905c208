package webviewsupport;

/**
 * The features the compat calls check; each is supported when the provider reports its name.
 */
public enum FeatureRegistry {
    WEB_MESSAGE_LISTENER, WEBVIEW_FLAG, MULTI_PROCESS;

    public boolean isSupported() {
        return isFeatureSupported(name());
    }

    public static boolean isFeatureSupported(String feature) {
        return ProviderFactories.getFactory().getSupportedFeatures().contains(feature);
    }

    public static UnsupportedOperationException unsupportedOperation() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
