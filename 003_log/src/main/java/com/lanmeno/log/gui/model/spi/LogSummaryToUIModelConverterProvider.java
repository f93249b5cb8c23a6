/*
 * Makes LogSummaryToUIModelConverters; get() finds the provider registered in META-INF/services
 * through the default Lookup, or null when there is none.
 */
package com.lanmeno.log.gui.model.spi;

import org.openide.util.Lookup;

public interface LogSummaryToUIModelConverterProvider {

    LogSummaryToUIModelConverter create();

    static LogSummaryToUIModelConverterProvider get() {
        return Lookup.getDefault().lookup(LogSummaryToUIModelConverterProvider.class);
    }
}
