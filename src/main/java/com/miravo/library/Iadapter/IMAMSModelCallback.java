package com.miravo.library.Iadapter;

public interface IMAMSModelCallback {
  /**
   * Receives the configuration JSON (null when the request failed) or the exception raised.
   */
  public void onMAMSApplicationResult(String mamsApplication);
  public void onMAMSApplicationException(Exception e);
}
