package com.miravo.library.Iadapter;

public interface IPrerollModel {
  /**
   * Requests the pre-rolls of a station. Nothing is returned directly.
   */
  public void get(String url, String stationCode);
}
