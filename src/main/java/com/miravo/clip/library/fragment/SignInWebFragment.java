package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.R;
import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The sign-in web page: the configuration's account sign-in URL. The page's "clip-api:sign-in"
 * signs the device in at the devices host, which issues the session token SessionTask stores, and
 * then shows the initial screen again.
 */
public class SignInWebFragment extends BaseWebViewFragment {
    public static SignInWebFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        SignInWebFragment f = new SignInWebFragment();

        f.setArguments(bundle);

        return f;
    }

    public SignInWebFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception e) {}

        setInitialURL(LibraryActivity.authenticateURL(LocalModel.getMAMSAccountSignInURL("")));
        setDismissIndicator(false);

        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        new SessionModelAdapter(null).signIn(LibraryActivity.resolveMAMSAppDevicesHost(getResources().getString(R.string.mobileDevicesConfigureQuery)));
        saveSigninState(getActivity(), null, "signed_in");

        getMainActivity().displayInitialFragment(false);
    }

    // Nobody is signed in on this page.
    @Override
    protected void onCustomSignOut() {}

    @Override
    protected void onCustomCloseModal() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        getMainActivity().displayInitialFragment(false);
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }

    /**
     * Stores state ("guest" until signed in) under "signin_state" in LocalModel's shared
     * preferences. account is the signed-in account; every present caller saves a guest and
     * passes null, so it is not stored yet.
     */
    public static void saveSigninState(Context context, String account, String state) {
        try {
            General.Log.v(state);
        } catch (Exception e) {}

        LocalModel.setSharedPreference("signin_state", state);
    }
}
