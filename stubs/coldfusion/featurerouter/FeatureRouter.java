package coldfusion.featurerouter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for ColdFusion's edition (licence) check. This host is unlicensed: every feature is refused.
 * Only a test's own call (through this package) may allow one; no setting, file or start option can.
 */
public class FeatureRouter {

    private static final FeatureRouter INSTANCE = new FeatureRouter();

    private final Set<String> allowed = ConcurrentHashMap.newKeySet();

    public static FeatureRouter getInstance() {
        return INSTANCE;
    }

    public void allowFeature(String feature, Object context) {
        if (!allowed.contains(feature)) {
            throw new FeatureNotAllowedException(feature);
        }
    }

    void setAllowed(String feature, boolean allow) {
        if (allow) {
            allowed.add(feature);
        } else {
            allowed.remove(feature);
        }
    }

    public static class FeatureNotAllowedException extends RuntimeException {

        public FeatureNotAllowedException(String feature) {
            super("The feature " + feature + " is not available in this edition of ColdFusion");
        }
    }
}
