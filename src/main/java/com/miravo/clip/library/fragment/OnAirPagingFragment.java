package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.BusyView;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the on-air schedule passed as "calendar" (the schedule JSON): one DayFragment
 * page per entry of its "days".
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
        super.onViewCreated(view, savedInstanceState);
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Pages are set after onViewCreated returns, as the other pagers do.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    setViewer(DayFragment.class.getName());
                    setItems(new JSONObject(getArguments().getString("calendar")).getJSONArray("days"));
                } catch (Exception e) {
                    try {
                        General.Log.w(e.getMessage());
                    } catch (Exception ee) {}
                }

                // MainActivity keeps the busy view up until the schedule is shown.
                BusyView.Hide();
            }
        });
    }

    @Override
    protected void onPageSelected(int position) {
        // A day page needs nothing more when it comes into view.
    }

    /**
     * One day of the schedule ("item": its "day" and "shows"), each show with its times, title and
     * host.
     */
    public static class DayFragment extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            View view = inflater.inflate(R.layout.scrollable_text_fragment, container, false);
            try {
                JSONObject day = new JSONObject(getArguments().getString("item"));
                JSONArray shows = day.getJSONArray("shows");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);
                    text.append(String.format("%s - %s  %s\n%s\n\n", General.getText(show, "start_time"), General.getText(show, "end_time"), General.getText(show, "title"), General.getText(show, "host")));
                }
                ((TextView)view.findViewById(R.id.title)).setText(General.getText(day, "day"));
                ((TextView)view.findViewById(R.id.text)).setText(text.toString().trim());
            } catch (Exception e) {
                try {
                    General.Log.w(e.getMessage());
                } catch (Exception ee) {}
            }
            return view;
        }

        @Override
        protected void configureNavigationMenu() {}
    }
}
