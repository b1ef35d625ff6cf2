package coldfusion.runtime;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for ColdFusion's component resolver: a dotted path a.b.handler is web root/a/b/handler.cfc.
 */
public class TemplateProxyFactory {

    public static File getResolvedFile(String component, NeoPageContext pageContext) throws FileNotFoundException {
        File file = new File(pageContext.getWebRoot(), component.replace('.', File.separatorChar) + ".cfc");
        if (!file.isFile()) {
            throw new FileNotFoundException("Component " + component + " not found: " + file);
        }
        return file;
    }
}
