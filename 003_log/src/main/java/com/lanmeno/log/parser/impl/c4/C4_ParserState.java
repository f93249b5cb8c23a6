package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.parser.spi.ParserState;

/**
 * The state of the C4 parser while it reads one log.
 */
public final class C4_ParserState extends ParserState {

    C4_ParserState() {
    }
}
