/*
 * Checks the time, duration, colour and pixel helpers with the app context under the xhdpi
 * qualifier.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.TimeZone;

import app.core.util.DimensionUtils;
import app.core.util.TimeFormatter;

/** The values the screens take from the small helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UtilValuesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeForTodayDateOtherwise() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Date date = new Date(1589554800000L); // 15 May 2020 15:00 UTC
        assertTrue(TimeFormatter.isSameDay(new Date(), new Date()));
        assertFalse(TimeFormatter.isSameDay(date, new Date()));
        String time = TimeFormatter.formatTime(context, date, utc);
        String day = TimeFormatter.formatDate(context, date, utc);
        // Either 12- or 24-hour output is accepted; the time alone must not carry the year, while
        // the date must carry both the year and the day.
        assertTrue(time, time.contains("3:00") || time.contains("15:00"));
        assertFalse(time, time.contains("2020"));
        assertTrue(day, day.contains("2020") && day.contains("15"));
        // Durations are in milliseconds: 3723000 is 1 h 2 min 3 s, giving 1:02:03, and 245000 is 4
        // min 5 s, giving 4:05 with no hour field.
        assertEquals("1:02:03", TimeFormatter.formatDuration(3723000));
        assertEquals("4:05", TimeFormatter.formatDuration(245000));
    }

    @Test
    public void contrastColourAndPixels() {
        // Dark green gets white text and bright yellow does not; the int overload gives the same
        // result for black.
        assertEquals(Color.WHITE, ColorUtil.getContrastColor("#1B5E20"));
        assertNotEquals(Color.WHITE, ColorUtil.getContrastColor("#FFEB3B"));
        assertEquals(Color.WHITE, ColorUtil.getContrastColor(Color.BLACK));
        // xhdpi scales by 2, so 4 dp is 8 px.
        assertEquals(8, DimensionUtils.dpToPx(context, 4));
    }
}
