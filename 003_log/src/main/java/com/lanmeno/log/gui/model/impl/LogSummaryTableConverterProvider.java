/*
 * The registered summary converter: one row per LogSummary fact (files, lines, a count per record
 * type, ...), then the log's JVM start, first and last event times shown through the Context's
 * DisplayTimeModel.
 */
package com.lanmeno.log.gui.model.impl;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverter;
import com.lanmeno.log.gui.model.spi.LogSummaryToUIModelConverterProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.LogTimeModel;

import javax.swing.table.DefaultTableModel;
import java.util.Comparator;
import java.util.Objects;

public final class LogSummaryTableConverterProvider implements LogSummaryToUIModelConverterProvider {

    @Override
    public LogSummaryToUIModelConverter create() {
        // The converter looks up the DisplayTimeModel, LogTimeModel and LogModel in the Context on
        // each convert call, not when create() runs, so one converter follows a newly opened log.
        return summary -> {
            // The table starts empty; fact rows come first, in the order getFacts() iterates, and
            // the time rows follow them.
            DefaultTableModel table = new DefaultTableModel(new Object[]{"Property", "Value"}, 0);
            summary.getFacts().forEach((name, value) -> table.addRow(new Object[]{name, value}));
            DisplayTimeModel displayTimeModel = Context.lookup(DisplayTimeModel.class);
            LogTimeModel timeModel = Context.lookup(LogTimeModel.class);
            LogModel model = Context.lookup(LogModel.class);
            // Without either time model no time row appears at all; each time row is also skipped
            // on its own when its value is null.
            if (displayTimeModel != null && timeModel != null) {
                if (timeModel.getAbsoluteTimestampBase() != null) {
                    table.addRow(new Object[]{"JVM start", displayTimeModel.toString(timeModel.getAbsoluteTimestampBase())});
                }
                if (model != null) {
                    // The first event is the smallest non-null event timestamp found by scanning
                    // every record, so records need not be sorted; with no timestamped record the
                    // row is left out.
                    model.getRecords().stream().map(LogRecord::getEventRelativeTimestamp).filter(Objects::nonNull).min(Comparator.naturalOrder())
                            .ifPresent(first -> table.addRow(new Object[]{"First event", displayTimeModel.toString(first)}));
                }
                // The last event comes straight from the time model, not from a scan of the
                // records.
                if (timeModel.getLastEventRelativeTimestamp() != null) {
                    table.addRow(new Object[]{"Last event", displayTimeModel.toString(timeModel.getLastEventRelativeTimestamp())});
                }
            }
            return table;
        };
    }
}
