package coldfusion.tagext.lang;

/**
 * Stand-in for ColdFusion's cfschedule tag: its exceptions.
 */
public class ScheduleTag {

    public static class InvalidStartdateException extends RuntimeException {
        public InvalidStartdateException() {
            super("The start date of the task is missing or invalid");
        }
    }

    public static class InvalidExcludedateException extends RuntimeException {
        public InvalidExcludedateException() {
            super("The exclude dates of the task are invalid");
        }
    }

    public static class ClusterNotEnabledException extends RuntimeException {
        public ClusterNotEnabledException() {
            super("The scheduler cluster is not enabled");
        }
    }

    public static class TaskPausedException extends RuntimeException {
        public TaskPausedException(String task) {
            super("The task " + task + " is paused");
        }
    }

    public static class PauseExpiredTaskException extends RuntimeException {
        public PauseExpiredTaskException(String task) {
            super("The task " + task + " has expired and cannot be paused or resumed");
        }
    }

    public static class PauseResumeChainedtaskException extends RuntimeException {
        public PauseResumeChainedtaskException(String task) {
            super("The task " + task + " is chained and cannot be paused or resumed");
        }
    }

    public static class GroupNotPresentException extends RuntimeException {
        public GroupNotPresentException(String group) {
            super("The group " + group + " does not exist");
        }
    }

    public static class ClusterDBNotSupportedException extends RuntimeException {
        public ClusterDBNotSupportedException(String databases) {
            super("The cluster database is not supported; supported databases: " + databases);
        }
    }

    public static class SchedulingEventhandlerNofileException extends RuntimeException {
        public SchedulingEventhandlerNofileException(String message) {
            super("The event handler component could not be found: " + message);
        }
    }

    public static class SchedulingEventhandlerInterfaceException extends RuntimeException {
        public SchedulingEventhandlerInterfaceException(String component) {
            super("The event handler component " + component + " does not implement cfide.scheduler.ITaskEventHandler");
        }
    }
}
