/*
 * Walks the location screen through both ways of choosing a place: device location after a
 * permission answer, and a city picked on the search screen. Each test starts the app and clicks
 * auto or manual. It then checks what AppPrefs stores (loc_mode, coordinates or a city id) and
 * which fragment is shown. The weather screen's city text is awaited with idleUntil. The search
 * tests also call the fragment's filter and the adapter's highlighter directly, to check match
 * order, the 40-result cap and the coloured spans.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinelio.weather.models.City;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.screens.CitySearchFragment;
import app.screens.CitySuggestionAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;

public class LocationTest extends AppTestBase {

    /**
     * The click must have asked for two permissions. Both get the same result (0 grants, -1
     * denies), and idle() lets the activity act on it.
     */
    static void answerPermission(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions.length == 2);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        idle();
    }

    @Test
    public void autoWithPermissionStoresFirstFixAndOpensWeather() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.auto).performClick();
        // Granting in the shadow before answering lets the later location calls pass their
        // permission check.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(activity, 0);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.34);
        // This simulated network fix is the one the app stores and uses to load weather.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();

        // Mode 0 marks device location, unlike the city mode 1 that search sets.
        assertEquals(0, AppPrefs.getInt("loc_mode", -1));
        assertEquals(48.86, AppPrefs.getDouble("lat", 0), 1e-9);
        assertEquals(2.34, AppPrefs.getDouble("lng", 0), 1e-9);
        assertTrue(AppPrefs.getLong("lu_loc", -1) > 0);
        assertNotNull(shown(activity, "MainFragment"));
        TextView city = activity.findViewById(R.id.city);
        // The city name appears only once the weather load completes, so the test waits instead of
        // idling once.
        idleUntil(() -> city.getText().length() > 0);
        assertEquals("Paris", city.getText().toString());
    }

    @Test
    public void deniedPermissionShowsToastAndStays() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.auto).performClick();
        answerPermission(activity, -1);

        assertEquals(activity.getString(R.string.needed_permission), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(activity, "LocationFragment"));
        assertEquals(-1, AppPrefs.getInt("loc_mode", -1));
    }

    @Test
    public void searchListsHighlightedMatchesTapStoresCityBackReturns() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.manual).performClick();
        idle();
        CitySearchFragment search = (CitySearchFragment) shown(activity, "SearchFragment");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        // Waits until the fragment holds its 40 cities before any query is typed.
        idleUntil(() -> search.cities.size() == 40);

        EditText field = activity.findViewById(R.id.searchText);
        // Three letters start filtering. "lon" matches London as a prefix and Barcelona as a
        // substring, in that order.
        field.setText("lon");
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("London (GB)", row.getText().toString());
        // The span covers the first three characters, the part of "London" that matched.
        assertEquals(1, ((Spanned) row.getText()).getSpans(0, 3, ForegroundColorSpan.class).length);
        assertEquals("Barcelona", ((City) list.getAdapter().getItem(1)).getName());
        // only whole matches are coloured, the query's last letter too
        City near = new Gson().fromJson("{\"name\":\"Mississauga\",\"country\":\"CA\"}", City.class);
        near.setQuery("ssa");
        Spanned marked = ((CitySuggestionAdapter) list.getAdapter()).highlightMatches(near);
        ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Worked case: in "Mississauga", the "ss" at index 2 is followed by "i" and gets no
        // colour. "ssa" at index 5 matches fully and is the only span.
        assertEquals(5, marked.getSpanStart(spans[0]));

        // fewer than three letters keep the list
        field.setText("lo");
        // A two-letter query leaves the previous two results in place.
        assertEquals(2, list.getAdapter().getCount());

        // back returns to the location screen
        activity.findViewById(R.id.back).performClick();
        idle();
        assertNotNull(shown(activity, "LocationFragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());

        activity.findViewById(R.id.manual).performClick();
        idle();
        CitySearchFragment again = (CitySearchFragment) shown(activity, "SearchFragment");
        idleUntil(() -> again.cities.size() == 40);
        ((EditText) activity.findViewById(R.id.searchText)).setText("lon");
        ListView results = activity.findViewById(R.id.list);
        // Tapping the first row, London, stores city mode and the city's id, then leaves search.
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, AppPrefs.getInt("loc_mode", -1));
        assertEquals(2643743, AppPrefs.getInt("cty", 0));
        assertNull(shown(activity, "SearchFragment"));
        TextView city = activity.findViewById(R.id.city);
        idleUntil(() -> city.getText().length() > 0);
        assertEquals("London", city.getText().toString());
    }

    @Test
    public void searchOrdersExactPrefixSubstringByNameAndKeepsForty() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.manual).performClick();
        idle();
        CitySearchFragment search = (CitySearchFragment) shown(activity, "SearchFragment");
        StringBuilder json = new StringBuilder("[{\"name\":\"Springfield\"},{\"name\":\"Palm Springs\"},{\"name\":\"Spring\"},"
                + "{\"name\":\"Coldspring\"},{\"name\":\"Spring Hill\"},{\"name\":\"Dover\"}");
        for (int i = 0; i < 45; i++) {
            json.append(",{\"name\":\"Upspring ").append(i).append("\"}");
        }
        List<City> cities = new Gson().fromJson(json.append("]").toString(), new TypeToken<List<City>>() {}.getType());
        search.setAllCities(cities);
        // The query is upper case with a trailing space, yet it still matches "Springfield", so
        // matching ignores case and that space.
        search.filterCities("SPRING ");

        List<String> names = new ArrayList<>();
        for (City city : search.resultCities) {
            names.add(city.getName());
        }
        // The five Spring names plus 45 Upspring entries make 50 matches. Dover is dropped, and
        // the list is cut to 40.
        assertEquals(40, names.size());
        // The exact match comes first, then prefix matches by name, then substring matches by
        // name, so Coldspring and Palm Springs come before the Upspring entries.
        assertEquals(List.of("Spring", "Spring Hill", "Springfield", "Coldspring", "Palm Springs"), names.subList(0, 5));
    }
}
