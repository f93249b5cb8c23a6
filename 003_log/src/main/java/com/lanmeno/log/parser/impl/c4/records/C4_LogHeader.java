package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

/**
 * Facts the log states once, outside its records; found in the parsers' lookup.
 */
public final class C4_LogHeader {
    /** From a "Hugepagesize: N kB" line; null without one. */
    public Integer hugepagesize_kb;

    public void processLine(C4_LogParser.DataLine line) throws ParserException {
        if ("Hugepagesize:".equals(line.getMarker()) && !line.getValues().isEmpty()) {
            try {
                hugepagesize_kb = Integer.valueOf(line.getValues().get(0));
            } catch (NumberFormatException e) {
                throw new ParserException("Line " + line.getLineNumber() + ": bad Hugepagesize", e);
            }
        }
    }
}
