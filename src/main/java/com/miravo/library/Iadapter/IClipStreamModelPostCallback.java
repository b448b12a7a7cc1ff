package com.miravo.library.Iadapter;

import org.json.JSONObject;

public interface IClipStreamModelPostCallback {
  /**
   * Receives the clip JSON text the post was made for and the answer, which carries the clip's
   * "url".
   */
  public void onClipStreamPostResult(String context, JSONObject result);
  public void onClipStreamPostException(Exception e);
}
