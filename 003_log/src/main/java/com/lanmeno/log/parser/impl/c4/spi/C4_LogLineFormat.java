package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.parser.api.LogLineWithTime;

/**
 * Reads the decorations of a log line.
 */
public interface C4_LogLineFormat {

    /** @return the line with its stamps, or null when the line does not have this format */
    LogLineWithTime parse(CharSequence line);
}
