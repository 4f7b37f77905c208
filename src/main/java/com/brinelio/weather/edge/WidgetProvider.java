/*
 * Draws the home-screen widget through AppWidgetManager and follows the same flow as EdgeProvider.
 * The system's onUpdate starts UpdateService and redraws with no intent, and the app's UPDATE
 * broadcast redraws with that intent. Both paths build one RemoteViews from the cached weather
 * JSON in "l_w" and send it to every widget id. A single layout holds the city, icon, temperature,
 * last update time and refresh button. The loading spinner is toggled inside fillWeatherViews, so
 * it changes only when the cached JSON parses.
 */
package com.brinelio.weather.edge;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.UpdateService;
import com.brinelio.weather.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPrefs;

public class WidgetProvider extends AppWidgetProvider
{
    /**
     * Same formatting as in EdgeProvider: "d MMM HH:mm" with English month names in the device
     * time zone, or an empty string on any exception.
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
     * A missing required key throws and is caught below, which ends the fill, so the spinner and
     * refresh button keep their previous visibility.
     */
    public final void fillWeatherViews(Context context, RemoteViews widgetViews, JSONObject jsonObject, Intent intent)
    {
        try
        {
            String tempUnit;
            int fmt = AppPrefs.getInt("fmt", 0);
            // Only the unit label depends on "fmt"; the number is shown as stored.
            if (fmt == 0)
            {
                tempUnit = "\u00baC";
            }
            else
            {
                tempUnit = "\u00baF";
            }
            widgetViews.setTextViewText(R.id.city, jsonObject.getString("name"));

            long updateTime = AppPrefs.getLong("lu_w", -1L);
            // This uses the short "updated" string, unlike the edge helper panel; the -1 default
            // for "lu_w" shows the plain update label.
            widgetViews.setTextViewText(R.id.last_update,
                                         updateTime > 0L
                                         ? String.format(context.getString(R.string.updated_x_short), formatTime(updateTime))
                                         : context.getString(R.string.update));

            String iconType = AppPrefs.getString("ic_type", "");

            JSONObject weatherObject = jsonObject.getJSONArray("weather").getJSONObject(0);
            // The drawable name is "w", then the icon code, then the "ic_type" suffix. A name that
            // does not exist gives 0, and the old icon stays.
            int id = context.getResources().getIdentifier("w" + weatherObject.getString("icon") + iconType, "drawable", context.getPackageName());
            if (id > 0)
            {
                widgetViews.setImageViewResource(R.id.icon, id);
            }

            JSONObject mainObject = jsonObject.getJSONObject("main");
            // getInt truncates a fractional temperature, for example 21.7 becomes 21.
            widgetViews.setTextViewText(R.id.temp, String.valueOf(mainObject.getInt("temp")) + tempUnit);

            if (intent != null)
            {
                // The spinner replaces the refresh button only when the UPDATE intent carries
                // LOADING set to true.
                if (intent.getBooleanExtra("EdgeProvider.LOADING", false))
                {
                    widgetViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.item_update_button, View.GONE);
                    // Returning here skips the line that makes the refresh button visible.
                    return;
                }
                else
                {
                    widgetViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
                }
            }
            else
            {
                widgetViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
            }
            widgetViews.setViewVisibility(R.id.item_update_button, View.VISIBLE);
        }
        catch (JSONException e)
        {
            Utils.log("[WIDGET] Parse error");
            Utils.logError(e);
        }
    }

    public final void updateWidget(Context context, RemoteViews widget, Intent intent)
    {
        Utils.log("[WIDGET] Setting widget");
        // Without a chosen location mode, the weather and update rows are hidden and the configure
        // prompt opens MainActivity.
        if (AppPrefs.getInt("loc_mode", -1) == -1)
        {
            widget.setViewVisibility(R.id.notConfigured, View.VISIBLE);
            widget.setViewVisibility(R.id.configure, View.VISIBLE);
            widget.setViewVisibility(R.id.weather, View.GONE);
            widget.setViewVisibility(R.id.updateInfo, View.GONE);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            widget.setOnClickPendingIntent(R.id.configure, pendingIntent);
        }
        else
        {
            widget.setViewVisibility(R.id.notConfigured, View.GONE);
            widget.setViewVisibility(R.id.configure, View.GONE);
            widget.setViewVisibility(R.id.weather, View.VISIBLE);
            widget.setViewVisibility(R.id.updateInfo, View.VISIBLE);
        }

        // With no cached data, fillWeatherViews is skipped, so text, icon, spinner and button keep
        // their layout defaults.
        String data = AppPrefs.getString("l_w", null);
        if (data != null)
        {
            try
            {
                fillWeatherViews(context, widget, new JSONObject(data), intent);
            }
            catch (JSONException e)
            {
                Utils.log("[WIDGET] DGE JSON error");
                Utils.logError(e);
            }
        }

        // Request code 1 keeps this PendingIntent separate from the configure one (11), even
        // though both wrap the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        widget.setOnClickPendingIntent(R.id.weather, pendingIntent);

        Intent updateIntent = new Intent(context, UpdateService.class);
        updateIntent.setAction("com.brinelio.weather.helpers.UpdateService");
        updateIntent.putExtra("UpdateService.LOADING", true);

        // The intent and request code 2 match EdgeProvider's refresh button, so both surfaces
        // share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(context, 2, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getService(context, 2, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        widget.setOnClickPendingIntent(R.id.item_update_button, pendingIntent);
    }

    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, Intent intent)
    {
        int widgetLayout;

        int weatherEdgeBG = AppPrefs.getInt("bg_e", 1);
        // This reads the same "bg_e" preference as the edge panel, so both surfaces switch between
        // dark and semi-transparent together.
        if (weatherEdgeBG == 1)
        {
            widgetLayout = R.layout.dark_widget;
        }
        else
        {
            widgetLayout = R.layout.semitransparent_widget;
        }

        RemoteViews widget = new RemoteViews(context.getPackageName(), widgetLayout);
        updateWidget(context, widget, intent);

        // One RemoteViews is built and sent unchanged to every widget id.
        for (int widgetId : widgetIds)
        {
            appWidgetManager.updateAppWidget(widgetId, widget);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // AppWidgetProvider's own onReceive routes the standard widget broadcasts, such as the
            // system update, to onUpdate.
            super.onReceive(context, intent);
            if (intent.getAction() != null && intent.getAction().equals("com.brinelio.weather.action.UPDATE"))
            {
                Utils.log("[WIDGET] onReceive update");
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
                // With no widgets placed, nothing is drawn.
                if (ids.length > 0)
                {
                    Utils.log("[WIDGET] ids length > 0");
                    appWidgetManager = AppWidgetManager.getInstance(context);
                    updateWidgets(context, appWidgetManager, ids, intent);
                }
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds)
    {
        Utils.log("[WIDGET] onUpdate");
        // The redraw below uses the cached data already stored and does not wait for this update
        // to finish.
        UpdateService.startUpdate(context);
        updateWidgets(context, appWidgetManager, widgetIds, null);
    }
}
