/*
 * Shows current weather and a five-entry hourly forecast for the place the app has stored, plus a
 * native ad. loadWeather chooses between cached JSON and the network using timestamps in AppPrefs
 * (ten minutes for weather, one hour for the forecast), and loadFromNetwork picks the source from
 * loc_mode: a stored city id in mode 1, a GPS fix in mode 0, stored coordinates otherwise. Network
 * results are saved back to AppPrefs with their time and then drawn by showCurrentWeather and
 * showHourly. When a GPS fix has to be awaited, handleLocation resumes through fetchAfterLocation,
 * with forecastAfterLocation remembering a pending forecast. Ads are requested through
 * ConsentManager unless the "ar" flag is set.
 */
package app.screens;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.Utils;

import java.text.DateFormat;
import java.util.Date;

import app.consent.weather.ConsentManager;
import app.consent.weather.WeatherApi;

import network.WeatherError;
import callbacks.WeatherCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPrefs;

import kotlin.Unit;

public class WeatherFragment extends Fragment {

    public TextView cityText;
    public TextView lastUpdateText;
    public TextView tempText;
    public TextView humidityText;
    public TextView pressureText;
    public TextView rainText;
    public TextView sunriseText;
    public TextView sunsetText;
    public TextView windText;
    public TextView hourlyText;
    public View loadingView;
    public LinearLayout hourlyContainer;
    public View adFrame;
    public View rootView;
    public ImageView weatherIcon;
    public NativeAd nativeAd;
    /**
     * Used only in loc_mode 1; loadFromNetwork reads it from "cty" before any fetch by id.
     */
    public int cityId = 0;
    /**
     * Used in every other mode; filled from stored prefs or from a fresh fix before a fetch by
     * coordinates.
     */
    public double latitude = 0f, longitude = 0f;
    /** Set when the hourly action waits for a location fix, so that the fix brings the forecast too. */
    public boolean forecastAfterLocation = false;

