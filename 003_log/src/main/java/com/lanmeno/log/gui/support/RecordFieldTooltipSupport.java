/*
 * Builds the HTML tooltip for one field of a log record from that record's field description. The
 * first row holds the short description, the value as a string and the unit abbreviation. An
 * optional gray row shows the field spec, followed by one italic gray row per note. Notes from the
 * description come before any notes passed by the caller.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.model.api.FieldDescription;
import com.lanmeno.log.model.api.LogRecord;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Log record field tooltip support
 */
public final class RecordFieldTooltipSupport {

    private RecordFieldTooltipSupport() {
        // Prevent class instantiation
    }

    /**
     * Get record field tooltip text as HTML.
     *
     * @param record  record
     * @param field   field
     * @return HTML
     */
    public static String getHTMLTooltip(LogRecord record, Field field) {
        // Same as the three-argument form with no caller notes.
        return getHTMLTooltip(record, field, Collections.emptyList());
    }

    /**
     * Get record field tooltip text as HTML.
     *
     * @param record  record
     * @param field   field
     * @param notes   tooltip notes
     * @return HTML
     */
    public static String getHTMLTooltip(LogRecord record, Field field, List<String> notes) {
        // A missing record or field gives a null result instead of HTML.
        if (record == null || field == null) {
            return null;
        }

        FieldDescription fd = record.getFieldDescription(field);
        String units = fd.units().getAbbreviation();

        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<table class='tooltip'>").append("<tr><td>").append(fd.shortDescription()).append(": ").append(record.getFieldValueAsString(field)).append(" ").append(units).append("</td></tr>");

        String fieldSpec = fd.fieldSpec();
        if (fieldSpec != null) {
            // The top border visually separates the spec row from the value row above it.
            sb.append("<tr style='border-top: 1px solid gray;'><td align='right'><font color='gray'>").append(fieldSpec).append("</font></td></tr>");
        }

        // The notes are concatenated in that order. Only the first note row gets a top border,
        // which separates the notes block from the rows above; with no notes, no rows are added.
        List<String> allNotes = Stream.concat(fd.notes().stream(), notes.stream()).collect(Collectors.toList());
        for (int i = 0; i < allNotes.size(); i++) {
            sb.append(i == 0 ? "<tr style='border-top: 1px solid gray'>" : "<tr>").append("<td style='font-style: italic; color: gray'>").append(allNotes.get(i)).append("</td></tr>");
        }

        sb.append("</table></html>");
        return sb.toString();
    }
}
