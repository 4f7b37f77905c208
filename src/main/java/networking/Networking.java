package networking;

import okhttp3.OkHttpClient;

import requests.ApiRequest;

/**
 * Entry point of the HTTP requests; the client is set up by startup.AppInit.
 */
public class Networking {
    public static OkHttpClient client;

    public static ApiRequest.Builder get(String url) {
        return new ApiRequest.Builder(url);
    }
}
