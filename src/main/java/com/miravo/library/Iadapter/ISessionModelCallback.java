/*
 * Tells a listener that the session expired, or passes on an exception.
 */
package com.miravo.library.Iadapter;

public interface ISessionModelCallback {
	public void onSessionExpired();
	public void onException(Exception e);
}
