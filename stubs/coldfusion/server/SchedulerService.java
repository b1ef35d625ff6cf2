package coldfusion.server;

/**
 * Stand-in for ColdFusion's scheduler service type; only a field's type here.
 */
public interface SchedulerService {
}
