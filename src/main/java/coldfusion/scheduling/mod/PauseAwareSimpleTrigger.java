package coldfusion.scheduling.mod;

import java.util.Date;

import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Simple trigger that recalculates its next fire time when the stored one
 * already lies in the past, so that a stale fire time kept over a pause
 * does not make all the missed executions fire at once.
 */

public class PauseAwareSimpleTrigger extends SimpleTriggerImpl {

    public PauseAwareSimpleTrigger(String name, String group, String jobName,
            String jobGroup, Date startTime, Date endTime, int repeatCount,
            long repeatInterval){
        super(name, group, jobName, jobGroup, startTime, endTime, repeatCount, repeatInterval);
    }
	
    @Override
    public Date getNextFireTime(){
        Date nextFireTime = super.getNextFireTime();
        Date storedFireTime = nextFireTime;
        // Stale only when strictly earlier than now.
        if (nextFireTime != null && nextFireTime.getTime() < System.currentTimeMillis()){
            // calculate the fire time again, since the stored
            // fire time is stale and does not represent
            // accurate next fire time.
            nextFireTime = super.getFireTimeAfter(null);
            if (null != nextFireTime){
                super.setNextFireTime(nextFireTime);
            }
        }
        if (null == nextFireTime){
            // Returns the stale stored time rather than null.
            nextFireTime = storedFireTime;
        }
        return nextFireTime;
    }

}
