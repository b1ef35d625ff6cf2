package coldfusion.util;

import java.util.Hashtable;

/**
 * Stand-in for ColdFusion's case-insensitive table: String keys are compared without case.
 */
public class CaseInsensitiveHashtable extends Hashtable<Object, Object> {

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    @Override
    public synchronized Object get(Object key) {
        return super.get(fold(key));
    }

    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase() : key;
    }
}
