package com.brinelio.weather;

import org.junit.Test;

/**
 * The README's start command: the app as the manifest declares it (WeatherApp, then MainActivity)
 * against the stand-in weather service, printing what the screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = startApp();
        System.out.println("Weather service stand-in: " + serverUrl);
        System.out.println("Screen: " + visibleTexts(activity.getWindow().getDecorView()));
    }
}
