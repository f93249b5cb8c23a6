/*
 * Checks C4_LogParser on the bundled sample and on small logs written to temporary directories:
 * which records each line kind yields, how header lines set the columns, unit conversion, derived
 * fields, parse errors reported with line numbers, timestamp decorations, finding a line by time,
 * and reading several files as one log with per-file shifts. The sample is parsed once for the
 * whole class. Its error handler appends messages to a shared list, which the first test compares
 * in full, so later tests must not parse through that handler.
 */
package com.lanmeno.log.parser.impl.c4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeno.log.model.api.FieldDescription;
import com.lanmeno.log.model.api.LogFilesModel;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.spi.LogRecordFieldsProvider;
import com.lanmeno.log.model.spi.LogSummary;
import com.lanmeno.log.parser.api.LogLineWithTime;
import com.lanmeno.log.parser.impl.c4.records.GCNativeMemRecord;
import com.lanmeno.log.parser.impl.c4.records.GCRecord;
import com.lanmeno.log.parser.impl.c4.records.HeapCommitRecord;
import com.lanmeno.log.parser.impl.c4.records.HugePageStatRecord;
import com.lanmeno.log.parser.impl.c4.records.JemallocInfoRecord;
import com.lanmeno.log.parser.impl.c4.records.ObjcreatRecord;
import com.lanmeno.log.parser.impl.c4.records.TickClientRecord;
import com.lanmeno.log.parser.impl.c4.records.TickStatsRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class C4_LogParserTest {
    private static final long BASE_EPOCH_MS = 1709283600000L; // 2024-03-01T10:00:00.000+0100, uptime 0
    private static final List<String> errors = new ArrayList<>();
    private static LogModel model;

    @BeforeAll
    static void openSample() throws Exception {
        // Parsing reports a bad line to the handler and carries on, so the model still holds every
        // good record.
        model = C4_LogParser.open(List.of(sample()), e -> errors.add(e.getMessage()));
    }

    private static Path sample() throws Exception {
        return Path.of(C4_LogParserTest.class.getResource("/c4/sample.log").toURI());
    }

    @SuppressWarnings("unchecked")
    private static <T extends LogRecord> List<T> records(Class<T> type) {
        // Keeps records of one type in log order; the unchecked cast holds because each kept
        // record passed isInstance.
        return (List<T>) model.getRecords().stream().filter(type::isInstance).collect(Collectors.toList());
    }

    @Test
    void everyRecordTypeParsesAndBadLinesAreReported() {
        // Errors carry 1-based line numbers: one for data seen before its header, one for a value
        // that does not parse.
        assertEquals(List.of("Line 10: JEMALLOC data before its header JEMALLOCH", "Line 15: bad value '12x' for markStacks_kb"), errors);

        List<GCRecord> gcs = records(GCRecord.class);
        assertEquals(4, gcs.size());
        assertTrue(gcs.get(1).isOld());
        assertFalse(gcs.get(2).isOld());

        // HEAPCOMMITH sets the columns and is no HEAPCOMMIT record; "2G" and "1.5ms" convert to the fields' units
        HeapCommitRecord heap = records(HeapCommitRecord.class).get(0);
        assertEquals(1, records(HeapCommitRecord.class).size());
        assertEquals(4096, heap.heap_mb);
        assertEquals(2048, heap.commit_mb);
        assertEquals(1.5, heap.commit_ms);
        // The line number is the data line's own, not its header's.
        assertEquals(12, heap.getLineNumber());

        GCNativeMemRecord nativeMem = records(GCNativeMemRecord.class).get(0);
        assertEquals(1024, nativeMem.mapped_kb);
        // The record's time is taken from its end(s) column, 5.5 s.
        assertEquals(5.5, nativeMem.getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS));

        // counters from the first record; pages of 1048576 kB (the log's Hugepagesize) are 1024 MB
        List<HugePageStatRecord> huge = records(HugePageStatRecord.class);
        assertEquals(0, huge.get(0).compact_stall);
        assertEquals(5, huge.get(1).compact_stall);
        assertEquals(2048, huge.get(1).anon_huge_pages);
        // 4096 MB at 1024 MB per page is 4 pages total, and 1024 MB free is 1 page.
        assertEquals(4096, huge.get(1).huge_pages_total_mb);
        assertEquals(1024, huge.get(1).huge_pages_free_mb);

        assertEquals(5000, records(JemallocInfoRecord.class).get(0).mapped);

        // the OBJCREAT right after the old GC (line 7) is skipped; rates come from the previous record
        List<ObjcreatRecord> objcreat = records(ObjcreatRecord.class);
        assertEquals(List.of(5, 9), objcreat.stream().map(LogRecord::getLineNumber).collect(Collectors.toList()));
        assertEquals(0.5, objcreat.get(0).newGen_mbs);
        assertEquals(2.0, objcreat.get(1).newGen_mbs);
        assertEquals(1.0, objcreat.get(1).oldGen_mbs);

        // no end(s) column: the record's time is its line's
        TickClientRecord client = records(TickClientRecord.class).get(0);
        assertEquals("compiler", client.client);
        // -1 stands for the missing end(s) column.
        assertEquals(-1, client.end_s);
        assertEquals(8.0, client.getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS));

        List<TickStatsRecord> ticks = records(TickStatsRecord.class);
        assertEquals(25.0, ticks.get(0).pctInterpreter);
        assertEquals(40.0, ticks.get(0).pctC1);
        assertEquals(15.0, ticks.get(0).shareC1);
        assertEquals(100.0, ticks.get(0).pctUnaccounted);
        assertEquals(0.0, ticks.get(1).pctTotal); // a zero total calculates nothing
    }

    @Test
    void hugePagesWithoutHugepagesizeAre2048kB(@TempDir Path dir) throws Exception {
        // No Hugepagesize in the log, so a page is 2048 kB: 3 pages are 6144 kB, which is 6 MB.
        Path log = Files.writeString(dir.resolve("gc.log"), "HUGEPAGESTATH huge_pages_total end(s)\nHUGEPAGESTAT 3 1.0\n");
        HugePageStatRecord record = (HugePageStatRecord) C4_LogParser.open(List.of(log)).getRecords().get(0);
        assertEquals(6, record.huge_pages_total_mb);
    }

    @Test
    void onlyTheFirstObjcreatAfterAnOldGCIsSkipped(@TempDir Path dir) throws Exception {
        Path log = Files.writeString(dir.resolve("gc.log"), "GCH generation end(s)\nGC Old 1.0\n"
                + "OBJCREATH newGen(kB) oldGen(kB) permGen(kB) end(s)\nOBJCREAT 1 1 1 2.0\nOBJCREAT 2 2 2 3.0\nOBJCREAT 3 3 3 4.0\n");
        List<LogRecord> records = C4_LogParser.open(List.of(log)).getRecords();
        assertEquals(List.of(5, 6), records.stream().filter(ObjcreatRecord.class::isInstance).map(LogRecord::getLineNumber).collect(Collectors.toList()));
    }

    @Test
    void aDurationWithTooManyFieldsIsReportedAndParsingGoesOn(@TempDir Path dir) throws Exception {
        List<String> reported = new ArrayList<>();
        // 1:2:3:4 has more colon-separated parts than a duration allows; the line after it still
        // parses.
        Path log = Files.writeString(dir.resolve("gc.log"), "HEAPCOMMITH commitTime(ms) end(s)\nHEAPCOMMIT 1:2:3:4 1.0\nHEAPCOMMIT 1.5ms 2.0\n");
        List<LogRecord> records = C4_LogParser.open(List.of(log), e -> reported.add(e.getMessage())).getRecords();
        assertEquals(List.of("Line 2: bad value '1:2:3:4' for commit_ms"), reported);
        assertEquals(1.5, ((HeapCommitRecord) records.get(0)).commit_ms);
    }

    @Test
    void decorationsInEveryLayoutAreRead() {
        // The layout is guessed from one line, yet the same format reads the other decoration
        // layouts below.
        C4_UnifiedGCLogLineFormat format = C4_UnifiedGCLogLineFormat.guess("[1.500s][info][gc] x y");
        assertEquals(1.5, format.parse("[1.500s][info][gc] x y").getRelativeTimestamp().getInUnits(LogUnits.SECONDS));
        // With both a date and an uptime, the relative time comes from 1500ms and the absolute
        // time from the date.
        LogLineWithTime line = format.parse("[2024-03-01T10:00:01.000+0100][1500ms][info] GC New 1.5");
        assertEquals(1.5, line.getRelativeTimestamp().getInUnits(LogUnits.SECONDS));
        assertEquals(BASE_EPOCH_MS + 1000, line.getAbsoluteTimestamp().toEpochTime());
        assertEquals("GC New 1.5", line.getMessage().toString());
        // 2000000000 ns is 2 s of uptime.
        assertEquals(2.0, format.parse("[2000000000ns][info] x y").getRelativeTimestamp().getInUnits(LogUnits.SECONDS));
        String elevenHours = "[40000000000000ns][info] x y"; // read as the line's own layout guesses it
        // 40000000000000 ns is 40000 s.
        assertEquals(40000.0, C4_UnifiedGCLogLineFormat.guess(elevenHours).parse(elevenHours).getRelativeTimestamp().getInUnits(LogUnits.SECONDS));
        // With this format, numbers this large are read as epoch times, landing exactly on the
        // log's start.
        assertEquals(BASE_EPOCH_MS, format.parse("[1709283600000ms][info] x y").getAbsoluteTimestamp().toEpochTime());
        assertEquals(BASE_EPOCH_MS, format.parse("[1709283600000000000ns][info] x y").getAbsoluteTimestamp().toEpochTime());
        // A line without decorations yields null rather than a line with no time.
        assertNull(format.parse("GC New 1.5"));
    }

    @Test
    void aLineWithOneStampGetsTheOtherFromTheBase() throws Exception {
        C4_LogParser parser = new C4_LogParser(e -> true);
        // This line has both stamps, which fixes the start: 10:00:01 minus 1 s of uptime.
        parser.processLine(1, "[2024-03-01T10:00:01.000+0100][1.000s][info] hello world");
        parser.processLine(2, "[5.500s][info] hello world");
        // Uptime only: the absolute time is the start plus 5.5 s.
        assertEquals(BASE_EPOCH_MS + 5500, parser.getState().getCurrentLineAbsoluteTimestamp().toEpochTime());
        parser.processLine(3, "[2024-03-01T10:00:07.500+0100][info] hello world");
        // Date only: 10:00:07.5 minus the start gives 7.5 s of uptime.
        assertEquals(7.5, parser.getState().getCurrentLineRelativeTimestamp().getInUnits(LogUnits.SECONDS));

        LogTimeModel time = model.getLookup().lookup(LogTimeModel.class);
        assertEquals(BASE_EPOCH_MS, time.getAbsoluteTimestampBase().toEpochTime());
        assertEquals(ZoneOffset.ofHours(1), time.getTimeZoneId());
        // Measured from the sample's start, the last event is at 10 s.
        assertEquals(10.0, time.getLastEventRelativeTimestamp().getInUnits(LogUnits.SECONDS));
    }

    @Test
    void fieldsAreDescribedAndShown() throws Exception {
        TickStatsRecord ticks = records(TickStatsRecord.class).get(0);
        FieldDescription total = ticks.getFieldDescription(TickStatsRecord.class.getField("totalTicks"));
        // Descriptions compare by units, label, name and notes.
        assertEquals(new FieldDescription(LogUnits.COUNT, "Total ticks", "TotalTicks", List.of()), total);
        assertEquals("200", ticks.getFieldValueAsString(TickStatsRecord.class.getField("totalTicks")));
        FieldDescription share = ticks.getFieldDescription(TickStatsRecord.class.getField("shareC1"));
        assertEquals(LogUnits.PERCENT, share.units());
        assertEquals(List.of("Calculated from c1Ticks, totalTicks"), share.notes());

        LogRecordFieldsProvider fields = model.getLookup().lookup(LogRecordFieldsProvider.class);
        String text = "Total ticks: 200\nC1 share of ticks: 15.0 %\n";
        // Index 20 lies past the first line's 17 characters, inside "C1 share of ticks", so it
        // maps to shareC1.
        assertEquals(TickStatsRecord.class.getField("shareC1"), fields.getFieldAtChar(TickStatsRecord.class, text, 20));
    }

    @Test
    void closestLineToATime() {
        // Results are 0-based line indexes; a time past the last event gives the last line, index
        // 25.
        assertEquals(0, model.getClosestMatchingLogLineForGivenTime(0));
        assertEquals(5, model.getClosestMatchingLogLineForGivenTime(3)); // line 6, GC Old 3.0
        assertEquals(17, model.getClosestMatchingLogLineForGivenTime(7)); // line 18, [7000000000ns]
        assertEquals(25, model.getClosestMatchingLogLineForGivenTime(60));
    }

    @Test
    void filesAreReadAsOneLog(@TempDir Path dir) throws Exception {
        // The extra file holds a single line stamped at 11 s.
        Path second = Files.writeString(dir.resolve("gc.log.1"), "[11.000s][info] GC New 11.0\n");
        LogModel both = C4_LogParser.open(List.of(sample(), second));
        assertEquals(27, both.getRecordAtLine(27).getLineNumber());
        assertEquals(List.of(sample(), second), both.getLookup().lookup(LogFilesModel.class).getLogFiles());
        assertEquals("27", both.getLookup().lookup(LogSummary.class).getFacts().get("Lines"));
        // Only the sample's two errors are counted; the second file adds none.
        assertTrue(both.getLookup().lookup(LogSummary.class).getFacts().get("Parse errors").startsWith("2 (first: Line 10"));

        // file 2's times moved by 1 s: its line and record are at 12 s
        LogModel shifted = C4_LogParser.open(List.of(sample(), second), new long[]{0, 1000});
        assertEquals(12.0, shifted.getRecordAtLine(27).getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS));
        // 12 s now finds index 26, the second file's only line.
        assertEquals(26, shifted.getClosestMatchingLogLineForGivenTime(12));
        // The sample's last line keeps its 10 s because its file's shift is 0.
        assertEquals(10.0, shifted.getRecordAtLine(26).getEventRelativeTimestamp().getInUnits(LogUnits.SECONDS));
    }
}
