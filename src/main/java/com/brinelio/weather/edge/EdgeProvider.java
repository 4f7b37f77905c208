/*
 * Draws the app's Slook edge panel from the last weather JSON cached in AppPrefs. The system's
 * onUpdate starts UpdateService and redraws with no intent. onReceive handles the app's UPDATE
 * broadcast and redraws with that intent, whose "EdgeProvider.LOADING" extra switches the helper
 * panel to a spinner. updateCocktails builds the main panel through updateEdgePanel, showing
 * either a configure prompt or the weather, and the helper panel through updateHelperPanel, with
 * the last update time and a refresh button. It then pushes the same pair to every panel id. The
 * preference keys "loc_mode", "fmt", "ic_type", "l_w", "lu_w" and "bg_e" are shared with the rest
 * of the app.
 */
package com.brinelio.weather.edge;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.UpdateService;
import com.brinelio.weather.helpers.Utils;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPrefs;

public class EdgeProvider extends SlookCocktailProvider
{
    /**
     * Turns epoch milliseconds into "d MMM HH:mm" in the device time zone with English month
     * names, such as "9 Mar 14:05". Any exception yields an empty string.
     */
    public final String formatTime(long time)
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            return (new SimpleDateFormat("d MMM HH:mm", Locale.US)).format(calendar.getTime());
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Reads name, weather[0].icon, main.temp, main.humidity, wind.speed and the optional rain.3h
     * from the cached JSON. A missing required key throws, and the catch below ends the fill
     * there: views set earlier keep their new values and later ones keep their old ones.
     */
    public final void fillWeatherViews(Context context, RemoteViews widgetViews, JSONObject jsonObject)
    {
        try
        {
            String tempUnit, windUnit;
            int fmt = AppPrefs.getInt("fmt", 0);
            // Only the unit labels change with "fmt": 0 gives metric labels and any other value
            // gives imperial ones. The numbers are shown as stored.
            if (fmt == 0)
            {
                tempUnit = "\u00baC";
                windUnit = "m/s";
            }
            else
            {
                tempUnit = "\u00baF";
                windUnit = "m/h";
            }
            widgetViews.setTextViewText(R.id.city, jsonObject.getString("name"));
            String iconType = AppPrefs.getString("ic_type", "");

            // A non-empty "ic_type" selects the colored drawable set and is also appended to the
            // icon resource name below.
            if (!iconType.equals(""))
            {
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.rain, 0, R.drawable.ic_umbrella_color, 0, 0);
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.humidity, 0, R.drawable.ic_waterdrop_color, 0, 0);
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.wind, 0, R.drawable.ic_wind_color, 0, 0);
            }
            else
            {
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.rain, 0, R.drawable.ic_umbrella, 0, 0);
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.humidity, 0, R.drawable.ic_waterdrop, 0, 0);
                widgetViews.setTextViewCompoundDrawablesRelative(R.id.wind, 0, R.drawable.ic_wind, 0, 0);
            }

            JSONObject weatherObject = jsonObject.getJSONArray("weather").getJSONObject(0);
            // Builds a drawable name from the JSON icon code and the icon type; for example, icon
            // "01n" with type "_b" looks up "w01n_b". getIdentifier returns 0 when no such
            // drawable exists, and the icon is then left unchanged.
            int id = context.getResources().getIdentifier("w" + weatherObject.getString("icon") + iconType, "drawable", context.getPackageName());
            if (id > 0)
            {
                widgetViews.setImageViewResource(R.id.icon, id);
            }

            JSONObject mainObject = jsonObject.getJSONObject("main");
            // getInt truncates a fractional temperature, so 21.7 is shown as "21" followed by the
            // unit label.
            widgetViews.setTextViewText(R.id.temp, String.valueOf(mainObject.getInt("temp")) + tempUnit);
            // The <small> tag renders the unit smaller than the number; Html.fromHtml turns the
            // markup into styled text for the view.
            widgetViews.setTextViewText(R.id.humidity, Html.fromHtml(String.valueOf(mainObject.getInt("humidity")) + "<small> %</small>"));

            JSONObject windObject = jsonObject.getJSONObject("wind");
            // The speed is printed as a double, so a speed of 3 appears as "3.0".
            widgetViews.setTextViewText(R.id.wind, Html.fromHtml(String.valueOf(windObject.getDouble("speed")) + "<small> " + windUnit + "</small>"));

            // Rain data is optional; show zero when it is missing
            try
            {
                // A missing "rain" object and a missing "3h" key both throw JSONException, and
                // both land in the zero fallback.
                JSONObject rainObject = jsonObject.getJSONObject("rain");
                widgetViews.setTextViewText(R.id.rain, Html.fromHtml(String.valueOf(rainObject.getDouble("3h")) + "<small> " + "mm/3h" + "</small>"));
            }
            catch (JSONException e)
            {
                widgetViews.setTextViewText(R.id.rain, Html.fromHtml("0" + "<small> " + "mm/3h" + "</small>"));
            }
        }
        catch (JSONException e)
        {
            Utils.log("EDGE Parse error");
            Utils.logError(e);
        }
    }

    public final void updateEdgePanel(Context context, RemoteViews panel)
    {
        Utils.log("Setting edge panel");
        // While no location mode is chosen, the configure prompt replaces the weather group, and
        // tapping it opens MainActivity.
        if (AppPrefs.getInt("loc_mode", -1) == -1)
        {
            panel.setViewVisibility(R.id.notConfigured, View.VISIBLE);
            panel.setViewVisibility(R.id.configure, View.VISIBLE);
            panel.setViewVisibility(R.id.weather, View.GONE);

            // Request codes 11 and 10 keep this PendingIntent separate from the whole-panel one
            // below, even though both wrap the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            panel.setOnClickPendingIntent(R.id.configure, pendingIntent);
        }
        else
        {
            panel.setViewVisibility(R.id.notConfigured, View.GONE);
            panel.setViewVisibility(R.id.configure, View.GONE);
            panel.setViewVisibility(R.id.weather, View.VISIBLE);
        }

        // Without cached data the weather views keep their layout defaults; cached data is still
        // filled in while the weather group is hidden.
        String data = AppPrefs.getString("l_w", null);
        if (data != null)
        {
            try
            {
                fillWeatherViews(context, panel, new JSONObject(data));
            }
            catch (JSONException e)
            {
                Utils.log("EDGE JSON error");
                Utils.logError(e);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        panel.setOnClickPendingIntent(R.id.edge, pendingIntent);
    }

    public final void updateHelperPanel(Context context, RemoteViews helperPanel, Intent intent)
    {
        if (AppPrefs.getInt("loc_mode", -1) == -1)
        {
            helperPanel.setViewVisibility(R.id.top, View.GONE);
        }
        else
        {
            helperPanel.setViewVisibility(R.id.top, View.VISIBLE);
        }

        // A positive "lu_w" shows "updated" with the formatted time; the -1 default shows the
        // plain update label.
        final long updateTime = AppPrefs.getLong("lu_w", -1L);
        helperPanel.setTextViewText(R.id.last_update, updateTime > 0L
                                                      ? String.format(context.getString(R.string.updated_x), formatTime(updateTime))
                                                      : context.getString(R.string.update));

        Intent updateIntent = new Intent(context, UpdateService.class);
        updateIntent.setAction("com.brinelio.weather.helpers.UpdateService");
        updateIntent.putExtra("UpdateService.LOADING", true);
        // From API 26 the service is launched through getForegroundService. WidgetProvider builds
        // the same intent with request code 2, so both surfaces share one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                      ? PendingIntent.getForegroundService(context, 2, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                                      : PendingIntent.getService(context, 2, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        helperPanel.setOnClickPendingIntent(R.id.item_update_button, pendingIntent);

        // The spinner appears only when the intent carries LOADING set to true. A null intent, as
        // passed by onUpdate, or false shows the button. INVISIBLE rather than GONE keeps the
        // spinner's space in the layout.
        if (intent != null)
        {
            if (intent.getBooleanExtra("EdgeProvider.LOADING", false))
            {
                helperPanel.setViewVisibility(R.id.progressBar, View.VISIBLE);
                helperPanel.setViewVisibility(R.id.item_update_button, View.GONE);
            }
            else
            {
                helperPanel.setViewVisibility(R.id.progressBar, View.INVISIBLE);
                helperPanel.setViewVisibility(R.id.item_update_button, View.VISIBLE);
            }
        }
        else
        {
            helperPanel.setViewVisibility(R.id.progressBar, View.INVISIBLE);
            helperPanel.setViewVisibility(R.id.item_update_button, View.VISIBLE);
        }
    }

    public void updateCocktails(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds, Intent intent)
    {
        int panelLayout;

        int weatherEdgeBG = AppPrefs.getInt("bg_e", 1);
        // "bg_e" set to 1, which is also the default, picks the dark layout; any other value picks
        // the semi-transparent one.
        if (weatherEdgeBG == 1)
        {
            panelLayout = R.layout.dark_edge_panel;
        }
        else
        {
            panelLayout = R.layout.semitransparent_edge_panel;
        }

        RemoteViews panel = new RemoteViews(context.getPackageName(), panelLayout);
        updateEdgePanel(context, panel);

        RemoteViews helperPanel = new RemoteViews(context.getPackageName(), R.layout.edge_helper);
        updateHelperPanel(context, helperPanel, intent);

        // Both RemoteViews are built once and the same pair is sent to every panel id.
        for (int cocktailId : cocktailIds)
        {
            cocktailManager.updateCocktail(cocktailId, panel, helperPanel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // The superclass call dispatches the standard cocktail callbacks before the app's own
            // action is checked.
            super.onReceive(context, intent);
            if (intent.getAction() != null && intent.getAction().equals("com.brinelio.weather.action.UPDATE"))
            {
                Utils.log("onReceive update");
                SlookCocktailManager smanager = SlookCocktailManager.getInstance(context);
                int[] cocktailIds = smanager.getCocktailIds(new ComponentName(context, EdgeProvider.class));
                // With no panels placed, nothing is built.
                if (cocktailIds.length > 0)
                {
                    Utils.log("ids length > 0");
                    smanager = SlookCocktailManager.getInstance(context);
                    updateCocktails(context, smanager, cocktailIds, intent);
                }
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds)
    {
        Utils.log("onUpdate");
        // The redraw below uses whatever is cached now; it does not wait for the started update.
        UpdateService.startUpdate(context);
        updateCocktails(context, cocktailManager, cocktailIds, null);
    }
}
