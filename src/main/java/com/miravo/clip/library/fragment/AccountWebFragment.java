package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The account settings web page (drawer page). Its page comes with issue 10.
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
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomSignIn() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomSignOut() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void onCustomCloseModal() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected void configureNavigationMenu() {
        // No drawer items of its own.
        getMainActivity().configureNavigationMenu(new ArrayList<MenuDrawerItem>(), true);
    }
}
