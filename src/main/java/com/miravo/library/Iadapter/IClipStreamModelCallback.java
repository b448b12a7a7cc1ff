package com.miravo.library.Iadapter;

public interface IClipStreamModelCallback {
  /**
   * Receives the feed code asked for, its clip stream JSON (null when the request failed) and the
   * showFeedback flag of the request.
   */
  public void onClipStreamResult(String code, String result, boolean showFeedback);
  public void onClipStreamException(Exception e);
}
