/*
 * The text of an opened log, line by line, with one-based line numbers across all its files.
 */
package com.lanmeno.log.gui.model.spi;

public interface LogContentProvider {

    int getLinesCount();

    /**
     * @param lineNumber one-based line number
     * @return the line's text without its end of line, or null when it cannot be read
     */
    CharSequence getLine(int lineNumber);
}
