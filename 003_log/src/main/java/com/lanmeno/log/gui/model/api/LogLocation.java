/*
 * A line of a log file: the file and the one-based line number within it.
 */
package com.lanmeno.log.gui.model.api;

import java.nio.file.Path;

public record LogLocation(Path path, int line) {

    @Override
    public String toString() {
        return path + ":" + line;
    }
}
