/*
 * Contract for posting an event payload, optionally with a cacheable flag, a code, or both.
 */
package com.miravo.library.Iadapter;

public interface IEventModel {
  public void post(String url, String payload);
  public void post(String url, String payload, boolean cacheable);
  public void post(String url, String payload, String code);
  public void post(String url, String payload, boolean cacheable, String code);
}
