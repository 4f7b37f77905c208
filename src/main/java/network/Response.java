package network;

import org.json.JSONObject;

/**
 * The outcome of a request run at once: the JSON body, or the error.
 */
public class Response {
    public final JSONObject result;
    public final WeatherError error;

    public Response(JSONObject result, WeatherError error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public JSONObject getResult() {
        return result;
    }
}
