/*
 * Pins the text formats used by the video, playlist and channel rows: ISO-8601 durations in
 * seconds, clock-style times, shortened counts and relative ages. Each case is a fixed input with
 * its expected output.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AppUtils;
import unnamed.TimeUtils;

/** The formatting the video, playlist and channel rows use. */
@RunWith(AppTestRunner.class)
public class RowFormatTest {

    @Test
    public void durations() {
        // 1 hour, 2 minutes and 3 seconds give 3600 + 120 + 3 = 3723 seconds; a missing part
        // counts as zero.
        assertEquals(3723, TimeUtils.parseIsoDuration("PT1H2M3S"));
        assertEquals(240, TimeUtils.parseIsoDuration("PT4M"));
        assertEquals(45, TimeUtils.parseIsoDuration("PT45S"));
        assertEquals(3600, TimeUtils.parseIsoDuration("PT1H"));
        // With hours the format is H:MM:SS; without them it is zero-padded MM:SS, so 59 gives
        // 00:59.
        assertEquals("1:02:03", TimeUtils.formatSeconds(3723));
        assertEquals("00:59", TimeUtils.formatSeconds(59));
    }

    @Test
    public void counts() {
        // Below 1000 the count is printed plainly; 1234 keeps one decimal as 1.2K, while 12345 and
        // 184000 drop it once there are two or more leading digits.
        assertEquals("999", AppUtils.formatCount(999));
        assertEquals("1.2K", AppUtils.formatCount(1234));
        assertEquals("12K", AppUtils.formatCount(12345));
        assertEquals("184K", AppUtils.formatCount(184000));
        assertEquals("1.5M", AppUtils.formatCount(1500000));
        assertEquals("24", TimeUtils.formatCount(24));
    }

    @Test
    public void ages() {
        // The pattern has no zone, so the times are written and read in local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // The extra minute keeps the age past exactly two days; 22 days give 3 whole weeks, and
        // 800 days give 2 whole years.
        assertEquals("2 days ago", AppUtils.formatTimeAgo(format.format(new Date(now - 2 * day - 60000))));
        assertEquals("3 weeks ago", AppUtils.formatTimeAgo(format.format(new Date(now - 22 * day))));
        assertEquals("2 years ago", AppUtils.formatTimeAgo(format.format(new Date(now - 800 * day))));
    }
}
