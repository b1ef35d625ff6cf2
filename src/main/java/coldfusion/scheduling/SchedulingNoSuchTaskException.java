/*
 * Reports, as a service exception, that no scheduled task exists under the given name.
 */
package coldfusion.scheduling;

import coldfusion.osgi.services.ServiceException;

public class SchedulingNoSuchTaskException extends ServiceException {

    public SchedulingNoSuchTaskException(String task) {
        super("The task " + task + " does not exist");
    }
}
