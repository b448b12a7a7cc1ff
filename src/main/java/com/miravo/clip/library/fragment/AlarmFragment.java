/*
 * Builds the alarm screen from the alarm preferences, the stored alarm time and the supported feed
 * list. The feed names fill the spinner, and the feed codes sit in a parallel list. That shared
 * index is what lets a spinner position map to a station code when Set is tapped. Set stores the
 * code, formats the picked time, arms the alarm through Alarm.setAlarm and refreshes the status
 * line.
 */
package com.miravo.clip.library.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.Alarm;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The alarm clock screen (drawer page): the time, the station the alarm opens (one of the
 * supported feeds) and whether it is on. Set stores the station and arms the alarm.
 */
public class AlarmFragment extends BaseFragment {
    public static AlarmFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        AlarmFragment f = new AlarmFragment();

        f.setArguments(bundle);

        return f;
    }

    private TimePicker mTime;
    private Spinner mStation;
    private CheckBox mEnabled;
    private TextView mStatus;
    /**
     * Holds feed codes in the same order as the spinner's names, so a spinner position indexes
     * straight into this list.
     */
    private final ArrayList<String> mStationCodes = new ArrayList<String>();

    public AlarmFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.alarm_fragment, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences(Alarm.PREFERENCES, 0);

        mTime = (TimePicker) view.findViewById(R.id.time);
        mTime.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        // The stored time is split on ":" into hour and minute. For example, "07:30" sets hour 7
        // and minute 30. With no stored time, the picker keeps its own default.
        String time24 = Alarm.get24HourSetTime(getActivity());
        if (time24 != null) {
            mTime.setHour(Integer.parseInt(time24.split(":")[0]));
            mTime.setMinute(Integer.parseInt(time24.split(":")[1]));
        }

        // The supported feeds by name; the stored alarm station is preselected.
        ArrayList<String> names = new ArrayList<String>();
        try {
            // If reading the feed list fails, the loop stops there. The spinner then shows only
            // the entries read before the failure, or nothing if the list itself would not parse.
            JSONArray stations = new JSONArray(LocalModel.getMAMSSupportedFeeds(null));
            for (int i = 0; i < stations.length(); i++) {
                names.add(General.getText(stations.optJSONObject(i), "name"));
                mStationCodes.add(General.getText(stations.optJSONObject(i), "feed_code"));
            }
        } catch (Exception ce) {}
        mStation = (Spinner) view.findViewById(R.id.station);
        mStation.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        // indexOf returns -1 when no station is stored or the stored code is not in the list. In
        // that case the spinner keeps its default selection.
        int selected = mStationCodes.indexOf(preferences.getString(Alarm.ALARM_STATION_CODE_PREFERENCE, null));
        if (selected >= 0) mStation.setSelection(selected);

        mEnabled = (CheckBox) view.findViewById(R.id.enabled);
        mEnabled.setChecked(preferences.getBoolean(Alarm.ALARM_ENABLED_PREFERENCE, false));

        mStatus = (TextView) view.findViewById(R.id.status);
        // Runs after mEnabled is bound, because the status reads the checkbox.
        showStatus();

        view.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlarm();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar and drawer are set up once the view exists, and again each time onEnable
        // is called.
        onEnable();
    }

    @Override
    public void onEnable() {
        configureActionBar();
        configureNavigationMenu();
    }

    private void setAlarm() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // When the spinner is empty, the selected position is -1. No station code is then stored,
        // but the time and on/off state are still passed on below.
        int position = mStation.getSelectedItemPosition();
        if (position >= 0 && position < mStationCodes.size()) {
            getActivity().getSharedPreferences(Alarm.PREFERENCES, 0).edit().putString(Alarm.ALARM_STATION_CODE_PREFERENCE, mStationCodes.get(position)).apply();
        }

        // Both parts are zero-padded to two digits. A picked 7:05 becomes "07" and "05", and
        // "07:05" is then converted for the device's 12- or 24-hour setting.
        String hour24 = String.format("%02d", mTime.getHour());
        String minute = String.format("%02d", mTime.getMinute());
        String alarmTime = Alarm.parseTime(DateFormat.is24HourFormat(getActivity()), String.format("%s:%s", hour24, minute));
        Alarm.setAlarm(getActivity(), alarmTime, hour24, minute, mEnabled.isChecked());

        // The status is refreshed from the newly stored time.
        showStatus();
    }

    private void showStatus() {
        String time24 = Alarm.get24HourSetTime(getActivity());
        // The status reads "set" only when a time is stored and the checkbox is ticked. It reads
        // the on-screen checkbox, not the stored enabled flag.
        if (time24 != null && mEnabled.isChecked()) {
            mStatus.setText(getResources().getString(R.string.alarm_set_for, Alarm.parseTime(DateFormat.is24HourFormat(getActivity()), time24)));
        } else {
            mStatus.setText(R.string.alarm_off);
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
