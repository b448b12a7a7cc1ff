/*
 * Receives a status reply string, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IStatusModelCallback {
  public void onStatusResult(String response);
  public void onStatusException(Exception e);
}
