/*
 * Lets the user pick a city from a bundled list by typing, then stores the choice and moves on to
 * the next screen. On view creation, setupViews starts CityLoadTask, which reads and decompresses
 * a raw resource, parses it as JSON into City objects and hands them to setAllCities from a
 * background thread, while the list and text watcher are wired up. Once the text has more than two
 * characters, filterCities ranks matches from the loaded list into resultCities, the list the
 * adapter shows. Both list methods are synchronized on the fragment because loading and filtering
 * can overlap. A tapped row writes loc_mode 1 and the city id before showContent reads them back.
 */
package app.screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.Utils;
import com.brinelio.weather.models.City;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.consent.weather.GzipDecompressor;

import prefs.AppPrefs;

public class CitySearchFragment extends BaseFragment {
    public EditText searchField;
    /**
     * The full loaded list; it changes only through setAllCities, and stays empty if loading
     * fails.
     */
    public List<City> cities = new ArrayList<>();
    /**
     * The same instance is handed to the adapter, so filterCities clears and refills it in place
     * rather than reassigning it.
     */
    public List<City> resultCities = new ArrayList<>();
    public CitySuggestionAdapter adapter;
    public ListView resultList;
    public View loadingView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        // When the fragment is not attached, the inflated root is returned with no views looked up
        // and nothing loaded.
        if (isAdded()) {

            loadingView = rootView.findViewById(R.id.loading);
            searchField = rootView.findViewById(R.id.searchText);
            resultList = rootView.findViewById(R.id.list);

            setupViews();
        }

        return rootView;
    }

    @Override
    public void showContent() {
        ((MainActivity) getActivity()).setBackVisible(false);

        // A loc_mode of -1 means no mode was ever stored, which sends the user to the location
        // picker; any stored mode, including the 1 written on a city click, opens the weather
        // screen.
        int locMode = AppPrefs.getInt("loc_mode", -1);

        if (locMode == -1) {
            showLocationPicker();
        } else {
            showWeatherScreen();
        }
    }

    public final void showLocationPicker() {
        LocationFragment fragment = new LocationFragment();
        ((MainActivity) getActivity()).showFragment(fragment, "LocationFragment");
    }

    public final void showWeatherScreen() {
        WeatherFragment fragment = new WeatherFragment();
        ((MainActivity) getActivity()).showFragment(fragment, "MainFragment");
    }

    private void onCityClicked(AdapterView adapterView, View view, int index, long id) {

        Utils.resetUpdateTimes();
        // The index is a position in resultCities, the same list the adapter displays.
        City city = resultCities.get(index);

        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putInt("cty", city.getId());

        showContent();
    }

    public final void setupViews() {
        // The task only fills cities, which the adapter never reads, so it can start before the
        // adapter exists.
        new CityLoadTask(this).execute();

        adapter = new CitySuggestionAdapter(getContext(), R.layout.row_city, resultCities);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this::onCityClicked);
        resultList.setTextFilterEnabled(true);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text of three or more characters filters; shorter text, including a cleared
                // field, leaves the previous results on screen.
                if (s != null && s.length() > 2) {
                    filterCities(s.toString());
                }
            }
        });
    }

    /**
     * Synchronized with filterCities: the list is filled on the loading task's thread while the
     * user may already be typing.
     */
    public final synchronized void setAllCities(Collection<City> cities) {
        this.cities.clear();
        this.cities.addAll(cities);
    }

    public static int compareCities(City a, City b) {
        // Lower priority sorts first (1 exact, 2 prefix, 3 substring), ties fall back to String
        // order of the names, which is case-sensitive. For the query "par", a city named "Paris"
        // (2) comes before "Montparnasse" (3).
        int prioDiff = a.getPriority() - b.getPriority();

        if (prioDiff == 0) {
            return a.getName().compareTo(b.getName());
        }

        return prioDiff;
    }

    public final synchronized void filterCities(String query) {
        List<City> filtered = new ArrayList<>();

        for (City city : cities) {
            String name = city.getName().toLowerCase();
            // The query is lowercased and trimmed like the names, so " PAR" and "par" give the
            // same result.
            String q = query.toLowerCase().trim();
            boolean match = false;

            // The order of the tests matters: an exact name also passes startsWith and contains,
            // so checking equality first is what gives it priority 1.
            if (name.equals(q)) {
                match = true;
                city.setPriority(1);

            } else if (name.startsWith(q)) {
                match = true;
                city.setPriority(2);

            } else if (name.contains(q)) {
                match = true;
                city.setPriority(3);
            }

            city.setQuery(q);

            if (match) {
                filtered.add(city);
            }
        }

        // With no matches the list is left empty and the adapter still gets notified, so the old
        // rows disappear.
        resultCities.clear();

        if (filtered.size() > 0) {
            Collections.sort(filtered, CitySearchFragment::compareCities);
            // At most the 40 best-ranked matches are kept; with 120 matches, 80 are dropped after
            // sorting.
            resultCities.addAll(filtered.subList(0, Math.min(40, filtered.size())));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment through a WeakReference so the running task does not keep it alive; each
     * step checks the reference and does nothing once it is cleared.
     */
    public static class CityLoadTask extends AsyncTask<Void, Void, Void> {
        public WeakReference<CitySearchFragment> fragmentRef;

        public CityLoadTask(CitySearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef.get() != null) {
                fragmentRef.get().loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            if (fragmentRef.get() != null) {

                // The resource is read in 1 KB chunks into memory, then decompressed whole into a
                // JSON string.
                try (InputStream is = fragmentRef.get().getContext().getResources().openRawResource(R.raw.cities)) {
                    byte[] buffer = new byte[1024];

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    for (int len; (len = is.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                    }

                    String jsonGzipped = GzipDecompressor.decompress(out.toByteArray());
                    // A TypeToken is needed because the generic type Collection<City> is erased at
                    // runtime and Gson could not know the element type otherwise.
                    Type type = new TypeToken<Collection<City>>() {
                    }.getType();

                    Collection<City> cities = new Gson().fromJson(jsonGzipped, type);
                    fragmentRef.get().setAllCities(cities);

                } catch (Exception e) {
                    // Any I/O, decompression or parse failure is only logged, so the search then
                    // finds nothing.
                    Utils.logError(e);
                }
            }


            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (fragmentRef.get() != null) {
                // INVISIBLE, not GONE, so the loading view keeps its place in the layout.
                fragmentRef.get().loadingView.setVisibility(View.INVISIBLE);
            }
        }

    }
}
