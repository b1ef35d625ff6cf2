package coldfusion.server;

import coldfusion.log.Logger;

/**
 * Stand-in for ColdFusion's logging service.
 */
public class LoggingService {

    public Logger getLogger(String name) {
        return new Logger(name);
    }
}
