/*
 * Reports whether a favorites delete succeeded, or the exception raised.
 */
package com.miravo.library.Iadapter;

public interface IFavoritesModelDeleteCallback {
  public void onFavoritesDeleteResult(Boolean success);
  public void onFavoritesDeleteException(Exception e);
}
