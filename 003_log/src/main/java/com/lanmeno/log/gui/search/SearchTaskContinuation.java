/*
 * Declares the single callback that LogTextSearchTask's worker invokes on the Swing event thread
 * with the matched line, or -1.
 */
package com.lanmeno.log.gui.search;

/**
 * SearchTaskContinuation is a callback interface which must
 * be implemented by the search task consumer. This interface
 * contains a single abstract method lineFound(int), which
 * is executed when LogTextSearchTask completes.
 */
@FunctionalInterface
public interface SearchTaskContinuation {

  void lineFound(int line);
}
