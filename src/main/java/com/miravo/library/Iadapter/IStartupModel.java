/*
 * Contract for a startup request with URL, interval and genres strings.
 */
package com.miravo.library.Iadapter;

public interface IStartupModel {
  public void get(String url, String interval, String genres);
}
