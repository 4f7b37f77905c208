package startup;

import android.content.Context;

import java.io.File;

import networking.Networking;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class AppInit {

    /**
     * Gives the networking its client, with an HTTP cache of 10 MB in the app's cache dir.
     */
    public static void init(Context context) {
        Networking.client = new OkHttpClient.Builder().cache(new Cache(new File(context.getCacheDir(), "http"), 10L * 1024 * 1024)).build();
    }
}
