/*
 * Converts second counts into Time_Struct fields and checks them around leap days, a year end and
 * a later year; 90061 is 86400 + 3600 + 60 + 1, so it lands one day, hour, minute and second past
 * the start.
 */
package com.LannoTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stamps are seconds since 2000-01-01 00:00:00; 2000 is a leap year, 2100 is not reached. */
public class TimeStructTest {
    private static String date(int stamp) {
        Time_Struct t = new Time_Struct();
        t.Stamp_To_Time(stamp);
        return String.format("%04d/%02d/%02d %02d:%02d:%02d", t.Year, t.Month, t.Date, t.Hour, t.Minute, t.Second);
    }

    @Test
    public void stampsAcrossLeapDaysAndTheCenturyYear() {
        assertEquals("2000/01/02 01:01:01", date(90061));
        assertEquals("2000/02/29 00:00:00", date(59 * 86400));
        assertEquals("2000/03/01 00:00:00", date(60 * 86400));
        assertEquals("2000/12/31 23:59:59", date(366 * 86400 - 1));
        assertEquals("2001/01/01 00:00:00", date(366 * 86400));
        // 8766 days are 24 years of 365 days plus 6 leap days, and 59 more days reach the leap
        // day.
        assertEquals("2024/02/29 12:00:00", date((8766 + 59) * 86400 + 43200));
        assertEquals("2026/12/16 00:00:00", date(9846 * 86400));
    }
}
