/*
 * Describes a record in the info pane: a title line with the record's type and event time (shown
 * through DisplayTimeModel), then one "<description>: <value> <units>" line per record field, the
 * form the LogRecordFieldsProvider maps back to fields for the tooltips.
 */
package com.lanmeno.log.gui.support;

import com.lanmeno.log.gui.model.Context;
import com.lanmeno.log.gui.model.DisplayTimeModel;
import com.lanmeno.log.gui.model.spi.InfoPanelContentProvider;
import com.lanmeno.log.model.api.LogRecord;
import com.lanmeno.log.model.api.RelativeTimestamp;

import java.lang.reflect.Field;

public final class RecordFieldsInfoProvider implements InfoPanelContentProvider {

    @Override
    public InfoPanelContent getContent(LogRecord record) {
        StringBuilder sb = new StringBuilder("<html><body><b>").append(record.getClass().getSimpleName()).append("</b>");
        RelativeTimestamp time = record.getEventRelativeTimestamp();
        DisplayTimeModel displayTimeModel = Context.lookup(DisplayTimeModel.class);
        if (time != null && displayTimeModel != null) {
            sb.append(" at ").append(escape(displayTimeModel.toString(time)));
        }
        for (Field field : LogRecord.getRecordFields(record.getClass())) {
            sb.append("<div>").append(escape(record.getFieldDescription(field).shortDescription())).append(": ").append(escape(record.getFieldValueAsString(field)))
              .append(' ').append(record.getFieldDescription(field).units().getAbbreviation()).append("</div>");
        }
        return new SimpleRecordInfoPanelContent(record, sb.append("</body></html>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
