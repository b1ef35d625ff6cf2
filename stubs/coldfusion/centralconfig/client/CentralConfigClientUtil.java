package coldfusion.centralconfig.client;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for ColdFusion's central configuration client: no central config server is connected.
 */
public class CentralConfigClientUtil {

    public static File pullFromCCSFile(String name) {
        return null;
    }

    public static void pushToCCS(String name, Properties props, String key, String oldValue, String newValue) {
    }
}
