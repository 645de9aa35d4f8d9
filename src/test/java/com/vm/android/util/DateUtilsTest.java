/*
 * Checks that a date survives format after parse, and that text in another pattern, or empty text,
 * parses to null.
 */
package com.vm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilsTest
{
    @Test
    public void formatAndParseAgreeAndTextThatDoesNotParseGivesNull()
    {
        assertEquals("2026-12-20", DateUtils.formatDate(DateUtils.parseDate("2026-12-20")));
        assertNull(DateUtils.parseDate("20.12.2026"));
        assertNull(DateUtils.parseDate(""));
    }
}
