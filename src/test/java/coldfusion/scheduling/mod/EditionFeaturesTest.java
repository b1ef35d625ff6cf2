/*
 * Checks the scheduler features that the edition switch gates, together with a few trigger
 * behaviours. Most tests turn the edition on and build tasks with TestHost.task. They then run the
 * tasks and check the requests the test server records, the lines the handler calls log, or the
 * Quartz trigger the service made, and finally delete the tasks. After each test the edition is
 * refused again and the thread's FusionContext is cleared. A component written once under webRoot
 * serves as the event handler, and inRequest sets the application and admin flag the service sees.
 */
package coldfusion.scheduling.mod;

import static coldfusion.scheduling.mod.TestHost.HOME;
import static coldfusion.scheduling.mod.TestHost.REQUESTS;
import static coldfusion.scheduling.mod.TestHost.awaitLogged;
import static coldfusion.scheduling.mod.TestHost.deleteTask;
import static coldfusion.scheduling.mod.TestHost.request;
import static coldfusion.scheduling.mod.TestHost.service;
import static coldfusion.scheduling.mod.TestHost.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.featurerouter.Edition;
import coldfusion.filter.FusionContext;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.runtime.Array;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.lang.ScheduleTag;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.spi.OperableTrigger;

class EditionFeaturesTest {

    /**
     * Web root under HOME that holds handlers/handler.cfc. It is also the root of the page context
     * that inRequest builds.
     */
    private static Path webRoot;

    @BeforeAll
    static void handler() throws Exception {
        webRoot = Files.createDirectories(HOME.resolve("webroot"));
        Files.createDirectories(webRoot.resolve("handlers"));
        // The component implements cfide.scheduler.ITaskEventHandler with an empty body, so its
        // handler calls return nothing. Tests name it either as handlers.handler or by its file
        // path.
        Files.writeString(webRoot.resolve("handlers/handler.cfc"),
                "component implements=\"cfide.scheduler.ITaskEventHandler\" {}");
    }

    /**
     * Sets this thread's current FusionContext. The application name decides which application
     * owns an application-mode task, and the admin flag set with application cfadmin lets that
     * context list every application's tasks.
     */
    private static void inRequest(String application, boolean admin) {
        FusionContext.setCurrent(new FusionContext(application, admin, new NeoPageContext(webRoot.toFile())));
    }

    @SuppressWarnings("unchecked")
    private static boolean listed(String task) {
        return ((List<ScheduleTagData>) service().listAll()).stream().anyMatch(t -> t.getTask().equals(task));
    }

    @AfterEach
    void reset() {
        Edition.allow(false);
        // Clearing the context keeps an application or admin context from leaking into the next
        // test on this thread.
        FusionContext.setCurrent(null);
    }

