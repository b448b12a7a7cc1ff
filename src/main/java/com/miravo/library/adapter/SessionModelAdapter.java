package com.miravo.library.adapter;

import com.miravo.library.Iadapter.ISessionModel;
import com.miravo.library.Iadapter.ISessionModelCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.R;
import com.miravo.library.task.SessionTask;
import com.miravo.library.utility.General;

/**
 * Signs the device in at the devices host, which stores the token it issues, and signs it out,
 * which clears the stored token at once.
 */
public class SessionModelAdapter implements ISessionModel {
	private ISessionModelCallback mListener = null;

	public SessionModelAdapter(ISessionModelCallback listener) {
		try {
			// Logging failures are swallowed so they never block construction.
			General.Log.v();
		} catch (Exception e) {}

		mListener =  listener;
	}

	/* ISessionModel Methods */

	@Override
	public void signIn(String url) {
		// Log
		try {
			General.Log.v(String.format("URL: %s", url));
		} catch (Exception e) {}

		// First argument is the request type
		new SessionTask(mListener).execute(String.valueOf(0), url, "POST", null);
	}

	@Override
	public void signOut(boolean notifyServer) {
		try {
			General.Log.v(String.valueOf(notifyServer));
		} catch (Exception e) {}

		String token = LocalModel.getSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null);
		// Cleared before any answer, so what the caller does next already runs signed out.
		LocalModel.setSharedPreference(LocalModel.AUTHENTICATION_TOKEN_PREFERENCE, null);

		// A guest holds no session at the devices host; its URL is the devices host and the
		// configure template, as the sign-in's.
		if (notifyServer && token != null && !token.equals("guest")) {
			String url = LocalModel.getMAMSAppDevicesHost("") + LocalModel.getContext().getResources().getString(R.string.mobileDevicesConfigureQuery);
			new SessionTask(mListener).execute(String.valueOf(0), url, "DELETE", token);
		}
	}
}
