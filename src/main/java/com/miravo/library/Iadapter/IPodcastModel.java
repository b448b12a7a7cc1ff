package com.miravo.library.Iadapter;

public interface IPodcastModel {
  /**
   * Requests the podcast shows from a URL template. Nothing is returned directly.
   */
  public void get(String url);
}
