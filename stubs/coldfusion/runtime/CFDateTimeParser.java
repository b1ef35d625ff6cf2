package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.util.Date;

/**
 * Stand-in for ColdFusion's date/time parser.
 */
public class CFDateTimeParser {

    public static Date parseDateTime(String s) {
        return DateUtils.parseDateTime(s);
    }
}
