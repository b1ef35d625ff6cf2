package coldfusion.scheduling.mod;

import java.text.ParseException;
import java.util.Date;

import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Cron trigger that recalculates its next fire time when the stored one
 * already lies in the past, so that a stale fire time kept over a pause
 * does not make all the missed executions fire at once.
 */

public class PauseAwareCronTrigger extends CronTriggerImpl{

    public PauseAwareCronTrigger(String name, String group, String jobName,
			String jobGroup, Date startTime, Date endTime, String cronExpression)
            throws ParseException{
        super(name, group, jobName, jobGroup, startTime, endTime, cronExpression);
	}

    @Override
    public Date getNextFireTime(){
        Date nextFireTime = super.getNextFireTime();
        Date storedFireTime = nextFireTime;
        // Stale only when strictly earlier than now.
        if (nextFireTime != null && nextFireTime.getTime() < System.currentTimeMillis()){
            // calculate the fire time again.
            nextFireTime = super.getFireTimeAfter(null);
            if (null != nextFireTime){
                super.setNextFireTime(nextFireTime);
            }
        }
        // When no future firing exists, the stale stored time is returned instead of null.
        if (null == nextFireTime){
            // fall back to the stored fire time
            nextFireTime = storedFireTime;
        }
        return nextFireTime;
    }

}
