/*
 * Reads a C4 GC log. Each line's decorations are read with C4_UnifiedGCLogLineFormat (a line
 * without them is taken whole) and its time goes to the ParserState. A line whose first message
 * word is a registered record parser's header marker sets that parser's columns; one whose first
 * word is a data marker becomes a record. A line that cannot be parsed goes to the
 * ParserExceptionHandler, which decides whether parsing goes on.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineFormat;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.AbstractLogStreamHandler;
import com.lanmeno.log.parser.spi.ParserExceptionHandler;
import com.lanmeno.log.parser.utils.CharSequenceTokenizer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class C4_LogParser extends AbstractLogStreamHandler<C4_ParserState> {
    public static final String MODEL_ID = "C4";

    private final ParserExceptionHandler exceptionHandler;
    private final Map<String, C4_LogLineParser> headerParsers = new HashMap<>();
    private final Map<String, C4_LogLineParser> dataParsers = new HashMap<>();
    private final C4_LogHeader header = new C4_LogHeader();
    private final Lookup parserLookup = Lookups.singleton(header);
    private C4_LogLineFormat format;
    private long[] shiftMillis;
    final List<LogRecord> records = new ArrayList<>();
    /** Uptime in seconds of each line (index = line number - 1); NaN while unknown. */
    double[] lineTimes = new double[1024];
    int linesCount;

    public C4_LogParser(ParserExceptionHandler exceptionHandler) {
        super(new C4_ParserState());
        this.exceptionHandler = exceptionHandler;
        for (C4_LogLineParser parser : Lookup.getDefault().lookupAll(C4_LogLineParser.class)) {
            parser.init(parserLookup);
            headerParsers.put(parser.getHeaderMarker(), parser);
            dataParsers.put(parser.getDataMarker(), parser);
        }
    }

    /**
     * Opens the files as one log, lines numbered 1.. across them.
     *
     * @param exceptionHandler told of each line that cannot be parsed; true goes on, false stops with that exception
     */
    public static LogModel open(List<Path> files, ParserExceptionHandler exceptionHandler) throws IOException, ParserException {
        return open(files, null, exceptionHandler, Collections.emptyList());
    }

    /** Opens the files as one log; lines that cannot be parsed are skipped and listed in the summary. */
    public static LogModel open(List<Path> files) throws IOException, ParserException {
        return open(files, (long[]) null);
    }

    /**
     * Opens the files as one log, the times of file i moved by shiftMillis[i]; lines that cannot be parsed are
     * skipped and listed in the summary.
     */
    public static LogModel open(List<Path> files, long[] shiftMillis) throws IOException, ParserException {
        List<String> errors = new ArrayList<>();
        return open(files, shiftMillis, e -> errors.add(e.getMessage()), errors);
    }

    private static LogModel open(List<Path> files, long[] shiftMillis, ParserExceptionHandler exceptionHandler, List<String> errors)
            throws IOException, ParserException {
        C4_LogParser parser = new C4_LogParser(exceptionHandler);
        parser.shiftMillis = shiftMillis;
        try {
            parser.read(files);
        } catch (IOException | ParserException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ParserException(e.getMessage(), e);
        }
        return new C4_LogModel(files, parser, errors);
    }

    C4_LogHeader getHeader() {
        return header;
    }

    @Override
    public boolean processLine(int lineNumber, String line) throws Exception {
        if (format == null) {
            format = C4_UnifiedGCLogLineFormat.guess(line);
        }
        LogLineWithTime logLine = format == null ? null : format.parse(line);
        if (logLine == null) {
            logLine = new LogLineWithTime(null, null, -1, line);
        }
        long shift = shiftMillis == null ? 0 : shiftMillis[getFileIndex()];
        if (shift != 0) {
            logLine = logLine.shift(shift);
        }
        state.resetCurrentTimestamps();
        setCurrentLogLine(lineNumber, logLine);
        boolean result = false;
        try {
            result = processMessage(new DataLine(lineNumber, logLine.getMessage()), shift);
        } catch (ParserException e) {
            if (!exceptionHandler.handleException(e)) {
                throw e;
            }
        }
        if (linesCount == lineTimes.length) {
            lineTimes = Arrays.copyOf(lineTimes, linesCount * 2);
        }
        RelativeTimestamp time = state.getCurrentLineRelativeTimestamp();
        lineTimes[linesCount++] = time == null ? Double.NaN : time.getInUnits(LogUnits.SECONDS);
        return result;
    }

    private boolean processMessage(DataLine line, long shift) throws ParserException {
        header.processLine(line);
        C4_LogLineParser parser = headerParsers.get(line.getMarker());
        if (parser != null) {
            parser.parseHeaderLine(state, line);
            return false;
        }
        parser = dataParsers.get(line.getMarker());
        C4_LogRecord record = parser == null ? null : parser.parseDataLine(state, line).getRecord();
        if (record == null) {
            return false;
        }
        record.setShift(shift);
        setLastRecord(record);
        records.add(record);
        return true;
    }

    /** A line's message split at whitespace: its first word (the marker) and the values after it. */
    public static final class DataLine {
        private final int lineNumber;
        private final String marker;
        private final List<String> values = new ArrayList<>();

        DataLine(int lineNumber, CharSequence message) {
            this.lineNumber = lineNumber;
            CharSequenceTokenizer tokenizer = new CharSequenceTokenizer(" \t");
            tokenizer.init(message);
            marker = tokenizer.hasMoreTokens() ? tokenizer.nextToken().toString() : "";
            while (tokenizer.hasMoreTokens()) {
                values.add(tokenizer.nextToken().toString());
            }
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public String getMarker() {
            return marker;
        }

        public List<String> getValues() {
            return Collections.unmodifiableList(values);
        }
    }
}
