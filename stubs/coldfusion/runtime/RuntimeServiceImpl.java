package coldfusion.runtime;

import java.io.File;

/**
 * Stand-in for ColdFusion's runtime service: the lib folder is the setting coldfusion.libPath (default lib).
 */
public class RuntimeServiceImpl {

    public String getLibDir() {
        return new File(System.getProperty("coldfusion.libPath", "lib")).getAbsolutePath();
    }

    public boolean isCommandLineCompile() {
        return false;
    }

    public static class FileNotFoundException extends RuntimeException {

        public FileNotFoundException(String message) {
            super(message);
        }
    }
}
