package com.miravo.library.Iadapter;

public interface IClipStreamModel {
  /**
   * Requests a feed's clip stream. Nothing is returned directly.
   */
  public void get(String url, String feedCode, String clipId, String showFeedback, String includeLocation);
}
