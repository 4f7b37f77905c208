/*
 * Hosts the app's single fragment container and runs the rewarded-ad flow that turns ads off.
 * onCreate wires the back, settings and remove-ads buttons, then calls initAds and
 * showStartFragment. showStartFragment shows the location screen while no "loc_mode" preference
 * exists and the weather screen after that, and onNewIntent runs it again. For ads, initAds asks
 * for consent unless the "ar" flag is set, and the consent extras go to loadRewardedAd. When the
 * ad loads, the remove-ads button appears; it opens a dialog, confirming shows the ad, and the
 * reward sets "ar" and hides ads. backVisible records whether a sub-page such as settings is on
 * screen, so a back press returns to the content first.
 */
package com.brinelio.weather;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import kotlin.jvm.functions.Function1;

import app.consent.weather.ConsentManager;
import app.screens.BaseFragment;
import app.screens.LocationFragment;
import app.screens.WeatherFragment;
import fragments.SettingsFragment;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import prefs.AppPrefs;

public final class MainActivity extends AppCompatActivity
{
    /**
     * Shown and hidden by setBackVisible, which uses it without a null check, so it must be
     * assigned before that call.
     */
    @Nullable
    public View back;

    @Nullable
    public View removeAds;

    /**
     * Assigned only by the load callback through storeRewardedAd; while it is null, showRewardedAd
     * shows the "not ready" toast instead.
     */
    @Nullable
    public RewardedAd rewardedAd;

    /**
     * Kept in step with the visibility of back by setBackVisible; onBackPressed reads it to decide
     * whether to intercept.
     */
    public boolean backVisible;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        back = findViewById(R.id.back);
        removeAds = findViewById(R.id.removeAds);
        // The click listener is attached only when the layout contains this view.
        if (removeAds != null)
        {
            // The static helpers below take the activity as an explicit argument and forward to
            // instance methods.
            removeAds.setOnClickListener(view -> onRemoveAdsViewClick(this, view));
        }
        findViewById(R.id.settings).setOnClickListener(view -> onSettingsClick(this, view));
        findViewById(R.id.back).setOnClickListener(view -> onBackClick(this, view));

