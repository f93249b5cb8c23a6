/*
 * Provides the info pane's content for a log record.
 */
package com.lanmeno.log.gui.model.spi;

import com.lanmeno.log.model.api.LogRecord;

public interface InfoPanelContentProvider {

    /**
     * @param record log record
     * @return content describing the record
     */
    InfoPanelContent getContent(LogRecord record);

    interface InfoPanelContent {
        String getAsHtml();

        LogRecord getRecord();

        /**
         * @param plainText the shown content as plain text
         * @param charIndex index of the character under the mouse
         * @return tooltip HTML, or null
         */
        String getHtmlTooltip(String plainText, int charIndex);
    }
}
