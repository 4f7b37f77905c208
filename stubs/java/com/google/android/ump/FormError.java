// Stand-in for the Google User Messaging Platform (consent) SDK (not served; a consent service is not rebuilt): only the members the app calls.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
