package coldfusion.log;

/**
 * Stand-in for ColdFusion's named logs.
 */
public class CFLogs {

    public static final Logger SCHEDULER_LOG = new Logger("coldfusion.scheduler");

    public static final Logger SERVER_LOG = new Logger("coldfusion.server");

    public static final Logger APPLICATION_LOG = new Logger("coldfusion.application");
}