    public void hideNativeAd() {
        adFrame.setVisibility(View.GONE);

        // The frame is hidden in every case; the ad is destroyed only when one was loaded.
        if (nativeAd != null) {
            nativeAd.destroy();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // A detached fragment gets its root view back with no fields set and no loading started.
        if (!isAdded()) {
            return rootView;
        }

        loadingView = rootView.findViewById(R.id.loading);

        cityText = rootView.findViewById(R.id.city);

        lastUpdateText = rootView.findViewById(R.id.lastUpdate);

        weatherIcon = rootView.findViewById(R.id.icon);
        tempText = rootView.findViewById(R.id.temp);

        windText = rootView.findViewById(R.id.wind);
        humidityText = rootView.findViewById(R.id.humidity);
        pressureText = rootView.findViewById(R.id.pressure);
        rainText = rootView.findViewById(R.id.rain);

        sunriseText = rootView.findViewById(R.id.sunrise);
        sunsetText = rootView.findViewById(R.id.sunset);

        hourlyText = rootView.findViewById(R.id.hourlyIcon);
        hourlyContainer = rootView.findViewById(R.id.byHour);
        adFrame = rootView.findViewById(R.id.adFrame);

        rootView.findViewById(R.id.hourlyAction).setOnClickListener(this::onHourlyClick);

        // Runs last, after every view field is assigned, because both cache and network paths
        // write to those views.
        loadWeather();

        return rootView;
    }

    /**
     * A location fix that comes after this must not reach handleLocation, and the native ad goes
     * with its views. onCreateView asks for both again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    private void onHourlyClick(View v) {
        loadForecast();
    }

    public final void loadWeather() {
        long currentTime = System.currentTimeMillis();
        // Weather younger than ten minutes comes from cache: saved five minutes ago, it is read
        // from "l_w"; missing (-1) or ten minutes or older, it is fetched.
        long lastUpdate = AppPrefs.getLong("lu_w", -1L);

        if (lastUpdate == -1 || (currentTime - lastUpdate) >= 600000) { // 10 mins
            loadFromNetwork(true);
        } else {
            loadWeatherFromCache();
        }

        long forecastUpdate = AppPrefs.getLong("lu_f", -1L);

        // A cached forecast is drawn only when it exists and is under an hour old; an older one is
        // not fetched here but waits for the hourly action.
        if (forecastUpdate > 0 && ((currentTime - forecastUpdate) < 3600000)) {
            loadForecastFromCache();
        }

        if (!AppPrefs.getBoolean("ar", false)) {
            ConsentManager cm = new ConsentManager();

            // ConsentManager calls requestAds with a Bundle once consent is handled.
            cm.requestConsent(requireActivity(), this::requestAds);
        } else {
            adFrame.setVisibility(View.GONE);
        }

    }

    private Unit requestAds(Bundle adOpts) {

        // The fragment may have been detached while consent was being asked, so ads load only
        // while it is still added; the Kotlin Unit result is returned as null.
        if (isAdded()) {
            loadAds(adOpts);
        }

        return null;
    }

    public final void loadAds(Bundle adOpts) {
        // The "ar" flag is checked again at callback time, not just before consent was requested.
        if (!AppPrefs.getBoolean("ar", false)) {
            loadNativeAd(adOpts);
        } else {
            adFrame.setVisibility(View.GONE);
        }
    }

    public final void loadNativeAd(Bundle adOpts) {

        // The ad unit id comes from a string resource; a load failure hides the frame, a success
        // goes through onNativeAdLoaded.
        AdLoader adLoader = new AdLoader.Builder(requireContext(), getString(R.string.native_id))
                .forNativeAd(this::onNativeAdLoaded).withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                adFrame.setVisibility(View.GONE);
                            }
                        }
                )
                .build();

        // The Bundle from ConsentManager is attached as network extras for AdMobAdapter.
        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adOpts).build());
    }

    private void onNativeAdLoaded(NativeAd nAd) {
        // Kept in a field so onDestroyView and hideNativeAd can destroy it later.
        nativeAd = nAd;

        showNativeAd();
    }

    public final void showNativeAd() {
        adFrame.setVisibility(View.VISIBLE);

        TextView adHeadline = rootView.findViewById(R.id.adHeadline);
        TextView adDescription = rootView.findViewById(R.id.adDescription);

        TextView adAction = rootView.findViewById(R.id.adAction);

        ImageView adIcon = rootView.findViewById(R.id.adIcon);

        RatingBar adRating = rootView.findViewById(R.id.rating);

        adHeadline.setText(nativeAd.getHeadline());
        adDescription.setText(nativeAd.getBody());
        adAction.setText(nativeAd.getCallToAction());

        // Icon and star rating are optional assets; each view is hidden when the ad lacks it.
        if (nativeAd.getIcon() != null) {
            adIcon.setVisibility(View.VISIBLE);
            adIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            adIcon.setBackground(null);
        } else {
            adIcon.setVisibility(View.GONE);
        }

        if (nativeAd.getStarRating() != null) {
            adRating.setVisibility(View.VISIBLE);
            adRating.setRating(nativeAd.getStarRating().floatValue());
        } else {
            adRating.setVisibility(View.GONE);
        }

        AdChoicesView adChoicesView = rootView.findViewById(R.id.adChoices);
        NativeAdView nativeAdView = rootView.findViewById(R.id.nativeAd);
        // Each asset view is registered with the NativeAdView before setNativeAd binds the ad to
        // them.
        nativeAdView.setHeadlineView(adHeadline);
        nativeAdView.setBodyView(adDescription);
        nativeAdView.setCallToActionView(adAction);
        nativeAdView.setIconView(adIcon);
        nativeAdView.setStarRatingView(adRating);

        nativeAdView.setAdChoicesView(adChoicesView);
        nativeAdView.setNativeAd(nativeAd);
    }

    public void loadForecast() {
        long forecastUpdate = AppPrefs.getLong("lu_f", -1L);

        // Same rule as the weather with a one-hour window: a forecast saved 30 minutes ago is read
        // from "l_f", one saved 61 minutes ago is fetched.
        if (forecastUpdate == -1 || (System.currentTimeMillis() - forecastUpdate) >= 3600000) { // 60 mins
            loadFromNetwork(false);
        } else {
            loadForecastFromCache();
        }
    }

    public final void loadForecastFromCache() {
        Utils.log("loading forecast from cache");
        String json = AppPrefs.getString("l_f", null);

        // A missing or unparsable cached forecast falls back to a forecast-only network load.
        if (json != null) {

            try {
                JSONObject forecast = new JSONObject(json);
                showHourly(forecast.getJSONArray("list"));

            } catch (JSONException e) {
                loadFromNetwork(false);
            }

        } else {
            loadFromNetwork(false);
        }
    }

    public final void loadWeatherFromCache() {
        Utils.log("loading from cache");
        String json = AppPrefs.getString("l_w", null);

        // Likewise a missing or unparsable cached weather falls back to a weather-only network
        // load.
        if (json != null) {

            try {
                JSONObject result = new JSONObject(json);
                showCurrentWeather(result);

            } catch (JSONException e) {
                loadFromNetwork(true);
            }
        } else {
            loadFromNetwork(true);
        }

    }

    /**
     * showWeather true loads only current weather, false only the forecast; the two are fetched
     * together only after a GPS fix while forecastAfterLocation is set. The loading view shown
     * here is hidden by the fetch callbacks.
     */
    public final void loadFromNetwork(boolean showWeather) {
        Utils.log("Loading from the Internet");
        loadingView.setVisibility(View.VISIBLE);
        int locMode = AppPrefs.getInt("loc_mode", -1);

        // device location mode
        if (locMode == 0) {
            long lastLocationDate = AppPrefs.getLong("lu_loc", -1L);

            // use GPS
            if (lastLocationDate == -1 || System.currentTimeMillis() - lastLocationDate >= 3600000) {
                // OR keeps an earlier forecast request: an hourly click sets the flag, and a
                // weather-only call arriving before the fix cannot clear it.
                forecastAfterLocation |= !showWeather;
                requestLocation();

                return; // we return here because requestLocation will call fetchWeather(), and fetchForecast() when asked for
            } else {
                latitude = AppPrefs.getDouble("lat", 0.0);
                longitude = AppPrefs.getDouble("lng", 0.0);

                if (showWeather) {
                    fetchWeather();
                    return;
                }
            }

        } else if (locMode == 1) { // query mode
            // use city id
            cityId = AppPrefs.getInt("cty", 0);

            if (showWeather) {
                fetchWeather();
                return;
            }
        } else { // we go with coordinates
            latitude = AppPrefs.getDouble("lat", 0.0);
            longitude = AppPrefs.getDouble("lng", 0.0);

            if (showWeather) {
                fetchWeather();
                return;
            }
        }

        // Reached only with showWeather false, once the city id or coordinates for the current
        // mode are set.
        fetchForecast();

    }

    public final void fetchForecast() {
        Utils.log("loading forecast from the Internet");
        loadingView.setVisibility(View.VISIBLE);

        WeatherCallback onForecastLoaded = new WeatherCallback() {
            @Override
            public void onError(WeatherError error) {
                // Callbacks can arrive after the fragment is detached, when views and context are
                // unusable, so both outcomes stop early then.
                if (!isAdded()) return;

                Utils.log("Network error");
                Utils.logError(error);

                loadingView.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), R.string.error_weather, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject forecast) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.INVISIBLE);

                // The time and JSON are stored before drawing, so the next hour of hourly clicks
                // is served by loadForecastFromCache; a response without "list" is still cached
                // but draws nothing.
                AppPrefs.putLong("lu_f", System.currentTimeMillis());
                AppPrefs.putString("l_f", forecast.toString());

                try {
                    JSONArray hours = forecast.getJSONArray("list");
                    showHourly(hours);

                } catch (JSONException e) {

                }

            }
        };

        // The mode is read again at request time: mode 1 fetches by cityId, every other mode by
        // the current coordinates.
        if (AppPrefs.getInt("loc_mode", -1) == 1) { // query mode
            WeatherApi.fetchForecastById(cityId, onForecastLoaded);
        } else {
            WeatherApi.fetchForecastByCoords(latitude, longitude, onForecastLoaded);
        }
    }

    public final void fetchWeather() {
        WeatherCallback onWeatherLoaded = new WeatherCallback() {
            @Override
            public void onError(WeatherError error) {
                if (!isAdded()) return;

                Utils.log("Network error");
                Utils.logError(error);

                loadingView.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), R.string.error_weather, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject weather) {
                // Same detached check as the forecast; this method does not show the loading view,
                // which its callers have already made visible.
                if (!isAdded()) return;

                loadingView.setVisibility(View.INVISIBLE);

                AppPrefs.putLong("lu_w", System.currentTimeMillis());
                AppPrefs.putString("l_w", weather.toString());

                // The update broadcast goes out through MainActivity after the new weather is
                // cached and before the screen is redrawn.
                refreshMainScreen();

                showCurrentWeather(weather);
            }
        };

        if (AppPrefs.getInt("loc_mode", -1) == 1) { // query mode
            WeatherApi.loadWeatherById(cityId, onWeatherLoaded);
        } else {
            WeatherApi.loadWeatherByCoords(latitude, longitude, onWeatherLoaded);
        }
    }

    public final void refreshMainScreen() {
        ((MainActivity) getActivity()).sendUpdateBroadcast();
    }

    public final void showHourly(JSONArray hours) {
        hourlyText.setText("");

        hourlyContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // At most five entries are drawn; each has its own try, so a malformed entry, or a list
        // shorter than five, is skipped without stopping the rest.
        for (int i = 0; i < 5; i++) {
            try {
                JSONObject h = hours.getJSONObject(i);

                View part = inflater.inflate(R.layout.hourly_part, hourlyContainer, false);
                TextView hour = part.findViewById(R.id.hour);
                TextView rain = part.findViewById(R.id.rain);
                ImageView img = part.findViewById(R.id.icon);
                TextView temp = part.findViewById(R.id.temp);

                java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
                // "dt" is in seconds and Date takes milliseconds, hence the factor of 1000.
                long milis = h.getLong("dt") * 1000;
                Date date = new Date(milis);
                String dateStr = df.format(date);

                hour.setText(dateStr);

                try {
                    // The rain value is cut, not rounded, to two decimals: 1.237 becomes 123.7,
                    // then 123, then 1.23; with no "rain" object the text is "0".
                    rain.setText(String.valueOf((int) (h.getJSONObject("rain").getDouble("3h") * 100) / 100.0));

                } catch (JSONException e) {
                    rain.setText("0");
                }

                String folder = AppPrefs.getString("ic_type", "");

                JSONObject weather = h.getJSONArray("weather").getJSONObject(0);
                // The drawable name is "w" plus the entry's icon code plus the "ic_type" suffix,
                // looked up by name; 0 means no such drawable and the layout's image stays.
                int resId = getContext().getResources().getIdentifier("w" + weather.getString("icon") + folder, "drawable", getContext().getPackageName());

                if (resId > 0) {
                    img.setImageResource(resId);
                }

                temp.setText(String.valueOf(h.getJSONObject("main").getInt("temp")).concat("º"));

                hourlyContainer.addView(part);
            } catch (JSONException e) {

            }
        }

    }

    public final void showCurrentWeather(JSONObject weather) {
        try {
            // fmt 0 gives ºC and m/s, any other value ºF and "m/h"; only the labels change, the
            // numbers are shown as received.
            int fmt = AppPrefs.getInt("fmt", 0);
            String tempSymbol = "ºC";
            String symbol = "m/s";

            if (fmt != 0) {
                // imperial
                tempSymbol = "ºF";
                symbol = "m/h";
            }

            cityText.setText(weather.getString("name"));

            long lastUpdate = AppPrefs.getLong("lu_w", -1L);
            // The last-update line shows the stored fetch time as the locale's medium date and
            // time, and is hidden when no time was stored.
            if (lastUpdate > 0) {
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getContext());
                Date date = new Date(lastUpdate);

                String dStr = df.format(date);

                df = android.text.format.DateFormat.getTimeFormat(getContext());
                date = new Date(lastUpdate);

                String hStr = df.format(date);

                lastUpdateText.setVisibility(View.VISIBLE);
                lastUpdateText.setText(getString(R.string.updated_abbr).concat(" ").concat(dStr).concat(" ").concat(hStr));
            } else {
                lastUpdateText.setVisibility(View.GONE);
            }

            String ic = AppPrefs.getString("ic_type", "");

            // A non-empty "ic_type" switches the detail views to colored drawables; nothing here
            // switches them back when it is empty.
            if (!ic.equals("")) {
                rainText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_umbrella_color, 0, 0);
                windText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_wind_color, 0, 0);
                humidityText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_waterdrop_color, 0, 0);
                pressureText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_pressure_color, 0, 0);

                sunriseText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_sunrise_color, 0, 0);
                sunsetText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_sunset_color, 0, 0);
            }

            // The same name lookup as the hourly icons, with the suffix from "ic_type".
            JSONObject weatherData = weather.getJSONArray("weather").getJSONObject(0);

            int resId = getContext().getResources().getIdentifier("w" + weatherData.getString("icon") + ic, "drawable", getContext().getPackageName());

            if (resId > 0) {
                weatherIcon.setImageResource(resId);
            }

        /* display details */
            JSONObject main = weather.getJSONObject("main");

            // Values are wrapped so the unit shows in a <small> span after the number.
            tempText.setText(String.valueOf(main.getInt("temp")).concat(tempSymbol));
            humidityText.setText(Html.fromHtml(String.valueOf(main.getInt("humidity")).concat("<small>").concat(" %").concat("</small>")));
            pressureText.setText(Html.fromHtml(String.valueOf(main.getInt("pressure")).concat("<small>").concat(" ").concat("mb").concat("</small>")));

            JSONObject wind = weather.getJSONObject("wind");
            windText.setText(Html.fromHtml(String.valueOf(wind.getDouble("speed")).concat("<small>").concat(" ").concat(symbol).concat("</small>")));

            try {
                // Cut to two decimals as in showHourly; only rain is optional, and its absence
                // shows "0 mm/3h".
                double rain = (int) (weather.getJSONObject("rain").getDouble("3h") * 100) / 100.0;
                rainText.setText(Html.fromHtml(String.valueOf(rain).concat("<small>").concat(" ").concat("mm/3h").concat("</small>")));

            } catch (JSONException e) {
                rainText.setText(Html.fromHtml("0".concat("<small>").concat(" ").concat("mm/3h").concat("</small>")));
            }

            /* compute sunrise/sunset time */

            JSONObject sys = weather.getJSONObject("sys");

            String sunriseStr;
            String sunsetStr;

            // Sunrise and sunset are seconds since the epoch, formatted in the device's time
            // format and time zone.
            long sunrise = sys.getLong("sunrise");
            long sunset = sys.getLong("sunset");

            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());

            Date date = new Date(sunrise * 1000);
            sunriseStr = df.format(date);

            date = new Date(sunset * 1000);
            sunsetStr = df.format(date);

            sunriseText.setText(sunriseStr);
            sunsetText.setText(sunsetStr);
        } catch (JSONException e) {
            Utils.log("Parse error");
            Utils.logError(e);
            Toast.makeText(getActivity(), R.string.error_weather, Toast.LENGTH_SHORT).show();
        }

    }

    public final void requestLocation() {

        LocationManager locationManager;
        Location location;

        try {
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            String gps = LocationManager.GPS_PROVIDER;

            // A last known GPS fix is used at once; without one, updates go to locationListener
            // with at least 2000 ms and 10000 m between them.
            location = locationManager.getLastKnownLocation(gps);

            if (location != null) {
                handleLocation(location);
            } else {
                locationManager.requestLocationUpdates(gps, 2000, 10000f, locationListener);
            }

        } catch (SecurityException e) {

            // Without location permission the stored coordinates, 0.0 when never saved, are used
            // and the fetch goes on as after a fix.
            latitude = AppPrefs.getDouble("lat", 0.0);
            longitude = AppPrefs.getDouble("lng", 0.0);

            fetchAfterLocation();
        }

    }

    /**
     * Kept as a field so the same instance can be passed to removeUpdates here and in
     * onDestroyView; only onLocationChanged acts.
     */
    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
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

    public final void handleLocation(Location location) {
        Utils.log("LOCATION FOUND! " + location.getLatitude() + ", " + location.getLongitude());

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // Mode 0 is written whenever a fix arrives, then the coordinates are saved through
        // Utils.saveLocation.
        AppPrefs.putInt("loc_mode", 0);
        Utils.saveLocation(latitude, longitude);

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Updates are removed before fetching, so one fix leads to one round of requests.
        locationManager.removeUpdates(locationListener);

        fetchAfterLocation();
    }

    /** The weather for the coordinates just set, and the forecast when the hourly action waits for it. */
    private void fetchAfterLocation() {
        fetchWeather();
        if (forecastAfterLocation) {
            // The flag is cleared before the forecast is fetched, so a later fix brings only the
            // weather unless the hourly action asks again.
            forecastAfterLocation = false;
            fetchForecast();
        }
    }

}
