package coldfusion.scheduling.mod;

import coldfusion.cfc.CFCProxy;
import coldfusion.log.CFLogs;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.HttpTag;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerException;

/**
 * This is the implementation of the <a>CronTask</a> class. This class implements
 * the Job interface of Quartz.
 * 
 */

public class CronTask implements Job {

    /**
     * Order of work: check the publish path, record the last fire time, run the HTTP call or the
     * execute handler, then the end handler and chained tasks. Any failure is turned into a
     * JobExecutionException by handleException.
     */
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        // Get Job Data Map, which contains ScheduleTagData object storing
        // cron task metadata.
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap()
                .get(CronConstants.METADATA);
        CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() + "." + metadata.getTask() + " triggered.");

        // Validate path before execution
        String taskPath = metadata.getPath();
        String taskFile = metadata.getFile();
        // Null when either part is missing. It is only checked for publish tasks.
        String path = (taskPath != null && taskFile != null) ? (taskPath + taskFile) : null;
        if (metadata.isPublish() && !SchedulerValidator.isValidSchedulePath(path)) {
            // Path is not allowed - log, skip execution but keep data intact
            CFLogs.SCHEDULER_LOG.error("Task " + metadata.getGroup() + "." + metadata.getTask() + 
                " suspended due to invalid publish path: " + metadata.getPath() + metadata.getFile() + 
                " (task data preserved - will resume if path validation is fixed)");
            // Returning normally ends this firing without an error. The trigger stays scheduled,
            // so each later firing checks the path again.
            return;
        }
        metadata.setValidPublishPath(true);

        // Update Metadata of the alive task with Time of Last Execution
        if (metadata.isChained()
                || metadata.getInterval() != null
                && metadata.getInterval().equalsIgnoreCase("once")
                || ctx.getPreviousFireTime() == null) {
            // && binds tighter than ||. The last fire time is recorded for chained tasks, for
            // tasks with interval "once", or on the first firing. A failed store is only logged,
            // and execution continues.
            metadata.setLastfire(ctx.getFireTime());

            // persist the last fire time through the cron metadata.
            try {
                ((CronServiceImpl)ServiceFactory.getCronService()).updateAndStore(metadata);
            } catch (Throwable ex) {
                CFLogs.SCHEDULER_LOG.error(ex);
            }
        }

        	PrintWriter out = null;
        try {
            // Logic to execute the cron task.
            HttpTag http = metadata.getHttpTag();
            if (null != http) {
                if (metadata.isPublish()) {
					String filename = metadata.getFile();
					boolean overwrite = metadata.getOverwrite();
					// Without overwrite, a timestamp is added to the name so each run writes a new
					// file.
					if (!overwrite) {
						filename = CronUtil.getOverwriteFilename(filename);
					}
                    File file = new File(metadata.getPath() + "/" + filename);
                    if (!file.exists())
                        file.createNewFile();
                    // the response is in before the file is replaced
                    String content = http.runCall().getFilecontent();
					// Uses the platform default charset. println appends a line separator to the
					// content.
					out = new PrintWriter(new BufferedWriter(
                			new OutputStreamWriter(new FileOutputStream(file))));
                    out.println(content);
                    out.close();
                } else {
                    // For non-publish calls, HTTP errors become exceptions handled by
                    // handleException. The response body is discarded.
                    http.setThrowonerror(true);
                    http.runCall().getFilecontent();
                }

            } else {
                // Without an HTTP tag, the handler's execute method is the task itself.
                invokeHandler(ctx, null, CronConstants.TASKEXECUTE_METHOD);
            }
            // Reached only when the task itself succeeded.
            onCompleteTask(metadata, ctx);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
            throw handleException(ctx, e);
        } finally {
			if (out != null) {
				// Also covers failures between opening and closing. A second close of a
				// PrintWriter has no effect.
				out.close();
			}
		}
    }

    private void onCompleteTask(ScheduleTagData metadata,
            JobExecutionContext ctx) {
        try {
            // An end-handler failure is only logged, and chaining still runs.
            invokeHandler(ctx, null, CronConstants.TASKEND_METHOD);
        } catch (Throwable e) {
            CFLogs.SCHEDULER_LOG.error(e);
        }
        String tasks = metadata.getChianedtasks();
        if (CronUtil.stringNullCheck(tasks)) {
            // no chained tasks.
            return;
        }
        // Comma-separated entries of the form name[:group[:mode]]. Group defaults to DEFAULT and
        // mode to server. Example: "a, b:reports:application" gives a in DEFAULT/server and b in
        // reports/application. Mode is taken only when there are exactly three parts.
        for (String task : tasks.split(",")) {
            String[] split = task.split(":");
            String taskname = split[0].trim();
            String group = "";
            String mode = "";
            if (split.length >= 2)
                group = split[1].trim();
            else
                group = "DEFAULT";
            if (split.length == 3)
                mode = split[2].trim();
            else
                mode = "server";
            try {
                ScheduleTagTO chainedtaskdata = null;
                // Server tasks are looked up without an application name. Other modes use this
                // task's application name.
                if (mode.equals("server"))
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode);
                else
                    chainedtaskdata = ServiceFactory.getCronService().findTask(taskname, group, mode, metadata.getAppname());
                // If the chained task is not found, the resulting NullPointerException is caught
                // below and logged as "could not be chained". Each entry is handled independently.
                CronServiceImpl.getSchedulerInstance(chainedtaskdata.isClustered()).triggerJob(
                        JobKey.jobKey(CronUtil.getJobname(taskname),
                        CronUtil.getFullGroupName(chainedtaskdata.getGroup(), chainedtaskdata.getMode())));
            } catch (SchedulerException ex) {
                CFLogs.SCHEDULER_LOG.error(ex);
            } catch (Throwable ex) {
                CFLogs.SCHEDULER_LOG.error(new Exception("Task " + taskname + " could not be chained"));
            }
        }
    }


    /**
     * Handling exception is the part of Task Execution.
     * The action is given by the onexception attribute of the cron
     * task. If it is "refire" then the task will be refired until the
     * refire count reaches the retrycount of the task.
     * @param ctx
     * @param e
     * @return the exception to hand back to Quartz
     */

    private JobExecutionException handleException(JobExecutionContext ctx,
            Throwable e) {
        // Wraps the cause. With none of the flags below set, Quartz just records the failure.
        JobExecutionException jee = new JobExecutionException(e);
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap()
                .get(CronConstants.METADATA);
        String onexception = metadata.getOnexception();
        if (CronConstants.RE_FIRE.equalsIgnoreCase(onexception)) {
            int retrycount = ctx.getRefireCount();
            // retrycount must parse as an int. Example: with "3", refire counts 0, 1 and 2 request
            // an immediate refire and count 3 stops, so there are up to 4 runs.
            if (retrycount != Integer.parseInt(metadata.getRetrycount())) {
                jee.setRefireImmediately(true);
            }
        } else if (CronConstants.UNSCHEDULE_ALL.equalsIgnoreCase(onexception)) {
            jee.setUnscheduleAllTriggers(true);
        } else if (CronConstants.PAUSE.equalsIgnoreCase(onexception)) {
            // Pause failures are only logged, and the exception is still returned.
            pauseTask(ctx);
        } else if (CronConstants.INVOKEHANDLER.equalsIgnoreCase(onexception)) {
            try {
                invokeHandler(ctx, e, CronConstants.TASKERROR_METHOD);
            } catch (Throwable e1) {
                CFLogs.SCHEDULER_LOG.error(e1);
            }
        }
        return jee;
    }
	
    /**
     * Invokes particular method provided on given cfc and with given parameters.
     * 
     * @param cfclistener
     * @param struct
     * @param method
     * @param ctx
     * @return result
     * @throws Throwable
     */
    private Object invokeMethod(String cfclistener, Struct struct,
            String method, JobExecutionContext ctx) throws Throwable {
        if (CronUtil.stringNullCheck(cfclistener)) {
            // Dont invoke CFC if called for unavailable eventhandler.
            return null;
        }
        Object result = null;
        // Unlike CronListener, failures from invoke propagate to the caller.
        CFCProxy proxy = getCFCProxy(cfclistener, ctx);
        if (null != proxy) {
            proxy.setSchedulerEvent(true);
            result = proxy.invoke(method, new Object[]{struct});
        }
        return result;
    }

    private CFCProxy getCFCProxy(String cfclistener, JobExecutionContext ctx){
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(
                CronConstants.METADATA);
        // The cached proxy is returned only if building a fresh proxy below fails.
        CFCProxy proxy = metadata.getCfcProxy();

        try {
            // Create fresh CFC proxy for the event.
            proxy = new CFCProxy(cfclistener, false);
        } catch (Throwable ex) {
             CFLogs.SCHEDULER_LOG.error(ex);
        }
        return proxy;
    }

    /**
     * Invoke the right event of the task which the developer can use the handle events.
     * @param ctx
     * @param e
     * @param methodname
     * @throws Throwable
     */
    private void invokeHandler(JobExecutionContext ctx, Throwable e,
            String methodname) throws Throwable {
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(
                CronConstants.METADATA);
        String cfclistener = metadata.getEventhandler();
        Struct struct = new Struct();
        struct.put(CronConstants.TASK, metadata.getTask());
        struct.put(CronConstants.GROUP, metadata.getGroupName());
        struct.put(CronConstants.MODE, metadata.getMode());
        struct.put(CronConstants.FIRE_INSTANCE_ID, ctx.getFireInstanceId());
        // Only the error event carries the exception message.
        if (null != e) // for exception
        {
            struct.put("exceptionmessage", e.getLocalizedMessage());
        }
        invokeMethod(cfclistener, struct, methodname, ctx);
    }

    /**
     * Pauses the task through the cron service.
     * 
     * @param ctx
     */
    private void pauseTask(JobExecutionContext ctx) {
        try {
            ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(CronConstants.METADATA);
            ServiceFactory.getCronService().pauseTask(metadata.getTask(),
                    metadata.getGroup(), metadata.getMode());
        } catch (Exception ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
        }
    }

}
