package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.utility.StationFeedStartSource;
import com.miravo.clip.library.view.BusyView;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home screen of a portal app: the names of the stations the configuration supports.
 */
public class PortalFragment extends BaseFragment {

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

		mStationList = (ListView) inflater.inflate(R.layout.portal_fragment, container, false);
		// A station opens its feed.
		mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject station = new JSONArray(LocalModel.getMAMSSupportedFeeds(null)).getJSONObject(position);
					getMainActivity().onActionView(StationFeedStartSource.START_SOURCE_MORE_STATIONS, "STATION", General.getText(station, "feed_code"));
				} catch (Exception ce) {}
			}
		});

		return mStationList;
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
		try {
			JSONArray stations = new JSONArray(LocalModel.getMAMSSupportedFeeds(null));
			for (int i = 0; i < stations.length(); i++) {
				names.add(General.getText(stations.optJSONObject(i), "name"));
			}
		} catch (Exception ce) {}
		mStationList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

		configureActionBar();
		configureNavigationMenu();

		BusyView.Hide();
	}

	@Override
	protected void configureNavigationMenu() {
		try{General.Log.v();}catch(Exception ce){}

		getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>());
	}
}
