package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.library.utility.General;

/**
 * Pages through the on-air schedule passed as "calendar". Its pages come with issue 9.
 */
public class OnAirPagingFragment extends PagingFragment {
    public static OnAirPagingFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        OnAirPagingFragment f = new OnAirPagingFragment();

        f.setArguments(bundle);

        return f;
    }

    public OnAirPagingFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onPageSelected(int position) {
        throw new UnsupportedOperationException("pending");
    }
}
