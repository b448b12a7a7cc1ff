/*
 * Contract for fetching registration status from a URL.
 */
package com.miravo.library.Iadapter;

public interface IRegistrationStatusModel {
  public void get(String url);
}
