/*
 * Runs the account page as a web fragment. create attaches the caller's bundle. onViewCreated
 * loads the authenticated profile address, then sets the action bar and an empty drawer. The
 * page's sign-in, sign-out and close callbacks each hand control back to MainActivity.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.activity.LibraryActivity;
import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.adapter.SessionModelAdapter;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The account settings web page (drawer page): the configuration's account profile URL. The page's
 * "clip-api:sign-out" ends the session at the devices host, saves the guest state and shows the
 * sign-in page; "clip-api:sign-in" opens the sign-in page.
 */
public class AccountWebFragment extends BaseWebViewFragment {
    public static AccountWebFragment create(Bundle bundle) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        AccountWebFragment f = new AccountWebFragment();

        f.setArguments(bundle);

        return f;
    }

    public AccountWebFragment() {
        super();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            General.Log.v();
        } catch (Exception e) {}

        // The address is set only after the base view exists, because it is chosen in
        // onViewCreated rather than when the fragment is created.
        setInitialURL(LibraryActivity.authenticateURL(LocalModel.getMAMSAccountUpdateProfileURL("")));
        setDismissIndicator(false);

        configureActionBar();
        configureNavigationMenu();
    }

    @Override
    protected void onCustomSignIn() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The sign-in page gets a new, empty bundle, so it is given no extra arguments.
        getMainActivity().displaySignInWebFragment(new Bundle());
    }

    @Override
    protected void onCustomSignOut() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The session is ended before the guest state is stored, and only then is the sign-in page
        // shown, so that page opens after both steps are done.
        new SessionModelAdapter(null).signOut(true);
        SignInWebFragment.saveSigninState(getActivity(), null, "guest");

        getMainActivity().displaySignInWebFragment(new Bundle());
    }

    @Override
    protected void onCustomCloseModal() {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // Closing the page acts like the back key on MainActivity.
        getMainActivity().onBackPressed();
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
