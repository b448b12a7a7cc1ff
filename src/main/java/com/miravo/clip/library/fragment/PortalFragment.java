/*
 * Lists station names from LocalModel's supported-feeds JSON and opens a tapped station's feed
 * through MainActivity. onCreateView inflates the list and wires the click handler, and
 * onViewCreated calls onEnable, which rebuilds the adapter from the stored JSON and sets up the
 * bar and drawer. The click handler reads the same JSON again and takes the entry at the tapped
 * position. Names and feeds therefore stay matched only while both reads see the same array order.
 */
package com.miravo.clip.library.fragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.TabsView;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home screen of a portal app: the names of the stations the configuration supports.
 */
public class PortalFragment extends BaseFragment {

	/**
	 * Set in onCreateView; onEnable assumes it exists, which the call from onViewCreated ensures.
	 */
	private ListView mStationList;

	public static PortalFragment create(Bundle bundle) {
		try{General.Log.v();}catch(Exception ce){}

		PortalFragment fragment = new PortalFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.portal_fragment, container, false);
		mStationList = (ListView) view.findViewById(R.id.stationlist);
		// A station opens its feed.
		mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Parses the stored feeds again rather than keeping the list from onEnable; a
					// parse failure or an index beyond the array leaves the tap doing nothing.
					JSONObject station = new JSONArray(LocalModel.getMAMSSupportedFeeds(null)).getJSONObject(position);
					getMainActivity().onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", General.getText(station, "feed_code"));
				} catch (Exception ce) {}
			}
		});
		// With podcasts enabled the portal is the My Stations tab of the app-level screens.
		if (Boolean.parseBoolean(LocalModel.getMAMSAppPodcastsEnabled())) {
			StationSearchFragment.initializeTabs(getMainActivity(), (TabsView) view.findViewById(R.id.tabs), StationSearchFragment.TAB_MY_STATIONS);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		onEnable();
	}

	/**
	 * Lists the supported feeds again, then hides the busy view MainActivity showed before this
	 * screen.
	 */
	@Override
	public void onEnable() {
		try{General.Log.v();}catch(Exception ce){}

		ArrayList<String> names = new ArrayList<String>();
		// A parse failure keeps whatever names were read so far, possibly none, so the list still
		// gets an adapter.
		try {
			JSONArray stations = new JSONArray(LocalModel.getMAMSSupportedFeeds(null));
			for (int i = 0; i < stations.length(); i++) {
				// optJSONObject yields null for a non-object entry instead of throwing.
				names.add(General.getText(stations.optJSONObject(i), "name"));
			}
		} catch (Exception ce) {}
		// A fresh adapter each time, so returning to this screen shows the current feeds instead
		// of adding to the old rows.
		mStationList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

		configureActionBar();
		configureNavigationMenu();

		BusyView.Hide();
	}

	/** The app-level bar, titled with the app's name. */
	@Override
	protected void configureActionBar() {
		super.configureActionBar();

		getActionbar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);
		getActionbar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.color.color_white))));
		getActionbar().setCustomView(R.layout.main_action_bar);
		TextView title = (TextView) getActionbar().getCustomView().findViewById(R.id.title);
		title.setTypeface(LocalModel.getTypeface());
		title.setText(R.string.app_name);
		getActionbar().show();
	}

	/** The drawer StationSearchFragment shows in browse mode. */
	@Override
	protected void configureNavigationMenu() {
		StationSearchFragment.configureNavigationMenu(getMainActivity(), false);
	}
}
