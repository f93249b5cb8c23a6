/*
 * Declares the record for GCNATIVEMEM data lines, with headers marked GCNATIVEMEMH. Its
 * annotations give each public field its column header and default unit, four kilobyte sizes and
 * an end time. The nested Parser only hands this class to C4_SingleHeaderDataParser.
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

@C4_LogDataRecord( header_marker = "GCNATIVEMEMH", data_marker = "GCNATIVEMEM" )
@C4_FieldsDescription( file = "c4/GCNativeMemRecord" )
public class GCNativeMemRecord extends C4_LogRecord {

    public static final class Parser extends C4_SingleHeaderDataParser<GCNativeMemRecord> {
        public Parser() {
            super( GCNativeMemRecord.class );
        }
    }

    @C4_GCLogRecordField( header = "markStacks(kB)", defaultUnits = LogUnits.KILOBYTES )
    public int markStacks_kb;

    @C4_GCLogRecordField( header = "pageStats(kB)", defaultUnits = LogUnits.KILOBYTES )
    public int pageStats_kb;

    @C4_GCLogRecordField( header = "mapped(kB)", defaultUnits = LogUnits.KILOBYTES )
    public int mapped_kb;

    @C4_GCLogRecordField( header = "memoryManager(kB)", defaultUnits = LogUnits.KILOBYTES )
    public int memoryManager_kb;

    @C4_GCLogRecordField( header = "end(s)", defaultUnits = LogUnits.SECONDS )
    public double end_s;

    /**
     * The event is placed at its end time, read as seconds since the log's start.
     */
    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
    }

}
