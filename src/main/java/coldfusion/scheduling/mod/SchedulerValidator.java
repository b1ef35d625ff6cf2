package coldfusion.scheduling.mod;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

public class SchedulerValidator {
    private static final String RB_UNAUTHORIZED_PATH = "scheduler.unauthorized.path";
    private static final String RB_SECURITY_VIOLATION = "scheduler.security.violation";
    private static final String RB_PATH_VALIDATED = "scheduler.path.validated";
    
    /**
     * Shared path filter used to check schedule paths.
     */
    private static final CfSchedulerPathFilter PATH_VALIDATOR = new CfSchedulerPathFilter();
    
    /**
     * Validates if the given schedule path is allowed for scheduler operations.
     * This method uses the scheduler path filter and logs unauthorized attempts.
     * 
     * @param schedulePath The path to validate for scheduling
     * @return true if path is authorized, false otherwise
     */
    public static boolean isValidSchedulePath(String schedulePath) {
        boolean isValid = PATH_VALIDATOR.validatePath(schedulePath, true);
        if (!isValid) {
            String message = RB.getString(SchedulerValidator.class, RB_UNAUTHORIZED_PATH, new Object[]{schedulePath});
            CFLogs.SERVER_LOG.warn(message);
        }
        return isValid;
    }
    
    /**
     * Validates the task's schedule path.
     * Throws IllegalPublishPathException if the path is unauthorized.
     * 
     * @param taskName The name of the task being validated
     * @param schedulePath The path to validate
     * @throws IllegalPublishPathException if the path is not authorized
     */
    public static void validateTaskPath(String taskName, String schedulePath) throws IllegalPublishPathException {
        // A rejected path is logged twice: once as a warning inside isValidSchedulePath, then
        // again as an error below.
        if (!isValidSchedulePath(schedulePath)) {
            // The third message argument is the literal setting name "schedulerexecutionpaths",
            // not a value read from that setting.
            String message = RB.getString(SchedulerValidator.class, 
                    RB_SECURITY_VIOLATION, 
                    new Object[]{taskName, schedulePath, "schedulerexecutionpaths"});
            CFLogs.SERVER_LOG.error(message);
            // IllegalPublishPathException extends SecurityException, so it is unchecked and
            // callers are not forced to catch it despite the throws clause.
            throw new IllegalPublishPathException(message);
        }
        // This is reached only when the path was accepted, so every accepted path gets one debug
        // entry.
        CFLogs.SERVER_LOG.debug(RB.getString(SchedulerValidator.class, RB_PATH_VALIDATED, new Object[]{schedulePath}));
    }
    
    /**
     * Exception thrown when a task's schedule path is not authorized.
     */
    public static class IllegalPublishPathException extends SecurityException {
        public IllegalPublishPathException(String message) {
            super(message);
        }
    }
}
