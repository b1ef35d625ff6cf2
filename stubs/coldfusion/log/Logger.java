package coldfusion.log;

import java.util.logging.Level;

/**
 * Stand-in for ColdFusion's logger: writes through java.util.logging under the logger's name.
 */
public class Logger {

    private final java.util.logging.Logger log;

    private boolean enabled = true;

    public Logger(String name) {
        this.log = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        write(Level.INFO, message, null);
    }

    public void warn(String message) {
        write(Level.WARNING, message, null);
    }

    public void debug(String message) {
        write(Level.FINE, message, null);
    }

    public void error(String message) {
        write(Level.SEVERE, message, null);
    }

    public void error(Throwable t) {
        write(Level.SEVERE, String.valueOf(t), t);
    }

    public void setLoggingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void write(Level level, String message, Throwable t) {
        if (enabled) {
            log.log(level, message, t);
        }
    }
}
