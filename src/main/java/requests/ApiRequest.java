package requests;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import callbacks.WeatherCallback;

import network.Response;
import network.WeatherError;

import networking.Networking;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GET request, run at once with execute() or in the background with execute(callback).
 */
public class ApiRequest {
    /**
     * Background requests wait in a queue ordered by priority, highest first.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(11, Comparator.comparing((Runnable task) -> ((Task) task).priority).reversed()));

    public final Request request;
    public final RequestPriority priority;

    public ApiRequest(Request request, RequestPriority priority) {
        this.request = request;
        this.priority = priority;
    }

    /**
     * Runs the request on the calling thread. An error status, a failed connection or a body that
     * is not JSON gives an unsuccessful response.
     */
    public Response execute() {
        try (okhttp3.Response response = Networking.client.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                return new Response(null, new WeatherError("HTTP " + response.code() + ": " + body, null));
            }
            return new Response(new JSONObject(body), null);
        } catch (IOException | JSONException e) {
            return new Response(null, new WeatherError(e.getMessage(), e));
        }
    }

    /**
     * Runs the request in the background and calls back on the main thread.
     */
    public void execute(WeatherCallback callback) {
        EXECUTOR.execute(new Task(priority, () -> {
            Response response = execute();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.getResult());
                } else {
                    callback.onError(response.error);
                }
            });
        }));
    }

    public static class Task implements Runnable {
        public final RequestPriority priority;
        public final Runnable work;

        public Task(RequestPriority priority, Runnable work) {
            this.priority = priority;
            this.work = work;
        }

        @Override
        public void run() {
            work.run();
        }
    }

    public static class Builder {
        public final HttpUrl.Builder url;
        public final Request.Builder request = new Request.Builder();
        public RequestPriority priority = RequestPriority.MEDIUM;

        public Builder(String url) {
            this.url = HttpUrl.get(url).newBuilder();
        }

        public Builder addQueryParameter(String name, String value) {
            url.addQueryParameter(name, value);
            return this;
        }

        public Builder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * The HTTP cache may answer while its copy is younger than maxAge.
         */
        public Builder setMaxAge(int maxAge, TimeUnit unit) {
            request.cacheControl(new CacheControl.Builder().maxAge(maxAge, unit).build());
            return this;
        }

        public Builder setPriority(RequestPriority priority) {
            this.priority = priority;
            return this;
        }

        public ApiRequest build() {
            return new ApiRequest(request.url(url.build()).build(), priority);
        }
    }
}
