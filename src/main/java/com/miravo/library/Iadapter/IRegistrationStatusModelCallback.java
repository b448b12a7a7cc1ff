/*
 * Receives a registration status reply, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IRegistrationStatusModelCallback {
  public void onRegistrationStatusResult(String response);
  public void onRegistrationStatusException(Exception e);
}
