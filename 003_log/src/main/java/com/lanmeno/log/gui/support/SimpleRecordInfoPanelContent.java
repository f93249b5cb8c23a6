/*
 * Info panel content that pairs a log record with HTML built elsewhere and returns that HTML
 * unchanged. Tooltips are produced on demand. The registered LogRecordFieldsProvider maps a
 * character position in the panel's plain text to a field of the record's class, and
 * RecordFieldTooltipSupport renders that field.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.spi.InfoPanelContentProvider;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.spi.LogRecordFieldsProvider;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Simple record info panel content.
 */
public class SimpleRecordInfoPanelContent implements InfoPanelContentProvider.InfoPanelContent {

    private final LogRecord record;
    private final String html;

    /**
     * Create content from parameters.
     *
     * @param record log record
     * @param html   html
     */
    public SimpleRecordInfoPanelContent(LogRecord record, String html) {
        this.record = record;
        this.html = html;
    }

    @Override
    public String getAsHtml() {
        return html;
    }

    @Override
    public LogRecord getRecord() {
        return record;
    }

    @Override
    public String getHtmlTooltip(String plainText, int charIndex) {
        LogRecordFieldsProvider provider = Context.lookup(LogRecordFieldsProvider.class);
        // Without a registered provider there is no way to map characters to fields, so there is
        // no tooltip.
        if (provider == null) {
            return null;
        }

        Field field = provider.getFieldAtChar(record.getClass(), plainText, charIndex);
        // When no field lies at charIndex, the null field makes the tooltip null as well.
        return RecordFieldTooltipSupport.getHTMLTooltip(getRecord(), field, Collections.emptyList());
    }
}
