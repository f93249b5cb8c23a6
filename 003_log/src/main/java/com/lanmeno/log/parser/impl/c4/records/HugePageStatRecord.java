/*
 * Declares the record for HUGEPAGESTAT lines and a Parser that post-processes each parsed record.
 * The compaction, THP and huge-page counters are rewritten as differences from the first record
 * seen since the last init_impl. The total and free huge-page counts are turned into megabytes
 * using the page size from the log header. init_impl must run before any record is processed,
 * because it supplies the header and clears the baseline. One Parser instance therefore holds
 * state across all the records of one log.
 */
package com.lanmeno.log.parser.impl.c4.records;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.model.api.RelativeTimestamp;
import com.lanmeno.log.parser.impl.c4.C4_SingleHeaderDataParser;
import com.lanmeno.log.parser.impl.c4.annotations.C4_FieldsDescription;
import com.lanmeno.log.parser.impl.c4.annotations.C4_GCLogRecordField;
import com.lanmeno.log.parser.impl.c4.annotations.C4_LogDataRecord;
import com.lanmeno.log.parser.impl.c4.spi.C4_LogRecord;
import com.lanmeno.log.parser.spi.annotations.LogRecordCalculatedField;

import java.util.concurrent.TimeUnit;

import org.openide.util.Lookup;

@C4_LogDataRecord( header_marker = "HUGEPAGESTATH", data_marker = "HUGEPAGESTAT" )
@C4_FieldsDescription( file = "c4/HugePageStatRecord" )
public final class HugePageStatRecord extends C4_LogRecord {

    public static final class Parser extends C4_SingleHeaderDataParser<HugePageStatRecord> {

        /**
         * Set in init_impl from the lookup; only its hugepagesize_kb is read.
         */
        private C4_LogHeader header;
        /**
         * A copy of the first record's raw counters, kept as the zero point. null means the next
         * record becomes the new baseline.
         */
        private HugePageStatRecord baseRecord = null;
        /**
         * The page size in whole megabytes, computed once together with the baseline.
         */
        private int hugepagesize_mb;

        public Parser() {
            super( HugePageStatRecord.class );
        }

        @Override
        protected void computeCalculatedFields(HugePageStatRecord record) {
            if (baseRecord == null) {
                baseRecord = new HugePageStatRecord();

                baseRecord.compact_stall = record.compact_stall;
                baseRecord.compact_success = record.compact_success;
                baseRecord.compact_fail = record.compact_fail;
                baseRecord.compact_pages_moved = record.compact_pages_moved;
                baseRecord.thp_fault_alloc = record.thp_fault_alloc;
                baseRecord.thp_fault_fallback = record.thp_fault_fallback;
                baseRecord.thp_file_alloc = record.thp_file_alloc;
                baseRecord.anon_huge_pages = record.anon_huge_pages;
                baseRecord.shmem_pmd_mapped = record.shmem_pmd_mapped;
                baseRecord.shmem_huge_pages = record.shmem_huge_pages;
                baseRecord.end_s = record.end_s;

                Integer hugepagesize_kb = header.hugepagesize_kb;

                // With no page size in the header, 2048 kB is assumed, which gives 2048 >> 10 = 2
                // MB.
                if (hugepagesize_kb == null)
                    hugepagesize_kb = 2048;

                // The shift divides by 1024 and drops any remainder: 1048576 kB gives 1024 MB.
                hugepagesize_mb = hugepagesize_kb >> 10;
            }

            record.compact_stall -= baseRecord.compact_stall;
            record.compact_success -= baseRecord.compact_success;
            record.compact_fail -= baseRecord.compact_fail;
            record.compact_pages_moved -= baseRecord.compact_pages_moved;
            record.thp_fault_alloc -= baseRecord.thp_fault_alloc;
            record.thp_fault_fallback -= baseRecord.thp_fault_fallback;
            record.thp_file_alloc -= baseRecord.thp_file_alloc;
            record.anon_huge_pages -= baseRecord.anon_huge_pages;
            record.shmem_pmd_mapped -= baseRecord.shmem_pmd_mapped;
            record.shmem_huge_pages -= baseRecord.shmem_huge_pages;

            // For example, 512 total pages at 2 MB each give 1024 MB.
            record.huge_pages_total_mb = record.huge_pages_total_pages * hugepagesize_mb;
            record.huge_pages_free_mb = record.huge_pages_free_pages * hugepagesize_mb;
        }

