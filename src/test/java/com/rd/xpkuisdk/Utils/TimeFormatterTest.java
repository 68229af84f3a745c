package com.rd.xpkuisdk.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesHoursAndTenths() {
        assertEquals("01:15", TimeFormatter.format(75500));
        assertEquals("75:00", TimeFormatter.format(4500000L));
        assertEquals("00:05.3", TimeFormatter.format(5399, false, true));
        assertEquals("01:02:03", TimeFormatter.format(3723400, true, false));
        assertEquals("01:02:03.4", TimeFormatter.format(3723400, true, true));
        assertEquals("00:00", TimeFormatter.format(-40));
        assertEquals("2.5s", TimeFormatter.formatDuration(2500));
    }
}
