/*
 * Opens settings from the London weather screen and changes the units, the icon set and the
 * background. It checks the stored values, the broadcasts each change sends and how the weather
 * screen redraws after back. It then reopens settings to see the saved choice and leaves with the
 * system back.
 */
package com.brinelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import prefs.AppPrefs;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsStoreChoicesThatScreensUseAndBackReturns() throws Exception {
        MainActivity activity = WeatherTest.startWithCity(WeatherTest.LONDON);
        activity.findViewById(R.id.settings).performClick();
        idle();
        assertNotNull(shown(activity, "SettingsFragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());

        // Broadcasts are counted from here, so only the three clicks below are checked.
        int before = shadowOf(activity.getApplication()).getBroadcastIntents().size();
        activity.findViewById(R.id.imperial).performClick();
        activity.findViewById(R.id.colorIcons).performClick();
        activity.findViewById(R.id.darkBackground).performClick();
        assertEquals(1, AppPrefs.getInt("fmt", 0));
        // Switching units sets lu_w to -1, so the next update fetches again instead of reusing the
        // cached weather.
        assertEquals(-1, AppPrefs.getLong("lu_w", 0));
        assertEquals("_color", AppPrefs.getString("ic_type", ""));
        assertEquals(0, AppPrefs.getInt("bg_e", 1));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Each click sends one broadcast. The last one, from the background choice, carries the
        // update action.
        assertEquals(before + 3, sent.size());
        assertEquals("com.brinelio.weather.action.UPDATE", sent.get(before + 2).getAction());

        activity.findViewById(R.id.back).performClick();
        idle();
        assertNull(shown(activity, "SettingsFragment"));
        assertNotNull(shown(activity, "MainFragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
        TextView temp = activity.findViewById(R.id.temp);
        // Waits for the refetch in imperial units to show Fahrenheit.
        idleUntil(() -> temp.getText().toString().endsWith("ºF"));
        // The wind icon now uses the _color variant chosen above.
        assertEquals(R.drawable.ic_wind_color,
                shadowOf(((TextView) activity.findViewById(R.id.wind)).getCompoundDrawablesRelative()[1]).getCreatedFromResId());

        // the system back closes settings too, and the stored choices show again
        activity.findViewById(R.id.settings).performClick();
        idle();
        // The imperial box shows the stored choice when settings open again.
        assertEquals(true, ((android.widget.CheckBox) activity.findViewById(R.id.imperial)).isChecked());
        // The system back closes settings just as the back view does.
        activity.onBackPressed();
        idle();
        assertNotNull(shown(activity, "MainFragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());
    }
}