        @Override
        public void init_impl(Lookup lookup) {
            // Clearing the baseline lets each new log start its differences from zero again.
            baseRecord = null;
            header =  lookup.lookup( C4_LogHeader.class );
        }
    }

    /**
     * Each counter carries both annotations: it is read from its column and then overwritten with
     * its difference from the baseline.
     */
    @LogRecordCalculatedField( defaultUnits = LogUnits.COUNT, deps = "compact_stall" )
    @C4_GCLogRecordField( header = "compact_stall", defaultUnits = LogUnits.COUNT )
    public long compact_stall;

    @LogRecordCalculatedField( defaultUnits = LogUnits.COUNT, deps = "compact_success" )
    @C4_GCLogRecordField( header = "compact_success", defaultUnits = LogUnits.COUNT )
    public long compact_success;

    @LogRecordCalculatedField( defaultUnits = LogUnits.COUNT, deps = "compact_fail" )
    @C4_GCLogRecordField( header = "compact_fail", defaultUnits = LogUnits.COUNT )
    public long compact_fail;

    @LogRecordCalculatedField( defaultUnits = LogUnits.COUNT, deps = "compact_pages_moved" )
    @C4_GCLogRecordField( header = "compact_pages_moved", defaultUnits = LogUnits.COUNT )
    public long compact_pages_moved;

    @LogRecordCalculatedField( defaultUnits = LogUnits.PAGES, deps = "thp_fault_alloc" )
    @C4_GCLogRecordField( header = "thp_fault_alloc", defaultUnits = LogUnits.PAGES )
    public long thp_fault_alloc;

    @LogRecordCalculatedField( defaultUnits = LogUnits.PAGES, deps = "thp_fault_fallback" )
    @C4_GCLogRecordField( header = "thp_fault_fallback", defaultUnits = LogUnits.PAGES )
    public long thp_fault_fallback;

    @LogRecordCalculatedField( defaultUnits = LogUnits.PAGES, deps = "thp_file_alloc" )
    @C4_GCLogRecordField( header = "thp_file_alloc", defaultUnits = LogUnits.PAGES )
    public long thp_file_alloc;

    @LogRecordCalculatedField( defaultUnits = LogUnits.KILOBYTES, deps = "anon_huge_pages" )
    @C4_GCLogRecordField( header = "anon_huge_pages", defaultUnits = LogUnits.KILOBYTES )
    public long anon_huge_pages;

    @LogRecordCalculatedField( defaultUnits = LogUnits.KILOBYTES, deps = "shmem_pmd_mapped" )
    @C4_GCLogRecordField( header = "shmem_pmd_mapped", defaultUnits = LogUnits.KILOBYTES )
    public long shmem_pmd_mapped;

    @LogRecordCalculatedField( defaultUnits = LogUnits.KILOBYTES, deps = "shmem_huge_pages" )
    @C4_GCLogRecordField( header = "shmem_huge_pages", defaultUnits = LogUnits.KILOBYTES )
    public long shmem_huge_pages;

    @C4_GCLogRecordField( header = "huge_pages_total" , defaultUnits = LogUnits.PAGES )
    public long huge_pages_total_pages;

    @C4_GCLogRecordField( header = "huge_pages_free", defaultUnits = LogUnits.PAGES )
    public long huge_pages_free_pages;

    @C4_GCLogRecordField( header = "end(s)", defaultUnits = LogUnits.SECONDS )
    public double end_s;

    /**
     * Not read from any column; it is filled only in computeCalculatedFields from the page count.
     */
    @LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "huge_pages_total_pages")
    public long huge_pages_total_mb;

    @LogRecordCalculatedField(defaultUnits = LogUnits.MEGABYTES, deps = "huge_pages_free_pages")
    public long huge_pages_free_mb;


    @Override
    public RelativeTimestamp getEventRelativeTimestampEx() {
        return RelativeTimestamp.of( end_s, TimeUnit.SECONDS );
    }
}
