package coldfusion.runtime;

import java.util.ArrayList;

/**
 * Stand-in for ColdFusion's array.
 */
public class Array extends ArrayList<Object> {
}
