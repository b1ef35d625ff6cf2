package coldfusion.scheduling.mod;

import static coldfusion.scheduling.mod.TestHost.LIB;
import static coldfusion.scheduling.mod.TestHost.deleteTask;
import static coldfusion.scheduling.mod.TestHost.headers;
import static coldfusion.scheduling.mod.TestHost.service;
import static coldfusion.scheduling.mod.TestHost.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.scheduling.SchedulingNoSuchTaskException;
import coldfusion.server.felix.Host;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.ScheduleTag;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

class SchedulerServiceTest {

    @Test
    void startLoadsTheStoredTasksAndStopStoresThem() throws Exception {
        service().updateTask(task("stored", "/stored"));
        TestHost.host.stop();
        assertTrue(CronServiceImpl.getSchedulerInstance(false).isShutdown());
        assertTrue(Files.readString(LIB.resolve("neo-cron.xml")).contains("<string>stored</string>"));

        TestHost.host = new Host();
        ScheduleTagData loaded = service().findTask2("stored", null, "server");
        assertNotNull(loaded);
        assertNotNull(CronServiceImpl.getSchedulerInstance(false).getTrigger(loaded.getTrigger().getKey()));
        deleteTask("stored", null, "server");
    }

    @Test
    void updateTaskSchedulesEachKindOfScheduleAndStoresIt() throws Exception {
        String[][] kinds = { { "60", null }, { "daily", null }, { "monthly", null }, { "once", null },
                { null, "0 15 10 ? * MON-FRI" } };
        Class<?>[] types = { DailyTimeIntervalTrigger.class, CronTrigger.class, CronTrigger.class,
                SimpleTrigger.class, CronTrigger.class };
        for (int i = 0; i < kinds.length; i++) {
            ScheduleTagTO to = task("kind" + i, "/kind");
            to.setInterval(kinds[i][0]);
            to.setCrontime(kinds[i][1]);
            to.setEnddate(new Date(System.currentTimeMillis() + 30 * 86400000L));
            to.setPriority("7");
            to.setPassword("secret");
            service().updateTask(to);
            Trigger trigger = service().findTask2("kind" + i, null, "server").getTrigger();
            assertTrue(types[i].isInstance(trigger), kinds[i][0] + " " + trigger);
            assertEquals(7, trigger.getPriority());
            assertEquals(!"once".equals(kinds[i][0]), null != trigger.getEndTime());
        }
        assertEquals("0 15 10 ? * MON-FRI", ((CronTrigger) service().findTask2("kind4", null, "server").getTrigger())
                .getCronExpression());
        String stored = service().findTask("kind0").getPassword();
        assertNotEquals("secret", stored);
        assertEquals("secret", service().decryptPassword(stored));
        assertTrue(Files.readString(LIB.resolve("neo-cron.xml")).contains("<string>kind4</string>"));
        for (int i = 0; i < kinds.length; i++) {
            deleteTask("kind" + i, null, "server");
        }
    }

    @Test
    void aTaskOfTheSameNameIsReplaced() throws Exception {
        service().updateTask(task("twice", "/first"));
        service().updateTask(task("twice", "/second"));
        QueryTable q = service().listTasks("twice", null, "server");
        assertEquals(1, q.getRowCount());
        assertTrue(((String) q.getField(1, 17)).endsWith("/second"));
        service().deleteTask("twice", null);
    }

    @Test
    void aUrlTaskRunsOnItsScheduleAndKeepsItsLastFireTime() throws Exception {
        ScheduleTagTO to = task("scheduled", "/scheduled");
        to.setInterval("1");
        to.setStartdate(new Date());
        service().updateTask(to);
        assertEquals("CFSCHEDULE", headers("/scheduled").getFirst("User-Agent"));
        assertNotNull(service().listTasks("scheduled", null, "server").getField(1, 19));
        deleteTask("scheduled", null, "server");
    }

    @Test
    void runCallRunsTheTaskNow() throws Exception {
        service().updateTask(task("runnow", "/runnow"));
        service().runCall("runnow", null, "server");
        assertNotNull(headers("/runnow"));
        deleteTask("runnow", null, "server");
    }

    @Test
    void aPausedTaskIsNotRun() throws Exception {
        service().updateTask(task("pausedrun", "/pausedrun"));
        service().pauseTask("pausedrun", null, "server");
        assertThrows(ScheduleTag.TaskPausedException.class, () -> service().runCall("pausedrun", null, "server"));
        deleteTask("pausedrun", null, "server");
    }

