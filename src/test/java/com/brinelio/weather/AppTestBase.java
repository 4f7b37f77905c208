package com.brinelio.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherServer;

/**
 * Runs the app in Robolectric against the stand-in weather service, started once a run, with the
 * stand-ins back at their defaults before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static String serverUrl;

    @Before
    public void resetStandIns() throws Exception {
        if (serverUrl == null) {
            serverUrl = new WeatherServer().start();
            System.setProperty("weather.api.url", serverUrl);
        }
        MobileAds.fill = false;
        UserMessagingPlatform.STAND_IN.status = 0;
        UserMessagingPlatform.STAND_IN.formAvailable = false;
        UserMessagingPlatform.STAND_IN.statusAfterForm = 3;
        UserMessagingPlatform.STAND_IN.updateError = null;
        SlookCocktailManager.getInstance(RuntimeEnvironment.getApplication()).unbindAll();
    }

    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper has to do in the next second, such as a consent answer. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static Fragment shown(MainActivity activity, String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    /** The texts a user sees, in screen order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
