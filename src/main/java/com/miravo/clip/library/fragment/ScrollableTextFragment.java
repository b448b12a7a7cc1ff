/*
 * Shows a title and a block of text in a scrolling layout, filled from the fragment's arguments
 * bundle. create attaches the bundle, onCreateView inflates the layout and gives both text views
 * the regular typeface, and onViewCreated then calls onEnable, which applies the bundle and pushes
 * an empty drawer menu to the main activity. The title is hidden when the bundle has no "title"
 * key, "title_bold" swaps in the bold typeface, and "theme_black" switches to a translucent black
 * background with white text.
 */
package com.miravo.clip.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;

import java.util.ArrayList;

// ************************************************************************************************
// ************************************************************************************************
// ************************************************************************************************

public class ScrollableTextFragment extends BaseFragment
{

    // ********************************************************************************************
    // Constructors
    // ********************************************************************************************

    public static ScrollableTextFragment create(Bundle payload)
    {
        // The bundle set here is the fragment's only input; loadPayload reads it back through
        // getArguments each time onEnable runs.
        ScrollableTextFragment scrollableTextFragment = new ScrollableTextFragment();
        scrollableTextFragment.setArguments(payload);
        return scrollableTextFragment;
    }

    public ScrollableTextFragment()
    {
        super();
    }

    // ********************************************************************************************
    // Initialization
    // ********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.scrollable_text_fragment, container, false);

        // Controls must be looked up before onViewCreated reaches onEnable, because loadPayload
        // writes into mTitle, mText and mView and would hit null fields otherwise.
        initializeControls();
        initializeState();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Calling onEnable only after the view exists means every field that loadPayload touches
        // is already set.
        onEnable();
    }

    private void initializeControls()
    {
        mTitle = (TextView) mView.findViewById(R.id.title);
        // Both views start with the regular typeface, and loadPayload may later replace the
        // title's with the bold one, so this must run first.
        mTitle.setTypeface(LocalModel.getTypeface());

        mText = (TextView) mView.findViewById(R.id.text);
        mText.setTypeface(LocalModel.getTypeface());
    }

    private void initializeState()
    {
    }

    // ********************************************************************************************
    // IBaseFragment routine(s)
    // ********************************************************************************************

    @Override
    public void onEnable()
    {
        loadPayload();

        configureNavigationMenu();
    }

    // ********************************************************************************************
    // Utility routine(s)
    // ********************************************************************************************

    private void loadPayload()
    {
        Bundle payload = getArguments();

        // Without arguments nothing changes and the views keep the layout's own defaults.
        if (payload != null)
        {
            String title = payload.getString("title");
            if (title != null)
            {
                mTitle.setText(title);
            }
            else
            {
                // A missing title empties the view and collapses it with GONE, so it takes no
                // space above the body text.
                mTitle.setText("");
                mTitle.setVisibility(View.GONE);
            }

            // getBoolean returns false for a missing key, so the bold title and the black theme
            // are both opt-in.
            boolean titleBold = payload.getBoolean("title_bold");
            if (titleBold)
            {
                mTitle.setTypeface(LocalModel.getTypefaceBold());
            }

            String text = payload.getString("text");
            if (text != null)
            {
                mText.setText(text);
            }
            else
            {
                mText.setText("");
            }

            boolean themeBlack = payload.getBoolean("theme_black");
            if (themeBlack)
            {
                // The color resource is read as a string and parsed with Color.parseColor, so it
                // has to be in a form parseColor accepts; the title and body turn white so they
                // stay readable on the dark background.
                mView.setBackgroundColor(Color.parseColor(getResources().getString(R.color.color_black_85_percent_opaque)));
                mTitle.setTextColor(getResources().getColor(R.color.color_white));
                mText.setTextColor(getResources().getColor(R.color.color_white));
            }
        }
    }

    // ********************************************************************************************
    // Base Fragment routine(s)
    // ********************************************************************************************

    @Override
    protected void onAppPreferencesChanged(String key, String value)
    {
    }

    @Override
    protected void onNetworkAvailable()
    {
    }

    @Override
    protected void onNetworkUnvailable()
    {
    }

    @Override
    protected void configureNavigationMenu()
    {
        // The list is passed empty, so this screen adds no drawer items of its own; the meaning of
        // the true flag rests with the main activity.
        ArrayList<MenuDrawerItem> _menuDrawerItems = new ArrayList<MenuDrawerItem>();

        getMainActivity().configureNavigationMenu(_menuDrawerItems, true);
    }

    // ********************************************************************************************
    // Control routine(s)
    // ********************************************************************************************

    private ScrollView mScroll;
    private TextView mTitle;
    private TextView mText;

    // ********************************************************************************************
    // Miscellaneous routine(s)
    // ********************************************************************************************

    private View mView;

}
