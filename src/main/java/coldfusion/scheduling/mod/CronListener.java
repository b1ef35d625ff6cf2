package coldfusion.scheduling.mod;

import coldfusion.cfc.CFCProxy;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.xml.rpc.CFCServlet;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

/**
 * CronListener provides an out of the box support for handling misfired jobs.
 * The misfired jobs are identified by cron metadata stored
 * in jobdatamap of the trigger. This metadata is used to determine whether
 * a handler is invoked on the misfire event of the trigger. The handler is
 * invoked by passing the details of the task.
 *
 */
public class CronListener implements JobListener, TriggerListener {

    private String name = "";

    public CronListener(String name) {
        this.name = name;
    }

    /**
     * Returns a unique name for this CronListener.
     */
    @Override
    public String getName() {
        // Quartz identifies listeners by this name, so registering and removing must both use the
        // suffixed value.
        return (name + "_listener");
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {

    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {

    }

    public void triggerComplete(Trigger trigger,
            JobExecutionContext context,
            int instructionCode) {

    }

    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {

    }

    /**
     * This method is entry point in our listener implementation to handle the
     * Misfired events.
     */
    @Override
    public void triggerMisfired(Trigger trig) {
        // Get Job Data Map, which contains ScheduleTagData object storing
        // cron task metadata.
        ScheduleTagData metadata = (ScheduleTagData) trig.getJobDataMap().get(
                CronConstants.METADATA);
        // Triggers without task metadata are ignored.
        if (null == metadata) {
            return;
        }
        // One-shot flag: a single misfire is skipped and the flag is reset, so the next misfire is
        // handled normally.
        if (metadata.shouldNotMisfire){
            metadata.shouldNotMisfire = false;
            return;
        }
        CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() + "." + metadata.getTask() + " misfired.");

        // Get Misfired task Data
        String cfclistener = metadata.getEventhandler();
        Struct struct = new Struct();
        struct.put(CronConstants.TASK, metadata.getTask());
        struct.put(CronConstants.GROUP, metadata.getGroup());
        struct.put(CronConstants.MODE, metadata.getMode());
        // Null when the trigger has never fired.
        struct.put("lastfiretime", trig.getPreviousFireTime());

        // Define what to do on misfire
        String misfire = metadata.getMisfire();

        // Invoke handler on Misfire, passing struct as parameter.
        if (CronConstants.INVOKEHANDLER.equalsIgnoreCase(misfire)) {
            // No execution context exists for a misfire, so null is passed and the proxy is built
            // from the handler name alone.
            invokeMethod(cfclistener, struct,
                    CronConstants.TASKMISFIRE_METHOD, null);
        }
    }


    /**
     * Invokes the task start handler; the execution is vetoed when the
     * handler returns false.
     */
    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext ctx) {
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(CronConstants.METADATA);
        String cfclistener = metadata.getEventhandler();
        Struct struct = getInitialStruct(ctx);
        // Quartz vetoes when this returns true. A null result (no handler, handler failed, or
        // nothing returned) lets the job run. Otherwise the job runs only when the handler result
        // casts to true.
        Object o = invokeMethod(cfclistener, struct,
                CronConstants.TASKSTART_METHOD, ctx);
        if (null == o){
            return false;
        }
        return !Cast._boolean(o);
    }
	
    
    /**
     * Returns the initial struct with metadata of the task being executed
     * 
     * @param ctx
     * @return struct
     */
    private Struct getInitialStruct(JobExecutionContext ctx) {
        ScheduleTagData metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(
                CronConstants.METADATA);
        Struct struct = new Struct();
        struct.put(CronConstants.TASK, metadata.getTask());
        // Uses getGroupName, whereas the misfire struct uses getGroup.
        struct.put(CronConstants.GROUP, metadata.getGroupName());
        struct.put(CronConstants.MODE, metadata.getMode());
        struct.put(CronConstants.FIRE_INSTANCE_ID, ctx.getFireInstanceId());
        return struct;
    }

    /**
     * Invokes particular method provided on given cfc and with given parameters.
     * 
     * @param cfclistener
     * @param struct
     * @param method
     * @param ctx
     * @return result
     */
    private Object invokeMethod(String cfclistener, Struct struct,
            String method, JobExecutionContext ctx) {
        // Null or empty handler name: returns null, which callers treat as "no handler".
        if (CronUtil.stringNullCheck(cfclistener)) {
            // Dont invoke CFC if called for unavailable eventhandler.
            return null;
        }
        Object result = null;
        try {
            CFCProxy proxy = getCFCProxy(cfclistener, ctx);
            if (null != proxy) {
                proxy.setSchedulerEvent(true);
                result = proxy.invoke(method, new Object[]{struct});
            }
        } catch (Throwable ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
        }
        return result;
    }

    /**
     * Return the CFCProxy for use in event handlers.
     * @param cfclistener
     * @param ctx
     * @return proxy
     */
    private CFCProxy getCFCProxy(String cfclistener, JobExecutionContext ctx){
        CFCProxy proxy = null;
        try {
            ScheduleTagData metadata = null;
            if (null != ctx) {
                metadata = (ScheduleTagData) ctx.getMergedJobDataMap().get(
                        CronConstants.METADATA);
                proxy = metadata.getCfcProxy();
            }
            // Create fresh CFC proxy for Schedule Event.
            proxy = new CFCProxy(cfclistener, false);
        } catch (Throwable ex) {
            // Construction failed while CFCServlet is not yet available. Poll at 1 s intervals up
            // to 5 times (about 5 s at most), then try once more even if it is still missing. A
            // second failure is logged and null is returned.
            if (CFCServlet.getCFCServlet() == null){
                int retrycount = 0;
                try{
                    while (CFCServlet.getCFCServlet() == null && retrycount < 5){
                        Thread.sleep(1000);
                        ++retrycount;
                    }
                    // Sleep a little to give time to CFCServlet class to be initialized.
                    proxy = new CFCProxy(cfclistener, false);
                } catch (Throwable ie){
                    CFLogs.SCHEDULER_LOG.error(ie);
                }
            } else {
                CFLogs.SCHEDULER_LOG.error(ex);
            }
        }
        // Null when no proxy could be built.
        return proxy;
    }

    @Override
    public void jobWasExecuted(JobExecutionContext ctx,
            JobExecutionException jobException) {

    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context,
            org.quartz.Trigger.CompletedExecutionInstruction triggerInstructionCode) {
    }

}
