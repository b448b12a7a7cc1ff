package com.miravo.clip.library.fragment;

import android.os.Bundle;

import com.miravo.library.utility.General;

/**
 * A podcast feed screen: the shows of a feed, listed and opened as a category list lists and opens
 * them (same bundle keys). Nothing in the app opens it yet (MainActivity.displayPodcastFeedFragment
 * has no caller).
 */
public class PodcastFeedFragment extends PodcastCategoryFragment {
    public static PodcastFeedFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        PodcastFeedFragment f = new PodcastFeedFragment();

        f.setArguments(bundle);

        return f;
    }

    public PodcastFeedFragment() {
        super();
    }
}
