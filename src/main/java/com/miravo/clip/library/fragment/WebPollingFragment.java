/*
 * Supplies the view for a polling screen and passes feed-expiry events up to the main activity,
 * while the topic, network, menu and preference hooks it overrides do nothing. onCreateView runs
 * the base class setup first and then inflates its own layout, and the two feed callbacks forward
 * their arguments unchanged.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;
import com.miravo.library.utility.TopicReset;
import com.miravo.library.utility.TopicUpdate;

public class WebPollingFragment extends BaseWebPollingFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class runs its setup here, but the view it returns is dropped in favour of the
        // layout inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception e) {}

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View fragment_view = inflater.inflate(R.layout.web_polling_fragment, container, false);

        return fragment_view;
    }

    @Override
    protected void onFeedExpiringSoon(int FeedID, Long start_timestamp) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        getMainActivity().onFeedExpiringSoon(FeedID, start_timestamp);
    }

    @Override
    protected void onFeedExpired(String[] feed_names) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        getMainActivity().onFeedExpired(feed_names);
    }

    @Override
    protected void onTopicReset(TopicReset clip_topic_reset) {}

    @Override
    protected void onTopicSoftReset(TopicReset clip_topic_reset) {}

    @Override
    protected void onTopicUpdated(TopicUpdate clip_topic_update) {}

    @Override
    protected void onNetworkAvailable() {}

    @Override
    protected void onNetworkUnvailable() {}

    @Override
    protected void configureNavigationMenu() {}

    @Override
    protected void onAppPreferencesChanged(String setting, String arg) {}
}
