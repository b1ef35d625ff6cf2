package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for ColdFusion's resource bundles: the RB bundle beside the class's package.
 */
public class RB {

    public static String getString(Class<?> cls, String key, Object... args) {
        String pattern = ResourceBundle.getBundle(cls.getPackage().getName() + ".RB").getString(key);
        return MessageFormat.format(pattern, args);
    }
}
