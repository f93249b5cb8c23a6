/*
 * Declares the record for GC lines, with headers marked GCH: the collected generation and the end
 * time. ObjcreatRecord asks isOld of the latest one.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;

import java.util.concurrent.TimeUnit;

@C4_LogDataRecord( header_marker = "GCH", data_marker = "GC" )
@C4_FieldsDescription( file = "c4/GCRecord" )
public final class GCRecord extends C4_LogRecord {

    public static final class Parser extends C4_SingleHeaderDataParser<GCRecord> {
        public Parser() {
            super( GCRecord.class );
        }
    }

    @C4_GCLogRecordField( header = "generation" )
    public String generation;

    @C4_GCLogRecordField( header = "end(s)", defaultUnits = LogUnits.SECONDS )
    public double end_s;

    /** @return true for a collection of the old generation */
    public boolean isOld() {
        return "old".equalsIgnoreCase( generation );
    }

    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
    }
}
