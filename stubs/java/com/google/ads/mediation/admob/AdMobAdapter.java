// Stand-in for the Google Mobile Ads SDK (not served; an ad service is not rebuilt): only the members the app calls.
package com.google.ads.mediation.admob;

/** Names the network that an AdRequest's extras bundle is for. */
public final class AdMobAdapter {
}
