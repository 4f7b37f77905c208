// Stand-in for the WebView provider's support library boundary (not served): process-wide calls.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
    boolean isMultiProcessEnabled();
}
