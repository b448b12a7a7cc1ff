/*
 * Shows which station the FM radio plays, or an off message. onCreateView keeps the message view,
 * then onViewCreated calls onEnable. onEnable sets up the bar and drawer and writes the message
 * from LocalModel's radio station code, resolved through LibraryFragment.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The radio on air: the station the FM tuner plays, or that the radio is off.
 */
public class RadioactiveFragment extends BaseFragment {
    public static RadioactiveFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        RadioactiveFragment f = new RadioactiveFragment();

        f.setArguments(bundle);

        return f;
    }

    public RadioactiveFragment() {
        super();
    }

    /**
     * Set in onCreateView; onEnable writes to it, so onEnable must not run before the view exists.
     */
    private TextView mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.radioactive_fragment, container, false);
        mMessage = (TextView) view.findViewById(R.id.message);
        mMessage.setTypeface(LocalModel.getTypeface());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureActionBar();
        configureNavigationMenu();

        // The station the FM tuner plays (see MainActivity.onRadioUpdated), with its frequency.
        JSONObject station = LocalModel.getRadioStationCode() != null ? LibraryFragment.resolveCurrentStationJSON(LocalModel.getRadioStationCode()) : null;
        // The off message shows when there is no station code or when the code resolves to no
        // station. Otherwise the text has two lines: name "Example", frequency "101.5" and band
        // "FM" give "Example", then "101.5 FM".
        mMessage.setText(station == null ? getResources().getString(R.string.radioactive_off)
                : String.format("%s\n%s %s", General.getText(station, "name"), General.getText(station, "frequency"), General.getText(station, "frequency_band")));
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
