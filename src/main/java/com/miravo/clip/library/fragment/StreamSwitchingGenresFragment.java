/*
 * Shows the list of available genres and lets taps add or remove genre topics in the stored
 * favorites, which are kept as a JSON array string in LocalModel. onCreateView inflates the
 * layout, looks up the views, then applies theme colours and the item click handler. onViewCreated
 * then calls onEnable, which runs once to read the "genre_limit" argument and give the adapter the
 * available genres. A tap resolves the item to a topic name, and toggleGenre rebuilds the
 * favorites, saves them and redraws the list. In limit mode the tapped genre replaces all other
 * favorites. Removing the last favorite is refused with a warning, and a plain back press is
 * blocked while no favorites are stored.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.adapter.GenresListViewAdapter;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSwitchingGenresFragment extends BaseFragment
{
    //----------------------------------------------------------------------------------------------------------
    // Local
    //----------------------------------------------------------------------------------------------------------
    private View                                                mView                            = null;
    private View                                                mGenres                          = null;
    private TextView                                            mTitle                           = null;
    private ListView                                            mGenresList                      = null;
    private GenresListViewAdapter                               mGenresListViewAdapter           = null;
    private View                                                mDoneBorderTop                   = null;
    private TextView                                            mDone                            = null;
    private View                                                mDoneBorderBottom                = null;

    /**
     * True when the "genre_limit" argument is set. The title then reads "Genre", and each toggle
     * replaces every stored favorite with the tapped one.
     */
    private boolean                                             mGenreLimit                      = false;

    //----------------------------------------------------------------------------------------------------------
    // Construct
    //----------------------------------------------------------------------------------------------------------
    public static StreamSwitchingGenresFragment create(Bundle payload)
    {
        StreamSwitchingGenresFragment f      = new StreamSwitchingGenresFragment ();
        Bundle                        bundle = payload;

        f.setArguments(bundle);

        return f;
    }

    //----------------------------------------------------------------------------------------------------------
    // BaseFragment
    //----------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.stream_switching_genres_fragment, container, false);

        // Order matters: initializeState colours and wires the views that initializeControls looks
        // up, so swapping the calls would dereference null fields.
        initializeControls();
        initializeState   ();

        return (mView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // onEnable runs only once the view exists, because loadPayload writes into mTitle and
        // onEnable fills the adapter.
        onEnable();
    }

    //----------------------------------------------------------------------------------------------------------
    // Enable
    //----------------------------------------------------------------------------------------------------------
    private boolean mAlreadyEnabled = false;

    @Override
    public void onEnable ()
    {
        // This guard makes the payload load and the adapter fill run at most once per fragment
        // instance, however often onEnable is called.
        if (! mAlreadyEnabled)
        {
            mAlreadyEnabled = true;

            loadPayload();

            mGenresListViewAdapter.setGenres(LocalModel.getAvailableGenres());

            // Screen paint fixes
            // 1. Fixes top item "border" on scrolled top paint
            mGenresList.scrollBy(0, +1);
            mGenresList.scrollBy(0, -1);
        }
    }

    //----------------------------------------------------------------------------------------------------------
    // Back Navigation
    //----------------------------------------------------------------------------------------------------------
    @Override
    public boolean onBackPressed(boolean exit)
    {
        boolean allowOnBackPressed = true;

        // On a non-exit back, leaving is refused while no favorites are stored or they parse to an
        // empty array. If they cannot be parsed, the exception is swallowed and leaving is allowed.
        if (exit)
        {
            // An exit back press skips the favorites check and defers entirely to the base class.
            allowOnBackPressed = super.onBackPressed(exit);
        }
        else
        {
            try
            {
                String     storedFavoriteGenres      = LocalModel.getFavoriteGenres();
                JSONArray  storedFavoriteGenresArray = new JSONArray(storedFavoriteGenres == null ? "[]" : storedFavoriteGenres);

                if (storedFavoriteGenresArray.length() == 0)
                {
                    allowOnBackPressed = false;

                    getMainActivity().generalWarning("Choose Genre", "A genre is required for music playback.");
                }
            }
            catch (Exception ex)
            {
            }
        }

        return (allowOnBackPressed);
    }

    //----------------------------------------------------------------------------------------------------------
    // Configuration
    //----------------------------------------------------------------------------------------------------------
    @Override
    protected void configureNavigationMenu()
    {
        // No Navigation menu on this screen
    }

    //----------------------------------------------------------------------------------------------------------
    // Notifications
    //----------------------------------------------------------------------------------------------------------
    @Override
    protected void onNetworkAvailable()
    {
    }

    @Override
    protected void onNetworkUnvailable()
    {
    }

    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
    }

    //----------------------------------------------------------------------------------------------------------
    // Payload
    //----------------------------------------------------------------------------------------------------------
    private void loadPayload()
    {
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            // Bundle.getBoolean returns false when the key is absent, so the default is
            // multi-genre mode.
            mGenreLimit = bundle.getBoolean("genre_limit");
        }

        if (mGenreLimit)
        {
            mTitle.setText("Genre");
        }
        else
        {
            mTitle.setText("Genres");
        }
    }

    //----------------------------------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------------------------------
    private void initializeControls()
    {
        mGenres                          = mView.findViewById(R.id.genres);
        mTitle                           = (TextView)        mView.findViewById(R.id.title);
        mTitle.setTypeface(LocalModel.getTypefaceBold());

        // The adapter is given this fragment and the list's view id, and it is attached to the
        // ListView below.
        mGenresListViewAdapter           = new GenresListViewAdapter(getMainActivity(), R.id.genres_list, this);
        mGenresList                      = (ListView)        mView.findViewById(R.id.genres_list);

        // Fixes top & bottom "lines" within actual genre list
        mGenresList.setDividerHeight(0);

        mGenresList.setAdapter(mGenresListViewAdapter);

        mDoneBorderTop = mView.findViewById(R.id.done_border_top);
        mDone          = (TextView)        mView.findViewById(R.id.done);

        mDone.setTypeface(LocalModel.getTypefaceBold());

        mDone.setOnClickListener
        (
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Done does not close the screen itself. It goes through the activity's
                        // back handling.
                        getMainActivity().onBackPressed();
                    }
                }
                );
            mDoneBorderBottom = mView.findViewById(R.id.done_border_bottom);
    }

    //----------------------------------------------------------------------------------------------------------
    // Initial State
    //----------------------------------------------------------------------------------------------------------
    private void initializeState()
    {
        // The light theme colours are applied only in the Pulse TV app. Otherwise the colours from
        // the layout stay as they are.
        if (LocalModel.getIsPulseTVApp())
        {
            mView.setBackgroundColor                  (getMainActivity().getColor(R.color.color_pulse_tv_light_gray_95_percent_opaque));
            mTitle.setTextColor                       (getMainActivity().getColor(R.color.color_black));

            mDoneBorderTop.setBackgroundColor     (getMainActivity().getColor(R.color.color_pulse_tv_light_almost_white_gray));

            mDone.setTextColor                        (getMainActivity().getColor(R.color.color_black));
            mDone.setBackgroundColor                  (getMainActivity().getColor(R.color.color_pulse_tv_light_gray));

            mDoneBorderBottom.setBackgroundColor  (getMainActivity().getColor(R.color.color_pulse_tv_light_almost_white_gray));
        }

        mGenresList.setOnItemClickListener
        (
                new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View genressCell, int arg2, long arg3)
                    {
                        // A list item is a string that is either a JSON object carrying a "topic"
                        // field or a plain genre name.
                        String genre = (String) mGenresListViewAdapter.getItem(arg2);

                        if (genre != null)
                        {
                            try
                            {
                                String     genreTopic       = null;
                                JSONObject genreJSONObject  = new JSONObject(genre);

                                genreTopic                  = General.getText(genreJSONObject, "topic");

                                toggleGenre(genreTopic);
                            }
                            catch (JSONException e)
                            {
                                // When the item is not a JSON object, its whole string is used as
                                // the genre name.
                                toggleGenre(genre);
                            }
                        }
                    }
                }
                );

        mGenresList.setFooterDividersEnabled(false);
        mGenresList.setSmoothScrollbarEnabled(true);
    }

    // Add or remove genre from favorites
    private void toggleGenre(String toggleGenre)
    {
        try
        {
            String storedFavoriteGenres = LocalModel.getFavoriteGenres();

            // The first toggle, when nothing is stored yet, just stores the tapped genre. It skips
            // the last-favorite check, the limit-mode reset and the rebuild from the available
            // list.
            if (storedFavoriteGenres == null)
            {
                // None stored yet, create new favorite genres
                JSONArray newFavoriteGenresArray = new JSONArray().put(toggleGenre);

                LocalModel.setFavoriteGenres(newFavoriteGenresArray.toString());

                mGenresListViewAdapter.notifyDataSetChanged();
            }
            else
            {
                JSONArray  storedFavoriteGenresArray      = new JSONArray(storedFavoriteGenres);
                boolean    toggleGenreFound               = false;
                {
                    // Membership is an exact string match against each stored favorite, and the
                    // scan stops at the first hit.
                    for (int index = 0; index < storedFavoriteGenresArray.length(); index++)
                    {
                        String favoriteGenre = storedFavoriteGenresArray.getString(index);

                        if (favoriteGenre.equals(toggleGenre))
                        {
                            // Existing, mark to remove below
                            toggleGenreFound = true;

                            break;
                        }
                    }

                    // Example: stored ["rock"] and a tap on rock leaves storage unchanged and
                    // shows a warning. This check runs in limit mode too, so the only favorite can
                    // never be toggled off.
                    if (toggleGenreFound && storedFavoriteGenresArray.length() == 1)
                    {
                        // To remove genre, only 1 genre available (cannot remove)
                        getMainActivity().generalWarning("Choose at least One Genre", "At least one genre is required for music playback.");

                        return;
                    }
                }

                // Clearing toggleGenreFound forces the tapped genre to be added, and emptying the
                // stored array means no other genre survives. Example: stored ["rock","jazz"] with
                // a tap on jazz gives ["jazz"].
                if (mGenreLimit)
                {
                    // Single genre only, the toggled genre replaces all stored favorites
                    toggleGenreFound            = false;
                    storedFavoriteGenresArray   = new JSONArray();
                }

                // The new favorites are rebuilt by walking the available genres. The result
                // therefore follows the available order, drops stored favorites that are no longer
                // available, and never adds a tapped genre missing from that list.
                JSONArray     availableGenresArray      = new JSONArray(LocalModel.getAvailableGenres());
                JSONArray     newFavoriteGenresArray    = new JSONArray();
                {
                    for (int index = 0; index < availableGenresArray.length(); index++)
                    {
                        String availableGenre = null;

                        try
                        {
                            // A plain string entry makes getJSONObject throw a JSONException, so
                            // the catch reads the entry as the genre name instead.
                            JSONObject genreJSONObject = availableGenresArray.getJSONObject(index);

                            availableGenre = General.getText(genreJSONObject, "topic");
                        }
                        catch (JSONException e)
                        {
                            availableGenre = availableGenresArray.getString(index);
                        }

                        // The tapped genre is kept only if it was not already a favorite, so a
                        // favorite is removed and a non-favorite is added. Example: available
                        // [pop, rock, jazz], stored [jazz], tapping pop gives [pop, jazz].
                        if (availableGenre.equals(toggleGenre))
                        {
                            if (! toggleGenreFound)
                            {
                                newFavoriteGenresArray.put(availableGenre);
                            }
                        }
                        else
                        {
                            // Every other available genre is kept only when it is already stored.
                            // Duplicates in storage add it just once because of the break.
                            for (int innerIndex = 0; innerIndex < storedFavoriteGenresArray.length(); innerIndex++)
                            {
                                String favoriteGenre = storedFavoriteGenresArray.getString(innerIndex);

                                if (favoriteGenre.equals(availableGenre))
                                {
                                    newFavoriteGenresArray.put(availableGenre); break;
                                }
                            }
                        }
                    }
                }
                // The list is redrawn only after the new favorites are saved. Any parse failure
                // above jumps to the catch, so storage and the list stay unchanged.
                LocalModel.setFavoriteGenres(newFavoriteGenresArray.toString());

                mGenresListViewAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
