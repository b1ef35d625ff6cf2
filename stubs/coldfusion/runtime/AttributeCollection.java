package coldfusion.runtime;

import java.util.HashMap;

/**
 * Stand-in for ColdFusion's attribute collection: a map of metadata.
 */
public class AttributeCollection extends HashMap<String, Object> {
}
