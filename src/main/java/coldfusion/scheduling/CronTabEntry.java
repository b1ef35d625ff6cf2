package coldfusion.scheduling;

import java.util.Date;

public class CronTabEntry {

    /**
     * Thrown when a start date and a start time cannot be merged into one fire time.
     */
    public static class SchedulingStartDateTimeException extends RuntimeException {

        public SchedulingStartDateTimeException(Date date, Date time) {
            super("The date " + date + " and the time " + time + " could not be merged into a start time");
        }
    }
}
