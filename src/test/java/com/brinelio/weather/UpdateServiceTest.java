/*
 * Runs UpdateService directly on intents and checks what it stores and broadcasts. In city mode
 * (loc_mode 1) it fetches weather for the stored city id, saves the JSON in l_w and the time in
 * lu_w, and broadcasts the update action. In device mode (0) it reuses stored coordinates less
 * than an hour old, or otherwise gets a newer fix first. The tests set lu_w and lu_loc to steer
 * these paths. Recorded broadcasts pile up across the runs within one test.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.brinelio.weather.helpers.UpdateService;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import prefs.AppPrefs;

public class UpdateServiceTest extends AppTestBase {

    /**
     * Creates the service and calls onHandleIntent on the test thread, so the work ends before
     * returning. The returned list holds every broadcast recorded so far, not only this run's.
     */
    static List<Intent> runUpdate(boolean loading) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
                .setAction("com.brinelio.weather.helpers.UpdateService").putExtra("UpdateService.LOADING", loading);
        UpdateService service = Robolectric.buildIntentService(UpdateService.class, intent).create().get();
        service.onHandleIntent(intent);
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void updateFetchesCityStoresAndBroadcasts() throws Exception {
        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putInt("cty", 1850147);
        List<Intent> sent = runUpdate(true);

        assertEquals("Tokyo", new JSONObject(AppPrefs.getString("l_w", null)).getString("name"));
        assertTrue(AppPrefs.getLong("lu_w", -1) > System.currentTimeMillis() - 60000);
        // With loading true there are two updates: first one with LOADING true, then one with
        // false.
        assertEquals(2, sent.size());
        assertEquals("com.brinelio.weather.action.UPDATE", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("EdgeProvider.LOADING", false));
        assertEquals("com.brinelio.weather.action.UPDATE", sent.get(1).getAction());
        assertFalse(sent.get(1).getBooleanExtra("EdgeProvider.LOADING", true));
    }

    @Test
    public void withinTenMinutesOnlyRebroadcastsAndFailureStillBroadcasts() {
        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putInt("cty", 1850147);
        AppPrefs.putString("l_w", WeatherTest.CACHED_WEATHER);
        // Nine minutes old is inside the ten-minute window, so no fetch happens.
        AppPrefs.putLong("lu_w", System.currentTimeMillis() - 9 * 60000);
        List<Intent> sent = runUpdate(false);
        // The cached JSON stays as it was stored, while lu_w moves to the current time.
        assertEquals(WeatherTest.CACHED_WEATHER, AppPrefs.getString("l_w", null));
        assertTrue(AppPrefs.getLong("lu_w", -1) > System.currentTimeMillis() - 60000);
        // With loading false, only the closing broadcast is sent.
        assertEquals(1, sent.size());

        // an unknown city fails: nothing is stored, the broadcast still ends the loading state
        AppPrefs.putInt("cty", 1);
        // -1 puts the last update far outside the window, which forces a fetch for city id 1.
        AppPrefs.putLong("lu_w", -1);
        sent = runUpdate(false);
        // The failed fetch leaves lu_w at -1.
        assertEquals(-1, AppPrefs.getLong("lu_w", -1));
        // The list now holds both runs, one broadcast each.
        assertEquals(2, sent.size());
        assertFalse(sent.get(1).getBooleanExtra("EdgeProvider.LOADING", true));
    }

    @Test
    public void deviceModeReusesAnHourOldFixElseAsksForANewOne() throws Exception {
        AppPrefs.putInt("loc_mode", 0);
        AppPrefs.putDouble("lat", -33.9);
        AppPrefs.putDouble("lng", 151.2);
        // 50 minutes is under the one-hour limit, so the stored Sydney coordinates are used
        // without a new fix.
        AppPrefs.putLong("lu_loc", System.currentTimeMillis() - 50 * 60000);
        runUpdate(false);
        assertEquals("Sydney", new JSONObject(AppPrefs.getString("l_w", null)).getString("name"));

        // an older fix with no last known one: the service, which stops when the intent is
        // handled, waits for the next fix
        AppPrefs.putLong("lu_w", -1);
        // Two hours is too old to reuse, and lu_w of -1 above forces a fetch.
        AppPrefs.putLong("lu_loc", System.currentTimeMillis() - 2 * 3600000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.34);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The fix arrives 300 ms later on another thread, while handleIntent is waiting for it.
        CompletableFuture.runAsync(() -> locations.simulateLocation(fix), CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class).setAction("com.brinelio.weather.helpers.UpdateService");
        // handleIntent runs the whole request, and destroy then ends the service.
        Robolectric.buildIntentService(UpdateService.class, intent).create().handleIntent().destroy();
        assertEquals("Paris", new JSONObject(AppPrefs.getString("l_w", null)).getString("name"));

        // an older fix is replaced by the device's last known one
        AppPrefs.putLong("lu_w", -1);
        AppPrefs.putLong("lu_loc", System.currentTimeMillis() - 2 * 3600000);
        fix.setLatitude(35.7);
        fix.setLongitude(139.7);
        // This fix becomes the device's last known location before the run.
        locations.simulateLocation(fix);
        runUpdate(false);
        assertEquals("Tokyo", new JSONObject(AppPrefs.getString("l_w", null)).getString("name"));
        // The fix that was used is stored as the new coordinates, with lu_loc set to now.
        assertEquals(35.7, AppPrefs.getDouble("lat", 0), 1e-9);
        assertTrue(AppPrefs.getLong("lu_loc", -1) > System.currentTimeMillis() - 60000);
    }
}
