// Stand-in for the Google Mobile Ads SDK (not served; an ad service is not rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Hands the ad, or no fill, to the callback later on the main looper. */
    public static <T> void deliver(AdLoadCallback<T> callback, T ad) {
        MobileAds.later(() -> {
            if (MobileAds.fill) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }
}
