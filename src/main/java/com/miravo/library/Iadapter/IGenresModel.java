/*
 * Contract for fetching genres from a URL.
 */
package com.miravo.library.Iadapter;

public interface IGenresModel {
  public void get(String url);
}
