/*
 * Providers of markups (styled character spans) for the text of a log line; the log view draws the
 * markups of every provider registered in META-INF/services.
 */
package com.lanmeno.log.gui.markup.spi;

import com.lanmeno.log.model.api.LogRecord;

import java.util.List;

public interface MarkupProvider {

    /**
     * @param record  the record produced by the line, or null
     * @param content the line's text
     * @return markups for the content
     */
    List<? extends Markup> getMarkups(LogRecord record, String content);

    /**
     * A span of characters [start, end).
     */
    interface Markup {
        int getStart();

        int getEnd();
    }

    /**
     * A span drawn with a CSS style.
     */
    class StyleMarkup implements Markup {
        private final int start;
        private final int end;
        private final String style;

        public StyleMarkup(int start, int end, String style) {
            this.start = start;
            this.end = end;
            this.style = style;
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getEnd() {
            return end;
        }

        public String getStyle() {
            return style;
        }
    }
}
