package com.lanmeno.log.model.spi;

import java.util.Map;

/**
 * Facts about an opened log, by name in display order.
 */
public interface LogSummary {

    Map<String, String> getFacts();
}
