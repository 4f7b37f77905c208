package webviewsupport;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

public class WebViewPackageHelper {

    /**
     * The package of the WebView in use, from API 26 on.
     */
    public static PackageInfo getCurrentPackage() {
        return WebView.getCurrentWebViewPackage();
    }
}
