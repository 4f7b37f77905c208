// Stand-in for the Google User Messaging Platform (consent) SDK (not served; a consent service is not rebuilt): only the members the app calls.
// The consent state lives in one StandIn: by default the update succeeds with status UNKNOWN and
// no form (non-personalized ads); only a test's own call changes its fields.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public static final StandIn STAND_IN = new StandIn();

    public static ConsentInformation getConsentInformation(Context context) {
        return STAND_IN;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        later(() -> {
            if (STAND_IN.formAvailable) {
                onSuccess.onConsentFormLoadSuccess(STAND_IN);
            } else {
                onFailure.onConsentFormLoadFailure(new FormError("No form available"));
            }
        });
    }

    /** Answers come back on the main looper after a round trip of 100 ms. */
    static void later(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, 100);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static class StandIn implements ConsentInformation, ConsentForm {
        public int status = ConsentStatus.UNKNOWN;
        public boolean formAvailable;
        /** The status the user's answer in the form leaves. */
        public int statusAfterForm = ConsentStatus.OBTAINED;
        /** When set, the info update fails with this message. */
        public String updateError;

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return formAvailable;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                             OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            later(() -> {
                if (updateError != null) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(updateError));
                } else {
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        @Override
        public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
            later(() -> {
                status = statusAfterForm;
                onDismissed.onConsentFormDismissed(null);
            });
        }
    }
}
