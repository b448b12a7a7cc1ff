package com.miravo.library.Iadapter;

public interface IPrerollModelCallback {
  /**
   * Receives the pre-roll JSON with its "pre_rolls" array (null when the request failed) or the
   * exception raised.
   */
  public void onPrerollResult(String response);
  public void onPrerollException(Exception e);
}
