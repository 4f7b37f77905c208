/*
 * Drives the ad and consent paths of the running app under Robolectric. It covers the rewarded
 * remove-ads flow with and without fill, the interstitial before the search screen, and the "npa"
 * extra the consent flow produces for each consent status. Each test starts from the defaults
 * reset in AppTestBase, then sets MobileAds.fill or UserMessagingPlatform's fields before starting
 * the app or asking for consent.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import app.consent.weather.ConsentManager;
import app.screens.LocationFragment;
import app.screens.WeatherFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;

public class AdsTest extends AppTestBase {

    /**
     * Opens the remove-ads dialog, confirms it and runs the main looper so that whatever the click
     * posts gets handled.
     */
    static void watchInRemoveAdsDialog(MainActivity activity) {
        activity.showRemoveAdsDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The ad extras the consent flow hands on, one bundle a callback. */
    static List<Bundle> consentExtras(MainActivity activity) {
        List<Bundle> extras = new ArrayList<>();
        // The callback is a Kotlin function, so it must return Unit.INSTANCE; requestConsent can
        // call it more than once, hence the list.
        new ConsentManager().requestConsent(activity, bundle -> {
            extras.add(bundle);
            return Unit.INSTANCE;
        });
        idle();
        return extras;
    }

    @Test
    public void rewardedAdRemovesAdsForGood() {
        // Set before startWithCity so that the ad loads which make the remove-ads button and the
        // ad frame visible see fill.
        MobileAds.fill = true;
        MainActivity activity = WeatherTest.startWithCity(WeatherTest.LONDON);
        View removeAds = activity.findViewById(R.id.removeAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adFrame).getVisibility());
        assertFalse(((TextView) activity.findViewById(R.id.adHeadline)).getText().toString().isEmpty());

        removeAds.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The "ar" flag in AppPrefs is what marks ads as removed.
        assertTrue(AppPrefs.getBoolean("ar", false));
        assertEquals(View.GONE, removeAds.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adFrame).getVisibility());
        // Removing ads also destroys the loaded native ad rather than only hiding its frame.
        assertTrue(((WeatherFragment) shown(activity, "MainFragment")).nativeAd.destroyed);
        assertEquals(activity.getString(R.string.ads_removed), ShadowToast.getTextOfLatestToast());

        // with "ar" stored, nothing is requested at the next start, fill or not
        MainActivity next = startApp();
        assertEquals(View.GONE, next.findViewById(R.id.removeAds).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.adFrame).getVisibility());
        // No native ad object exists at all on this start.
        assertNull(((WeatherFragment) shown(next, "MainFragment")).nativeAd);
    }

    @Test
    public void withoutFillWatchSaysNotReadyAndAdFrameHides() {
        MainActivity activity = WeatherTest.startWithCity(WeatherTest.LONDON);
        // Without fill, both the remove-ads button and the ad frame stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.removeAds).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adFrame).getVisibility());
        watchInRemoveAdsDialog(activity);
        assertEquals(activity.getString(R.string.ad_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.getBoolean("ar", false));
    }

    @Test
    public void filledInterstitialIsShownBeforeTheSearchScreen() {
        MobileAds.fill = true;
        MainActivity activity = startApp();
        LocationFragment location = (LocationFragment) shown(activity, "LocationFragment");
        assertNotNull(location.interstitialAd);

        activity.findViewById(R.id.manual).performClick();
        // The click does not switch screens at once: the interstitial comes first, and the search
        // screen is shown only after the looper runs.
        assertNotNull(shown(activity, "LocationFragment"));
        idle();
        assertNotNull(shown(activity, "SearchFragment"));
    }

    @Test
    public void consentGivesNonPersonalizedExtrasUnlessObtained() {
        MainActivity activity = startApp();
        // no form available (the default), and an update error: non-personalized
        assertEquals("1", consentExtras(activity).get(0).getString("npa"));
        // An update error also ends in non-personalized extras; it is cleared right after so the
        // later cases start without one.
        UserMessagingPlatform.STAND_IN.updateError = "offline";
        assertEquals("1", consentExtras(activity).get(0).getString("npa"));
        UserMessagingPlatform.STAND_IN.updateError = null;

        // consent already obtained: personalized
        UserMessagingPlatform.STAND_IN.formAvailable = true;
        UserMessagingPlatform.STAND_IN.status = 3;
        assertNull(consentExtras(activity).get(0).getString("npa"));

        // required: the form is shown; declined stays non-personalized
        UserMessagingPlatform.STAND_IN.status = 2;
        // statusAfterForm is the status the form leaves behind when it closes.
        UserMessagingPlatform.STAND_IN.statusAfterForm = 1;
        assertEquals("1", consentExtras(activity).get(0).getString("npa"));

        // required and given in the form: personalized, then again once the form reloads
        UserMessagingPlatform.STAND_IN.status = 2;
        UserMessagingPlatform.STAND_IN.statusAfterForm = 3;
        List<Bundle> given = consentExtras(activity);
        assertEquals(2, given.size());
        assertNull(given.get(0).getString("npa"));
        assertNull(given.get(1).getString("npa"));
    }
}
