package coldfusion.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for ColdFusion's date parsing: the forms that the scheduler writes, and ISO dates.
 */
public class DateUtils {

    private static final String[] PATTERNS = { "M/d/yyyy h:mm:ss a", "M/d/yyyy", "h:mm:ss a",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "EEE MMM d HH:mm:ss zzz yyyy" };

    public static Date parseDateTime(String s) {
        return parseDateTime(s, Locale.getDefault(Locale.Category.DISPLAY));
    }

    public static Date parseDateTime(String s, Locale locale) {
        String text = s.trim();
        for (Locale l : new Locale[] { locale, Locale.US }) {
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, l);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date date = format.parse(text, pos);
                if (null != date && pos.getIndex() == text.length()) {
                    return date;
                }
            }
        }
        throw new IllegalArgumentException(s + " is not a valid date or time");
    }
}
