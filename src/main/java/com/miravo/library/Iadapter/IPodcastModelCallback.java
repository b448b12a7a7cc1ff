package com.miravo.library.Iadapter;

public interface IPodcastModelCallback {
  /**
   * Receives the podcast shows JSON array (null when the request failed) or the exception raised.
   */
  public void onPodcastResult(String response);
  public void onPodcastApplicationException(Exception e);
}
