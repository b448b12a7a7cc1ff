package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

/**
 * The first screen on every start: a centred progress spinner until the initial screen replaces it.
 */
public class LoadingFragment extends BaseFragment {

	public static LoadingFragment create(Bundle bundle) {
		try{General.Log.v();}catch(Exception ce){}

		LoadingFragment fragment = new LoadingFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.loading_fragment, container, false);
	}

	// A loading screen adds nothing to the drawer.
	@Override
	protected void configureNavigationMenu() {
	}
}
