/*
 * Holds the per-line parsing context: the current line and its number, the last record seen for
 * each record class, and a LogTimeModel that every timestamp passes through. setCurrentLogLine
 * stores a line and its timestamps, then fills in whichever of the absolute or relative timestamp
 * is missing, using the model's absolute base. setLastRecord caches a record and feeds its event
 * time to the same model. The getters let handlers read this state, and fall back to the model
 * when the line itself carried no time.
 */
package com.lanmeno.log.parser.spi;

import com.lanmeno.log.model.api.AbsoluteTimestamp;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogTimeModel;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.LogLineWithTime;

import java.util.HashMap;
import java.util.Map;

public class ParserState {
    private LogLineWithTime currentLine;
    private int currentLineNumber;
    /**
     * Keyed by the exact runtime class, so a lookup by a supertype does not find records of its
     * subclasses. A newer record of the same class replaces the older one.
     */
    private final Map<Class<?>, LogRecord> lastRecords = new HashMap<>();
    private final LogTimeModel logTimeModel = new LogTimeModel();
    private AbsoluteTimestamp currentLineAbsoluteTimestamp = null;
    private RelativeTimestamp currentLineRelativeTimestamp = null;

    protected ParserState() {
    }

    public LogLineWithTime getCurrentLine() {
        return currentLine;
    }

    /**
     * The setters skip nulls, so a line without a timestamp keeps the previous line's values
     * unless resetCurrentTimestamps ran first.
     */
    void setCurrentLogLine(int lineNumber, LogLineWithTime logLineWithTime) {
        currentLineNumber = lineNumber;
        currentLine = logLineWithTime;

        setCurrentLineRelativeTimestamp(logLineWithTime.getRelativeTimestamp());
        setCurrentLineAbsoluteTimestamp(logLineWithTime.getAbsoluteTimestamp());

        syncCurrentTimestamps();
    }

    public int getCurrentLineNumber() {
        return currentLineNumber;
    }

    public void resetCurrentTimestamps() {
        this.currentLineAbsoluteTimestamp = null;
        this.currentLineRelativeTimestamp = null;
    }

    public LogTimeModel getLogTimeModel() {
        return logTimeModel;
    }

    /**
     * Acts only when exactly one timestamp is known and the model already has an absolute base.
     * The missing timestamp is then derived in nanoseconds and passed to the model as well: for
     * example, relative 2 s over base T gives absolute T+2 s.
     */
    private void syncCurrentTimestamps() {
        if (this.currentLineAbsoluteTimestamp == null && this.currentLineRelativeTimestamp == null) {
            return;
        }

        if (this.currentLineAbsoluteTimestamp != null && this.currentLineRelativeTimestamp != null) {
            return;
        }

        if (logTimeModel.getAbsoluteTimestampBase() != null) {
            if (this.currentLineAbsoluteTimestamp == null) {
                setCurrentLineAbsoluteTimestamp(logTimeModel.getAbsoluteTimestampBase().shift(
                        currentLineRelativeTimestamp.getInUnits(LogUnits.NANOSECONDS),
                        LogUnits.NANOSECONDS));
            } else {
                final double delta_ns = AbsoluteTimestamp.delta(currentLineAbsoluteTimestamp,
                        logTimeModel.getAbsoluteTimestampBase(),
                        LogUnits.NANOSECONDS);
                setCurrentLineRelativeTimestamp(RelativeTimestamp.of(delta_ns, LogUnits.NANOSECONDS));
            }
        }
    }

    private void setCurrentLineAbsoluteTimestamp(AbsoluteTimestamp absoluteTimestamp) {
        if (absoluteTimestamp != null) {
            currentLineAbsoluteTimestamp = absoluteTimestamp;
            this.logTimeModel.processAbsoluteTimestamp(this.currentLineAbsoluteTimestamp);
        }
    }

    private void setCurrentLineRelativeTimestamp(RelativeTimestamp relativeTimestamp) {
        if (relativeTimestamp != null) {
            this.currentLineRelativeTimestamp = relativeTimestamp;
            this.logTimeModel.processRelativeTimestamp(relativeTimestamp);
        }
    }

    public RelativeTimestamp getCurrentLineRelativeTimestamp() {
        if (currentLineRelativeTimestamp == null && currentLineAbsoluteTimestamp == null) {
            // both are absent - we take the last event timestamp
            return this.logTimeModel.getLastEventRelativeTimestamp();
        } else if (currentLineRelativeTimestamp == null && currentLineAbsoluteTimestamp != null) {
            // Converted once and cached, so later calls return the same relative value without
            // asking the model again.
            currentLineRelativeTimestamp = this.logTimeModel.toRelative(currentLineAbsoluteTimestamp);
        }
        return currentLineRelativeTimestamp;
    }

    public AbsoluteTimestamp getCurrentLineAbsoluteTimestamp() {
        return currentLineAbsoluteTimestamp;
    }

    public <T extends LogRecord> T getLastRecordOfType(final Class<T> klass) {
        //noinspection unchecked
        return (T) lastRecords.get(klass);
    }

    <T extends LogRecord> void setLastRecord(final T record) {
        lastRecords.put(record.getClass(), record);

        // The record's own event time reaches the model as well as the line timestamps.
        logTimeModel.processRelativeTimestamp(record.getEventRelativeTimestamp());
    }
}
