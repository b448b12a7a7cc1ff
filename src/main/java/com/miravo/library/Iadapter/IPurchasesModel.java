/*
 * Contract for posting a purchases payload to a URL.
 */
package com.miravo.library.Iadapter;

public interface IPurchasesModel {
  public void post(String url, String payload);
}
