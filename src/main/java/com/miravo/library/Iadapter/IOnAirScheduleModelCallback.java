package com.miravo.library.Iadapter;

public interface IOnAirScheduleModelCallback {
  /**
   * Receives the on-air schedule JSON (null when the request failed) or the exception raised.
   */
  public void onOnAirScheduleResult(String calendar);
  public void onOnAirScheduleException(Exception e);
}
