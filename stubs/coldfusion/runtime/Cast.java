package coldfusion.runtime;

/**
 * Stand-in for ColdFusion's value casts.
 */
public class Cast {

    public static boolean _boolean(Object o) {
        if (null == o) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = o.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return false;
        }
        return Double.parseDouble(s) != 0;
    }

    public static int _int(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return (int) Double.parseDouble(o.toString().trim());
    }
}
