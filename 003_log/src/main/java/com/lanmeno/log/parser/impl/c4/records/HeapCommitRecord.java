/*
 * Declares the record for HEAPCOMMIT lines, with headers marked HEAPCOMMITH. It holds heap and
 * commit sizes in megabytes, commit and uncommit times, delay statistics, and an end time. Each
 * field is tied by annotation to its column header and default unit. The nested Parser adds
 * nothing to C4_SingleHeaderDataParser beyond naming this class.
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

@C4_LogDataRecord( header_marker = "HEAPCOMMITH", data_marker = "HEAPCOMMIT" )
@C4_FieldsDescription( file = "c4/HeapCommitRecord" )
public final class HeapCommitRecord extends C4_LogRecord {
    
    
    public static final class Parser extends C4_SingleHeaderDataParser<HeapCommitRecord> {

        public Parser() {
            super( HeapCommitRecord.class );
        }
    }

    @C4_GCLogRecordField( header = "heap(mb)", defaultUnits = LogUnits.MEGABYTES )
    public int heap_mb;

    @C4_GCLogRecordField( header = "commit(mb)", defaultUnits = LogUnits.MEGABYTES )
    public int commit_mb;

    @C4_GCLogRecordField( header = "commitTime(ms)", defaultUnits = LogUnits.MILLISECONDS )
    public double commit_ms;

    @C4_GCLogRecordField( header = "uncommit(mb)", defaultUnits = LogUnits.MEGABYTES )
    public int uncommit_mb;

    @C4_GCLogRecordField( header = "uncommitTime(ms)", defaultUnits = LogUnits.MILLISECONDS )
    public double uncommit_ms;

    /**
     * numDelays is a count but is held as a double, like the timing fields.
     */
    @C4_GCLogRecordField( header = "numDelays", defaultUnits = LogUnits.COUNT)
    public double num_delays;

    @C4_GCLogRecordField( header = "avgDelay(ms)", defaultUnits = LogUnits.MILLISECONDS )
    public double avg_delay_ms;

    @C4_GCLogRecordField( header = "maxDelay(ms)", defaultUnits = LogUnits.MILLISECONDS )
    public double max_delay_ms;

    @C4_GCLogRecordField( header = "end(s)", defaultUnits = LogUnits.SECONDS)
    public double end_s;

    /**
     * The event is placed at end_s, read as seconds; the timing fields do not shift it.
     */
    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
    }
}
