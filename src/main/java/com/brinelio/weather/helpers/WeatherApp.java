/*
 * Application startup: configures and initializes the mobile ads SDK, builds the AppPrefs store as
 * an encrypted private file named after the package plus .data, then runs AppInit with the
 * application context.
 */
package com.brinelio.weather.helpers;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.Arrays;

import startup.AppInit;

import prefs.AppPrefs;

public class WeatherApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays
                        .asList("TEST_DEVICE_ID_PLACEHOLDER"))
                .build();
        // The request configuration is set before initialize so it is in place from the first ad
        // request.
        MobileAds.setRequestConfiguration(configuration);
        MobileAds.initialize(this);
        new AppPrefs.Builder().withContext(this).withMode(Context.MODE_PRIVATE).withName(getPackageName().concat(".data")).withEncryption(true).build();
        AppInit.init(getApplicationContext());
    }
}
