/*
 * Receives an ad opt-in reply string, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IAdOptInModelCallback {
  public void onAdOptIn(String response);
  public void onAdOptInException(Exception e);
}
