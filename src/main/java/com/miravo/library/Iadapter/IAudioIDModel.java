/*
 * Contract for an audio ID request with URL and station code.
 */
package com.miravo.library.Iadapter;

public interface IAudioIDModel {
  public void get(String url, String stationCode, String audioID);
}