        initAds();
        showStartFragment();
    }

    @Override
    public void onNewIntent(@NotNull Intent intent)
    {
        super.onNewIntent(intent);
        // Each new intent replaces whatever fragment is in the container with the start screen, so
        // an open settings page is dropped.
        showStartFragment();
    }

    @Override
    public void onBackPressed()
    {
        // A visible sub-page consumes the back press before the activity does
        boolean handled = false;
        if (backVisible)
        {
            List<Fragment> list = getSupportFragmentManager().getFragments();

            Iterator<Fragment> it = list.iterator();
            while (it.hasNext())
            {
                Fragment current = it.next();
                // Every visible, added BaseFragment gets showContent, and handled becomes true if
                // at least one matched. With none, back stays visible and the default back
                // handling runs.
                if (current instanceof BaseFragment && current.isAdded() && current.isVisible())
                {
                    ((BaseFragment)current).showContent();
                    setBackVisible(false);
                    handled = true;
                }
            }
        }

        if (!handled)
        {
            super.onBackPressed();
        }
    }

    public final void initAds()
    {
        // "ar" is set once the ads have been removed
        if (!AppPrefs.getBoolean("ar", false))
        {
            // Ad loading waits for the consent callback, and the extras Bundle it delivers is
            // passed straight to loadRewardedAd.
            new ConsentManager().requestConsent(this, new Function1<Bundle, Unit>()
            {
                @Override
                public Unit invoke(Bundle extras)
                {
                    MainActivity.loadRewardedAdFromExtras(MainActivity.this, extras);
                    return Unit.INSTANCE;
                }
            });
        }
        else
        {
            // "ar" is already set, so the remove-ads button is hidden and no consent is requested.
            removeAds.setVisibility(View.GONE);
        }
    }

    public final void showStartFragment()
    {
        Fragment instance;
        String tag;

        // -1 is the default when "loc_mode" was never stored, which means no location mode has
        // been chosen yet.
        if (AppPrefs.getInt("loc_mode", -1) == -1)
        {
            instance = new LocationFragment();
            // loadRewardedAd looks this tag up later, and onRewardEarned looks up "MainFragment",
            // so the tags must not change.
            tag = "LocationFragment";
        }
        else
        {
            instance = new WeatherFragment();
            tag = "MainFragment";
        }
        showFragment(instance, tag);
    }

    public final void loadRewardedAd(Bundle extras)
    {
        // The button is hidden first and only shown again by onAdLoaded, so within this flow it
        // never appears without a loaded ad.
        removeAds.setVisibility(View.GONE);
        if (AppPrefs.getBoolean("ar", false))
        {
            return;
        }

        RewardedAdLoadCallback callback = new RewardedAdLoadCallback()
        {
            @Override
            public void onAdLoaded(@NotNull RewardedAd rewardedAd)
            {
                super.onAdLoaded(rewardedAd);
                MainActivity.storeRewardedAd(MainActivity.this, rewardedAd);
                MainActivity.this.getRemoveAds().setVisibility(View.VISIBLE);
            }
        };
        // The consent extras are attached as AdMob network extras, so the consent result travels
        // with the ad request.
        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        // The ad unit id comes from R.string.rewarded; the load runs asynchronously and reports to
        // the callback above.
        RewardedAd.load(this.getApplicationContext(), getString(R.string.rewarded), request, callback);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LocationFragment");
        // A visible location screen gets the same consent extras for its own ads.
        if (fragment != null && fragment.isVisible() && fragment instanceof LocationFragment)
        {
            ((LocationFragment) fragment).loadAds(extras);
        }
    }

    public final void setBackVisible(boolean visible)
    {
        back.setVisibility(visible ? View.VISIBLE : View.GONE);
        backVisible = visible;
    }

    public final void showFragment(@Nullable Fragment fragment, @Nullable String name)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses replace without addToBackStack, so the system back press never pops fragments;
        // onBackPressed with showContent handles sub-pages instead.
        transaction.replace(R.id.container, fragment, name).commit();
    }

    public final void showRemoveAdsDialog()
    {
        new AlertDialog.Builder(this).setTitle(getString(R.string.remove_ads)).setMessage(getString(R.string.remove_ads_desc)).setPositiveButton(R.string.watch_now, (dialog, which) -> MainActivity.onWatchAdConfirm(this, dialog, which)).setNegativeButton(android.R.string.cancel, (dialog, which) -> MainActivity.onCancelDialog(dialog, which)).show();
    }

    public final void showRewardedAd()
    {
        RewardedAd ad = rewardedAd;
        Unit shown;
        // shown serves only as a flag: null means no ad was loaded, which triggers the toast.
        if (ad != null)
        {
            ad.show(this, (reward) -> MainActivity.onRewardEarned(MainActivity.this, reward));
            shown = Unit.INSTANCE;
        }
        else
        {
            shown = null;
        }
        if (shown == null)
        {
            Toast.makeText(this, R.string.ad_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    public final void goBack()
    {
        // Routing through onBackPressed makes the on-screen back button behave exactly like the
        // system back press.
        onBackPressed();
    }

    public final void setBack(@Nullable View view)
    {
        back = view;
    }

    @Nullable
    public final View getRemoveAds() {
        return this.removeAds;
    }

    public final void sendUpdateBroadcast()
    {
        // EdgeProvider and WidgetProvider both redraw on this action.
        Intent intent = new Intent("com.brinelio.weather.action.UPDATE");
        String packageName = getPackageName();

        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(packageName);
        sendBroadcast(intent);
    }

    public final void setRemoveAds(@Nullable View view)
    {
        removeAds = view;
    }

    public static final void loadRewardedAdFromExtras(MainActivity activity, Bundle extras)
    {
        activity.loadRewardedAd(extras);
    }

    public static final void storeRewardedAd(MainActivity activity, RewardedAd ad)
    {
        activity.rewardedAd = ad;
    }

    public static final void onBackClick(MainActivity activity, View view)
    {
        activity.goBack();
    }

    public static final void onCancelDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    public static final void onRemoveAdsViewClick(MainActivity activity, View view)
    {
        activity.onRemoveAdsClick();
    }

    public static final void onRewardEarned(MainActivity activity, RewardItem reward)
    {
        // The flag is stored before the UI changes, so the next initAds skips consent and
        // loadRewardedAd returns early.
        AppPrefs.putBoolean("ar", true);
        activity.removeAds.setVisibility(View.GONE);

        // Only the weather screen is registered under "MainFragment" by showStartFragment, so its
        // native ad is hidden in place.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (fragment != null && fragment instanceof WeatherFragment)
        {
            ((WeatherFragment)fragment).hideNativeAd();
        }
        Toast.makeText(activity, R.string.ads_removed, Toast.LENGTH_SHORT).show();
    }

    public static final void onSettingsClick(MainActivity activity, View view)
    {
        activity.openSettings();
    }

    public static final void onWatchAdConfirm(MainActivity activity, DialogInterface dialog, int which)
    {
        activity.showRewardedAd();
    }

    public final void onRemoveAdsClick()
    {
        showRemoveAdsDialog();
    }

    public final void openSettings()
    {
        // The back button is shown first so that the next back press calls showContent instead of
        // leaving the activity.
        setBackVisible(true);
        showFragment(new SettingsFragment(), "SettingsFragment");
    }
}
