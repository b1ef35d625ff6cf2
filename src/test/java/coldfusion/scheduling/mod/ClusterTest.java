/*
 * Runs tasks through a Quartz cluster kept in the "cluster" datasource. All qrtz_ tables are
 * dropped once before the tests. Every test turns the edition features on, and two of them set the
 * cluster DSN. After each test the cluster is disabled if one is set and the edition is refused
 * again, so no test inherits another's cluster state. storedJobs reads the job table directly to
 * check what the clustered scheduler wrote, and clustered builds a task flagged for the cluster.
 */
package coldfusion.scheduling.mod;

import static coldfusion.scheduling.mod.TestHost.deleteTask;
import static coldfusion.scheduling.mod.TestHost.request;
import static coldfusion.scheduling.mod.TestHost.service;
import static coldfusion.scheduling.mod.TestHost.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.featurerouter.Edition;
import coldfusion.osgi.services.ServiceException;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.server.felix.Host;
import coldfusion.sql.DataSourceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.impl.jdbcjobstore.JobStoreTX;

/**
 * The cluster on the MariaDB server that .ci/mariadb prepares (datasource "cluster" of the test lib).
 */
class ClusterTest {

    /**
     * Drops every qrtz_ table, so the cluster tests start from a database that holds none of the
     * scheduler's tables.
     */
    @BeforeAll
    static void emptyDatabase() throws SQLException {
        service();
        try (Connection con = DataSourceFactory.getInstance().getDatasource("cluster").getConnection();
                Statement st = con.createStatement()) {
            // Foreign key checks are off on this connection, so the tables can be dropped in the
            // listed order even where one table's keys point into another.
            st.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : new String[] { "JOB_DETAILS", "TRIGGERS", "SIMPLE_TRIGGERS", "CRON_TRIGGERS",
                    "SIMPROP_TRIGGERS", "BLOB_TRIGGERS", "CALENDARS", "PAUSED_TRIGGER_GRPS", "FIRED_TRIGGERS",
                    "SCHEDULER_STATE", "LOCKS" }) {
                st.execute("DROP TABLE IF EXISTS qrtz_" + table);
            }
        }
    }

    @AfterEach
    void disable() throws ServiceException {
        // disableCluster runs only when a DSN is set. The refusal test never sets one, and the
        // first test has already disabled its own.
        if (!service().getClusterDsnName().isEmpty()) {
            service().disableCluster();
        }
        Edition.allow(false);
    }

    /**
     * Counts the rows in qrtz_JOB_DETAILS for one job name, so the tests expect 0 or 1. In these
     * tests the job name is "job_" followed by the task name in upper case, so "clustered" is
     * stored as "job_CLUSTERED".
     */
    private static int storedJobs(String job) throws SQLException {
        try (Connection con = DataSourceFactory.getInstance().getDatasource("cluster").getConnection();
                ResultSet rs = con.createStatement()
                        .executeQuery("SELECT COUNT(*) FROM qrtz_JOB_DETAILS WHERE JOB_NAME = '" + job + "'")) {
            // COUNT(*) always yields exactly one row, so the cursor is moved onto it without a
            // check.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static ScheduleTagTO clustered(String name) {
        ScheduleTagTO to = task(name, "/" + name);
        to.setClustered(true);
        return to;
    }

    @Test
    void aClusteredTaskIsStoredInTheDatabaseListedFoundAndRun() throws Exception {
        Edition.allow(true);
        service().setClusterDsnName("cluster", true);
        assertEquals("cluster", service().getClusterDsnName());
        // JobStoreTX is Quartz's JDBC job store, which shows that the clustered scheduler keeps
        // its jobs in the database rather than in memory.
        assertEquals(JobStoreTX.class, CronServiceImpl.getSchedulerInstance(true).getMetaData().getJobStoreClass());

        service().updateTask(clustered("clustered"));
        assertEquals(1, storedJobs("job_CLUSTERED"));
        assertTrue(((List<ScheduleTagData>) service().listAll()).stream().anyMatch(t -> t.getTask().equals("clustered")));
        assertTrue(service().findTask("clustered", null, "server").isClustered());
        // A manual run of the clustered task must still reach the test server within the wait
        // given to request.
        service().runCall("clustered", null, "server");
        assertNotNull(request("/clustered", 15));
        deleteTask("clustered", null, "server");
        assertEquals(0, storedJobs("job_CLUSTERED"));

        // After disableCluster the host is replaced, which acts as a restart. The DSN name must
        // then read empty, and a new clustered task must be refused.
        service().disableCluster();
        TestHost.host.stop();
        TestHost.host = new Host();
        assertEquals("", service().getClusterDsnName());
        assertThrows(ServiceException.class, () -> service().updateTask(clustered("refused")));
    }

    @Test
    void aClusteredTaskIsRefusedWhileNoClusterIsSet() {
        Edition.allow(true);
        // With no cluster DSN set, the refusal names the disabled cluster, and the task is not
        // stored.
        ServiceException e = assertThrows(ServiceException.class, () -> service().updateTask(clustered("nocluster")));
        assertTrue(e.getMessage().contains("cluster is not enabled"), e.getMessage());
        assertNull(service().findTask("nocluster", null, "server"));
    }

    @Test
    void ramToJdbcMigrationMovesATaskIntoTheCluster() throws Exception {
        Edition.allow(true);
        service().setClusterDsnName("cluster", true);
        service().updateTask(task("migrated", "/migrated"));
        // Moves a task created in memory into the cluster. Afterwards its job row is in the
        // database, the in-memory scheduler no longer holds the job under its server key, and the
        // stored task reports clustered.
        service().ramToJdbcMigration("migrated", null, "server");
        assertEquals(1, storedJobs("job_MIGRATED"));
        assertNull(CronServiceImpl.getSchedulerInstance(false)
                .getJobDetail(org.quartz.JobKey.jobKey("job_MIGRATED", "SERVERSCHEDULETASK#$%^DEFAULT")));
        assertTrue(service().findTask2("migrated", null, "server").isClustered());
        deleteTask("migrated", null, "server");
    }
}
