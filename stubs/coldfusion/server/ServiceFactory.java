package coldfusion.server;

import coldfusion.osgi.services.CronService;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.sql.DataSourceFactory;

/**
 * Stand-in for ColdFusion's service registry. The cron service is the one that FelixUtil.startBundle registered.
 */
public class ServiceFactory {

    private static final RuntimeServiceImpl RUNTIME = new RuntimeServiceImpl();

    private static final LoggingService LOGGING = new LoggingService();

    private static final SecurityService SECURITY = new SecurityService();

    private static volatile CronService cronService;

    public static CronService getCronService() {
        return cronService;
    }

    public static void setCronService(CronService service) {
        cronService = service;
    }

    public static RuntimeServiceImpl getRuntimeService() {
        return RUNTIME;
    }

    public static LoggingService getLoggingService() {
        return LOGGING;
    }

    public static SecurityService getSecurityService() {
        return SECURITY;
    }

    public static DataSourceFactory getDataSourceService() {
        return DataSourceFactory.getInstance();
    }
}
