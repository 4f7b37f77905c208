/*
 * Robolectric tests of the weather screen: each one seeds AppPrefs (location mode, city id, cached
 * JSON under l_w and l_f with times under lu_w and lu_f), starts MainActivity through startApp,
 * and then either checks the views at once or waits with idleUntil until they fill. Cached weather
 * younger than ten minutes and a cached forecast younger than an hour are shown without a request.
 * Older entries are fetched again. After a fetch, the tests compare the screen with the JSON the
 * app stored in AppPrefs rather than with fixed numbers, so the checks hold for whatever the
 * service answers.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;

public class WeatherTest extends AppTestBase {
    /**
     * City id stored under cty; once the service answers, the screen is expected to name it
     * London.
     */
    static final int LONDON = 2643743;

    /**
     * A weather reply whose temp of 7.9 is shown as 7ºC, so the screen cuts the temperature rather
     * than rounding it.
     */
    static final String CACHED_WEATHER = "{\"name\":\"Cached\",\"weather\":[{\"icon\":\"01d\"}],\"main\":{\"temp\":7.9,\"humidity\":50,\"pressure\":1000},"
            + "\"wind\":{\"speed\":1.5},\"sys\":{\"sunrise\":1700000000,\"sunset\":1700030000}}";

    /**
     * Builds six list entries three hours (10800 s) apart, each with the given temp and 1.237 of
     * rain under 3h; the screen shows only five rows. For example, entry i = 2 has dt 1700021600.
     */
    static String cachedForecast(int temp) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // The comma goes before every entry but the first, so the array stays valid JSON.
            list.append(i == 0 ? "" : ",").append("{\"dt\":").append(1700000000 + i * 10800)
                    .append(",\"main\":{\"temp\":").append(temp).append("},\"weather\":[{\"icon\":\"10d\"}],\"rain\":{\"3h\":1.237}}");
        }
        return "{\"list\":[" + list + "]}";
    }

    /**
     * Mode 1 with a city id fixes the place; the mode 0 test instead waits for a device location
     * fix.
     */
    static MainActivity startWithCity(int cityId) {
        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putInt("cty", cityId);
        return startApp();
    }

    static TextView text(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void weatherScreenShowsServiceWeatherInChosenUnits() throws Exception {
        MainActivity activity = startWithCity(LONDON);
        // idleUntil runs the looper until the city label is filled, which is the sign that the
        // service's answer reached the screen.
        idleUntil(() -> text(activity, R.id.city).getText().length() > 0);

        JSONObject stored = new JSONObject(AppPrefs.getString("l_w", null));
        assertEquals("London", text(activity, R.id.city).getText().toString());
        assertEquals(View.VISIBLE, text(activity, R.id.lastUpdate).getVisibility());
        assertTrue(text(activity, R.id.lastUpdate).getText().toString().startsWith(activity.getString(R.string.updated_abbr)));
        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());
        // getInt truncates, so 7.9 gives 7, as the screen's label does.
        int celsius = stored.getJSONObject("main").getInt("temp");
        assertEquals(celsius + "ºC", text(activity, R.id.temp).getText().toString());
        assertEquals(stored.getJSONObject("main").getInt("humidity") + " %", text(activity, R.id.humidity).getText().toString());
        assertEquals(stored.getJSONObject("main").getInt("pressure") + " mb", text(activity, R.id.pressure).getText().toString());
        assertEquals(stored.getJSONObject("wind").getDouble("speed") + " m/s", text(activity, R.id.wind).getText().toString());
        assertTrue(text(activity, R.id.rain).getText().toString().endsWith(" mm/3h"));
        assertTrue(text(activity, R.id.sunrise).getText().length() > 0);
        assertTrue(text(activity, R.id.sunset).getText().length() > 0);

        // imperial: the service is asked in imperial units and the labels follow
        AppPrefs.putInt("fmt", 1);
        // A time of -1 lies far more than ten minutes back, so the next start fetches again
        // instead of reusing the metric JSON.
        AppPrefs.putLong("lu_w", -1);
        MainActivity imperial = startApp();
        idleUntil(() -> text(imperial, R.id.temp).getText().toString().endsWith("ºF"));
        double fahrenheit = new JSONObject(AppPrefs.getString("l_w", null)).getJSONObject("main").getDouble("temp");
        // Checks the conversion the service did: for example, 10 °C stored earlier must come back
        // as 50 °F, within 0.01.
        assertEquals(stored.getJSONObject("main").getDouble("temp") * 9 / 5 + 32, fahrenheit, 0.01);
        assertTrue(text(imperial, R.id.wind).getText().toString().endsWith(" m/h"));
    }

    @Test
    public void weatherYoungerThanTenMinutesComesFromCacheOlderIsFetched() throws Exception {
        AppPrefs.putString("l_w", CACHED_WEATHER);
        // Nine minutes is under the ten-minute limit, so the cached reply is on screen right after
        // start, with no idling.
        AppPrefs.putLong("lu_w", System.currentTimeMillis() - 9 * 60000);
        MainActivity activity = startWithCity(LONDON);
        assertEquals("Cached", text(activity, R.id.city).getText().toString());
        assertEquals("7ºC", text(activity, R.id.temp).getText().toString());

        // Eleven minutes is over the limit, so this start asks the service and the city turns from
        // Cached to London.
        AppPrefs.putLong("lu_w", System.currentTimeMillis() - 11 * 60000);
        MainActivity later = startApp();
        idleUntil(() -> text(later, R.id.city).getText().toString().equals("London"));
    }

    @Test
    public void failedRequestShowsErrorToast() throws Exception {
        // City id 1 is expected to make the request fail; after the error toast, the spinner must
        // be hidden and nothing stored under l_w.
        MainActivity activity = startWithCity(1);
        idleUntil(() -> activity.getString(R.string.error_weather).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(null, AppPrefs.getString("l_w", null));
    }

    @Test
    public void hourlyShowsFiveRowsFromServiceOrFreshCache() throws Exception {
        MainActivity activity = startWithCity(LONDON);
        LinearLayout rows = activity.findViewById(R.id.byHour);
        activity.findViewById(R.id.hourlyAction).performClick();
        // Five rows appear, although the service's list may hold more entries.
        idleUntil(() -> rows.getChildCount() == 5);
        JSONObject first = new JSONObject(AppPrefs.getString("l_f", null)).getJSONArray("list").getJSONObject(0);
        assertEquals(first.getJSONObject("main").getInt("temp") + "º", ((TextView) rows.getChildAt(0).findViewById(R.id.temp)).getText().toString());
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.icon)).getDrawable());
        assertEquals("", text(activity, R.id.hourlyIcon).getText().toString());

        // a forecast younger than an hour is shown from the cache, rain cut to two decimals
        AppPrefs.putString("l_f", cachedForecast(-3));
        // Fifty minutes is under an hour, so the click shows the cache at once. Row 4 is the fifth
        // entry, temp -3, and rain 1.237 is cut to 1.23 (rounding would give 1.24).
        AppPrefs.putLong("lu_f", System.currentTimeMillis() - 50 * 60000);
        activity.findViewById(R.id.hourlyAction).performClick();
        assertEquals("-3º", ((TextView) rows.getChildAt(4).findViewById(R.id.temp)).getText().toString());
        assertEquals("1.23", ((TextView) rows.getChildAt(4).findViewById(R.id.rain)).getText().toString());
    }

    @Test
    public void deviceModeWithAnOldFixGetsTheForecastFromTheNewFixAndLeavingStopsTheRequest() throws Exception {
        AppPrefs.putInt("loc_mode", 0);
        AppPrefs.putString("l_w", CACHED_WEATHER);
        AppPrefs.putLong("lu_w", System.currentTimeMillis() - 60000);
        // A last location time two hours back makes the app wait for a new fix before it asks for
        // the forecast.
        AppPrefs.putLong("lu_loc", System.currentTimeMillis() - 2 * 3600000);
        MainActivity activity = startApp();
        LinearLayout rows = activity.findViewById(R.id.byHour);
        activity.findViewById(R.id.hourlyAction).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix);
        // Both the forecast rows and the weather city come from the simulated fix at 51.5, -0.1.
        idleUntil(() -> rows.getChildCount() == 5 && text(activity, R.id.city).getText().toString().equals("London"));

        // the weather screen is left before a fix comes: the fix no longer reaches it
        AppPrefs.putLong("lu_w", -1);
        AppPrefs.putLong("lu_loc", -1);
        // With caches expired and no last known location, the new start has to wait for a fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity waiting = startApp();
        // Opening settings leaves the weather screen while the app is still waiting.
        waiting.findViewById(R.id.settings).performClick();
        idle();
        fix.setLatitude(48.86);
        locations.simulateLocation(fix);
        idle();
        // The fix at 48.86 must not be stored, so lat keeps 51.5 from the first fix.
        assertEquals(51.5, AppPrefs.getDouble("lat", 0), 1e-9);
    }

    @Test
    public void startShowsCachedForecastOnlyWhileItIsYoungerThanAnHour() {
        AppPrefs.putString("l_w", CACHED_WEATHER);
        AppPrefs.putLong("lu_w", System.currentTimeMillis() - 60000);
        AppPrefs.putString("l_f", cachedForecast(4));
        AppPrefs.putLong("lu_f", System.currentTimeMillis() - 2 * 3600000);
        MainActivity stale = startWithCity(LONDON);
        // Weather one minute old needs no fetch, and a forecast two hours old is not shown, so no
        // rows appear at start.
        assertEquals(0, ((LinearLayout) stale.findViewById(R.id.byHour)).getChildCount());

        AppPrefs.putLong("lu_f", System.currentTimeMillis() - 30 * 60000);
        MainActivity fresh = startApp();
        // At thirty minutes old the cached forecast fills five rows at start, without a click.
        assertEquals(5, ((LinearLayout) fresh.findViewById(R.id.byHour)).getChildCount());
    }
}
