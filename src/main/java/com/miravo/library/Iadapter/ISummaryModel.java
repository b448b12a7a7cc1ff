package com.miravo.library.Iadapter;

public interface ISummaryModel {
  /**
   * Fetches a page of the clip list: clip id "0" is the first page.
   */
  public void fetchClips(String url, String clipId, boolean cacheOnly);
}
