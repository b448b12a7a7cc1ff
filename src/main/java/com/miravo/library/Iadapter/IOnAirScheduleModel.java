package com.miravo.library.Iadapter;

public interface IOnAirScheduleModel {
  /**
   * Requests a feed's on-air schedule. Nothing is returned directly.
   */
  public void get(String url, String feedCode);
}
