package coldfusion.security;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Stand-in for ColdFusion's ESAPI helper: hands on to commons-text.
 */
public class ESAPIUtils {

    public static String decodeForHTML(String input) {
        return null == input ? null : StringEscapeUtils.unescapeHtml4(input);
    }
}
