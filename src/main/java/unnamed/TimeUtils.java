/*
 * Converts durations, dates and counts to and from display strings. formatDuration and
 * formatSeconds render milliseconds or seconds as mm:ss, adding an unpadded hour prefix once the
 * value reaches an hour. parseDuration turns such colon-separated text back into seconds.
 * parseIsoDuration rebuilds an ISO 8601 time string as colon text and hands it to parseDuration.
 * All methods are static and keep no state.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    /**
     * Format time to string.
     * eg: (10000) => "00:10".
     *
     * @param duration Time in milliseconds to be format.
     * @return Formated time in string.
     */
    public static String formatDuration(int duration) {
        String ret = "";

        // Integer division splits the milliseconds; for example 3723000 gives 1 hour, 2 minutes
        // and 3 seconds and the text 1:02:03, while 65000 gives 01:05 with no hour part.
        int hours = duration / 3600000;
        int minutes = (duration % 3600000) / 60000;
        int seconds = ((duration % 3600000) % 60000 / 1000);

        if (hours > 0) ret = hours + ":";
        ret += ((minutes < 10) ? "0" + minutes : "" + minutes)
                + ":" + ((seconds < 10) ? "0" + seconds : "" + seconds);

        return ret;
    }

    /**
     * A simple ways to format seconds.
     *
     * @param duration Duration in seconds.
     * @return String formatted duration.
     */
    public static String formatSeconds(int duration) {
        String ret = "";

        // Same split as formatDuration but working in seconds; for example 3725 becomes 1:02:05.
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = ((duration % 3600) % 60);

        if (hours > 0) ret = hours + ":";
        ret += ((minutes < 10) ? "0" + minutes : "" + minutes)
                + ":" + ((seconds < 10) ? "0" + seconds : "" + seconds);

        return ret;
    }

    /**
     * Format count to string.
     *
     * @param count The count in number.
     * @return Formated count.
     */
    @SuppressWarnings("unused")
    public static String formatCount(long count) {
        // Digits are grouped in threes using the default locale's symbols; for example 1234567
        // prints as 1,234,567 in an English locale.
        DecimalFormat df = new DecimalFormat("#,###,##0");
        return df.format(count);
    }

    public static int parseDuration(String duration) {
        // Two parts are read as minutes and seconds, and three or more as hours, minutes and
        // seconds, with any extra parts ignored; for example "1:02:03" gives 3723 and "04:05"
        // gives 245. Text with no colon, or any non-numeric part, throws.
        String[] arr = duration.split(":");
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        if (arr.length < 3) {
            minutes = Integer.parseInt(arr[0]);
            seconds = Integer.parseInt(arr[1]);
        } else {
            hours = Integer.parseInt(arr[0]);
            minutes = Integer.parseInt(arr[1]);
            seconds = Integer.parseInt(arr[2]);
        }
        return hours * 3600 + minutes * 60 + seconds;
    }
    @SuppressLint("SimpleDateFormat")
    public static final String formatDate(String date) {
        String newDate = "";

        // Null or empty input, or input of four characters or fewer, returns the fixed text below
        // without parsing.
        if (TextUtils.isEmpty(date) || date.length() <= 4) {
            return "Unkown";
        }
        // Only the first ten characters are kept, so any text after the yyyy-mm-dd prefix is
        // dropped before parsing.
        date = date.substring(0, 10);
        SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-mm-dd");
        SimpleDateFormat formatTarget = new SimpleDateFormat("mm-dd-yyyy");

        // A parse failure prints the stack trace and leaves the result as the empty string.
        try {
            Date dateInput = formatInput.parse(date);
            newDate = formatTarget.format(dateInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Converts an ISO 8601 duration such as "PT1H2M3S" into seconds.
     */
    public static int parseIsoDuration(String isoFormatDuration) {
        String hours = "";
        String minutes = "";
        String seconds = "";
        String result = "";

        boolean containsH = isoFormatDuration.contains("H");
        boolean containsM = isoFormatDuration.contains("M");
        boolean containsS = isoFormatDuration.contains("S");

        // Each component that is present is zero-padded to two digits and joined with colons. A
        // missing minute or second part becomes 00, but a missing hour part is left out, so
        // parseDuration takes its two-part branch.
        if (containsH) {
            hours = isoFormatDuration.substring(isoFormatDuration.indexOf("T") + 1,
                    isoFormatDuration.indexOf("H"));
            hours = (hours.length() == 1) ? "0" + hours : hours;
            result = hours + ":";
        }
        if (containsM) {
            // The minute digits start after H when an hour part is present, and right after T
            // otherwise.
            if (containsH) {
                minutes = isoFormatDuration.substring(isoFormatDuration.indexOf("H") + 1,
                        isoFormatDuration.indexOf("M"));
            } else {
                minutes = isoFormatDuration.substring(isoFormatDuration.indexOf("T") + 1,
                        isoFormatDuration.indexOf("M"));
            }
            minutes = (minutes.length() == 1) ? "0" + minutes : minutes;
            result += minutes + ":";
        } else {
            result += "00:";
        }

        if (containsS) {
            // Seconds start after whichever of M, H or T comes last before S; for example PT1H3S
            // takes the text between H and S, building 01:00:03, which gives 3603.
            if (containsH) {
                if (containsM) {
                    seconds = isoFormatDuration.substring(isoFormatDuration.indexOf("M") + 1,
                            isoFormatDuration.indexOf("S"));
                } else {
                    seconds = isoFormatDuration.substring(isoFormatDuration.indexOf("H") + 1,
                            isoFormatDuration.indexOf("S"));
                }
            } else {
                if (containsM) {
                    seconds = isoFormatDuration.substring(isoFormatDuration.indexOf("M") + 1,
                            isoFormatDuration.indexOf("S"));
                } else {
                    seconds = isoFormatDuration.substring(isoFormatDuration.indexOf("T") + 1,
                            isoFormatDuration.indexOf("S"));
                }
            }

            seconds = (seconds.length() == 1) ? "0" + seconds : seconds;
            result += seconds;
        } else {
            result += "00";
        }
        // For example PT1H2M3S becomes 01:02:03 and returns 3723, and PT4M5S becomes 04:05 and
        // returns 245.
        return parseDuration(result);
    }
}
