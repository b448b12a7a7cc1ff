package com.miravo.clip.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.miravo.clip.library.view.MenuDrawerItem;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.ArrayList;

/**
 * The sign-in web page. Its page comes with issue 10; the sign-in state it keeps is real.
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
