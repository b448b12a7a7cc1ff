/*
 * Contract for fetching lyrics from a URL.
 */
package com.miravo.library.Iadapter;

public interface ILyricsModel {
  public void get(String url);
}
