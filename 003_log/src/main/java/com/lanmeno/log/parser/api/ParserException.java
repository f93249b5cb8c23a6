package com.lanmeno.log.parser.api;

/**
 * A log line that cannot be parsed.
 */
public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
