package coldfusion.runtime;

import java.io.File;

/**
 * Stand-in for ColdFusion's page context: holds the web root.
 */
public class NeoPageContext {

    private final File webRoot;

    public NeoPageContext(File webRoot) {
        this.webRoot = webRoot;
    }

    public File getWebRoot() {
        return webRoot;
    }
}
