/*
 * Receives an audio ID reply string, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IAudioIDModelCallback {
  public void onAudioIDResult(String response);
  public void onAudioIDException(Exception e);
}
