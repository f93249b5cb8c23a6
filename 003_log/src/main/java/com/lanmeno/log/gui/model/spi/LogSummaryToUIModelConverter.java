/*
 * Turns the opened log's LogSummary into the table the summary view shows. create() asks the
 * registered LogSummaryToUIModelConverterProvider for one, and gives null when none is registered.
 */
package com.lanmeno.log.gui.model.spi;

import com.lanmeno.log.model.spi.LogSummary;

import javax.swing.table.TableModel;

public interface LogSummaryToUIModelConverter {

    TableModel convert(LogSummary summary);

    static LogSummaryToUIModelConverter create() {
        LogSummaryToUIModelConverterProvider provider = LogSummaryToUIModelConverterProvider.get();
        return provider == null ? null : provider.create();
    }
}
