package com.miravo.library.Iadapter;

public interface IMAMSModel {
  /**
   * Requests the configuration from a URL template. Nothing is returned directly.
   */
  public void get(String url);
}
