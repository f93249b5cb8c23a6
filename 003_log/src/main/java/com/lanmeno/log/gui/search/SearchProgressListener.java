package com.lanmeno.log.gui.search;

/**
 * SearchProgressListener is a callback interface to notify interested parties
 * about progress of the currently executing search.
 */
public interface SearchProgressListener {

  /**
   * Start progress tracking.
   *
   * @param linesCount total number of lines to search
   */
  void startProgress(final int linesCount);

  /**
   * Set current progress status.
   *
   * @param value progress status
   */
  void setProgress(final int value);

  /**
   * Stop progress tracking.
   */
  void stopProgress();

}
