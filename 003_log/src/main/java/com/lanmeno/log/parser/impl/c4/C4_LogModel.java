/*
 * An opened C4 log: its records, the uptime of each line, its files, its summary facts, and the
 * lookup that holds them with the LogTimeModel and the log's C4_LogHeader.
 */
package com.lanmeno.log.parser.impl.c4;

import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.spi.LogRecordFieldsProvider;
import com.lanmeno.log.model.spi.LogSummary;
import com.lanmeno.log.parser.impl.c4.records.C4_LogHeader;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * Gives the viewer one opened C4 log, built from a finished C4_LogParser, as this single object
 * behind all four interfaces it implements. The constructor copies the parser's records, indexes
 * them by line number and turns the parser's per-line uptimes into a gap-free array that the time
 * search depends on. Facts and field lookups are computed anew on each call from that stored
 * state. The lookup holds this object together with the parser's time model and header.
 */
final class C4_LogModel implements LogModel, LogFilesModel, LogSummary, LogRecordFieldsProvider {
    private final List<Path> files;
    private final List<LogRecord> records;
    private final Map<Integer, LogRecord> recordsByLine = new HashMap<>();
    /**
     * Uptime in seconds per line, index = line number - 1; after the constructor it holds NaN only
     * when no line had a time at all.
     */
    private final double[] lineTimes;
    private final LogTimeModel timeModel;
    private final C4_LogHeader header;
    private final List<String> errors;
    private final Lookup lookup;

    C4_LogModel(List<Path> files, C4_LogParser parser, List<String> errors) {
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.records = Collections.unmodifiableList(parser.records);
        this.timeModel = parser.getState().getLogTimeModel();
        this.header = parser.getHeader();
        this.errors = errors;
        for (LogRecord record : records) {
            // Two records from one line leave only the later one here, while getRecords still
            // lists both.
            recordsByLine.put(record.getLineNumber(), record);
        }
        // a line without a known time takes the one before it; leading ones take the first known
        lineTimes = Arrays.copyOf(parser.lineTimes, parser.linesCount);
        double last = Double.NaN;
        for (int i = 0; i < lineTimes.length; i++) {
            if (Double.isNaN(lineTimes[i])) {
                lineTimes[i] = last;
            } else {
                if (Double.isNaN(last)) {
                    // Runs only at the first known time, back-filling the lines before it: [NaN,
                    // NaN, 5, NaN, 7] becomes [5, 5, 5, 5, 7].
                    Arrays.fill(lineTimes, 0, i, lineTimes[i]);
                }
                last = lineTimes[i];
            }
        }
        this.lookup = Lookups.fixed(this, timeModel, header);
    }

    @Override
    public String getModelID() {
        return C4_LogParser.MODEL_ID;
    }

    @Override
    public int getClosestMatchingLogLineForGivenTime(long seconds) {
        // the first line at or after the time, or the one before it when that is nearer
        int lo = 0;
        // An empty log gives hi = -1, so the loop is skipped and 0 is returned without reading the
        // array. The search expects times that do not fall as the lines go on.
        int hi = lineTimes.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (lineTimes[mid] < seconds) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // For times [1, 2, 5] and 3 seconds, lo ends at 2, and |2-3| < |5-3| moves it back to 1;
        // on a tie the later line is kept.
        if (lo > 0 && Math.abs(lineTimes[lo - 1] - seconds) < Math.abs(lineTimes[lo] - seconds)) {
            lo--;
        }
        return lo;
    }

    @Override
    public List<LogRecord> getRecords() {
        return records;
    }

    @Override
    public LogRecord getRecordAtLine(int lineNumber) {
        return recordsByLine.get(lineNumber);
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    @Override
    public List<Path> getLogFiles() {
        return files;
    }

    @Override
    public Map<String, String> getFacts() {
        // Keeps insertion order, so the fixed facts come first and then the record counts, which
        // the TreeMap sorts by class name.
        Map<String, String> facts = new LinkedHashMap<>();
        facts.put("Files", files.toString());
        facts.put("Lines", String.valueOf(lineTimes.length));
        if (timeModel.getTimeZoneId() != null) {
            facts.put("Time zone", timeModel.getTimeZoneId().toString());
        }
        if (header.hugepagesize_kb != null) {
            facts.put("Hugepagesize", header.hugepagesize_kb + " kB");
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (LogRecord record : records) {
            counts.merge(record.getClass().getSimpleName(), 1, Integer::sum);
        }
        counts.forEach((type, count) -> facts.put(type, count + " records"));
        // When open was given a caller's handler, this list is empty and the count shows 0.
        facts.put("Parse errors", errors.isEmpty() ? "0" : errors.size() + " (first: " + errors.get(0) + ")");
        return facts;
    }

    @Override
    public Field getFieldAtChar(Class<? extends LogRecord> recordClass, String plainText, int index) {
        if (index < 0 || index >= plainText.length()) {
            return null;
        }
        // At index 0 the search from -1 finds nothing and start becomes 0; a newline at index
        // counts as the end of the line before it.
        int start = plainText.lastIndexOf('\n', index - 1) + 1;
        int end = plainText.indexOf('\n', index);
        String line = plainText.substring(start, end < 0 ? plainText.length() : end).trim();
        for (Field field : LogRecord.getRecordFields(recordClass)) {
            String description = C4_LogRecord.describe(recordClass, field).shortDescription();
            // A line matches by description or by bare field name; the first such field in
            // declaration order wins.
            if (line.startsWith(description + ":") || line.startsWith(field.getName() + ":")) {
                return field;
            }
        }
        return null;
    }
}
