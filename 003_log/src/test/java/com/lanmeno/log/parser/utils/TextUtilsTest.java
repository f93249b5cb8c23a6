/*
 * Checks TextUtils conversions in one test: a comma is read as a decimal point, a lone dash parses
 * to null, sizes and durations without a suffix take the given LogUnits unit, and an unknown
 * suffix raises ParserException.
 */
package com.lanmeno.log.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.api.ParserException;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void numbersSizesAndDurationsConvertThroughLogUnits() throws ParserException {
        assertEquals(-12.5, TextUtils.parseDouble("-12,5"));
        assertEquals(0.1234567890123, TextUtils.parseDouble("0.1234567890123"));
        assertNull(TextUtils.parseLong("-"));
        // Suffixed sizes step by 1024, so 1.5M is 1.5 × 1024 × 1024 = 1572864 bytes.
        assertEquals(1572864L, TextUtils.parseSize("1.5M", LogUnits.BYTES));
        assertEquals(3072L, TextUtils.parseSize("3", LogUnits.KILOBYTES));
        // Clock form h:mm:ss gives 3600 + 120 + 3 = 3723 seconds, returned in nanoseconds.
        assertEquals(3723_000_000_000L, TextUtils.parseDuration("1:02:03", LogUnits.SECONDS).getNanos());
        assertEquals(2_500_000L, TextUtils.parseDuration("2.5ms", LogUnits.SECONDS).getNanos());
        assertEquals(1_001_000_000L, TextUtils.parseDuration("1.001s", LogUnits.MILLISECONDS).getNanos());
        assertEquals(90_000_000_000L, TextUtils.parseDuration("1.5", LogUnits.MINUTES).getNanos());
        assertThrows(ParserException.class, () -> TextUtils.parseSize("12x", LogUnits.BYTES));
        assertEquals("Foo Bar", TextUtils.toCamelCase("foo  bar"));
    }
}
