package coldfusion.server;

import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * Stand-in for ColdFusion's configuration map: keys are case-insensitive, a null value means no entry,
 * and there are no peers to broadcast to.
 */
public class ConfigMap extends TreeMap<String, Object> {

    private static final long serialVersionUID = 1;

    public ConfigMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public Object put(String key, Object value) {
        return null == value ? remove(key) : super.put(key, value);
    }

    public Object put(String key, Object value, boolean broadcast) {
        return put(key, value);
    }

    public Enumeration<Object> elements() {
        return Collections.enumeration(values());
    }
}
