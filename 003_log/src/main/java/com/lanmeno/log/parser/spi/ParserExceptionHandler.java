package com.lanmeno.log.parser.spi;

import com.lanmeno.log.parser.api.ParserException;

/**
 * Handler that decides how to deal with {@link com.lanmeno.log.parser.api.ParserException}
 */
public interface ParserExceptionHandler {

    /**
     * Method that decides if the log line that threw the input exception should be re-emitted or not.
     * @param e input exception
     * @return true if re-emitting the log line should be done, false if the exception should be
     * considered fatal.
     */
    boolean handleException(ParserException e);
}
