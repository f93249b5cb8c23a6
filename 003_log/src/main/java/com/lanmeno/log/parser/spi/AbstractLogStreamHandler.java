/*
 * Base of the log parsers: reads one or more files as one log, in order, numbering the lines 1..
 * across the files, and hands each line to processLine. A subclass feeds its ParserState through
 * setCurrentLogLine and setLastRecord.
 */
package com.lanmeno.log.parser.spi;

import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.parser.api.LogLineWithTime;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public abstract class AbstractLogStreamHandler<S extends ParserState> implements LogStreamHandler {
    protected final S state;
    private int fileIndex;

    protected AbstractLogStreamHandler(S state) {
        this.state = state;
    }

    public S getState() {
        return state;
    }

    /** Lines end at \n, \r or \r\n; a last line without an end counts. @return the number of lines read */
    public int read(List<Path> files) throws Exception {
        int lineNumber = 0;
        for (fileIndex = 0; fileIndex < files.size(); fileIndex++) {
            Path file = files.get(fileIndex);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    processLine(++lineNumber, line);
                }
            }
        }
        return lineNumber;
    }

    /** @return the index in the read list of the file whose line is being processed */
    protected int getFileIndex() {
        return fileIndex;
    }

    protected void setCurrentLogLine(int lineNumber, LogLineWithTime line) {
        state.setCurrentLogLine(lineNumber, line);
    }

    protected void setLastRecord(LogRecord record) {
        state.setLastRecord(record);
    }
}
