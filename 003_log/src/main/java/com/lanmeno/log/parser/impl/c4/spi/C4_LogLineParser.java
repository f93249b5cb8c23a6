package com.lanmeno.log.parser.impl.c4.spi;

import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;

import org.openide.util.Lookup;

/**
 * Parses the header and data lines of one record type; registered in META-INF/services.
 */
public interface C4_LogLineParser {

    String getHeaderMarker();

    String getDataMarker();

    /** Called before the first line of each log; the lookup holds the log's C4_LogHeader. */
    void init(Lookup lookup);

    void parseHeaderLine(C4_ParserState ps, C4_LogParser.DataLine headerLine) throws ParserException;

    DataLineParseResult parseDataLine(C4_ParserState ps, C4_LogParser.DataLine dataLine) throws ParserException;

    /** The record a data line gave; DUMMY_RESULT for a line taken without a record. */
    final class DataLineParseResult {
        public static final DataLineParseResult DUMMY_RESULT = new DataLineParseResult(null);

        private final C4_LogRecord record;

        public DataLineParseResult(C4_LogRecord record) {
            this.record = record;
        }

        public C4_LogRecord getRecord() {
            return record;
        }
    }
}
