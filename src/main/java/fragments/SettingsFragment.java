/*
 * Builds the settings screen from three switches. Each switch is set from AppPrefs, and on change
 * its value is written back before MainActivity sends the update broadcast. Leaving the screen
 * shows a new WeatherFragment under the tag "MainFragment". The fragment must sit in a
 * MainActivity, since every listener and showContent cast the host to it.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brinelio.weather.MainActivity;
import com.brinelio.weather.R;
import com.brinelio.weather.helpers.Utils;

import app.screens.BaseFragment;
import app.screens.WeatherFragment;

import prefs.AppPrefs;

/**
 * Stores the units ("fmt": 0 metric, 1 imperial), the icon set ("ic_type": "" or "_color") and the
 * widget background ("bg_e": 1 dark, 0 semi-transparent). Every change is broadcast so the widgets
 * redraw.
 */
public class SettingsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        CompoundButton imperial = view.findViewById(R.id.imperial);
        // Each switch is set before its listener is attached, so restoring the stored state writes
        // nothing and sends no broadcast.
        imperial.setChecked(AppPrefs.getInt("fmt", 0) == 1);
        imperial.setOnCheckedChangeListener((button, checked) -> {
            AppPrefs.putInt("fmt", checked ? 1 : 0);
            // The stored weather is in the old units, so the next load fetches again.
            Utils.resetUpdateTimes();
            ((MainActivity) getActivity()).sendUpdateBroadcast();
        });

        CompoundButton colorIcons = view.findViewById(R.id.colorIcons);
        // Any non-empty ic_type, such as "_color", counts as colour icons.
        colorIcons.setChecked(!AppPrefs.getString("ic_type", "").equals(""));
        colorIcons.setOnCheckedChangeListener((button, checked) -> {
            AppPrefs.putString("ic_type", checked ? "_color" : "");
            ((MainActivity) getActivity()).sendUpdateBroadcast();
        });

        CompoundButton darkBackground = view.findViewById(R.id.darkBackground);
        // bg_e defaults to 1, so the dark background is on until the user turns it off.
        darkBackground.setChecked(AppPrefs.getInt("bg_e", 1) == 1);
        darkBackground.setOnCheckedChangeListener((button, checked) -> {
            AppPrefs.putInt("bg_e", checked ? 1 : 0);
            ((MainActivity) getActivity()).sendUpdateBroadcast();
        });

        return view;
    }

    @Override
    public void showContent() {
        ((MainActivity) getActivity()).showFragment(new WeatherFragment(), "MainFragment");
    }
}
