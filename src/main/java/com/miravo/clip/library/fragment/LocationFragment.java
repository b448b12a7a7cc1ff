/*
 * Lets the user choose between automatic and manual location. When the view is built it reads the
 * stored selection and manual coordinates to preselect a radio button and fill the two fields.
 * Save writes the choice back, then goes back. After view creation, onEnable sets up the action
 * bar and the drawer.
 */
package com.miravo.clip.library.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The location screen (drawer page): automatic, from the device's last known location, or manual
 * coordinates. Save stores the choice and the coordinates in the preferences ClipTask reads
 * ("Automatic" or "Manual" as the selected location).
 */
public class LocationFragment extends BaseFragment {
    /**
     * This is the value written for a manual choice. On reopening, any stored selection other than
     * LocalModel.LOCATION_AUTOMATIC checks the manual button.
     */
    public static final String LOCATION_MANUAL = "Manual";

    public static LocationFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        LocationFragment f = new LocationFragment();

        f.setArguments(bundle);

        return f;
    }

    /**
     * These three views are assigned in onCreateView and read by save. Save is only reachable from
     * the button on that view, so they are set by the time it runs.
     */
    private RadioGroup mChoice;
    private EditText mLatitude;
    private EditText mLongitude;

    public LocationFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.location_fragment, container, false);

        // With no stored selection the default is LocalModel.LOCATION_AUTOMATIC, so a first visit
        // shows automatic checked.
        boolean automatic = LocalModel.LOCATION_AUTOMATIC.equals(LocalModel.getSharedPreference(LocalModel.SELECTED_LOCATION_KEY, LocalModel.LOCATION_AUTOMATIC));
        mChoice = (RadioGroup) view.findViewById(R.id.choice);
        mChoice.check(automatic ? R.id.automatic : R.id.manual);
        mLatitude = (EditText) view.findViewById(R.id.latitude);
        // Both fields start empty when no manual coordinates have been stored.
        mLatitude.setText(LocalModel.getSharedPreference(LocalModel.MANUAL_LATITUDE, ""));
        mLongitude = (EditText) view.findViewById(R.id.longitude);
        mLongitude.setText(LocalModel.getSharedPreference(LocalModel.MANUAL_LONGITUDE, ""));

        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preferences are written before onBackPressed leaves the screen.
                save();
                getMainActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onEnable();
    }

    @Override
    public void onEnable() {
        configureActionBar();
        configureNavigationMenu();
    }

    private void save() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The manual branch stores the trimmed field text as it is, so " 40.7 " is saved as
        // "40.7".
        if (mChoice.getCheckedRadioButtonId() == R.id.manual) {
            LocalModel.setSharedPreference(LocalModel.MANUAL_LATITUDE, mLatitude.getText().toString().trim());
            LocalModel.setSharedPreference(LocalModel.MANUAL_LONGITUDE, mLongitude.getText().toString().trim());
            // The selection is written after both coordinates. Every setSharedPreference is
            // broadcast, so a listener reacting to the selection finds the new coordinates already
            // stored.
            LocalModel.setSharedPreference(LocalModel.SELECTED_LOCATION_KEY, LOCATION_MANUAL);
            // Returning here leaves the automatic coordinates untouched.
            return;
        }

        // The automatic selection is stored before the lookup, so it holds even if the lookup
        // throws.
        LocalModel.setSharedPreference(LocalModel.SELECTED_LOCATION_KEY, LocalModel.LOCATION_AUTOMATIC);
        // Without a known location, or without the permission, the last automatic coordinates stay.
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, in the order getProviders returns them. The first
            // one with a non-null last location supplies both coordinates, and the break stops the
            // search.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    LocalModel.setSharedPreference(LocalModel.AUTOMATIC_LATITUDE, String.valueOf(location.getLatitude()));
                    LocalModel.setSharedPreference(LocalModel.AUTOMATIC_LONGITUDE, String.valueOf(location.getLongitude()));
                    break;
                }
            }
        } catch (SecurityException ex) {
            try {
                General.Log.w(ex.getMessage());
            } catch (Exception e) {}
        }
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
