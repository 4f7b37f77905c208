// Stand-in for the WebView provider's support library boundary (not served): a page's message to a
// listener the app added.
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;

public interface WebMessageListenerBoundaryInterface {
    void onPostMessage(WebView view, String message, Uri sourceOrigin, boolean isMainFrame, Object replyProxy);
}
