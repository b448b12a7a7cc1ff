/*
 * Receives a power level reply string, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IPowerLevelModelCallback {
  public void onPowerLevelResult(String response);
  public void onPowerLevelException(Exception e);
}
