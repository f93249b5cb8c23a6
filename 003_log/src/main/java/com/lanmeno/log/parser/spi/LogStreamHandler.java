package com.lanmeno.log.parser.spi;

/**
 * Handler of log lines - implemented logic is responsible for processing log lines and (possibly) produce a log
 * stream model.
 */
public interface LogStreamHandler {

    /**
     * Handle log line
     *
     * @param lineNumber line number
     * @param line current line
     * @return true - if line is accepted and has generated some record. False otherwise.
     * @throws Exception in case error occurs while processing line.
     */
    boolean processLine(int lineNumber, String line) throws Exception;
}
