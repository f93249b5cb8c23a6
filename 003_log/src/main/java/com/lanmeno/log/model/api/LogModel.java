package com.lanmeno.log.model.api;

import java.util.List;

import org.openide.util.Lookup;

/**
 * An opened log: its records and the objects that describe it.
 */
public interface LogModel {

    /** @return the id of the log's format, which advisors are chosen by */
    String getModelID();

    /**
     * @param seconds uptime in seconds
     * @return the 0-based row (line number - 1) of the line whose time is nearest the given one
     */
    int getClosestMatchingLogLineForGivenTime(long seconds);

    /** @return the records in log order */
    List<LogRecord> getRecords();

    /** @return the record parsed from the given line (1-based), or null */
    LogRecord getRecordAtLine(int lineNumber);

    /** @return the log's objects: this model, LogFilesModel, LogTimeModel, LogSummary, LogRecordFieldsProvider and the parser's metadata */
    Lookup getLookup();
}
