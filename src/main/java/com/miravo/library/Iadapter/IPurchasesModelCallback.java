/*
 * Receives a purchases verification reply, or the exception raised instead.
 */
package com.miravo.library.Iadapter;

public interface IPurchasesModelCallback {
  public void onPurchasesVerified(String response);
  public void onPurchasesException(Exception e);
}
