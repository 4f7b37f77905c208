/*
 * Builds GET requests to a weather service for current conditions and for a forecast, found either
 * by latitude and longitude or by a numeric city id. Each request carries the units chosen by the
 * "fmt" preference, an authentication parameter from Utils, a tag naming its endpoint, a
 * ten-minute cache age and medium priority. The fetchWeather methods return the built request for
 * the caller to run. The load and forecast methods run it at once with the given callback.
 */
package app.consent.weather;

import com.brinelio.weather.helpers.Utils;

import requests.ApiRequest;
import requests.RequestPriority;

import java.util.concurrent.TimeUnit;

import callbacks.WeatherCallback;

import networking.Networking;

import prefs.AppPrefs;

public class WeatherApi {

    public static ApiRequest fetchWeatherByCoords(double lat, double lon) {
        Utils.log("API weather");
        // A stored 0, or no stored value, means metric; any other value means imperial.
        int units = AppPrefs.getInt("fmt",0);
        // Coordinates are turned into strings by concatenation, so 51.5 becomes "51.5" with no
        // fixed precision.
        return Networking.get(API_URL + "weather").addQueryParameter("units", units == 0 ? "metric": "imperial").addQueryParameter("lat",""+lat).addQueryParameter("lon",""+lon).addQueryParameter(Utils.authParamName(), Utils.authParamValue()).setTag("weather").setMaxAge(10, TimeUnit.MINUTES).setPriority(RequestPriority.MEDIUM).build();
    }
    public static void loadWeatherByCoords(double lat, double lon, WeatherCallback callback) {
        Utils.log("API weather");
        // fetchWeatherByCoords logs the same message again, so each load writes it twice.
        fetchWeatherByCoords(lat, lon).execute(callback);
    }
    public static void fetchForecastByCoords(double lat, double lon, WeatherCallback callback) {
        Utils.log("API forecast");
        int units = AppPrefs.getInt("fmt",0);
        Networking.get(API_URL + "forecast").addQueryParameter("units", units == 0 ? "metric": "imperial").addQueryParameter("lat",""+lat).addQueryParameter("lon",""+lon).addQueryParameter(Utils.authParamName(), Utils.authParamValue()).setTag("forecast").setMaxAge(10, TimeUnit.MINUTES).setPriority(RequestPriority.MEDIUM).build().execute(callback);
    }
    public static ApiRequest fetchWeatherById(int id) {
        Utils.log("API weather");
        int units = AppPrefs.getInt("fmt",0);
        return Networking.get(API_URL + "weather").addQueryParameter("units", units == 0 ? "metric": "imperial").addQueryParameter("id",""+id).addQueryParameter(Utils.authParamName(), Utils.authParamValue()).setTag("weather").setMaxAge(10, TimeUnit.MINUTES).setPriority(RequestPriority.MEDIUM).build();
    }
    public static void loadWeatherById(int id, WeatherCallback callback) {
        Utils.log("API weather");
        fetchWeatherById(id).execute(callback);
    }
    public static void fetchForecastById(int id, WeatherCallback callback) {
        Utils.log("API forecast");
        int units = AppPrefs.getInt("fmt",0);
        Networking.get(API_URL + "forecast").addQueryParameter("units", units == 0 ? "metric": "imperial").addQueryParameter("id",""+id).addQueryParameter(Utils.authParamName(), Utils.authParamValue()).setTag("forecast").setMaxAge(10, TimeUnit.MINUTES).setPriority(RequestPriority.MEDIUM).build().execute(callback);
    }

    /**
     * Endpoint names are appended directly to this base, so it must keep its trailing slash. The
     * system property "weather.api.url" points it elsewhere.
     */
    private static final String API_URL=System.getProperty("weather.api.url", "https://api.openweathermap.org/data/2.5/");
}
