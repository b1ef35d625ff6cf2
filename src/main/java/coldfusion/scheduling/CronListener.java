/*
 * Passes Quartz job and trigger events to a task's event handler component, which is named in the
 * ScheduleTagData stored under the metadata key. Only two callbacks act. vetoJobExecution calls
 * the handler's ontaskstart before a run and lets a false answer cancel it. triggerMisfired logs
 * the misfire and calls onmisfire when the misfire setting is invokehandler. Both build a Struct
 * of task details and go through invokeMethod, which turns every failure into a null result.
 */
package coldfusion.scheduling;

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

public class CronListener implements JobListener, TriggerListener {
  private String name = "";
  public CronListener(String name) {
    this.name = name;
  }

  public String getName() {
    // Quartz identifies registered listeners by this name.
    return name + "_listener";
  }

  public void jobExecutionVetoed(JobExecutionContext context) {
  }

  public void jobToBeExecuted(JobExecutionContext ctx) {
  }

  public void triggerComplete(Trigger trigger, JobExecutionContext context,
      int instructionCode) {
  }

  public void triggerFired(Trigger trigger, JobExecutionContext context) {
  }

  public void triggerMisfired(Trigger trig) {
    ScheduleTagData metadata = (ScheduleTagData)trig.getJobDataMap().get(
        CronConstants.METADATA);
    if (null == metadata)
      return;
    // This flag suppresses one misfire: when it is set, it is cleared and this misfire is skipped
    // silently, so the next misfire is reported as usual.
    if (metadata.shouldNotMisfire) {
      metadata.shouldNotMisfire = false;
      return;
    }
    CFLogs.SCHEDULER_LOG.info("Task " + metadata.getGroup() + "." + metadata.getTask() + " misfired.");
    String cfclistener = metadata.getEventhandler();
    Struct struct = new Struct();
    struct.put("task", metadata.getTask());
    struct.put("group", metadata.getGroup());
    struct.put("mode", metadata.getMode());
    struct.put("lastfiretime", trig.getPreviousFireTime());
    String misfire = metadata.getMisfire();

    if (CronConstants.INVOKEHANDLER.equalsIgnoreCase(misfire))
      invokeMethod(cfclistener, struct, CronConstants.TASKMISFIRE_METHOD, null
          );
  }

  /**
   * Returning true cancels the run. A null answer (no handler, a failed call or a null return)
   * lets the job run. Otherwise a handler returning false makes result false, and this method
   * returns true, which vetoes the job.
   */
  public boolean vetoJobExecution(Trigger trigger,
                                  JobExecutionContext ctx) {

    ScheduleTagData metadata = (ScheduleTagData)ctx.getMergedJobDataMap().get(CronConstants.METADATA);
    String cfclistener = metadata.getEventhandler();
    Struct struct = getInitialStruct(ctx);
    Object o = invokeMethod(cfclistener, struct, CronConstants.TASKSTART_METHOD, ctx);
    if (null == o)
      return false;
    boolean result = Cast._boolean(null == o ? Boolean.FALSE : o);
    return result ? false : true;
  }

  private Struct getInitialStruct(JobExecutionContext ctx) {
    ScheduleTagData metadata = (ScheduleTagData)ctx.getMergedJobDataMap().get(CronConstants.METADATA);
    Struct struct = new Struct();
    struct.put("task", metadata.getTask());
    struct.put("group", metadata.getGroupName());
    struct.put("mode", metadata.getMode());
    struct.put("fireinstanceid", ctx.getFireInstanceId());
    return struct;
  }

  /**
   * Yields null when the handler name fails CronUtil.stringNullCheck, when no proxy can be built,
   * or when anything throws; a throw is logged instead of propagated.
   */
  private Object invokeMethod(String cfclistener, Struct struct, String method, JobExecutionContext ctx) {
    if (CronUtil.stringNullCheck(cfclistener))
      return null;

    Object result = null;
    try {
      CFCProxy proxy = getCFCProxy(cfclistener, ctx);
      if (null != proxy) {
        proxy.setSchedulerEvent(true);
        result = proxy.invoke(method, new Object[] {
            struct
        });
      }
    }
    catch (Throwable ex){
      CFLogs.SCHEDULER_LOG.error(ex);
    }
    return result;
  }

  private CFCProxy getCFCProxy(String cfclistener, JobExecutionContext ctx) {
    CFCProxy proxy = null;
    try {
      ScheduleTagData metadata = null;
      if (null != ctx) {
        metadata = (ScheduleTagData)ctx.getMergedJobDataMap().get(
          CronConstants.METADATA);

        proxy = metadata.getCfcProxy();
      }
      proxy = new CFCProxy(cfclistener, false);
    } catch (Throwable ex) {
      // The CFC servlet may not be up yet; wait a few seconds for it before retrying
      if (null == CFCServlet.getCFCServlet()) {
        // Polls once a second, at most five times, then retries construction whether or not the
        // servlet appeared. For example, if it registers after three seconds, the loop ends with
        // retrycount 3.
        int retrycount = 0;
        try {
          while (null == CFCServlet.getCFCServlet() && retrycount < 5) {
            Thread.sleep(1000);
            retrycount++;
          }
          proxy = new CFCProxy(cfclistener, false);
        }
        catch (Throwable ie) {
          CFLogs.SCHEDULER_LOG.error(ie);
        }
      } else
        CFLogs.SCHEDULER_LOG.error(ex);
    }
    // Null when both attempts fail, or when the first fails while the servlet is already up.
    return proxy;
  }

  public void jobWasExecuted(JobExecutionContext ctx,
                             JobExecutionException exc) {
  }

  @Override
  public void triggerComplete(Trigger trigger, JobExecutionContext context,
      Trigger.CompletedExecutionInstruction instruction) {
  }
}
