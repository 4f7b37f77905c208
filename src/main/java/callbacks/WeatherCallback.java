package callbacks;

import network.WeatherError;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a request, or its error, on the main thread.
 */
public interface WeatherCallback {
    void onSuccess(JSONObject response);

    void onError(WeatherError error);
}
