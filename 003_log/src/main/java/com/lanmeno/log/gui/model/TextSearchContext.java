/*
 * The search of the active view, which the search actions drive.
 */
package com.lanmeno.log.gui.model;

public interface TextSearchContext {

    /**
     * Focus the search bar.
     */
    void find();

    void findNext();

    void findPrevious();

    /**
     * Stop a running search.
     */
    void cancel();
}
