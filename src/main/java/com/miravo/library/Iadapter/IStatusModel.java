/*
 * Contract for fetching status from a URL.
 */
package com.miravo.library.Iadapter;

public interface IStatusModel {
  public void get(String url);
}