    private static Date inDays(int days) {
        // The long constant makes the product a long, so inDays(6) adds 518,400,000 ms to now
        // without int overflow.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    @Test
    void theEditionFeaturesAreRefusedWithoutTheEdition() {
        inRequest("app1", false);
        // Each entry sets one edition feature on a fresh task, so each refusal can come only from
        // that feature. The refusal must name scheduler_new_features.
        List<Consumer<ScheduleTagTO>> features = List.of(to -> to.setChianedtasks("other"),
                to -> to.setEventhandler("handlers.handler"), to -> to.setOnexception("refire"),
                to -> to.setMisfire("FIRENOW"), to -> to.setExclude("12/25/2026"), to -> to.setMode("application"));
        for (Consumer<ScheduleTagTO> feature : features) {
            ScheduleTagTO to = task("edition", "/edition");
            feature.accept(to);
            Exception e = assertThrows(Exception.class, () -> service().updateTask(to));
            assertTrue(e.toString().contains("scheduler_new_features"), e.toString());
        }
        // Without the edition, setting a cluster DSN is refused as well, and the refused updates
        // leave no task named edition behind.
        assertThrows(RuntimeException.class, () -> service().setClusterDsnName("cluster", false));
        assertEquals(null, service().findTask("edition", null, "server"));
    }

    @Test
    void chainedTasksRunWhenTheirTaskCompletes() throws Exception {
        Edition.allow(true);
        // Three chain targets: b1 in the default group, b2 in group G2, and b3, which the chain
        // names with both group and mode. Each is created without a start date, start time or
        // interval of its own.
        String[][] chained = { { "b1", null }, { "b2", "G2" }, { "b3", null } };
        for (String[] c : chained) {
            ScheduleTagTO to = task(c[0], "/chained-" + c[0]);
            to.setGroup(c[1]);
            to.setStartdate(null);
            to.setStarttime(null);
            to.setInterval(null);
            service().updateTask(to);
        }
        assertThrows(ScheduleTag.PauseResumeChainedtaskException.class, () -> service().pauseTask("b1", null, "server"));
        ScheduleTagTO first = task("a", "/chained-a");
        // The chain list is comma separated, with each entry written as name, name:group or
        // name:group:mode. A single run of a must bring a request from all three targets.
        first.setChianedtasks("b1, b2:G2, b3:DEFAULT:server");
        service().updateTask(first);
        service().runCall("a", null, "server");
        for (String[] c : chained) {
            assertNotNull(request("/chained-" + c[0], 10), c[0]);
        }
        deleteTask("a", null, "server");
        deleteTask("b1", null, "server");
        deleteTask("b2", "G2", "server");
        deleteTask("b3", null, "server");
    }

    @Test
    void theEventHandlerRunsATaskWithoutUrlAndHearsItsEvents() throws Exception {
        Edition.allow(true);
        inRequest("app1", false);
        // The same handler is given once by its dotted component name, which matches its place
        // under webRoot, and once by its absolute file path.
        String[] handlers = { "handlers.handler", webRoot.resolve("handlers/handler.cfc").toString() };
        for (int i = 0; i < handlers.length; i++) {
            // The task has no URL, so the handler carries the run, and the log must show its
            // start, execute and end calls for this task.
            ScheduleTagTO to = task("handled" + i, null);
            to.setUrl(null);
            to.setEventhandler(handlers[i]);
            service().updateTask(to);
            service().runCall("handled" + i, null, "server");
            // onTaskStart answers nothing, which does not veto the run
            assertTrue(awaitLogged("ontaskstart [{task=handled" + i, 5));
            assertTrue(awaitLogged("execute [{task=handled" + i, 5));
            assertTrue(awaitLogged("ontaskend [{task=handled" + i, 5));
            deleteTask("handled" + i, null, "server");
        }
    }

    @Test
    void theExceptionPolicyPausesUnschedulesOrCallsTheHandler() throws Exception {
        Edition.allow(true);
        inRequest("app1", false);
        // Each policy gets a task whose URL the test server answers with HTTP 500, so every run
        // fails. The half-second sleep gives the policy time to act before the next task runs.
        for (String policy : new String[] { "pause", "unscheduleall", "invokehandler" }) {
            ScheduleTagTO to = task(policy, "/fail-" + policy);
            to.setOnexception(policy);
            to.setEventhandler("handlers.handler");
            service().updateTask(to);
            service().runCall(policy, null, "server");
            assertNotNull(request("/fail-" + policy, 5));
            Thread.sleep(500);
        }
        // pause leaves the task paused, and unscheduleall leaves its trigger COMPLETE in the
        // scheduler. invokehandler makes the handler's onerror receive the HTTP 500 message.
        assertTrue(service().isTaskPaused("pause", null, "server"));
        Scheduler sched = CronServiceImpl.getSchedulerInstance(false);
        Trigger unscheduled = service().findTask2("unscheduleall", null, "server").getTrigger();
        assertEquals(Trigger.TriggerState.COMPLETE, sched.getTriggerState(unscheduled.getKey()));
        assertTrue(awaitLogged("onerror [{task=invokehandler", 5));
        assertTrue(awaitLogged("exceptionmessage=HTTP 500", 1));
        // the runs have ended, and unscheduleall leaves its run trigger complete: no wait for it to go
        for (String policy : new String[] { "pause", "unscheduleall", "invokehandler" }) {
            service().deleteTask(policy, null, "server");
        }
    }

    @Test
    void aRefireStopsAtTheRetryCount() throws Exception {
        Edition.allow(true);
        ScheduleTagTO to = task("refired", "/fail-refire");
        to.setOnexception("refire");
        // With a retry count of 2, the failing run fires once and refires twice, so the test
        // server must record exactly 3 requests after the two-second wait.
        to.setRetrycount("2");
        service().updateTask(to);
        service().runCall("refired", null, "server");
        Thread.sleep(2000);
        assertEquals(3, REQUESTS.get("/fail-refire").size());
        deleteTask("refired", null, "server");
    }

    @Test
    void eachMisfirePolicySetsItsInstructionAndInvokehandlerCallsOnMisfire() throws Exception {
        Edition.allow(true);
        inRequest("app1", false);
        // Each policy name is matched, by index, against the SimpleTrigger misfire instruction it
        // must set on a task with interval once.
        String[] policies = { "FIRENOW", "NOW_EXISTING", "NOW_REMAINING", "NEXT_REMAINING", "NEXT_EXISTING" };
        int[] instructions = { SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW,
                SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT,
                SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT,
                SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT,
                SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT };
        for (int i = 0; i < policies.length; i++) {
            ScheduleTagTO to = task("misfire" + i, "/misfire");
            to.setInterval("once");
            to.setMisfire(policies[i]);
            service().updateTask(to);
            assertEquals(instructions[i], service().findTask2("misfire" + i, null, "server").getTrigger()
                    .getMisfireInstruction(), policies[i]);
            deleteTask("misfire" + i, null, "server");
        }

        ScheduleTagTO late = task("late", "/late");
        // A start time two minutes before now makes the trigger late as soon as it is scheduled,
        // so invokehandler must bring the handler's onmisfire call.
        late.setStartdate(new Date());
        late.setStarttime(new Date(System.currentTimeMillis() - 120000));
        late.setMisfire("invokehandler");
        late.setEventhandler("handlers.handler");
        service().updateTask(late);
        assertTrue(awaitLogged("onmisfire [{task=late", 10));
        deleteTask("late", null, "server");
    }

    @Test
    void excludedDatesAreSkipped() throws Exception {
        Edition.allow(true);
        // M/d/yyyy is the form the exclude strings use, and the form in which fire times are
        // compared.
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy");
        Array array = new Array();
        array.add(inDays(6));
        // Three exclude forms: a comma list of two dates, a range joined by " to ", and a CFML
        // Array holding one Date. skipped lists the day offsets each form must leave out.
        Object[] excludes = { f.format(inDays(1)) + "," + f.format(inDays(2)),
                f.format(inDays(3)) + " to " + f.format(inDays(5)), array };
        int[][] skipped = { { 1, 2 }, { 3, 4, 5 }, { 6 } };
        Scheduler sched = CronServiceImpl.getSchedulerInstance(false);
        for (int i = 0; i < excludes.length; i++) {
            ScheduleTagTO to = task("excluded" + i, "/excluded");
            to.setInterval("daily");
            to.setStartdate(new Date());
            to.setStarttime(new Date(System.currentTimeMillis() + 3600000));
            to.setExclude(excludes[i]);
            service().updateTask(to);
            // The trigger is read back from the scheduler so that the calendar it names is applied
            // when the next 8 fire times are computed.
            Trigger trigger = sched.getTrigger(service().findTask2("excluded" + i, null, "server").getTrigger().getKey());
            List<Date> fires = TriggerUtils.computeFireTimes((OperableTrigger) trigger,
                    sched.getCalendar(trigger.getCalendarName()), 8);
            for (int day : skipped[i]) {
                String excluded = f.format(inDays(day));
                assertFalse(fires.stream().anyMatch(d -> f.format(d).equals(excluded)), excluded + " in " + fires);
            }
            // The day after the last excluded day must be among the 8 fires, and all 8 must still
            // be found. With days 3 to 5 left out, for example, day 6 is the day checked.
            String after = f.format(inDays(skipped[i][skipped[i].length - 1] + 1));
            assertTrue(fires.stream().anyMatch(d -> f.format(d).equals(after)), after + " not in " + fires);
            assertEquals(8, fires.size());
            deleteTask("excluded" + i, null, "server");
        }
    }

    @Test
    void anApplicationTaskIsHiddenFromAnotherApplicationButNotFromTheAdministrator() throws Exception {
        Edition.allow(true);
        inRequest("app1", false);
        ScheduleTagTO to = task("apptask", "/apptask");
        to.setMode("application");
        service().updateTask(to);
        // In application mode the task takes its app name from the current context, and app1's
        // application listing shows it.
        assertEquals("app1", service().findTask("apptask", null, "application").getAppname());
        assertEquals(1, service().listTasks(null, null, "application").getRowCount());

        inRequest("app2", false);
        // Another application neither lists nor counts the task, while the cfadmin administrator
        // context lists it.
        assertFalse(listed("apptask"));
        assertEquals(0, service().listTasks(null, null, "application").getRowCount());
        inRequest("cfadmin", true);
        assertTrue(listed("apptask"));

        // The delete runs in the context of app1, the application that owns the task.
        inRequest("app1", false);
        deleteTask("apptask", null, "application");
    }

    @Test
    void aWeeklyTaskFiresOnItsStartWeekdayAlsoOnSunday() throws Exception {
        // No edition switch is set here. For each weekday the start date moves forward from today,
        // today included, to the first day of that weekday. The next fire after now must fall on
        // that weekday, and the cron expression is shown if it does not.
        for (int weekday : new int[] { Calendar.SUNDAY, Calendar.WEDNESDAY }) {
            Calendar start = Calendar.getInstance();
            while (start.get(Calendar.DAY_OF_WEEK) != weekday) {
                start.add(Calendar.DATE, 1);
            }
            ScheduleTagTO to = task("weekly" + weekday, "/weekly");
            to.setInterval("weekly");
            to.setStartdate(start.getTime());
            service().updateTask(to);
            CronTrigger trigger = (CronTrigger) service().findTask2("weekly" + weekday, null, "server").getTrigger();
            Calendar next = Calendar.getInstance();
            next.setTime(trigger.getFireTimeAfter(new Date()));
            assertEquals(weekday, next.get(Calendar.DAY_OF_WEEK), trigger.getCronExpression());
            deleteTask("weekly" + weekday, null, "server");
        }
    }

    @Test
    void pauseAwareTriggersRecomputeANextFireTimeInThePast() throws Exception {
        long now = System.currentTimeMillis();
        // Both triggers started ten minutes ago. The simple one repeats every minute without end,
        // and the cron one fires at second 0 of each minute.
        PauseAwareSimpleTrigger simple = new PauseAwareSimpleTrigger("s", "g", "j", "g", new Date(now - 600000), null,
                SimpleTrigger.REPEAT_INDEFINITELY, 60000);
        PauseAwareCronTrigger cron = new PauseAwareCronTrigger("c", "g", "j", "g", new Date(now - 600000), null,
                "0 * * * * ?");
        for (OperableTrigger trigger : new OperableTrigger[] { simple, cron }) {
            // After a next fire time five minutes in the past is set, either trigger must report a
            // next fire time at or after now.
            trigger.setNextFireTime(new Date(now - 300000));
            assertTrue(trigger.getNextFireTime().getTime() >= now, trigger.toString());
        }
    }
}
