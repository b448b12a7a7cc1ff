/*
 * Receives the result text of a favorites post, or its exception.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelPostCallback {
  public void onFavoritesPostResult(String result);
  public void onFavoritesPostException(Exception e);
}
