package webviewsupport;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Finds the WebView provider's support library glue, once.
 */
public class ProviderFactories {
    public static final String GLUE_CLASS = "org.chromium.support_lib_glue.SupportLibReflectionUtil";

    public static ProviderFactory factory;

    public static synchronized ProviderFactory getFactory() {
        if (factory == null) {
            factory = new ProviderFactory(loadProvider());
        }
        return factory;
    }

    /**
     * Null when the installed WebView has no support library glue.
     */
    public static WebViewProviderFactoryBoundaryInterface loadProvider() {
        try {
            return (WebViewProviderFactoryBoundaryInterface) Class.forName(GLUE_CLASS).getMethod("createWebViewProviderFactory").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
