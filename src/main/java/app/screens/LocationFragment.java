/*
 * Lets the user pick the weather location either from the device's location providers or through a
 * manual city search. The auto choice requests location permissions and, once coarse location is
 * granted, listens on the network and GPS providers. The first fix is saved and updates stop. Both
 * paths then show an interstitial ad if one has been loaded and the "ar" preference is false, or
 * else navigate straight away. The shared nextAction field tells the ad callbacks which screen to
 * open after the ad closes or fails: the main weather screen or the city search.
 */
package app.screens;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.Utils;
import prefs.AppPrefs;

public class LocationFragment extends BaseFragment {

    /**
     * Set in onCreateView, made visible while waiting for a fix and hidden once one arrives.
     */
    public View loadingView;
    /**
     * Stays null until loadAds completes a load. While null, both paths navigate without an ad.
     */
    public InterstitialAd interstitialAd;
    /**
     * 0 sends the ad callbacks to the main weather screen, 1 to the city search screen.
     */
    public int nextAction = 0;

    /**
     * Fixes from both providers go through this one listener, so a single removeUpdates call with
     * it stops both registrations.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationFound(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void showContent() {
        showMainFragment();
    }

    public void requestLocationPermission() {
        // Reset to 0 so an ad shown after the fix leads to the main screen. Request code 100 is
        // matched in onRequestPermissionsResult.
        nextAction = 0;
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
    }

    public final void showMainFragment() {
        ((MainActivity)getActivity()).setBackVisible(false);
        // A new WeatherFragment is created each time and handed to the activity under the tag
        // "MainFragment".
        WeatherFragment weatherFragment = new WeatherFragment();
        ((MainActivity)getActivity()).showFragment(weatherFragment, "MainFragment");
    }

    public final void showSearchFragment() {
        ((MainActivity)getActivity()).setBackVisible(true);
        // Back is made visible here, unlike the main screen, and a new search fragment is shown
        // under the tag "SearchFragment".
        CitySearchFragment searchFragment = new CitySearchFragment();
        ((MainActivity)getActivity()).showFragment(searchFragment, "SearchFragment");
    }

    public final void startLocationUpdates() {

        try {
            // Each provider is asked for updates at most every 2000 ms and after at least 10000 m
            // of movement.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Utils.log("loading new location");
            loadingView.setVisibility(View.VISIBLE);
            //call updates: network first, as GPS throws when only coarse location is granted
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10000, locationListener);
            // If this call throws, the catch keeps the network registration that was already made.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10000, locationListener);
        } catch (SecurityException e){
            Utils.logError(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location, container, false);

        // Listeners and the loading view are wired only while the fragment is attached.
        if (isAdded()) {
            loadingView = view.findViewById(R.id.loading);
            view.findViewById(R.id.auto).setOnClickListener(this::onAutoClick);
            view.findViewById(R.id.manual).setOnClickListener(this::onManualClick);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Stops updates whenever the fragment pauses, so no fix arrives while it is not in the
        // foreground.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (isAdded()) {
            if (requestCode == 100) {
                // The results array can be empty when the permission request is interrupted, so
                // nothing happens in that case.
                if (grantResults.length > 0) {
                    // Only the first requested permission, coarse location, is checked.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startLocationUpdates();
                    }
                    else
                        Toast.makeText(getActivity(), R.string.needed_permission, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    private void onAutoClick(View view) {
        requestLocationPermission();
    }

    private void onManualClick(View view) {
        chooseManual();
    }

    public void loadAds(Bundle extras) {
        Utils.log("loadAds from Location");
        // When "ar" is true no ad is loaded. The same flag is checked again before any ad is
        // shown.
        if(!AppPrefs.getBoolean("ar",false)) {
            //request interstitial ad
            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            InterstitialAd.load(requireContext(), getString(R.string.interstitial_ad), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    // Stored for chooseManual and onLocationFound, which show it only if it is
                    // non-null.
                    interstitialAd = ad;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // Failing to show and being dismissed navigate the same way, so the
                            // user always leaves this screen after the ad.
                            if(nextAction == 1) showSearchFragment();
                            else showMainFragment();
                        }
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            if(nextAction == 1) showSearchFragment();
                            else showMainFragment();
                        }
                    });
                }
            });
        }
    }

    public void chooseManual() {
        // Set before showing the ad so its dismissal or failure opens the search screen instead of
        // the main one.
        nextAction = 1;
        if(interstitialAd != null && !AppPrefs.getBoolean("ar",false)) {
            interstitialAd.show(requireActivity());
        }
        else showSearchFragment();
    }

    public final void onLocationFound(Location location) {
        Utils.log("LOCATION FOUND! " + location.getLatitude() + ", " + location.getLongitude());
        // Resets the stored lu_w and lu_f values to -1 and loc_mode to 0 before the new
        // coordinates are saved.
        AppPrefs.putLong("lu_w", -1);
        AppPrefs.putLong("lu_f", -1);
        AppPrefs.putInt("loc_mode",0);
        Utils.saveLocation(location.getLatitude(),location.getLongitude());
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Removes updates so that only the first fix triggers saving and navigation.
        locationManager.removeUpdates(locationListener);
        loadingView.setVisibility(View.INVISIBLE);
        //show interstitial ad
        if(interstitialAd != null && !AppPrefs.getBoolean("ar",false)) {
            // nextAction is still 0 from requestLocationPermission, so closing the ad leads to the
            // main screen.
            interstitialAd.show(requireActivity());
        }
        else showMainFragment();
    }
}
