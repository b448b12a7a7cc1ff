/*
 * Tells the user a song was not detected. onCreateView inflates the message view and gives it
 * LocalModel's typeface. onViewCreated then calls onEnable, which sets up the action bar and the
 * drawer and writes the message text from resources.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * Shown when a song is not detected: a message saying so.
 */
public class NotDetectedFragment extends BaseFragment {
    public static NotDetectedFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        NotDetectedFragment f = new NotDetectedFragment();

        f.setArguments(bundle);

        return f;
    }

    public NotDetectedFragment() {
        super();
    }

    /**
     * The message view is assigned in onCreateView and written in onEnable, so onEnable needs the
     * view to exist first.
     */
    private TextView mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.not_detected_fragment, container, false);
        mMessage = (TextView) view.findViewById(R.id.message);
        // The typeface is applied once, when the view is made.
        mMessage.setTypeface(LocalModel.getTypeface());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Calling onEnable here sets the message text each time the view is created.
        onEnable();
    }

    @Override
    public void onEnable() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        configureActionBar();
        configureNavigationMenu();

        // Each call to onEnable rewrites the text from the not_detected_message string resource.
        mMessage.setText(getResources().getString(R.string.not_detected_message));
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
