/*
 * Declares the record for JEMALLOC lines, with headers marked JEMALLOCH. It holds five allocator
 * byte counts, each tied by annotation to a "jemalloc…" column header with bytes as its default
 * unit, plus an end time. The nested Parser only passes this class to C4_SingleHeaderDataParser,
 * so no field is derived after parsing.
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

@C4_LogDataRecord( header_marker = "JEMALLOCH", data_marker = "JEMALLOC" )
@C4_FieldsDescription( file = "c4/JemallocInfoRecord" )
public final class JemallocInfoRecord extends C4_LogRecord {
    public static final class Parser extends C4_SingleHeaderDataParser<JemallocInfoRecord> {
        public Parser() {
            super( JemallocInfoRecord.class );
        }
    }
    
    /**
     * The Java field names drop the "jemalloc" prefix that the column headers carry.
     */
    @C4_GCLogRecordField( header = "jemallocAllocated", defaultUnits = LogUnits.BYTES )
    public long allocated;
    
    @C4_GCLogRecordField( header = "jemallocActive", defaultUnits = LogUnits.BYTES )
    public long active;
    
    @C4_GCLogRecordField( header = "jemallocMetadata", defaultUnits = LogUnits.BYTES )
    public long metadata;
    
    @C4_GCLogRecordField( header = "jemallocResident", defaultUnits = LogUnits.BYTES )    
    public long resident;
    
    @C4_GCLogRecordField( header = "jemallocMapped", defaultUnits = LogUnits.BYTES )    
    public long mapped;
    
    @C4_GCLogRecordField( header = "end(s)", defaultUnits = LogUnits.SECONDS )
    public double end_s;

    /**
     * The event is placed at end_s, read as seconds.
     */
    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
    }
}
