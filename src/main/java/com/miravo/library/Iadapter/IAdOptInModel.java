/*
 * Contract for posting an ad opt-in payload to a URL.
 */
package com.miravo.library.Iadapter;

public interface IAdOptInModel {
  public void post(String url, String payload);
}
