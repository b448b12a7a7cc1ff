package com.miravo.library.Iadapter;

public interface ISessionModel {
  /**
   * signIn stores the token the devices host issues; signOut clears it, and with notifyServer also
   * ends the session there.
   */
  public void signIn(String url);
  public void signOut(boolean notifyServer);
}
