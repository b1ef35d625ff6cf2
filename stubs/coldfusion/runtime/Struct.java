package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * Stand-in for ColdFusion's struct.
 */
public class Struct extends LinkedHashMap<String, Object> {
}
