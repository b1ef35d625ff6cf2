/*
 * Builds the upper-cased job, trigger and group names under which tasks are stored in Quartz, and
 * helps with task start times and timestamped output file names. A group name joins an
 * application, server or mode prefix to the group with a fixed delimiter.
 */
package coldfusion.scheduling.mod;

import coldfusion.filter.FusionContext;
import coldfusion.scheduling.CronTabEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CronUtil {

    public static String getTriggername(String task) {
        return "trigger_" + task.toUpperCase();
    }

    public static String getFullGroupName(String group, String mode) {
        String appName = "";
        // Group name for storage is (appname + delimiter + group), upper-cased
        if ("application".equalsIgnoreCase(mode)) {
            // Outside a request, or on any exception while reading it, getApplicationName yields
            // an empty string, so the prefix is empty.
            appName = getApplicationName();
        } else if ("server".equalsIgnoreCase(mode)) {
            appName = getServerName();
        } else {
            appName = mode;
        }
        String groupname = stringNullCheck(group) ? "DEFAULT" : group;
        // For example, group null with mode "server" gives "SERVERSCHEDULETASK#$%^DEFAULT", and
        // any other mode value is used as the prefix itself.
        return (appName + getTasknameDelimiter() + groupname).toUpperCase();
    }

    public static String getServerName() {
        return "serverscheduletask";
    }

    public static String getJobname(String task) {
        return "job_" + task.toUpperCase();
    }

    public static Date getMergedTime(Date date, Date time){
        // A null time returns the date unchanged, with its own time of day.
        if (time == null){
            return date;
        }
        try{
            // Year, month and day come from date, while the 12-hour hour, AM_PM, minutes, seconds
            // and milliseconds come from time, all in the default time zone.
            Calendar merged = Calendar.getInstance();
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTime(time);
            merged.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
            merged.set(Calendar.DAY_OF_MONTH, dateCal.get(Calendar.DAY_OF_MONTH));
            merged.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
            merged.set(Calendar.HOUR, timeCal.get(Calendar.HOUR));
            merged.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
            merged.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
            merged.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));
            merged.set(Calendar.AM_PM, timeCal.get(Calendar.AM_PM));
            return merged.getTime();
        } catch(IllegalArgumentException e){
            throw new CronTabEntry.SchedulingStartDateTimeException(date, time);
        }
    }
	
    public static String getOverwriteFilename(String filename) {
		if (stringNullCheck(filename)) {
            throw new IllegalArgumentException("Filename can not be empty");
        }
        // Inserts "_" and the current time before the last extension: "a.b.html" becomes
        // "a.b_<stamp>.html". With no dot, "log" becomes "log_<stamp>" through the else branch
        // below.
        final DateFormat format = new SimpleDateFormat(
                "yyyy-dd-M-HH-mm-ss");
        String append = ("_" + format.format(new Date()));
        // split drops trailing empty parts, so "report." gives one part and ends as
        // "report._<stamp>".
        String[] splits = filename.split("\\.");
        int len = splits.length;
        String fname = "";
        for (int x=0; x<len-1; x++) {
            fname += (splits[x]+".");
        }
        if (fname.length() > 0) {
            fname = fname.substring(0,fname.length()-1);
        }
        fname += append;
        if (len > 1) {
            fname += ("."+splits[len-1]);
        } else {
            fname = (filename+fname);
        }
        return fname;
    }

    /**
     * Only null and the empty string count as empty, so whitespace-only strings are treated as
     * present.
     */
    public static boolean stringNullCheck(String string) {
        return null == string || 0 == string.length();
    }

    /**
     * Gets application name.
     * @return the current application name, or an empty string
     */
    public static String getApplicationName() {
        String appname = "";
        try {
            appname = FusionContext.getCurrent().getApplicationName();
        } catch (Exception ex) {
            // ignore
        }
        return appname;
    }

    /**
     * Use this delimiter to avoid conflict with server name or application name and task name.
     * @return the delimiter
     */
    public static String getTasknameDelimiter(){
        return "#$%^";
    }
	
}
