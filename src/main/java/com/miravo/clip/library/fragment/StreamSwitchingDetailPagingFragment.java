/*
 * Builds a swipeable pager of song detail pages from a JSON array string passed in the fragment
 * arguments, then opens it on the requested song. onViewCreated reads the arguments into fields
 * first and then calls loadPages, which posts its work to the main looper. The posted work sets
 * the viewer class, marks one song as "current", copies the ad flag onto every song and hands the
 * items to the pager. Selecting the starting page is posted once more. Any parse error inside the
 * posted work is caught and ends the load with no error shown.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamSwitchingDetailPagingFragment extends PagingFragment
{
    /**
     * Raw JSON array text of song objects; it is only parsed later, inside the posted runnable of
     * loadPages.
     */
    private String   mSongs           = null;
    /**
     * Index of the song to open on. It stays 0 when there are no arguments or the "audio_position"
     * key is absent.
     */
    private int      mAudioPosition;
    private boolean  mAdUsage         = false;

    public static StreamSwitchingDetailPagingFragment create(Bundle payload)
    {
        StreamSwitchingDetailPagingFragment f      = new StreamSwitchingDetailPagingFragment();
        Bundle                              bundle = payload;

        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The payload must be read before loadPages, because the runnable it posts reads all three
        // fields.
        loadPayload();
        loadPages();
    }

    @Override
    protected void onPageSelected(int position)
    {
    }

    private void loadPayload()
    {
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            mSongs         = bundle.getString ("confirmed_songs");
            mAudioPosition = bundle.getInt    ("audio_position");
            mAdUsage       = bundle.getBoolean("ad_usage"      );
        }
    }

    private void loadPages()
    {
        setPageIndicatorVisibility(false);

        // Handler() binds to the calling thread's looper, so the page build runs on the main
        // thread after onViewCreated returns.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    setViewer("com.miravo.clip.library.fragment.StreamSwitchingDetailFragment");
                    {
                        final JSONArray   jsonArray       = new JSONArray(mSongs);
                        final JSONArray   items           = new JSONArray();
                        int               currentPosition = 0;
                        for (int index = 0; index < jsonArray.length(); index++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(index);
                            {
                                // Example: with three songs and mAudioPosition 1, the flags become
                                // false, true, false and the pager opens at 1. With an
                                // out-of-range position no song is marked current and the pager
                                // opens at 0.
                                if (index == mAudioPosition)
                                {
                                    currentPosition = index;

                                    jsonObject.put("current", true);
                                }
                                else
                                {
                                    jsonObject.put("current", false);
                                }

                                jsonObject.put("ad_usage", mAdUsage);

                                items.put(jsonObject);
                            }
                        }

                        setItems(items);

                        final int position = currentPosition;

                        // Posted again so the page jump runs in a later message on the same
                        // looper, after setItems has returned.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setCurrentItem(position, false);
                            }
                        });
                    }
                }
                catch (Exception ex)
                {
                }
            }
        });
    }
}
