/*
 * Receives a lyrics reply with a source flag, or an exception.
 */
package com.miravo.library.Iadapter;

public interface ILyricsModelCallback {
  public void onLyricsResult(String response, boolean fromInternet);
  public void onLyricsException(Exception e);
}
