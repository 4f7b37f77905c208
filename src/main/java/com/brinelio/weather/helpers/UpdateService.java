/*
 * Runs weather refreshes on an IntentService worker thread: startUpdate sends the action intent,
 * and onHandleIntent may broadcast a loading state before calling handleUpdate. handleUpdate
 * reuses the stored result while it is under ten minutes old; otherwise loadData picks the target
 * from the loc_mode preference, possibly by way of updateLocation and handleLocation, and
 * fetchWeather performs the request, stores it and broadcasts the update action. The cityId,
 * latitude and longitude fields carry the target between these steps, so one of them must be set
 * before fetchWeather reads it. On Android O and later, onCreate puts the service in the
 * foreground.
 */
package com.brinelio.weather.helpers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.brinelio.weather.R;

import network.Response;

import app.consent.weather.WeatherApi;

import requests.ApiRequest;

import prefs.AppPrefs;

import androidx.core.app.NotificationCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.concurrent.CompletableFuture;

public class UpdateService extends IntentService {

    /**
     * Set by loadData, updateLocation or handleLocation and read by fetchWeather; cityId is used
     * only when loc_mode is 1, the coordinates in every other case.
     */
    public int     cityId      = 0;
    public double  latitude    = 0.0;
    public double  longitude   = 0.0;

    /**
     * Passes any fix straight to handleLocation; the status and provider callbacks are left empty.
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

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * The action set here is the one onHandleIntent checks, so an intent without it gets at most
     * the loading broadcast. No LOADING extra is added, so this path shows no loading widget.
     */
    public static void startUpdate(Context context) {
        Utils.log("startActionUpdate");
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("com.brinelio.weather.helpers.UpdateService");
        // From Android O, a service started with startForegroundService must call startForeground
        // soon after, which onCreate does under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * NotificationChannel exists only from Android O, so this is called only inside onCreate's
     * version check; the returned id makes the builder there use this channel.
     */
    public final String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "weather_update_service";
        String channelName = "Weather Update Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_wb_sunny)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Notification id 1 keeps the service in the foreground while onHandleIntent runs.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Utils.log("onHandleIntent");
        if (intent != null) {
            // The loading broadcast goes out before the update starts; sendUpdateBroadcast later
            // sends the same action with the flag false.
            if (intent.getBooleanExtra("UpdateService.LOADING", false)) {
                showLoadingWidget();
            }
            if ("com.brinelio.weather.helpers.UpdateService".equals(intent.getAction())) {
                handleUpdate();
            }
        }
    }

    public final void handleUpdate() {
        Utils.log("[SERVICE] handleUpdate");
        // lu_w holds the time of the last stored result in ms, or -1 when none exists or after
        // resetUpdateTimes. Example: a stamp 300000 ms old is under 600000 (ten minutes), so it is
        // restamped to now and only a broadcast is sent; one 700000 ms old, or -1, goes to
        // loadData.
        long initialTime = AppPrefs.getLong("lu_w", -1);
        long currentTime = System.currentTimeMillis();
        if (initialTime != -1 && (currentTime - initialTime) < 600000L) {
            AppPrefs.putLong("lu_w", currentTime);
            sendUpdateBroadcast();
        } else {
            loadData();
        }
    }

    public final void loadData() {
        Utils.log("[SERVICE] load Data");
        // loc_mode 0 takes the device location path, 1 the city id stored under cty, and any other
        // value, including the -1 default, the stored coordinates.
        int type = AppPrefs.getInt("loc_mode", -1);
        if (type == 0) {
            long initialTime = AppPrefs.getLong("lu_loc", -1);
            long currentTime = System.currentTimeMillis();
            // A position saved under an hour ago (3600000 ms) is reused; one saved 1800000 ms ago
            // skips the lookup, while one 4000000 ms old or never saved (-1) goes to
            // updateLocation.
            if (initialTime != -1 && (currentTime - initialTime) < 3600000L) {
                latitude = AppPrefs.getDouble("lat", 0);
                longitude = AppPrefs.getDouble("lng", 0);
            } else {
                updateLocation();
                // The fetch starts from updateLocation instead, once it has a fix or, with none,
                // from the stored position.
                return;
            }
        } else if (type == 1) {
            cityId = AppPrefs.getInt("cty", 0);
        } else {
            latitude = AppPrefs.getDouble("lat", 0);
            longitude = AppPrefs.getDouble("lng", 0);
        }
        fetchWeather();
    }

    public final void fetchWeather() {
        ApiRequest call = null;
        // Rereads loc_mode rather than taking it from loadData, since handleLocation may have just
        // set it to 0.
        int type = AppPrefs.getInt("loc_mode", -1);
        if (type == 1) {
            call = WeatherApi.fetchWeatherById(cityId);
        } else {
            call = WeatherApi.fetchWeatherByCoords(latitude, longitude);
        }
        if (call != null) {
            // execute runs synchronously on the worker thread; the text result and the lu_w stamp
            // are stored only on success, so a failed request leaves the previous result and its
            // age in place.
            Response response = call.execute();
            if (response.isSuccessful()) {
                Utils.log("UpdateService successfully executed");
                AppPrefs.putLong("lu_w", System.currentTimeMillis());
                AppPrefs.putString("l_w", response.getResult().toString());
            } else {
                Utils.log("UpdateService ERROR");
            }
            // Broadcast on both outcomes, which also sends the LOADING flag as false after any
            // earlier true.
            sendUpdateBroadcast();
        }
    }

    public final void sendUpdateBroadcast() {
        Utils.log("[SERVICE] fetched.. update widget!");
        Intent intent = new Intent("com.brinelio.weather.action.UPDATE");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("EdgeProvider.LOADING", false);
        sendBroadcast(intent);
    }

    public final void handleLocation(Location location) {
        Utils.log("[SERVICE] LOCATION FOUND! " + location.getLatitude() + ", " + location.getLongitude());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Storing mode 0 sends later runs down the device location path, and saveLocation stamps
        // lu_loc so the next hour reuses this fix.
        AppPrefs.putInt("loc_mode", 0);
        Utils.saveLocation(latitude, longitude);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        fetchWeather();
    }

    public final void showLoadingWidget() {
        Utils.log("[SERVICE] showLoadingWidget");
        Intent intent = new Intent("com.brinelio.weather.action.UPDATE");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("EdgeProvider.LOADING", true);
        sendBroadcast(intent);
    }

    public final void updateLocation() {
        try {
            Utils.log("[SERVICE] Updating location");
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The cached GPS fix is tried first; its age is not checked.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                // IntentService stops once onHandleIntent returns, and onDestroy removes any
                // listener, so the worker waits here for one fix: null when none comes in time.
                CompletableFuture<Location> fix = new CompletableFuture<>();
                // With no CancellationSignal and a direct executor, the callback completes the
                // future as soon as the location manager delivers, which releases the join below.
                LocationManagerCompat.getCurrentLocation(locationManager, LocationManager.GPS_PROVIDER, (CancellationSignal) null, Runnable::run, fix::complete);
                location = fix.join();
            }
            if (location == null) {
                latitude = AppPrefs.getDouble("lat", 0);
                longitude = AppPrefs.getDouble("lng", 0);
                fetchWeather();
            } else {
                handleLocation(location);
            }
        } catch (SecurityException e) {
            Utils.log("[SERVICE] Error updating location. Get last known position");
            latitude = AppPrefs.getDouble("lat", 0);
            longitude = AppPrefs.getDouble("lng", 0);
            fetchWeather();
        }
    }
}
