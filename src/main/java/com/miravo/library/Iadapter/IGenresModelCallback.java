/*
 * Receives a genres reply with two source flags, or an exception.
 */
package com.miravo.library.Iadapter;

public interface IGenresModelCallback {
  public void onGenresResult(String response, boolean fromInternet, boolean fromServer);
  public void onGenresException(Exception e);
}
