/*
 * Checks which screen the app starts on: the location chooser when nothing is stored, and the
 * weather screen once a location mode and a city id are saved. It also checks that a saved value
 * is not kept as plain text.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import prefs.AppPrefs;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallShowsLocationScreenThenStoredModeShowsWeather() {
        MainActivity activity = startApp();
        assertNotNull(shown(activity, "LocationFragment"));
        assertNull(shown(activity, "MainFragment"));

        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putInt("cty", 2643743);
        // the stored values are encrypted
        String raw = activity.getSharedPreferences(activity.getPackageName() + ".data", 0).getString("cty", null);
        assertNotNull(raw);
        assertFalse(raw.contains("2643743"));
        // Starting again reads the stored mode, so the weather screen replaces the chooser.
        activity = startApp();
        assertNotNull(shown(activity, "MainFragment"));
        assertNull(shown(activity, "LocationFragment"));
    }
}
