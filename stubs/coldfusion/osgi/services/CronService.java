package coldfusion.osgi.services;

import coldfusion.osgi.to.ScheduleTagTO;

/**
 * Stand-in for ColdFusion's published scheduler service interface: the members that the bundle's callers use.
 */
public interface CronService {

    ScheduleTagTO findTask(String taskname, String groupname, String mode);

    ScheduleTagTO findTask(String taskname, String group, String mode, String appname);

    void pauseTask(String task, String groupname, String mode) throws ServiceException;

    void stop();
}
