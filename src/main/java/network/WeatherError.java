package network;

/**
 * A failed request: no connection, an error status or a body that is not JSON.
 */
public class WeatherError extends Exception {
    public WeatherError(String message, Throwable cause) {
        super(message, cause);
    }
}
