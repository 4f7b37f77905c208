/*
 * Drives the home-screen widget and the edge panel through Robolectric and checks what they draw.
 * Tests seed AppPrefs with cached weather, a background and an icon choice, then create a widget
 * or bind a panel and re-read the rendered views. Creating either surface is expected to draw from
 * the stored weather at once and to start UpdateService. The app's update broadcast, carrying a
 * loading flag, then toggles the spinner and the update button.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.brinelio.weather.edge.EdgeProvider;
import com.brinelio.weather.edge.WidgetProvider;
import com.brinelio.weather.helpers.UpdateService;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import prefs.AppPrefs;

public class EdgeWidgetTest extends AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Mode 1 is the city mode that the other tests also use. The timestamp is set to now, so the
     * cached JSON counts as fresh and is drawn as it is.
     */
    static void storeWeather() {
        AppPrefs.putInt("loc_mode", 1);
        AppPrefs.putString("l_w", WeatherTest.CACHED_WEATHER);
        AppPrefs.putLong("lu_w", System.currentTimeMillis());
    }

    /**
     * setPackage keeps the broadcast inside this app. idle() runs the queued receivers, so the
     * views are redrawn before the caller reads them.
     */
    static void broadcastUpdate(boolean loading) {
        app().sendBroadcast(new Intent("com.brinelio.weather.action.UPDATE").setPackage(app().getPackageName()).putExtra("EdgeProvider.LOADING", loading));
        idle();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * The cast throws ClassCastException if the root background is not a plain ColorDrawable.
     */
    static int backgroundColor(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void widgetDrawsStoredWeatherAndShowsSpinnerWhileLoading() {
        storeWeather();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Creating the widget runs the provider's update, which draws from storage and also starts
        // UpdateService.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.dark_widget);

        View view = widgets.getViewFor(id);
        assertEquals("Cached", text(view, R.id.city));
        assertEquals("7ºC", text(view, R.id.temp));
        assertTrue(text(view, R.id.last_update).startsWith("Upd. "));
        // getNextStartedService pops the oldest recorded start, so this checks the first service
        // the widget launched.
        assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        broadcastUpdate(true);
        // The view is read again after each broadcast, so the assertions see what the provider
        // last pushed.
        view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, visibility(view, R.id.progressBar));
        assertEquals(View.GONE, visibility(view, R.id.item_update_button));

        broadcastUpdate(false);
        view = widgets.getViewFor(id);
        // Once loading ends, the spinner is INVISIBLE rather than GONE, and the update button
        // comes back.
        assertEquals(View.INVISIBLE, visibility(view, R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(view, R.id.item_update_button));
        assertEquals("Update", text(view, R.id.item_update_button));
    }

    @Test
    public void widgetWithoutLocationAsksToConfigureOnTheChosenBackground() {
        // Nothing sets loc_mode, so the widget has no location. bg_e 0 picks the background that
        // is checked at the end.
        AppPrefs.putInt("bg_e", 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.dark_widget);
        broadcastUpdate(false);

        View view = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, visibility(view, R.id.notConfigured));
        assertEquals(View.VISIBLE, visibility(view, R.id.configure));
        assertEquals(View.GONE, visibility(view, R.id.weather));
        assertEquals(View.GONE, visibility(view, R.id.updateInfo));
        // 0x80000000 is the colour expected for bg_e 0; the second edge-panel test expects the
        // same value.
        assertEquals(0x80000000, backgroundColor(view));
    }

    @Test
    public void edgePanelDrawsStoredWeatherAndHelperFollowsLoading() {
        storeWeather();
        // "_color" picks the coloured icon set, which is why the umbrella check below reads the
        // _color drawable.
        AppPrefs.putString("ic_type", "_color");
        SlookCocktailManager panels = SlookCocktailManager.getInstance(app());
        int id = panels.bindCocktail(app(), new ComponentName(app(), EdgeProvider.class));
        idle();

        // Index 0 is the main panel. Index 1, read below, is the helper view that shows the update
        // state.
        View panel = panels.getCocktailViews(id)[0].apply(app(), null);
        assertEquals("Cached", text(panel, R.id.city));
        assertEquals("7ºC", text(panel, R.id.temp));
        assertEquals("50 %", text(panel, R.id.humidity));
        assertEquals("1.5 m/s", text(panel, R.id.wind));
        assertEquals("0 mm/3h", text(panel, R.id.rain));
        // Index 1 of getCompoundDrawablesRelative is the top drawable, where the icon sits above
        // its value.
        assertEquals(R.drawable.ic_umbrella_color,
                shadowOf(((TextView) panel.findViewById(R.id.rain)).getCompoundDrawablesRelative()[1]).getCreatedFromResId());
        // With bg_e unset the panel uses this default colour, unlike the 0x80000000 it shows for
        // bg_e 0.
        assertEquals(0xFF202124, backgroundColor(panel));
        assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        broadcastUpdate(true);
        View helper = panels.getCocktailViews(id)[1].apply(app(), null);
        assertEquals(View.VISIBLE, visibility(helper, R.id.progressBar));
        assertEquals(View.GONE, visibility(helper, R.id.item_update_button));
        // The helper labels the time "Updated ", while the widget uses the shorter "Upd. ".
        assertTrue(text(helper, R.id.last_update).startsWith("Updated "));
    }

    @Test
    public void edgePanelWithoutLocationAsksToConfigureWithPlainIcons() {
        // Cached weather alone is not enough: without loc_mode the panel still asks to be
        // configured.
        AppPrefs.putString("l_w", WeatherTest.CACHED_WEATHER);
        AppPrefs.putInt("bg_e", 0);
        SlookCocktailManager panels = SlookCocktailManager.getInstance(app());
        int id = panels.bindCocktail(app(), new ComponentName(app(), EdgeProvider.class));
        idle();

        View panel = panels.getCocktailViews(id)[0].apply(app(), null);
        assertEquals(View.VISIBLE, visibility(panel, R.id.configure));
        assertEquals(View.GONE, visibility(panel, R.id.weather));
        // ic_type is unset, so the plain ic_wind is shown rather than a _color variant.
        assertEquals(R.drawable.ic_wind,
                shadowOf(((TextView) panel.findViewById(R.id.wind)).getCompoundDrawablesRelative()[1]).getCreatedFromResId());
        assertEquals(0x80000000, backgroundColor(panel));
        View helper = panels.getCocktailViews(id)[1].apply(app(), null);
        // With no location set, the helper hides its top area and keeps only the update button.
        assertEquals(View.GONE, visibility(helper, R.id.top));
        assertEquals(View.VISIBLE, visibility(helper, R.id.item_update_button));
    }
}