    @Test
    void tasksAreFoundAndListed() throws Exception {
        ScheduleTagTO to = task("listed", "/listed");
        to.setGroup("LISTGROUP");
        service().updateTask(to);
        service().updateTask(task("cfprobe___hidden", "/probe"));

        assertNull(service().findTask("listed"));
        assertEquals("listed", service().findTask("listed", "LISTGROUP").getTask());
        assertEquals("listed", service().findTask("listed", "LISTGROUP", "server").getTask());
        assertEquals("listed", service().findTask("listed", "LISTGROUP", "server", "serverscheduletask").getTask());

        QueryTable byGroup = service().listTasks(null, "LISTGROUP", "server");
        assertEquals(1, byGroup.getRowCount());
        assertEquals("listed", byGroup.getField(1, 1));
        assertEquals("Running", byGroup.getField(1, 16));
        assertNotNull(byGroup.getField(1, 19 + 1));
        assertEquals("Infinite", byGroup.getField(1, 21));
        assertEquals(1, service().listTasks("listed,nosuch", "LISTGROUP", "server").getRowCount());

        List<ScheduleTagData> all = service().listAll();
        assertTrue(all.stream().anyMatch(t -> t.getTask().equals("listed")));
        assertFalse(all.stream().anyMatch(t -> t.getTask().startsWith("cfprobe___")));
        assertEquals(1, service().listAllTasksByGroups().get("SERVERSCHEDULETASK#$%^LISTGROUP").size());

        service().deleteTask("listed", "LISTGROUP");
        deleteTask("cfprobe___hidden", null, "server");
    }

    @Test
    void deleteTaskRemovesItAndAnUnknownTaskIsRefused() throws Exception {
        service().updateTask(task("deleted", "/deleted"));
        Trigger trigger = service().findTask2("deleted", null, "server").getTrigger();
        deleteTask("deleted", null, "server");
        assertNull(service().findTask("deleted", null, "server"));
        assertNull(CronServiceImpl.getSchedulerInstance(false).getTrigger(trigger.getKey()));
        assertFalse(Files.readString(LIB.resolve("neo-cron.xml")).contains("<string>deleted</string>"));
        assertThrows(SchedulingNoSuchTaskException.class, () -> service().deleteTask("deleted", null));
        assertThrows(SchedulingNoSuchTaskException.class, () -> service().runCall("nosuch", null, "server"));
    }

    @Test
    void aTaskIsPausedAndResumedButAnExpiredOneIsRefused() throws Exception {
        service().updateTask(task("paused", "/paused"));
        service().pauseTask("paused", null, "server");
        assertTrue(service().isTaskPaused("paused", null, "server"));
        assertEquals("Paused", service().findTask("paused", null, "server").getStatus());
        service().resumeTask("paused", null, "server");
        assertFalse(service().isTaskPaused("paused", null, "server"));
        deleteTask("paused", null, "server");

        ScheduleTagTO expired = task("expired", "/expired");
        expired.setInterval("once");
        expired.setStartdate(new Date(System.currentTimeMillis() - 86400000L));
        service().updateTask(expired);
        assertThrows(ScheduleTag.PauseExpiredTaskException.class, () -> service().pauseTask("expired", null, "server"));
        assertThrows(ScheduleTag.PauseExpiredTaskException.class, () -> service().resumeTask("expired", null, "server"));
        deleteTask("expired", null, "server");
    }

    @Test
    void allTasksOrAGroupArePausedAndResumed() throws Exception {
        ScheduleTagTO to = task("grouped", "/grouped");
        to.setGroup("G9");
        service().updateTask(to);
        service().updateTask(task("ungrouped", "/ungrouped"));
        ScheduleTagTO other = task("othergroup", "/othergroup");
        other.setGroup("G99");
        service().updateTask(other);

        service().pauseAllTasks("G9", "server", true);
        assertTrue(service().isTaskPaused("grouped", "G9", "server"));
        assertFalse(service().isTaskPaused("ungrouped", null, "server"));
        // G9's full name is a part of G99's: that group is left as it is
        assertFalse(service().isTaskPaused("othergroup", "G99", "server"));
        service().pauseTask("othergroup", "G99", "server");
        service().resumeAllTasks("G9", "server", true);
        assertFalse(service().isTaskPaused("grouped", "G9", "server"));
        assertTrue(service().isTaskPaused("othergroup", "G99", "server"));

        service().pauseAllTasks(null, "server", false);
        assertTrue(service().isTaskPaused("grouped", "G9", "server"));
        assertTrue(service().isTaskPaused("ungrouped", null, "server"));
        service().resumeAllTasks(null, "server", false);
        assertFalse(service().isTaskPaused("ungrouped", null, "server"));

        deleteTask("grouped", "G9", "server");
        deleteTask("ungrouped", null, "server");
        deleteTask("othergroup", "G99", "server");
    }

    @Test
    void anUnknownGroupIsRefused() {
        assertThrows(ScheduleTag.GroupNotPresentException.class, () -> service().pauseAllTasks("NOGROUP", "server", true));
        assertThrows(ScheduleTag.GroupNotPresentException.class, () -> service().resumeAllTasks("NOGROUP", "server", true));
    }
}
