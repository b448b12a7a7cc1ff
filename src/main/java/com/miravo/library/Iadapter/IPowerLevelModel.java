/*
 * Contract for sending station code, average and peak to a URL.
 */
package com.miravo.library.Iadapter;

public interface IPowerLevelModel {
  public void get(String url, String stationCode, String average, String peak);
}
