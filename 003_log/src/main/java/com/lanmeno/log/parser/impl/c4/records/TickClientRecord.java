/*
 * Holds one TICKCLIENT line: a client name, its tick and entry counts, and an end time in seconds
 * that may stay at -1. The nested parser only binds the class, so every value comes straight from
 * the annotated columns and nothing is calculated.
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

@C4_LogDataRecord(header_marker="TICKCLIENTH", data_marker="TICKCLIENT")
@C4_FieldsDescription(file="c4/TickClientRecord")
public final class TickClientRecord extends C4_LogRecord {
    @C4_GCLogRecordField(header="Client"		                                                                                    ) public String client;
    @C4_GCLogRecordField(header="Ticks"		                            , defaultUnits=LogUnits.COUNT                               ) public long ticks;
    @C4_GCLogRecordField(header="Entries"		                        , defaultUnits=LogUnits.COUNT                               ) public long entries;
    /**
     * -1 marks an end time the parser never filled; getEventRelativeTimestampEx tests for it.
     */
    @C4_GCLogRecordField(header="end(s)",      	                          defaultUnits=LogUnits.SECONDS                     ) public double end_s = -1;

    /**
     * Uses end_s as the event time when it was set, and otherwise falls back to the base class's
     * timestamp.
     */
    @Override 	public RelativeTimestamp getEventRelativeTimestampEx() {
        if (end_s != -1) {
            return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
        }
        else {
            return super.getEventRelativeTimestampEx();
        }
    }

    public static final class Parser extends C4_SingleHeaderDataParser<TickClientRecord>{
        public Parser() {
            super(TickClientRecord.class);
        }
    }
}
