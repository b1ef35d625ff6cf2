/*
 * Covers the bulk and import paths of the service: updateTasks for a list of tasks,
 * updateTasksForArchive with the seed the passwords were encrypted under, the two
 * updateTaskForMigration forms, the administrator check these imports make, and deleteTasks. The
 * administrator flag comes from the thread's FusionContext. reset clears that context after each
 * test, along with the edition switch.
 */
package coldfusion.scheduling.mod;

import static coldfusion.scheduling.mod.TestHost.BASIC;
import static coldfusion.scheduling.mod.TestHost.LIB;
import static coldfusion.scheduling.mod.TestHost.deleteTask;
import static coldfusion.scheduling.mod.TestHost.headers;
import static coldfusion.scheduling.mod.TestHost.service;
import static coldfusion.scheduling.mod.TestHost.task;
import static coldfusion.scheduling.mod.TestHost.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.featurerouter.Edition;
import coldfusion.filter.FusionContext;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.util.PasswordUtils;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.SimpleTrigger;

class ImportTest {

    private static final Date TOMORROW = new Date(System.currentTimeMillis() + 86400000L);

    private static void asAdministrator(boolean admin) {
        // Sets a context for application cfadmin with the given admin flag and no page context;
        // the archive and migration imports check this flag.
        FusionContext.setCurrent(new FusionContext("cfadmin", admin, null));
    }

    @AfterEach
    void reset() {
        FusionContext.setCurrent(null);
        Edition.allow(false);
    }

    @Test
    void updateTasksCreatesTheGivenTasks() throws Exception {
        ScheduleTagTO second = task("imported2", "/imported2");
        second.setGroup("IMPORTS");
        service().updateTasks(List.of(task("imported1", "/imported1"), second));
        // Both tasks get a trigger, and the in-memory scheduler holds the grouped one under group
        // IMPORTS. The store file neo-cron.xml under LIB names the second task.
        assertNotNull(service().findTask2("imported1", null, "server").getTrigger());
        assertNotNull(CronServiceImpl.getSchedulerInstance(false)
                .getTrigger(service().findTask2("imported2", "IMPORTS", "server").getTrigger().getKey()));
        assertTrue(Files.readString(LIB.resolve("neo-cron.xml")).contains("<string>imported2</string>"));
        deleteTask("imported1", null, "server");
        deleteTask("imported2", "IMPORTS", "server");
    }

    @Test
    void anImportedTaskKeepsItsMisfirePolicy() throws Exception {
        // The edition is turned on because the misfire policy is an edition feature. The import
        // must keep both the policy name and its Quartz instruction.
        Edition.allow(true);
        ScheduleTagTO to = task("misfirekept", "/misfirekept");
        to.setInterval("once");
        to.setMisfire("NOW_EXISTING");
        service().updateTasks(List.of(to));
        ScheduleTagData kept = service().findTask2("misfirekept", null, "server");
        assertEquals("NOW_EXISTING", kept.getMisfire());
        assertEquals(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT,
                kept.getTrigger().getMisfireInstruction());
        deleteTask("misfirekept", null, "server");
    }

    @Test
    void anArchiveImportReEncryptsThePasswordsFromTheArchiveSeed() throws Exception {
        asAdministrator(true);
        ScheduleTagTO to = task("archived", "/auth-archived");
        to.setUsername("user");
        // The password is encrypted under the archive seed. The import, given that same seed,
        // still lets the run send the expected BASIC header.
        to.setPassword(PasswordUtils.encryptPassword("secret", "archive seed"));
        service().updateTasksForArchive(List.of(to), "archive seed", null, 2023, 0);
        service().runCall("archived", null, "server");
        assertEquals(BASIC, headers("/auth-archived").getFirst("Authorization"));
        deleteTask("archived", null, "server");
    }

    @Test
    void bothMigrationFormsCreateTasksThatStillAuthenticate() throws Exception {
        asAdministrator(true);
        Edition.allow(true);
        String password = PasswordUtils.encryptPassword("secret", "old seed");
        // In the shorter migration form, the task comes out with misfire policy NEXT_REMAINING.
        // Its password, encrypted under the old seed, still authenticates.
        service().updateTaskForMigration("migrated1", "update", url("/auth-migrated1"), null, null, TOMORROW, null,
                new Date(), null, "3600", false, null, password, "user", null, null, null, false, null, null, false,
                false, "old seed", null, 2021, 0);
        assertEquals("NEXT_REMAINING", service().findTask("migrated1", null, "server").getMisfire());
        service().runCall("migrated1", null, "server");
        assertEquals(BASIC, headers("/auth-migrated1").getFirst("Authorization"));

        // The longer form also takes the group DEFAULT and the mode server, with the same old seed
        // for the password.
        service().updateTaskForMigration("migrated2", "DEFAULT", "server", "update", url("/auth-migrated2"), null,
                null, TOMORROW, null, new Date(), null, "3600", false, null, password, "user", null, null, null, false,
                null, null, false, false, null, "old seed", null, 2021, 0, "false", "", null, "", "");
        service().runCall("migrated2", null, "server");
        assertEquals(BASIC, headers("/auth-migrated2").getFirst("Authorization"));
        deleteTask("migrated1", null, "server");
        deleteTask("migrated2", null, "server");
    }

    @Test
    void aNonAdministratorImportIsRefused() {
        asAdministrator(false);
        ScheduleTagTO to = task("notadmin", "/notadmin");
        // In a non-administrator context both import paths throw SecurityException, and no task is
        // stored.
        assertThrows(SecurityException.class,
                () -> service().updateTasksForArchive(List.of(to), "archive seed", null, 2023, 0));
        assertThrows(SecurityException.class, () -> service().updateTaskForMigration("notadmin", "update",
                url("/notadmin"), null, null, TOMORROW, null, new Date(), null, "3600", false, null, null, null, null,
                null, null, false, null, null, false, false, "old seed", null, 2021, 0));
        assertNull(service().findTask("notadmin", null, "server"));
    }

    @Test
    void deleteTasksDeletesEveryTask() throws Exception {
        service().updateTask(task("all1", "/all1"));
        service().updateTask(task("all2", "/all2"));
        // deleteTasks empties the task list, every job group of the in-memory scheduler, and the
        // task entries in neo-cron.xml.
        service().deleteTasks();
        assertTrue(service().listAll().isEmpty());
        assertTrue(CronServiceImpl.getSchedulerInstance(false).getJobGroupNames().isEmpty());
        assertFalse(Files.readString(LIB.resolve("neo-cron.xml")).contains("<string>all1</string>"));
    }
}
