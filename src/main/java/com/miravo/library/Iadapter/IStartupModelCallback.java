/*
 * Receives a startup reply string, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IStartupModelCallback {
  public void onStartupResult(String response);
  public void onStartupException(Exception e);
}
