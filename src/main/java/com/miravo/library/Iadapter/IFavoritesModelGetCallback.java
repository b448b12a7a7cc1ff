/*
 * Receives the text a favorites get returned, or its exception.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelGetCallback {
  public void onFavoritesGetResult(String patch);
  public void onFavoritesGetException(Exception e);
}
