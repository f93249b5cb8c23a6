/*
 * Turns each OBJCREAT data line into a record of per-generation sizes in kB plus an end time in
 * seconds, then derives MB/s rates from the change since the previous record. Before parsing, the
 * nested Parser checks the latest GC record and may drop the line. computeCalculatedFields then
 * fills the rates and the event timestamp. Two static fields carry state between lines, the last
 * accepted record and the old GC whose first following line was dropped, and init_impl clears both.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;
import com.lanmeno.log.parser.impl.c4.C4_ParserState;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogLineParser;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.openide.util.Lookup;

@C4_LogDataRecord(header_marker="OBJCREATH", data_marker="OBJCREAT")
@C4_FieldsDescription(file="c4/ObjcreatRecord")
public final class ObjcreatRecord extends C4_LogRecord {
    @C4_GCLogRecordField(header="newGen(kB)", 	defaultUnits=LogUnits.KILOBYTES		) public double newGen_kb;
    @C4_GCLogRecordField(header="oldGen(kB)", 	defaultUnits=LogUnits.KILOBYTES		) public double oldGen_kb;
    @C4_GCLogRecordField(header="permGen(kB)", 	defaultUnits=LogUnits.KILOBYTES		) public double permGen_kb;
    @C4_GCLogRecordField(header="end(s)",      	defaultUnits=LogUnits.SECONDS   	) public double end_s;

    @LogRecordCalculatedField(defaultUnits=LogUnits.RATE_MBPS, deps="newGen_kb") 	public double newGen_mbs;
    @LogRecordCalculatedField(defaultUnits=LogUnits.RATE_MBPS, deps="oldGen_kb") 	public double oldGen_mbs;
    @LogRecordCalculatedField(defaultUnits=LogUnits.RATE_MBPS, deps="permGen_kb") 	public double permGen_mbs;
    
    /**
     * Previous record that the next rates are measured against; it is static, so every parser
     * instance shares it until init_impl resets it.
     */
    private static ObjcreatRecord last = null;
    private static GCRecord oldGCSkipped = null;
    /**
     * Stays null until computeCalculatedFields runs for this record.
     */
    private RelativeTimestamp eventTimestamp = null;

    @Override 	public RelativeTimestamp getEventRelativeTimestampEx() 	{ return eventTimestamp; }
    
    public static final class Parser extends C4_SingleHeaderDataParser<ObjcreatRecord> {
        public Parser() {
            super(ObjcreatRecord.class);
        }

        // Skips the first OBJCREAT record that follows an old-generation GC
        @Override
        protected C4_LogLineParser.DataLineParseResult parseDataLineImpl(C4_ParserState ps, C4_LogParser.DataLine dataLine) throws ParserException {
            GCRecord lastGCRecord = ps.getLastRecordOfType(GCRecord.class);
            // The old GC is remembered once its first line is dropped, so the later lines while it
            // stays the latest GC record are parsed.
            if (Objects.nonNull(lastGCRecord) && lastGCRecord.isOld() && lastGCRecord != oldGCSkipped) {
                oldGCSkipped = lastGCRecord;
                // Returned in place of the super call, so a dropped line never reaches the base
                // class parsing.
                return C4_LogLineParser.DataLineParseResult.DUMMY_RESULT;
            } else {
                return super.parseDataLineImpl(ps, dataLine);
            }
        }

        @Override
        protected void computeCalculatedFields(ObjcreatRecord record) {
            if (last != null) {
                // Example: a previous newGen of 2048 kB at 1.0 s and 7168 kB now at 2.0 s give
                // (7168 - 2048) / 1024 / 1.0 = 5 MB/s. Equal end times give infinity or NaN, since
                // the division is on doubles.
                double time = record.end_s - last.end_s;
                record.newGen_mbs 	= (record.newGen_kb  - last.newGen_kb)  / 1024 / time;
                record.oldGen_mbs 	= (record.oldGen_kb  - last.oldGen_kb)  / 1024 / time;
                record.permGen_mbs 	= (record.permGen_kb - last.permGen_kb) / 1024 / time;
            }
            else {
                // With no previous record, the whole size is spread over the time since zero, so
                // 1024 kB at an end of 2.0 s gives 0.5 MB/s.
                record.newGen_mbs 	= record.newGen_kb  	/ 1024 	/ record.end_s;
                record.oldGen_mbs 	= record.oldGen_kb  	/ 1024 	/ record.end_s;
                record.permGen_mbs 	= record.permGen_kb 	/ 1024 	/ record.end_s;
            }
            record.eventTimestamp = RelativeTimestamp.of(record.end_s, TimeUnit.SECONDS);
            // Set only after the rates are computed, so the next record is measured against this
            // one.
            last = record;
        }

		@Override
        public void init_impl(Lookup lookup) { last = null; oldGCSkipped = null; }
    }
}
