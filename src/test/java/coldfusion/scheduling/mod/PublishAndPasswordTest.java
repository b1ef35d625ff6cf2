/*
 * Checks how a task's request is made and what it leaves behind. That covers credentials, user
 * agent, proxy and timeout on the request, a failed status, publishing the response into files the
 * path filter allows, the log flag, the running list, and how stored passwords follow the seed.
 * Tasks come from TestHost.task and point at the test HTTP server, and the tests read the headers
 * and URIs it records. ALLOWED is a directory the path filter accepts, and HOME is one it refuses.
 */
package coldfusion.scheduling.mod;

import static coldfusion.scheduling.mod.TestHost.ALLOWED;
import static coldfusion.scheduling.mod.TestHost.BASIC;
import static coldfusion.scheduling.mod.TestHost.HOME;
import static coldfusion.scheduling.mod.TestHost.LIB;
import static coldfusion.scheduling.mod.TestHost.await;
import static coldfusion.scheduling.mod.TestHost.awaitLogged;
import static coldfusion.scheduling.mod.TestHost.deleteTask;
import static coldfusion.scheduling.mod.TestHost.headers;
import static coldfusion.scheduling.mod.TestHost.service;
import static coldfusion.scheduling.mod.TestHost.task;
import static coldfusion.scheduling.mod.TestHost.uri;
import static coldfusion.scheduling.mod.TestHost.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.osgi.services.ServiceException;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.util.PasswordUtils;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PublishAndPasswordTest {

    private static ScheduleTagTO publishTask(String name, Path dir, String file) {
        // The path is the directory with a trailing separator, and the file name is set on its
        // own.
        ScheduleTagTO to = task(name, "/" + name);
        to.setPublish(true);
        to.setPath(dir + File.separator);
        to.setFile(file);
        return to;
    }

    private static String[] published(String prefix) {
        // Lists the names in ALLOWED that start with the prefix, such as the files a task writes
        // when it does not overwrite.
        return ALLOWED.toFile().list((d, n) -> n.startsWith(prefix));
    }

    @Test
    void theTaskHttpOptionsTakeEffectInTheRequest() throws Exception {
        ScheduleTagTO to = task("options", "/auth-options");
        // The URL names port 1, but the port option points at the test server. The request
        // arriving there shows that the port option wins over the URL's port.
        to.setUrl("http://127.0.0.1:1/auth-options");
        to.setPort("" + TestHost.HTTP.getAddress().getPort());
        to.setUsername("user");
        to.setPassword("secret");
        service().updateTask(to);
        service().runCall("options", null, "server");
        Headers h = headers("/auth-options");
        assertEquals(BASIC, h.getFirst("Authorization"));
        assertEquals("CFSCHEDULE", h.getFirst("User-Agent"));
        assertEquals("identity", h.getFirst("Accept-Encoding"));

        ScheduleTagTO proxied = task("proxied", "/proxied");
        // The request goes to the proxy set to the test server, which records a URI whose host is
        // scheduler.test.
        proxied.setUrl("http://scheduler.test/proxied");
        proxied.setProxyserver("127.0.0.1");
        proxied.setProxyport("" + TestHost.HTTP.getAddress().getPort());
        service().updateTask(proxied);
        service().runCall("proxied", null, "server");
        assertEquals("scheduler.test", uri("/proxied").getHost());

        ScheduleTagTO slow = task("slowtimeout", "/slow-timeout");
        // A request timeout of 1 against the slow endpoint must end in a logged read timeout.
        slow.setRequestTimeOut("1");
        service().updateTask(slow);
        service().runCall("slowtimeout", null, "server");
        assertTrue(awaitLogged("Read timed out", 5));

        for (String t : new String[] { "options", "proxied", "slowtimeout" }) {
            deleteTask(t, null, "server");
        }
    }

    @Test
    void aRunFailsOnAnErrorStatus() throws Exception {
        service().updateTask(task("failing", "/fail-status"));
        service().runCall("failing", null, "server");
        // An HTTP 500 answer makes the run fail, and the status is logged.
        assertTrue(awaitLogged("HTTP 500", 5));
        deleteTask("failing", null, "server");
    }

    @Test
    void publishWritesTheResponseOnlyWhereThePathFilterAllows() throws Exception {
        ScheduleTagTO to = publishTask("published", ALLOWED, "published.html");
        // With resolveUrl the links in the published page are made absolute, as the href to
        // /page.html under the server's URL shows.
        to.setResolveUrl(true);
        service().updateTask(to);
        service().runCall("published", null, "server");
        Path file = ALLOWED.resolve("published.html");
        // the file is created before the request and written when the response is in
        await(() -> file.toFile().length() > 0, 5);
        assertTrue(Files.readString(file).contains("href=\"" + url("/page.html") + "\""));
        deleteTask("published", null, "server");

        Path elsewhere = Files.createDirectories(HOME.resolve("elsewhere"));
        // A task that publishes outside the allowed paths is refused at update, with a message
        // containing "is not allowed".
        ServiceException refused = assertThrows(ServiceException.class,
                () -> service().updateTask(publishTask("denied", elsewhere, "denied.html")));
        assertTrue(refused.getMessage().contains("is not allowed"), refused.getMessage());

        // a task that came in through an import is kept, but neither run nor paused nor resumed
        ScheduleTagTO imported = publishTask("deniedimport", elsewhere, "denied.html");
        imported.setInterval("1");
        imported.setStartdate(new Date());
        // The task is logged as suspended, and each of run, pause and resume throws
        // IllegalPublishPathException. No file appears in the refused directory.
        service().updateTasks(List.of(imported));
        assertTrue(awaitLogged("suspended due to invalid publish path", 5));
        for (String op : new String[] { "run", "pause", "resume" }) {
            assertThrows(SchedulerValidator.IllegalPublishPathException.class, () -> {
                switch (op) {
                    case "run" -> service().runCall("deniedimport", null, "server");
                    case "pause" -> service().pauseTask("deniedimport", null, "server");
                    default -> service().resumeTask("deniedimport", null, "server");
                }
            });
        }
        assertFalse(Files.exists(elsewhere.resolve("denied.html")));
        deleteTask("deniedimport", null, "server");
    }

    @Test
    void thePathFilterAllowsOnlyListedPaths() {
        // A file directly in ALLOWED passes. A file in HOME, a path that climbs out of ALLOWED
        // with "..", and null are all refused, and validateTaskPath throws for a refused path.
        assertTrue(SchedulerValidator.isValidSchedulePath(ALLOWED + File.separator + "out.txt"));
        assertFalse(SchedulerValidator.isValidSchedulePath(HOME + File.separator + "out.txt"));
        assertFalse(SchedulerValidator.isValidSchedulePath(ALLOWED + File.separator + ".." + File.separator + "out.txt"));
        assertFalse(SchedulerValidator.isValidSchedulePath(null));
        assertThrows(SchedulerValidator.IllegalPublishPathException.class,
                () -> SchedulerValidator.validateTaskPath("t", HOME + File.separator + "out.txt"));
    }

    @Test
    void withoutOverwriteEachRunWritesANewFile() throws Exception {
        ScheduleTagTO to = publishTask("kept", ALLOWED, "kept.txt");
        // Without overwrite each run writes its own file whose name begins with kept_. The pause
        // keeps the two runs more than a second apart before two such files are expected.
        to.setOverwrite(false);
        service().updateTask(to);
        service().runCall("kept", null, "server");
        await(() -> published("kept_").length == 1, 5);
        Thread.sleep(1100);
        service().runCall("kept", null, "server");
        assertTrue(await(() -> published("kept_").length == 2, 5));
        deleteTask("kept", null, "server");
    }

    @Test
    void theLogFlagIsStoredAndLogsUserRequests() throws Exception {
        service().updateTask(task("logged", "/logged"));
        // The flag is stored in neo-cron.xml as a boolean. While it is on, the user's run, pause
        // and resume each log a line of their own. It is turned off again before the log is
        // checked.
        service().setLogFlag(true);
        assertTrue(service().getLogFlag());
        assertTrue(Files.readString(LIB.resolve("neo-cron.xml")).contains("<boolean>true</boolean>"));
        service().runCall("logged", null, "server");
        service().pauseTask("logged", null, "server");
        service().resumeTask("logged", null, "server");
        service().setLogFlag(false);
        assertTrue(awaitLogged("[logged] Executing because of user request", 1));
        assertTrue(awaitLogged("[logged] Pausing the task because of user request", 1));
        assertTrue(awaitLogged("[logged] Resuming the task because of user request", 1));
        deleteTask("logged", null, "server");
    }

    @Test
    void aTaskIsListedAsRunningWhileItsRequestIsInProgress() throws Exception {
        service().updateTask(task("inprogress", "/slow-running"));
        service().runCall("inprogress", null, "server");
        // After one second the slow request is still in progress, so the running list must hold
        // the task's full key of group and job name.
        Thread.sleep(1000);
        assertTrue(service().getCurrentRunningTasks().contains("SERVERSCHEDULETASK#$%^DEFAULT#$%^job_INPROGRESS"),
                service().getCurrentRunningTasks().toString());
        deleteTask("inprogress", null, "server");
    }

    @Test
    void aSeedChangeReEncryptsTheStoredPasswords() throws Exception {
        ScheduleTagTO to = task("seeded", "/auth-seeded");
        to.setUsername("user");
        to.setPassword("secret");
        to.setProxypassword("proxysecret");
        service().updateTask(to);
        String before = service().findTask("seeded", null, "server").getPassword();

        // Changing the seed re-encrypts both the stored password and the proxy password. Each
        // differs from before, decrypts under the new seed, and the run still sends the expected
        // header.
        PasswordUtils.getInstance().setSeed("a new seed");
        ScheduleTagTO after = service().findTask("seeded", null, "server");
        assertNotEquals(before, after.getPassword());
        assertEquals("secret", PasswordUtils.decryptPassword(after.getPassword(), "a new seed"));
        assertEquals("proxysecret", PasswordUtils.decryptPassword(after.getProxypassword(), "a new seed"));
        service().runCall("seeded", null, "server");
        assertEquals(BASIC, headers("/auth-seeded").getFirst("Authorization"));
        deleteTask("seeded", null, "server");
    }

    @Test
    void onlyTheAllowedFileExtensionsAreAccepted() throws Exception {
        // An allowed extension answers "true", and the check here passes it in upper case. Any
        // other file gets back the list of allowed extensions, "txt,log".
        assertEquals("true", service().checkAllowedFileExtensions("report.LOG"));
        assertEquals("txt,log", service().checkAllowedFileExtensions("script.sh"));
        assertFalse(service().canSystemProbeExecuteFile());
    }

    @Test
    void passwordsRoundTripAndTheStoreIsWritten() throws Exception {
        String encrypted = service().encryptPassword("p@ss");
        assertNotEquals("p@ss", encrypted);
        assertEquals("p@ss", service().decryptPassword(encrypted));
        // With the store file deleted, saveCronEntries writes it anew, and the allowed extension
        // list is among what it writes.
        Files.delete(LIB.resolve("neo-cron.xml"));
        service().saveCronEntries();
        assertTrue(Files.readString(LIB.resolve("neo-cron.xml")).contains("txt,log"));
    }
}
