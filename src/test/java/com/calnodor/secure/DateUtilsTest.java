/*
 * Pins both date builders to exact epoch milliseconds for 29 February 2024.
 */
package com.calnodor.secure;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void makeDateIsMidnightGmt() {
        assertEquals(1709164800000L, DateUtils.makeDate(5L, 2024, Calendar.FEBRUARY, 29, (byte) 3).getTime());
    }

    @Test
    public void dateFromIsMidnightInTheCalendarsZone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
        // An afternoon hour is set so the test shows that dateFrom clears the time of day.
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        // Midnight at GMT+05:00 comes five hours before GMT midnight, hence the subtraction.
        assertEquals(1709164800000L - 5 * 3600000L, DateUtils.dateFrom(2024, Calendar.FEBRUARY, 29, calendar).getTime());
    }
}
