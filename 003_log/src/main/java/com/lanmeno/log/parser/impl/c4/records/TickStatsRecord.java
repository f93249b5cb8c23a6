/*
 * Holds one TICKSTATS line of tick and entry counters, one total pair and one pair per execution
 * category, then derives two sets of percentages of the total ticks. computeCalculatedFields fills
 * the pct fields as a running total taken in the field order below, so each covers its own
 * category and every category before it. The share fields give each category alone. Only the tick
 * counters feed these values, and entry counts are kept as read. The end time works as in the
 * per-client record, with -1 meaning unset.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.api.ParserException;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.concurrent.TimeUnit;

@C4_LogDataRecord(header_marker="TICKSTATSH", data_marker="TICKSTATS")
@C4_FieldsDescription(file="c4/TickStatsRecord")
public final class TickStatsRecord extends C4_LogRecord {
    /**
     * Denominator for every calculated field; when it is zero or negative nothing is calculated.
     */
    @C4_GCLogRecordField(header="TotalTicks"		                                                , defaultUnits=LogUnits.COUNT                               ) public long totalTicks;
    @C4_GCLogRecordField(header="TotalEntries"		                                                , defaultUnits=LogUnits.COUNT                               ) public long totalEntries;
    /**
     * Categories from here to the unaccounted pair are summed in this order for the cumulative
     * values, so reordering the additions in computeCalculatedFields changes what each pct field
     * means.
     */
    @C4_GCLogRecordField(header="InterpreterTicks"		                                            , defaultUnits=LogUnits.COUNT                               ) public long interpreterTicks;
    @C4_GCLogRecordField(header="InterpreterEntries"		                                        , defaultUnits=LogUnits.COUNT                               ) public long interpreterEntries;
    @C4_GCLogRecordField(header="C1Ticks"		                                                    , defaultUnits=LogUnits.COUNT                               ) public long c1Ticks;
    @C4_GCLogRecordField(header="C1Entries"		                                                    , defaultUnits=LogUnits.COUNT                               ) public long c1Entries;
    @C4_GCLogRecordField(header="DolphinTicks"	                                                    , defaultUnits=LogUnits.COUNT                               ) public long dolphinTicks;
    @C4_GCLogRecordField(header="DolphinEntries"	                                                , defaultUnits=LogUnits.COUNT                               ) public long dolphinEntries;
    @C4_GCLogRecordField(header="DolphinOSRTicks"	                                                , defaultUnits=LogUnits.COUNT                               ) public long dolphinOsrTicks;
    @C4_GCLogRecordField(header="DolphinOSREntries"	                                                , defaultUnits=LogUnits.COUNT                               ) public long dolphinOsrEntries;
    @C4_GCLogRecordField(header="MidTierTicks"	                                                    , defaultUnits=LogUnits.COUNT                               ) public long midTierTicks;
    @C4_GCLogRecordField(header="MidTierEntries"	                                                , defaultUnits=LogUnits.COUNT                               ) public long midTierEntries;
    @C4_GCLogRecordField(header="FinalTierTicks"	                                                , defaultUnits=LogUnits.COUNT                               ) public long finalTierTicks;
    @C4_GCLogRecordField(header="FinalTierEntries"	                                                , defaultUnits=LogUnits.COUNT                               ) public long finalTierEntries;
    @C4_GCLogRecordField(header="LVBLessTicks"		                                                , defaultUnits=LogUnits.COUNT                               ) public long lvbLessTicks;
    @C4_GCLogRecordField(header="LVBLessEntries"		                                            , defaultUnits=LogUnits.COUNT                               ) public long lvbLessEntries;
    @C4_GCLogRecordField(header="NativeTicks"		                                                , defaultUnits=LogUnits.COUNT                               ) public long nativeTicks;
    @C4_GCLogRecordField(header="NativeEntries"		                                                , defaultUnits=LogUnits.COUNT                               ) public long nativeEntries;
    @C4_GCLogRecordField(header="UnaccountedTicks"		                                            , defaultUnits=LogUnits.COUNT                               ) public long unaccountedTicks;
    @C4_GCLogRecordField(header="UnaccountedEntries"		                                        , defaultUnits=LogUnits.COUNT                               ) public long unaccountedEntries;
    /**
     * -1 is the unset marker tested in getEventRelativeTimestampEx.
     */
    @C4_GCLogRecordField(header="end(s)",      	                          defaultUnits=LogUnits.SECONDS                     ) public double end_s = -1;

    /**
     * Always 100 when totalTicks is positive, being the total over itself.
     */
    @LogRecordCalculatedField(deps = { "totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctTotal;
    /**
     * Cumulative: each pct value is the ticks of its category and of all categories listed above
     * it, as a percent of totalTicks. pctUnaccounted reaches exactly 100 only when the categories
     * add up to the total.
     */
    @LogRecordCalculatedField(deps = {"interpreterTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctInterpreter;
    @LogRecordCalculatedField(deps = {"c1Ticks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctC1;
    @LogRecordCalculatedField(deps = {"dolphinTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctDolphin;
    @LogRecordCalculatedField(deps = {"dolphinOsrTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctDolphinOsr;
    @LogRecordCalculatedField(deps = {"midTierTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctMidTier;
    @LogRecordCalculatedField(deps = {"finalTierTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctFinalTier;
    @LogRecordCalculatedField(deps = {"lvbLessTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctLvbLess;
    @LogRecordCalculatedField(deps = {"nativeTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctNative;
    @LogRecordCalculatedField(deps = {"unaccountedTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double pctUnaccounted;

	/**
	 * Non-cumulative counterpart of the pct fields: each value is its own category's ticks over
	 * totalTicks, so consecutive pct values differ by the share of the later category.
	 */
	@LogRecordCalculatedField(deps = {"interpreterTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareInterpreter;
	@LogRecordCalculatedField(deps = {"c1Ticks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareC1;
	@LogRecordCalculatedField(deps = {"dolphinTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareDolphin;
	@LogRecordCalculatedField(deps = {"dolphinOsrTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareDolphinOsr;
	@LogRecordCalculatedField(deps = {"midTierTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareMidTier;
	@LogRecordCalculatedField(deps = {"finalTierTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareFinalTier;
	@LogRecordCalculatedField(deps = {"lvbLessTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareLvbLess;
	@LogRecordCalculatedField(deps = {"nativeTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareNative;
	@LogRecordCalculatedField(deps = {"unaccountedTicks","totalTicks"}, defaultUnits = LogUnits.PERCENT) public double shareUnaccounted;

    /**
     * Prefers the logged end time; a value still at -1 defers to the base class.
     */
    @Override 	public RelativeTimestamp getEventRelativeTimestampEx() {
        if (end_s != -1) {
            return RelativeTimestamp.of(end_s, TimeUnit.SECONDS);
        }
        else {
            return super.getEventRelativeTimestampEx();
        }
    }

    /**
     * Binds the record class to the single header/data parser; only the calculated fields are
     * added here.
     */
    public static final class Parser extends C4_SingleHeaderDataParser<TickStatsRecord>{
        public Parser() {
            super(TickStatsRecord.class);
        }

        @Override
        protected void computeCalculatedFields(TickStatsRecord record) throws ParserException {
            // Guards against division by zero; with no positive total the calculated fields keep
            // what they held, which for a new record is 0.0.
            if ( record.totalTicks <= 0 ) {
                return;
            }
            // Held as a double so each division is floating point; the numerators also start with
            // 100.0, so no long division truncates.
            double total = record.totalTicks;
            record.pctTotal = 100.0;
            // Calculate cumulative percentages
            long c = record.interpreterTicks;
            // c is a long running sum. With a total of 200, interpreter 50, c1 30 and dolphin 20:
            // pctInterpreter = 25, pctC1 = 100 * 80 / 200 = 40, and pctDolphin = 50.
            record.pctInterpreter = 100.0 * c / total;
            c += record.c1Ticks;
            record.pctC1 = 100.0 * c / total;
            c += record.dolphinTicks;
            record.pctDolphin = 100.0 * c / total;
            c += record.dolphinOsrTicks;
            record.pctDolphinOsr = 100.0 * c / total;
            c += record.midTierTicks;
            record.pctMidTier = 100.0 * c / total;
            c += record.finalTierTicks;
            record.pctFinalTier = 100.0 * c / total;
            c += record.lvbLessTicks;
            record.pctLvbLess = 100.0 * c / total;
            c += record.nativeTicks;
            record.pctNative = 100.0 * c / total;
            // After this last addition c is the sum of all nine categories, which can differ from
            // totalTicks, so the result may sit above or below 100.
            c += record.unaccountedTicks;
            record.pctUnaccounted = 100.0 * c / total;

			// Calculate % share in total for each category
			record.shareInterpreter = 100.0 * record.interpreterTicks / total;
			// With the numbers above, shareInterpreter = 25, shareC1 = 15 and shareDolphin = 10.
			// The nine shares add up to pctUnaccounted, within rounding, because both use the same
			// counters.
			record.shareC1 = 100.0 * record.c1Ticks / total;
			record.shareDolphin = 100.0 * record.dolphinTicks / total;
			record.shareDolphinOsr = 100.0 * record.dolphinOsrTicks / total;
			record.shareMidTier = 100.0 * record.midTierTicks / total;
			record.shareFinalTier = 100.0 * record.finalTierTicks / total;
			record.shareLvbLess = 100.0 * record.lvbLessTicks / total;
			record.shareNative = 100.0 * record.nativeTicks / total;
			// Unlike pctUnaccounted, this is only the unaccounted ticks' own fraction of the
			// total.
			record.shareUnaccounted = 100.0 * record.unaccountedTicks / total;
        }
    }
}
