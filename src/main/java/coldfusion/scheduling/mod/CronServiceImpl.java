/*
 * Schedules and manages tasks on two Quartz schedulers: a non-clustered one built from the local
 * quartz.properties and an optional clustered one that keeps its jobs in database tables reached
 * through the datasource named by dsname. Task metadata (ScheduleTagData) is cached in _main for
 * non-clustered tasks and in _mainClustered for tasks read back from the clustered scheduler;
 * store() serializes only _main, the log flag, dsname and extensions to _file. load() has to run
 * before other calls because it reads that file and the Quartz properties, creates both schedulers
 * and recreates every saved task. Create, update, pause, resume, run and delete operations look a
 * task up through findTask2, act on the matching scheduler by job and trigger keys built from the
 * task name and full group name, then refresh the cache and persist it. As an Observer of
 * PasswordUtils it receives the encryption seed and re-encrypts stored passwords whenever that
 * seed changes.
 */
package coldfusion.scheduling.mod;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.ServiceException;
import coldfusion.osgi.to.ScheduleTagTO;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.scheduling.SchedulingNoSuchTaskException;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.SchedulerService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFDataSource;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.DataSourceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.ScheduleTag;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;

public class CronServiceImpl extends ServiceBase implements CronService,
		Observer {

	
	/**
	 * Read once when the class loads from a JVM system property that defaults to "false";
	 * canSystemProbeExecuteFile returns it unchanged, so changing the property later has no effect
	 * until restart.
	 */
	private static final boolean ENABLE_FILE_EXECUTION_SYSTEMPROBE = Boolean.valueOf(System
			.getProperty("coldfusion.systemprobe.allowexecution", "false"))
			.booleanValue();

	/**
	 * Scheduler log used for the optional info messages in runCall, pauseTask and resumeTask; the
	 * constructor disables it during command-line compiles.
	 */
	protected Logger _schlogger = null;

	/**
	 * The serialization file that store() writes and load() reads; it holds a Vector of [task map,
	 * log flag, dsname, extensions].
	 */
	protected File _file;

	/**
	 * Cache of non-clustered task metadata and the only task map persisted by store().
	 * createAndStoreTask puts entries under appname, group and task joined by the delimiter, while
	 * updateAndStore, updateCache and changeGroupStatus use getUniqueKey; the two findTask2
	 * overloads read these two key forms.
	 */
	protected ConfigMap _main = null;

	/**
	 * Cache of clustered task metadata; it is never serialized and is rebuilt from the clustered
	 * scheduler's job data by loadClusteredTasks.
	 */
	protected ConfigMap _mainClustered = null;

	protected ConfigMap _props = null;

	protected SchedulerService _sscheduler = null;

	/**
	 * Static, so it is shared by every instance; it is restored from the second Vector element in
	 * load, persisted by store, and decides whether pause, resume and manual runs are logged.
	 */
	protected static boolean _logFlag = false;

	public static final String OLDSEEDVAL = "<OLD_SEED_PLACEHOLDER>";

	/**
	 * Key under which the cluster datasource name is stored in the Quartz properties file.
	 */
	private static String DSNAME = "dsname";

	/**
	 * Resolved against the runtime lib directory; load prefers a copy pulled from central config
	 * under QUARTZ_PROPERTY_FILE_CCS when one exists.
	 */
	private static String QUARTZ_PROPERTY_FILE = "quartz/quartz.properties";

	private static String QUARTZ_PROPERTY_FILE_CCS = "quartz.properties";

	/**
	 * Encryption seed received only through update() from PasswordUtils; it stays null until the
	 * first non-empty notification, and encryptPassword, decryptPassword and new ScheduleTagData
	 * instances all use the current value.
	 */
	private String seed;

	/**
	 * Static name of the cluster datasource; an empty value means clustering is off and cScheduler
	 * stays null. load fills it from the properties file first and from the serialized Vector only
	 * when still empty.
	 */
	public static String dsname = "";

	/**
	 * Comma-separated list of file extensions accepted by checkAllowedFileExtensions; load sets it
	 * to "txt,log" when the stored value is missing or empty.
	 */
	public static String extensions;

	/**
	 * Clustered scheduler, or null when no cluster datasource is configured;
	 * getSchedulerInstance(true) throws ClusterNotEnabledException while it is null.
	 */
	private static Scheduler cScheduler;

	/**
	 * Non-clustered scheduler created on every load; it is null until load succeeds.
	 */
	private static Scheduler ncScheduler;

	/**
	 * Maps a JDBC DatabaseMetaData product name to the short type used in the table script file
	 * name and in the cluster support check; a product not listed maps to null.
	 */
	private static final Map<String, String> DBNAMEMAP = new HashMap();

	/**
	 * Short type names accepted by verifyClusterDBSupport; for example "PostgreSQL" maps to
	 * "postgres", which is not in this set, so it is rejected as a cluster store.
	 */
	private static final Set<String> SUPPORTED_CLUSTER_DBS = new HashSet();

	/**
	 * Resource bundle key for the message used when a publish path fails SchedulerValidator.
	 */
	private static String RB_TASK_PATH_DENIED = "scheduler.task.path.denied";

	static {
		DBNAMEMAP.put("MySQL", "mysql");
		DBNAMEMAP.put("PostgreSQL", "postgres");
		DBNAMEMAP.put("Microsoft SQL Server Database", "sqlserver");
		DBNAMEMAP.put("Microsoft SQL Server", "sqlserver");
		DBNAMEMAP.put("Informix Dynamic Server", "informix");
		DBNAMEMAP.put("Oracle", "oracle");
		DBNAMEMAP.put("Apache Derby", "derby");
		DBNAMEMAP.put("HSQL Database Engine", "hsqldb");
		DBNAMEMAP.put("DB2/NT", "db2");
		DBNAMEMAP.put("Firebird", "firebird");
		DBNAMEMAP.put("Cloudspace", "cloudspace");
		DBNAMEMAP.put("Pointbase", "pointbase");
		DBNAMEMAP.put("Sapdb", "sapdb");

		SUPPORTED_CLUSTER_DBS.add("mysql");
		SUPPORTED_CLUSTER_DBS.add("sqlserver");
		SUPPORTED_CLUSTER_DBS.add("oracle");
	}

	/**
	 * Only records the file and logger; no scheduler exists until load() runs.
	 */
	public CronServiceImpl(File file) throws ServiceException {
		this._file = file;
		this._props = new ConfigMap();

		this._schlogger = ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");

		if (ServiceFactory.getRuntimeService().isCommandLineCompile()) {
			this._schlogger.setLoggingEnabled(false);
		}
	}

	/**
	 * The new flag is written to disk at once through store(); any failure is logged and rethrown
	 * as ServiceException, but the static flag keeps the new value.
	 */
	public void setLogFlag(boolean flag) throws ServiceException {
		_logFlag = flag;
		try {
			this.store();
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	public boolean getLogFlag() {
		return _logFlag;
	}

	/**
	 * Registers with PasswordUtils so update() receives the seed; both failures are only printed,
	 * so start never throws.
	 */
	@Override
	public void start() {

		try {
			super.start();
		} catch (coldfusion.server.ServiceException e1) {
			e1.printStackTrace();
		}
		try {
			PasswordUtils.getInstance().addObserver(this);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Restores state from _file: clears tasks left from an earlier load, resolves dsname and
	 * extensions, builds the schedulers, then recreates each saved task with updateTasks. Every
	 * exception is logged rather than thrown, so a failed load leaves the service without tasks
	 * but still running.
	 */
	public void load() {
		try {
			// Element order must match store(): 0 is the task ConfigMap, 1 the log flag, 2 dsname
			// and 3 extensions; the last two are optional and checked by size below.
			Vector v = (Vector) deserialize(this._file);
			ConfigMap map = (ConfigMap) v
					.elementAt(0);
			// On the very first load _main is still null, so this does nothing; on a reload it
			// removes the previous tasks from the schedulers before the maps are replaced.
			this.deleteTasks();
			Boolean flag = (Boolean) v.elementAt(1);
			// A missing flag element value is treated as logging off.
			_logFlag = (flag == null) ? false : flag.booleanValue();
			File f1 = new File(ServiceFactory.getRuntimeService().getLibDir() + "/"
					+ QUARTZ_PROPERTY_FILE);
			// When central config returns a file it replaces the local lib path; otherwise the
			// local quartz/quartz.properties is read.
			File f2 = CentralConfigClientUtil
					.pullFromCCSFile(QUARTZ_PROPERTY_FILE_CCS);
			if (f2 != null) {
				f1 = f2;
			}
			final File f = f1;
			final Properties prop = new Properties();
			// A missing properties file leaves prop empty rather than failing.
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				public Void run() throws FileNotFoundException, IOException {
					if (f.exists()) {
						try (FileInputStream in = new FileInputStream(f)) {
							prop.load(in);
						}
					}
					return null;
				}
			});
			// If the key is absent, dsname keeps its current static value, which starts as empty.
			if (prop.containsKey(DSNAME)) {
				dsname = prop.getProperty(DSNAME);
			}
			if (dsname == null || dsname.length() == 0) {
				if (v.size() > 2) {
					dsname = (String) v.elementAt(2);
				}
			}
			// A failure creating the clustered scheduler is only logged, so non-clustered tasks
			// still load with cScheduler left unchanged.
			if (null != dsname && dsname.length() > 0) {
				try {
					CronServiceImpl.cScheduler = getScheduler(true);
				} catch (Throwable e) {
					CFLogs.SCHEDULER_LOG.error(e);
				}
			}
			// Vectors written with fewer than four elements keep the default below.
			if (v.size() > 3) {
				extensions = (String) v.elementAt(3);
			}
			if (null == extensions || extensions.length() == 0) {
				extensions = "txt,log";
			}
			// Created after the clustered scheduler; an exception here falls to the outer catch,
			// and no tasks are loaded.
			CronServiceImpl.ncScheduler = getScheduler(false);
			// Fresh maps are required because createAndStoreTask and loadClusteredTasks below add
			// into them.
			this._main = new ConfigMap();
			this._mainClustered = new ConfigMap();
			updateTasks(map);
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
	}

	@Override
	public void stop() {
		// Persists the cache before stopping; if super.stop throws, the exception is printed and
		// the scheduler shutdowns below still run.
		try {
			this.store();
			super.stop();
		} catch (coldfusion.server.ServiceException e1) {
			e1.printStackTrace();
		}

		try {
			if (null != cScheduler) {
				cScheduler.shutdown();
			}
			if (null != ncScheduler) {
				ncScheduler.shutdown();
			}
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
	}

	/**
	 * Schedules the task through createTask and only then caches it, so a scheduling failure
	 * leaves the cache untouched. Example: appname "shop", empty group and task "t1" are cached as
	 * "shop", "DEFAULT" and "t1" joined by the delimiter.
	 */
	private void createAndStoreTask(ScheduleTagData cte, boolean broadcast)
			throws ServiceException {
		this.createTask(cte);
		final String groupname = CronUtil.stringNullCheck(cte.getGroup()) ? "DEFAULT" : cte.getGroup();
		String uniquekey = cte.getAppname() + CronUtil.getTasknameDelimiter()
				+ groupname + CronUtil.getTasknameDelimiter() + cte.getTask();
		// The broadcast flag is passed straight to ConfigMap.put: true when tasks arrive as
		// transfer objects, false when they are restored from file.
		this._main.put(uniquekey, cte, broadcast);
		// A task saved as Paused is paused again after scheduling; passing false makes pauseTask
		// return quietly instead of throwing for expired or chained tasks.
		if (cte.getStatus().equals("Paused")) {
			pauseTask(cte.getTask(), cte.getGroup(), cte.getMode(), false);
		}
	}

	/**
	 * Puts both schedulers in standby while tasks are recreated so none fires mid-rebuild, then
	 * restarts them, persists _main and reloads the clustered cache. A task that fails to build is
	 * logged and skipped; only a failure outside the loop becomes ServiceException.
	 */
	public void updateTasks(List<ScheduleTagTO> list) throws ServiceException {
		try {
			ScheduleTagData cte = null;
			this.pauseScheduler();
			for (ScheduleTagTO to : list) {
				try {
					Map tmap = getScheduleTagDataAsMap(to);
					cte = new ScheduleTagData(tmap, this._logFlag, this.seed);
					// Every task recreated in bulk is flagged with shouldNotMisfire before it is
					// scheduled.
					cte.shouldNotMisfire = true;
					this.createAndStoreTask(cte, true);
				} catch (Exception ex) {
					CFLogs.SCHEDULER_LOG.error(ex);
				}
			}
			this.resumeScheduler();
			this.store();
			this.loadClusteredTasks();
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Same bulk rebuild as the list overload, but each element is the attribute Map read from the
	 * serialized file, and cache puts are not broadcast.
	 */
	public void updateTasks(ConfigMap map) throws ServiceException {
		try {
			Enumeration enu = map.elements();
			ScheduleTagData cte = null;
			this.pauseScheduler();
			while (enu.hasMoreElements()) {
				try {
					Map tmap = (Map) enu.nextElement();
					cte = new ScheduleTagData(tmap, this._logFlag, this.seed);
					cte.shouldNotMisfire = true;
					this.createAndStoreTask(cte, false);
				} catch (Exception ex) {
					CFLogs.SCHEDULER_LOG.error(ex);
				}
			}
			this.resumeScheduler();
			this.store();
			this.loadClusteredTasks();
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Converts a transfer object into the attribute map read by the ScheduleTagData map
	 * constructor; the key names here must match the ones that constructor looks up, and
	 * "oncomplete" carries the chained task list.
	 */
	private Map getScheduleTagDataAsMap(ScheduleTagTO to) {
		Map map = new HashMap();
		map.put("task", to.getTask());
		map.put("group", to.getGroup());
		map.put("mode", to.getMode());
		map.put("url", to.getUrl());
		map.put("file", to.getFile());
		map.put("path", to.getPath());
		map.put("publish", to.isPublish());
		map.put("start_date", to.getStartdate());
		map.put("exclude", to.getExclude());
		map.put("chained", to.isChained());
		map.put("crontime", to.getCrontime());
		map.put("end_date", to.getEnddate());
		map.put("end_time", to.getEndtime());
		map.put("eventhandler", to.getEventhandler());
		map.put("interval", to.getInterval());
		map.put("last_fire", to.getLastfire());
		map.put("misfire", to.getMisfire());
		map.put("onexception", to.getOnexception());
		map.put("overwrite", to.getOverwrite());
		map.put("start_time", to.getStarttime());
		map.put("retrycount", to.getRetrycount());
		map.put("repeat", to.getRepeat());
		map.put("remainingcount", to.getRemainingCount());
		map.put("resolveurl", to.isResolveUrl());
		map.put("priority", to.getPriority());
		map.put("proxy_password", to.getProxypassword());
		map.put("http_proxy_port", to.getProxyport());
		map.put("proxy_server", to.getProxyserver());
		map.put("proxy_user", to.getProxyuser());
		map.put("username", to.getUsername());
		map.put("password", to.getPassword());
		map.put("clustered", to.isClustered());
		map.put("eventhandler", to.getEventhandler());
		map.put("http_port", to.getPort());
		map.put("oncomplete", to.getChianedtasks());
		map.put("request_time_out", to.getRequestTimeOut());
		map.put("eventhandlerrp", to.getEventhandlerrp());
		map.put("status", to.getStatus());

		return map;
	}

	/**
	 * Rebuilds _mainClustered from the job data of every job in the clustered scheduler; when
	 * clustering is off, getSchedulerInstance throws and the method returns without changes.
	 */
	private void loadClusteredTasks() throws Exception {
		Scheduler csched = null;
		try {
			csched = getSchedulerInstance(true);
		} catch (Exception exc) {
			return;
		}
		List<String> groups = csched.getJobGroupNames();
		for (String group : groups) {
			Set<JobKey> jobs = csched.getJobKeys(GroupMatcher
					.jobGroupEquals(group));
			for (JobKey j : jobs) {
				JobDetail detail = csched.getJobDetail(j);
				ScheduleTagData std = (ScheduleTagData) detail
						.getJobDataMap().get(CronConstants.METADATA);
				// Keyed as appname, group name and task joined by the delimiter, the same form
				// findTask2(task, group, mode, appname) reads.
				this._mainClustered.put(std.getAppname()
						+ CronUtil.getTasknameDelimiter() + std.getGroupName()
						+ CronUtil.getTasknameDelimiter() + std.getTask(), std);
			}
		}
	}

	/**
	 * Moves a non-clustered task onto the clustered scheduler: the metadata is looked up, the old
	 * job is deleted, the clustered flag is set and the job and trigger from that metadata are
	 * scheduled on the clustered scheduler. The clustered scheduler is fetched outside the try, so
	 * ClusterNotEnabledException reaches the caller.
	 */
	public void ramToJdbcMigration(String task, String group, String mode) {
		Scheduler cSched = getSchedulerInstance(true);
		try {
			ScheduleTagData metadata = this.findTask2(task, group, mode);
			this.deleteTask(task, group, mode);
			metadata.setClustered(true);
			cSched.scheduleJob(metadata.getJobdetail(), metadata.getTrigger());
		} catch (SchedulerException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		} catch (ServiceException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		}
	}

	/**
	 * Runs the table creation script for the cluster datasource; for example product "MySQL" maps
	 * to "mysql", so lib/quartz/scripts/tables_mysql.sql is executed.
	 */
	public void createTablesForCluster() throws Exception {
		CFDataSource datasource = getDatasource();
		try (Connection con = datasource.getConnection()) {
			String dbtype = con.getMetaData().getDatabaseProductName();
			String type = DBNAMEMAP.get(dbtype);
			executeSqlFile(
					ServiceFactory.getRuntimeService().getLibDir() + "/"
							+ "quartz/scripts/tables_" + type + ".sql",
					con);
		}
	}

	/**
	 * Reads the whole file, splits it on ';' and runs each non-blank piece as one update. Lines
	 * are joined with no separator, so script lines must end in whitespace or a semicolon to keep
	 * tokens apart, and a semicolon inside a string literal would split a statement.
	 */
	private void executeSqlFile(String path, Connection con) throws Exception {
		File file = new File(path);
		BufferedReader bis = null;
		try {
			bis = new BufferedReader(new FileReader(file));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = bis.readLine()) != null) {
				sb.append(line);
			}

			String[] splits = sb.toString().split(";");
			Statement st = con.createStatement();
			for (int i = 0; i < splits.length; i++) {
				if (splits[i].trim().equals("")) {
					continue;
				}
				// Each statement's failure is discarded, so for example a table that already
				// exists does not stop the remaining statements.
				try {
					st.executeUpdate(splits[i]);
				} catch (Exception e) {
				}
			}
			st.close();
		} finally {
			if (null != bis) {
				bis.close();
			}
		}
	}

	/**
	 * Calls DataSourceFactory's declared getDataSource(String) by reflection with the current
	 * dsname and restores the method's accessibility flag afterwards.
	 */
	private static CFDataSource getDatasource() throws Exception {
		Method m = DataSourceFactory.getInstance().getClass()
				.getDeclaredMethod("getDataSource", String.class);
		m.setAccessible(true);

		CFDataSource datasource = (CFDataSource) m.invoke(
				DataSourceFactory.getInstance(), dsname);
		m.setAccessible(false);
		return datasource;
	}

	/**
	 * Writes the Vector that load reads back, in the same element order; only _main is saved,
	 * clustered tasks live in the database.
	 */
	public void store() {
		Vector v = new Vector();
		v.addElement(this._main);
		v.addElement(_logFlag ? Boolean.TRUE : Boolean.FALSE);
		v.addElement(dsname);
		v.addElement(extensions);
		try {
			serialize(v, this._file, false);
		} catch (RuntimeServiceImpl.FileNotFoundException fne) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}

			serialize(v, this._file, false);
		}
	}

	public void saveCronEntries() {
		store();
	}

	
	/**
	 * Returns non-clustered tasks visible to the caller plus clustered tasks read from the
	 * clustered scheduler; any clustered failure, including clustering being off, leaves just the
	 * non-clustered ones.
	 */
	public List listAll() {
		List<ScheduleTagData> list = new ArrayList();
		list.addAll(_listAll(this._main));
		try {
			list.addAll(_listAllClustered());
		} catch (Exception e) {
		}
		
		return list;
	}

	/**
	 * Reads metadata straight from every clustered job, applies the same access filter and fills
	 * runtime fields; a task that fails either step is left out.
	 */
	private List<? extends ScheduleTagData> _listAllClustered() throws SchedulerException {
		List<ScheduleTagData> newlist = new ArrayList();
		Scheduler csched = getSchedulerInstance(true);
		List<String> groups = csched.getJobGroupNames();
		JobDetail job = null;

		for (String group : groups) {
			Set<JobKey> jobs = csched.getJobKeys(GroupMatcher
					.jobGroupEquals(group));

			for (JobKey j : jobs) {
				job = csched.getJobDetail(j);
				ScheduleTagData tagdata = (ScheduleTagData) job
						.getJobDataMap().get(CronConstants.METADATA);
				try {
					if (!isAccessAllowed(tagdata)) {
						continue;
					}
					setOtherAttributes(tagdata, csched);
					newlist.add(tagdata);
				} catch (Exception ex) {}
			}
		}
		return newlist;
	}

	/**
	 * Filters the given cache by access rules and refreshes trigger-derived fields on each entry;
	 * a task whose scheduler lookup fails is logged and dropped.
	 */
	public List _listAll(ConfigMap map) {
		List<ScheduleTagData> list = new ArrayList(map.values());
		List<ScheduleTagData> newlist = new ArrayList();
		for (final ScheduleTagData std : list) {
			if (!isAccessAllowed(std)) {
				continue;
			}

			Scheduler sched = getSchedulerInstance(std.isClustered());
			try {
				setOtherAttributes(std, sched);
				newlist.add(std);
			} catch (SchedulerException ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
			}
		}
		return newlist;
	}

	/**
	 * Probe tasks are always hidden. Server-mode tasks are visible to everyone; other tasks only
	 * to their own application or to an admin, and admin rights count only inside a request
	 * context. Example: mode "application", appname "A", current application "B", not admin, gives
	 * false.
	 */
	private boolean isAccessAllowed(ScheduleTagData std) {
		if (std.getTask().toLowerCase().startsWith(CronConstants.PROBES_PREFIX)) {
			return false;
		}

		String appname = CronUtil.getApplicationName();
		boolean isAdmin = (FusionContext.getCurrent() != null)
				&& (ServiceFactory.getSecurityService().isAdminUser());
		if ((!(std.getMode()).equalsIgnoreCase("server"))
				&& (!(std.getAppname()).equalsIgnoreCase(appname)) && (!isAdmin)) {
			return false;
		}

		return true;
	}

	/**
	 * Fills fields derived from the live trigger into the metadata object: publish path validity,
	 * remaining count, last and next fire times, status and default start and end times.
	 */
	private void setOtherAttributes(ScheduleTagData std, Scheduler sched) throws SchedulerException {
		Trigger trig = sched.getTrigger(triggerKey(CronUtil.getTriggername(std.getTask()), CronUtil.getFullGroupName(std.getGroup(), std.getAppname())));
		String path = std.getPath();
		String file = std.getFile();
		// Path and file must both be present; otherwise null is passed to the path validator.
		String taskPath = ((path != null) && (file != null)) ? path + file : null;
		std.setValidPublishPath(true);
		if (std.isPublish()){
			std.setValidPublishPath(SchedulerValidator.isValidSchedulePath(taskPath));
		}
		
		// Remaining count stays "0" when there is no trigger.
		String remainingCount = "0";
		if (null != trig) {
			Date enddate = trig.getEndTime();
			int repeat = 0;
			// For simple and daily-interval triggers the repeat count comes from Quartz, where -1
			// means repeat forever; a cron trigger gets -1 only when it has no end time.
			if ((trig instanceof SimpleTrigger)) {
				repeat = ((SimpleTrigger) trig).getRepeatCount();
			} else if ((trig instanceof DailyTimeIntervalTrigger)) {
				repeat = ((DailyTimeIntervalTrigger) trig).getRepeatCount();
			} else if ((trig instanceof CronTrigger)) {
				Date d = ((CronTrigger) trig).getEndTime();
				if (null == d) {
					repeat = -1;
				}

			}

			// "Infinite" needs both an unbounded repeat and no end time; otherwise Quartz computes
			// up to 100 fire times on a copy of the trigger. Example: a simple trigger with repeat
			// count 4 yields 5 times, so "5"; a list that reaches the cap shows "100+".
			if ((repeat == -1) && (enddate == null)) {
				remainingCount = "Infinite";
			} else {
				List<Date> fireTimes = TriggerUtils.computeFireTimes((OperableTrigger) trig, null, 100);

				if (fireTimes.size() == 100) {
					remainingCount = "100+";
				} else {
					remainingCount = "" + fireTimes.size();
				}
			}

			Date lastfire = trig.getPreviousFireTime();

			std.setLastfire(lastfire);

			Date nextfire = trig.getNextFireTime();

			std.setNextfire(nextfire);

			// No next fire time marks the task Expired; server-mode tasks also show a count of
			// "0", while application tasks keep the computed count.
			if (nextfire == null) {
					std.setStatus("Expired");
					if (std.getMode().equalsIgnoreCase("server")) {
						remainingCount = "0";
					}
			}

			// Start and end times from the trigger are used only when the metadata has none.
			if (std.getStarttime() == null) {
				std.setStarttime(trig.getStartTime());
			}
			if (std.getEndtime() == null)
				std.setEndtime(trig.getEndTime());
		} else {

			// A task with no trigger is Expired unless it is chained; chained tasks are stored as
			// jobs with no trigger by createTask, so they keep their status.
			if(!std.isChained()){
				std.setStatus("Expired");
				std.setNextfire(null);
			}
		}

		std.setRemainingCount(remainingCount);
		if ((null == std.getGroup()) || (std.getGroup().equals(""))) {
			std.setGroup("DEFAULT");
		}
		// Checked last, so a paused trigger shows Paused even if the task was just marked Expired
		// above.
		if ((null != std.getTrigger()) && (sched.getTriggerState(std.getTrigger().getKey()) == Trigger.TriggerState.PAUSED)) {
			std.setStatus("Paused");
		}
		// An interval of "0" is reported as "ONCE".
		if ("0".equals(std.getInterval()))
		{
			std.setInterval("ONCE");
		}
	}

	private TriggerKey triggerKey(String name, String group) {
		return new TriggerKey(name, group);
	}

	/**
	 * Builds a query result of tasks: named tasks when task is given, the tasks of one full group
	 * when only group is given, otherwise every task visible to the caller. Rows are then filtered
	 * by canListTask.
	 */
	public QueryTable listTasks(String task, String group, String mode) throws ServiceException {
		List<ScheduleTagData> tasksdata = null;
		if (null != task) {
			tasksdata = new ArrayList<ScheduleTagData>();

			// Names are split on commas without trimming, so "a, b" looks up "a" and " b"; names
			// not found are skipped.
			for (String t : task.split(",")) {
				ScheduleTagData data = this.findTask2(t, group, mode);
				if (null != data) {
					try {
						this.setOtherAttributes(data, getSchedulerInstance(data.isClustered()));
						tasksdata.add(data);
					} catch (SchedulerException ex) {
						CFLogs.SCHEDULER_LOG.error(ex);
					}
					
				}
			}
		} else if (group != null) {
			// Tasks come from the non-clustered scheduler's group map without setOtherAttributes,
			// and a group with no entry gives null and so an empty result.
			tasksdata = listAllTasksByGroups2().get(CronUtil.getFullGroupName(group, mode));
		} else {
			tasksdata = listAll();
		}
		
		// Column order must match the setField calls below one for one; there are 37 columns, and
		// EVENTHANDLER is filled from getEventhandlerrp.
		String[] columnnames = { "TASK", "GROUP",
				"MODE", "INTERVAL", "EXCLUDE", "ONCOMPLETE",
				"CRONTIME", "ENDDATE", "ENDTIME", "STARTDATE", "STARTTIME",
				"EVENTHANDLER", "ONEXCEPTION", "ONMISFIRE", "REPEAT", "STATUS",
				"URL", "CLUSTERED", "LASTFIRE",
				"PRIORITY", "REMAININGCOUNT", "OVERWRITE", "CHAINEDTASK",
				"FILE", "PATH", "PUBLISH", "RETRYCOUNT", "RESOLVEURL",
				"PROXYSERVER", "PROXYPORT", "PROXYUSER", "USERNAME", "PORT",
				"CLUSTER", "PROXYPASSWORD", "PASSWORD", "REQUESTTIMEOUT" };

		int colLength = columnnames.length;

		int[] columnTypes = new int[colLength];
		String[] columnTypeNames = new String[colLength];
		// Every column is declared VARCHAR whatever the value type placed in it.
		for (int j = 0; j < colLength; j++) {
			columnTypes[j] = Types.VARCHAR;
			columnTypeNames[j] = "VARCHAR";
		}
		// QueryTable needs its row count up front, so this first pass counts with the same filter
		// the fill loop uses; the two filters must stay identical.
		int size = 0;
        if(null != tasksdata){
		for (ScheduleTagData data : tasksdata) {
			if (!canListTask(data, mode)) {
				continue;
			}
			
			++size;
		}
        }
		// Query rows and columns are numbered from 1.
		int row = 1;
		QueryTable resultQuery = new QueryTable(size, columnnames,
				columnTypeNames, columnTypes);
        if(null != tasksdata){
        for (ScheduleTagData data : tasksdata) {
			if (!canListTask(data, mode)) {
				continue;
			}

			int col = 1;
			resultQuery.setField(row, col++, data.getTask());
			resultQuery.setField(row, col++, data.getGroup());
			resultQuery.setField(row, col++, data.getMode());
			resultQuery.setField(row, col++, data.getInterval());
			resultQuery.setField(row, col++, data.getExclude());
			resultQuery.setField(row, col++, data.getChianedtasks());
			resultQuery.setField(row, col++, data.getCrontime());
			resultQuery.setField(row, col++, data.getEnddate());
			resultQuery.setField(row, col++, data.getEndtime());
			resultQuery.setField(row, col++, data.getStartdate());
			resultQuery.setField(row, col++, data.getStarttime());
			resultQuery.setField(row, col++, data.getEventhandlerrp());
			resultQuery.setField(row, col++, data.getOnexception());
			resultQuery.setField(row, col++, data.getMisfire());
			resultQuery.setField(row, col++, data.getRepeat());
			resultQuery.setField(row, col++, data.getStatus());
			resultQuery.setField(row, col++, data.getUrl());
			resultQuery.setField(row, col++, data.isClustered());
			resultQuery.setField(row, col++, data.getLastfire());
			resultQuery.setField(row, col++, data.getPriority());
			resultQuery.setField(row, col++, data.getRemainingCount());
			resultQuery.setField(row, col++, data.getOverwrite());
			resultQuery.setField(row, col++, Boolean.valueOf(data.isChained()));
			resultQuery.setField(row, col++, data.getFile());
			resultQuery.setField(row, col++, data.getPath());
			resultQuery.setField(row, col++, Boolean.valueOf(data.isPublish()));
			resultQuery.setField(row, col++, data.getRetrycount());
			resultQuery.setField(row, col++,
					Boolean.valueOf(data.isResolveUrl()));
			resultQuery.setField(row, col++, data.getProxyserver());
			resultQuery.setField(row, col++, data.getProxyport());
			resultQuery.setField(row, col++, data.getProxyuser());
			resultQuery.setField(row, col++, data.getUsername());
			resultQuery.setField(row, col++, data.getPort());
			resultQuery.setField(row, col++,
					Boolean.valueOf(data.isClustered()));
			resultQuery.setField(row, col++, data.getProxypassword());
			resultQuery.setField(row, col++, data.getPassword());
			resultQuery.setField(row, col++, data.getReqtimeout());
			++row;
		}
        }

		return resultQuery;
	}

	// Server mode lists only server tasks; application mode lists only non-server tasks.
	private boolean canListTask(ScheduleTagData data, String mode) {
		String m = data.getMode();
		// Any mode other than those two, such as an application name, lets every task through.
		return ((!mode.equalsIgnoreCase("server")) || (m.equalsIgnoreCase("server")))
				&& ((!mode.equalsIgnoreCase("application")) || (!m
						.equalsIgnoreCase("server")));
	}

	/**
	 * Same grouping as listAllTasksByGroups2, with each task converted to a transfer object.
	 */
	public Map<String, List<ScheduleTagTO>> listAllTasksByGroups() {
		Map<String, List<ScheduleTagData>> map = this.listAllTasksByGroups2();
		Map<String, List<ScheduleTagTO>> fmap = new HashMap<String, List<ScheduleTagTO>>();
		
		for (Map.Entry<String, List<ScheduleTagData>> entry : map.entrySet()) {
			List<ScheduleTagData> stdlist = entry.getValue();
			List<ScheduleTagTO> tolist = new ArrayList<ScheduleTagTO>();
			for (ScheduleTagData std : stdlist) {
				tolist.add(stdToTO(std));
			}
			
			fmap.put(entry.getKey(), tolist);
		}
		
		return fmap;
	}

	/**
	 * Groups metadata from the non-clustered scheduler only, keyed by Quartz job group (the full
	 * group name) in sorted order; a scheduler error is logged and the groups gathered so far are
	 * returned.
	 */
	public Map<String, List<ScheduleTagData>> listAllTasksByGroups2() {
		Scheduler sched = getSchedulerInstance(false);
		List<ScheduleTagData> list = new ArrayList();
		Map<String, List<ScheduleTagData>> map = new TreeMap<String, List<ScheduleTagData>>();
		try {
			List<String> groups = sched.getJobGroupNames();
			for (String group : groups) {
				List<ScheduleTagData> innerlist = new ArrayList<ScheduleTagData>();
				Set<JobKey> jobnames = sched.getJobKeys(GroupMatcher
						.jobGroupEquals(group));

				for (JobKey key : jobnames) {
					JobDetail job = sched.getJobDetail(key);
					ScheduleTagData task = (ScheduleTagData) job
							.getJobDataMap().get(CronConstants.METADATA);
					list.add(task);
					innerlist.add(task);
				}
				map.put(group, innerlist);
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
		return map;
	}

	public String list() {
		return null;
	}

	
	/**
	 * Defaults to the DEFAULT group handling of CronUtil and to server mode.
	 */
	public ScheduleTagTO findTask(String taskname) {
		return findTask(taskname, null, "server");
	}

	
	public ScheduleTagTO findTask(String taskname, String groupname) {
		return findTask(taskname, groupname, "server");
	}

	@Override
	public ScheduleTagTO findTask(String taskname, String groupname, String mode) {
		ScheduleTagData std = this.findTask2(taskname, groupname, mode);
		return stdToTO(std);
	}

	/**
	 * Copies metadata into a transfer object; null gives null. The cron expression is copied only
	 * when the task has no interval, so interval-based tasks carry no crontime.
	 */
	private ScheduleTagTO stdToTO(ScheduleTagData std) {
		if (null == std) {
			return null;
		}

		ScheduleTagTO to = new ScheduleTagTO();

		to.setTask(std.getTask());
		to.setGroup(std.getGroup());
		to.setMode(std.getMode());
		to.setUrl(std.getUrl());
		to.setAppname(std.getAppname());
		to.setChained(std.isChained());
		to.setChianedtasks(std.getChianedtasks());
		to.setClustered(std.isClustered());
		if ((std.getInterval() == null) || (std.getInterval().length() <= 0)) {
			to.setCrontime(std.getCrontime());
		}
		to.setEncrypted(std.isEncrypted());
		to.setEnddate(std.getEnddate());
		to.setEndtime(std.getEndtime());
		to.setEventhandler(std.getEventhandler());
		to.setEventhandlerrp(std.getEventhandlerrp());
		to.setExclude(std.getExclude());
		to.setFile(std.getFile());
		to.setGroup(std.getGroup());
		to.setInterval(std.getInterval());
		to.setLastfire(std.getLastfire());
		to.setMisfire(std.getMisfire());
		to.setNextfire(std.getNextfire());
		to.setOnexception(std.getOnexception());
		to.setOverwrite(std.getOverwrite());
		to.setPassword(std.getPassword());
		to.setPath(std.getPath());
		to.setPort(std.getPort());
		to.setPriority(std.getPriority());
		to.setProxypassword(std.getProxypassword());
		to.setProxypasswordencrypted(std.isProxypasswordencrypted());
		to.setProxyport(std.getProxyport());
		to.setProxyserver(std.getProxyserver());
		to.setProxyuser(std.getProxyuser());
		to.setPublish(std.isPublish());
		to.setRemainingCount(std.getRemainingCount());
		to.setRepeat(std.getRepeat());
		to.setResolveUrl(std.isResolveUrl());
		to.setRetrycount(std.getRetrycount());
		to.setUsername(std.getUsername());
		to.setStatus(std.getStatus());
		to.setStarttime(std.getStarttime());
		to.setStartdate(std.getStartdate());
		to.setShouldNotMisfire(std.shouldNotMisfire);
		to.setSeed(std.getSeed());
		to.setRequestTimeOut(std.getReqtimeout());

		return to;
	}

	/**
	 * Looks in _main by getUniqueKey first, then, when clustering is on, asks the clustered
	 * scheduler for the job and returns its stored metadata. Any error is logged and null is
	 * returned.
	 */
	public ScheduleTagData findTask2(String taskname, String groupname,
			String mode) {
		try {
			ScheduleTagData tagdata = (ScheduleTagData) this._main.get(getUniqueKey(taskname, groupname, mode));
			if (null != tagdata) {
				return tagdata;
			}

			if (null != cScheduler) {
				Scheduler csched = getSchedulerInstance(true);
				JobKey jobKey = new JobKey(CronUtil.getJobname(taskname),
						CronUtil.getFullGroupName(groupname, mode));
				boolean exist = csched.checkExists(jobKey);
				if (exist) {
					JobDetail job = csched.getJobDetail(jobKey);
					tagdata = (ScheduleTagData) job.getJobDataMap().get(CronConstants.METADATA);
				}
			}
			return tagdata;
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
		return null;
	}

	@Override
	public ScheduleTagTO findTask(String taskname, String group, String mode,
			String appname) {
		return stdToTO(findTask2(taskname, group, mode, appname));
	}

	/**
	 * Uses the case-sensitive appname, group and task key that createAndStoreTask and
	 * loadClusteredTasks write, checking _main before _mainClustered; an empty group becomes
	 * "DEFAULT".
	 */
	public ScheduleTagData findTask2(String taskname, String group,
			String mode, String appname) {
		try {
			group = CronUtil.stringNullCheck(group) ? "DEFAULT" : group;
			String key = appname + CronUtil.getTasknameDelimiter() + group
					+ CronUtil.getTasknameDelimiter() + taskname;

			ScheduleTagData tagdata = (ScheduleTagData) this._main.get(key);
			if (null != tagdata) {
				return tagdata;
			}

			return (ScheduleTagData) this._mainClustered.get(key);
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
		return null;
	}

	/**
	 * Names are HTML-decoded before any lookup, so keys and Quartz names are built from the
	 * decoded text.
	 */
	public void deleteTask(String taskname, String groupname, String mode) throws ServiceException {
		taskname = ESAPIUtils.decodeForHTML(taskname);
		groupname = ESAPIUtils.decodeForHTML(groupname);

		ScheduleTagData taskdata = this.findTask2(taskname, groupname, mode);
		// When no task is found, the cache key is checked once more: a hit only drops that cache
		// entry and persists, otherwise SchedulingNoSuchTaskException is thrown.
		if (taskdata == null){
			taskdata = (ScheduleTagData) this._main.get(getUniqueKey(taskname, groupname, mode));
			if(null != taskdata){
				this._main.remove(getUniqueKey(taskname, groupname, mode));
				this.store();
				return;
			}else{
				throw new SchedulingNoSuchTaskException(taskname);
			}
		}

		Scheduler sched = getSchedulerInstance(taskdata.isClustered());
		try {
			// Quartz deleteJob also removes the job's triggers; the following unschedule call
			// targets the task's own trigger key in the same full group.
			sched.deleteJob(jobKey(
					CronUtil.getJobname(taskname),
					CronUtil.getFullGroupName(groupname, mode)));
			sched.unscheduleJob(triggerKey(
					CronUtil.getTriggername(taskname),
					CronUtil.getFullGroupName(groupname, mode)));
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
		// Only non-clustered removals are persisted; clustered state lives in the job store
		// database.
		if (!taskdata.isClustered()) {
			this._main.remove(getUniqueKey(taskname, groupname, mode));
			this.store();
		} else {
			this._mainClustered.remove(getUniqueKey(taskname, groupname, mode));
		}
	}

	private JobKey jobKey(String jobname, String fullGroupName) {
		return new JobKey(jobname, fullGroupName);
	}

	/**
	 * Uppercases both parts so lookups ignore case; for example task "nightly" is keyed as the
	 * uppercased full group name, the delimiter and "NIGHTLY".
	 */
	private String getUniqueKey(String taskname, String groupname, String mode) {
		return 	CronUtil.getFullGroupName(groupname, mode).toUpperCase()
				+ CronUtil.getTasknameDelimiter() + taskname.toUpperCase();
	}

	/**
	 * Fires a task immediately: it must exist, pass the publish path check, not be paused and have
	 * a job in its scheduler. Every failure inside the try, including a missing job, reaches the
	 * caller as ServiceException.
	 */
	public void runCall(String task, String groupname, String mode) throws ServiceException {
		ScheduleTagData taskdata = this.findTask2(task, groupname, mode);
		if (taskdata == null){
			throw new SchedulingNoSuchTaskException(task);
		}

		validateTaskForOperation(taskdata, "run");

		if (isTaskPaused(task, groupname, mode)) {
			throw new ScheduleTag.TaskPausedException(task);
		}

		Scheduler sched = getSchedulerInstance(taskdata.isClustered());
		try {
			JobDetail job = sched.getJobDetail(jobKey(
					CronUtil.getJobname(task),
					CronUtil.getFullGroupName(groupname, mode)));
			if (job == null) {
				throw new SchedulingNoSuchTaskException(task);
			}

			if (this._logFlag) {
				if (!isTaskPaused(task, groupname, mode)) {
					this._schlogger.info("[" + task
							+ "] Executing because of user request at "
							+ new Date());
				} else {
					this._schlogger
							.info("["
									+ task
									+ "] Will not execute paused task because of user request at "
									+ new Date());
				}
			}

			sched.triggerJob(jobKey(
					CronUtil.getJobname(task),
					CronUtil.getFullGroupName(groupname, mode)));
			return;
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
	}

	
	/**
	 * Rebuilds full metadata from the transfer object and runs the normal update path.
	 */
	public void updateTask(ScheduleTagTO newtask) throws ServiceException {
		updateTask(getScheduleTagDataFromTO(newtask));
	}

	/**
	 * Copies every transfer field, then calls init so the metadata can build its job and trigger
	 * from those fields; init's checked exception is rewrapped.
	 */
	private ScheduleTagData getScheduleTagDataFromTO(ScheduleTagTO to) throws ServiceException {
		ScheduleTagData std = new ScheduleTagData();
		
		std.setTask(to.getTask());
		std.setGroup(to.getGroup());
		std.setMode(to.getMode());
		std.setUrl(to.getUrl());
		std.setAppname(to.getAppname());
		std.setChained(to.isChained());
		std.setChianedtasks(to.getChianedtasks());
		std.setClustered(to.isClustered());
		std.setCrontime(to.getCrontime());
		std.setEncrypted(to.isEncrypted());
		std.setEnddate(to.getEnddate());
		std.setEndtime(to.getEndtime());
		std.setEventhandler(to.getEventhandler());
		std.setEventhandlerrp(to.getEventhandlerrp());
		std.setExclude(to.getExclude());
		std.setFile(to.getFile());
		std.setGroup(to.getGroup());
		std.setInterval(to.getInterval());
		std.setLastfire(to.getLastfire());
		std.setMisfire(to.getMisfire());
		std.setNextfire(to.getNextfire());
		std.setOnexception(to.getOnexception());
		std.setOverwrite(to.getOverwrite());
		std.setPassword(to.getPassword());
		std.setPath(to.getPath());
		std.setPort(to.getPort());
		std.setPriority(to.getPriority());
		std.setProxypassword(to.getProxypassword());
		std.setProxypasswordencrypted(to.isProxypasswordencrypted());
		std.setProxyport(to.getProxyport());
		std.setProxyserver(to.getProxyserver());
		std.setProxyuser(to.getProxyuser());
		std.setPublish(to.isPublish());
		std.setRemainingCount(to.getRemainingCount());
		std.setRepeat(to.getRepeat());
		std.setResolveUrl(to.isResolveUrl());
		std.setRetrycount(to.getRetrycount());
		std.setUsername(to.getUsername());
		std.setStatus(to.getStatus());
		std.setStarttime(to.getStarttime());
		std.setStartdate(to.getStartdate());
		std.setShouldNotMisfire(to.shouldNotMisfire);
		std.setSeed(to.getSeed());
		std.setReqtimeout(to.getRequestTimeOut());
		try {
			std.init();
		} catch (coldfusion.server.ServiceException e) {
			throw new ServiceException(e);
		}
		
		return std;
	}
	
	/**
	 * Replaces or creates a task: checks the publish path, decodes names, deletes any existing
	 * task with the same key while keeping its status, encrypts plain passwords, schedules the
	 * job, caches and persists it, then reapplies Paused. All failures are logged and thrown as
	 * ServiceException.
	 */
	public void updateTask(ScheduleTagData newtask) throws ServiceException {
		try {
			String taskPath = newtask.getPath() + newtask.getFile();
			if (newtask.isPublish() && !SchedulerValidator.isValidSchedulePath(taskPath)) {
				String message = RB.getString(CronServiceImpl.class, RB_TASK_PATH_DENIED, taskPath,
						"schedulerexecutionpaths");
				throw new ServiceException(message);
			}
			newtask.setTask(ESAPIUtils.decodeForHTML(newtask.getTask()));
			newtask.setGroup(ESAPIUtils.decodeForHTML(newtask.getGroup()));
			// A clustered task cannot be created while cluster scheduling is off.
			if ((newtask.isClustered()) && (null == cScheduler)) {
				throw new ScheduleTag.ClusterNotEnabledException();
			}
			ScheduleTagData oldtask = this.findTask2(newtask.getTask(),
					newtask.getGroup(), newtask.getMode());

			if (oldtask != null) {
				// An expired old task does not pass its Expired status on; any other status such
				// as Paused is kept.
				if (!"Expired".equalsIgnoreCase(oldtask.getStatus())) {
					newtask.setStatus(oldtask.getStatus());
				}
				this.deleteTask(newtask.getTask(), newtask.getGroup(),
						newtask.getMode());
			}
			// A task added into a paused trigger group starts as Paused; failure to read paused
			// groups is only logged.
			try {
				Set<String> pausedGrps = getSchedulerInstance(
						newtask.isClustered()).getPausedTriggerGroups();
				if (pausedGrps.contains(CronUtil.getFullGroupName(
						newtask.getGroup(), newtask.getMode()))) {
					newtask.setStatus("Paused");
				}
			} catch (SchedulerException e) {
				CFLogs.SCHEDULER_LOG.error(e);
			}
			// The encrypted flag stops a password from being encrypted twice; for example archive
			// and migration callers set it to true after re-encrypting themselves.
			boolean encrypted = newtask.isEncrypted();
			if (!encrypted) {
				String password = newtask.getPassword();
				if (password != null) {
					password = encryptPassword(password);
					newtask.setPassword(password);
					newtask.setEncrypted(true);
				}
			}
			boolean proxypasswordencrypted = newtask.isProxypasswordencrypted();
			if (!proxypasswordencrypted) {
				String proxypassword = newtask.getProxypassword();

				if (proxypassword != null) {
					proxypassword = encryptPassword(proxypassword);

					newtask.setProxypassword(proxypassword);
					newtask.setProxypasswordencrypted(true);
				}
			}
			// Pausing comes after createTask and updateAndStore because pauseTask looks the task
			// up in the cache and pauses its job in the scheduler.
			this.createTask(newtask);
			this.updateAndStore(newtask);
			if (newtask.getStatus().equals("Paused")) {
				pauseTask(newtask.getTask(), newtask.getGroup(),
						newtask.getMode());
			}
			// Refreshes trigger-derived fields on the new metadata; scheduler errors here do not
			// fail the update.
			try {
				setOtherAttributes(newtask,
						getSchedulerInstance(newtask.isClustered()));
			} catch (SchedulerException ex) {
			}
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	public String getSeed() {
		return this.seed;
	}

	/**
	 * For application mode the application name stands in for the mode in the cache key; only
	 * non-clustered entries are persisted.
	 */
	public void updateAndStore(ScheduleTagData tagdata) throws ServiceException {
		String s = null;
		if ("application".equalsIgnoreCase(tagdata.getMode())) {
			s = tagdata.getAppname();
		} else {
			s = tagdata.getMode();
		}

		if (!tagdata.isClustered()) {
			this._main.put(getUniqueKey(tagdata.getTask(), tagdata.getGroup(),
					s), tagdata);
			this.store();
		} else {
			this._mainClustered.put(getUniqueKey(tagdata.getTask(),
					tagdata.getGroup(), s), tagdata);
		}
	}

	/**
	 * Stores the metadata itself in the job data map under METADATA, which is how listing and
	 * lookup code recovers a task from the scheduler, and gives the trigger the same job data.
	 * With no trigger the job is added alone with replace set, as chained tasks are.
	 */
	private void createTask(ScheduleTagData metadata) throws ServiceException {
		try {
			checkEFRForAdvFeatures(metadata);
			JobDetail job = metadata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put(CronConstants.METADATA, metadata);
			
			job.getJobBuilder().usingJobData(jobmap);
			
			Trigger trigger = metadata.getTrigger();
			if (null != trigger) {
				trigger = trigger.getTriggerBuilder().usingJobData(jobmap).build();
			}
				
			Scheduler sched = getSchedulerInstance(metadata.isClustered());
			try{
				if (null != trigger) {
					sched.scheduleJob(job, trigger);
				} else {
					sched.addJob(job, true);
				}			
			} catch (SchedulerException e) {
				CFLogs.SCHEDULER_LOG.error(e);
				throw new ServiceException(e);
			}
			
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Calls allowFeature when the task uses any of: chaining, clustering, an event handler, an
	 * exception handler, a chained task list, a misfire policy other than empty or "ignore", or an
	 * application name different from the server name. Example: misfire "ignore" alone does not
	 * count.
	 */
	private void checkEFRForAdvFeatures(ScheduleTagData metadata) {
		if ((metadata != null)
				&& ((metadata.isChained())
						|| (metadata.isClustered())
						|| ((metadata.getEventhandler() != null) && (!metadata
								.getEventhandler().trim().equals("")))
						|| ((metadata.getOnexception() != null) && (!metadata
								.getOnexception().trim().equals("")))
						|| ((metadata.getChianedtasks() != null) && (!metadata
								.getChianedtasks().trim().equals("")))
						|| ((metadata.getMisfire() != null)
								&& (!metadata.getMisfire().trim().equals("")) && (!metadata
								.getMisfire().equalsIgnoreCase("ignore"))) || ((metadata
						.getAppname() != null) && (!metadata.getAppname()
						.equalsIgnoreCase(CronUtil.getServerName()))))) {
			FeatureRouter.getInstance().allowFeature(
					EFRConstants.scheduler_new_features, null);
		}
	}

	/**
	 * Iterates a copy because deleteTask removes entries from _main; each task's application name
	 * is passed in the mode position.
	 */
	public void deleteTasks() throws ServiceException {
		if (null == this._main) {
			return;
		}
		for (Object o : new ArrayList(this._main.values())) {
			ScheduleTagData std = (ScheduleTagData) o;
			deleteTask(std.getTask(), std.getGroup(), std.getAppname());
		}
	}

	/**
	 * Public pause reports expired and chained tasks as errors.
	 */
	@Override
	public void pauseTask(String task, String groupname, String mode)
			throws ServiceException {
		pauseTask(task, groupname, mode, true);
	}

	/**
	 * Pauses one task's job and trigger and records Paused in its metadata. A false flag makes
	 * expired and chained tasks return quietly, which bulk pause and restore rely on.
	 */
	public void pauseTask(String task, String groupname, String mode, boolean throwExpiredChainedTaskException) throws ServiceException {
		ScheduleTagData taskdata = this.findTask2(task, groupname, mode);
		if(taskdata == null){
			taskdata = (ScheduleTagData) this._main.get(getUniqueKey(task, groupname, mode));
			if(null != taskdata){
				return;
			}else{
				throw new SchedulingNoSuchTaskException(task);
			}			
		}
		
		validateTaskForOperation(taskdata, "pause");
		Scheduler sched = getSchedulerInstance(taskdata.isClustered());

		try {
			// Expiry is checked before the chained check, so an expired chained task reports
			// PauseExpiredTaskException.
			checkExpiry(taskdata);
		} catch (ScheduleTag.PauseExpiredTaskException pete) {
			if (throwExpiredChainedTaskException)
				throw new ScheduleTag.PauseExpiredTaskException(taskdata.getTask());
			return;
		}
		if (taskdata.isChained()) {
			if (throwExpiredChainedTaskException)
				throw new ScheduleTag.PauseResumeChainedtaskException(task);
			return;
		}
		try {
			if (this._logFlag) {
				this._schlogger
						.info("["
								+ task
								+ "] Pausing the task because of user request at "
								+ new Date());
			}
			sched.pauseJob(jobKey(
					CronUtil.getJobname(task),
					CronUtil.getFullGroupName(groupname, mode)));
			sched.pauseTrigger(triggerKey(
					CronUtil.getTriggername(task),
					CronUtil.getFullGroupName(groupname, mode)));
			// The updated metadata is put back into the job data map and cached and persisted
			// through updateAndStore.
			taskdata.setStatus("Paused");
			JobDetail job = taskdata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put(CronConstants.METADATA, taskdata);
			job.getJobBuilder().usingJobData(jobmap);
			updateAndStore(taskdata);
			return;
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Throws only when the trigger's final fire time lies in the past; no trigger or no final fire
	 * time, as with an unending schedule, counts as not expired. Example: a final fire time one
	 * minute ago throws.
	 */
	private void checkExpiry(ScheduleTagData taskdata) throws ScheduleTag.PauseExpiredTaskException {
		Trigger t = taskdata.getTrigger();
		if (null != t) {
			Date finalfiredate = t.getFinalFireTime();
			if (null != finalfiredate) {
				long finalfiretime = finalfiredate.getTime();
				if (finalfiretime >= System.currentTimeMillis()) {
					return;
				}
				throw new ScheduleTag.PauseExpiredTaskException(taskdata.getTask());
			}
		}
	}

	/**
	 * Unlike updateAndStore, the key uses the task's mode even for application tasks.
	 */
	private void updateCache(ScheduleTagData taskdata) {
		if (taskdata.isClustered()) {
			this._mainClustered.put(getUniqueKey(taskdata.getTask(),
					taskdata.getGroup(), taskdata.getMode()), taskdata);
		} else {
			this._main.put(getUniqueKey(taskdata.getTask(), taskdata.getGroup(),
					taskdata.getMode()), taskdata);
		}
	}

	/**
	 * The group must exist among the non-clustered scheduler's job groups; the non-clustered
	 * scheduler is paused first, then the clustered one, whose errors, including clustering being
	 * off, are ignored.
	 */
	public void pauseAllTasks(String groupname, String mode,
			boolean isGroupSpecific) throws ServiceException {
		if ((isGroupSpecific)
				&& (!listAllTasksByGroups2().keySet().contains(CronUtil.getFullGroupName(groupname, mode)))) {
			throw new ScheduleTag.GroupNotPresentException(CronUtil.stringNullCheck(groupname) ? "DEFAULT" : groupname);
		}
		_pauseAllTasks(getSchedulerInstance(false), groupname, mode,
				isGroupSpecific);
		try {
			_pauseAllTasks(getSchedulerInstance(true), groupname, mode,
					isGroupSpecific);
		} catch (Exception e) {
		}
	}

	/**
	 * Lists only jobs running on the non-clustered scheduler, each as job group, delimiter and job
	 * name; errors go to the application log and give a partial list.
	 */
	public List<String> getCurrentRunningTasks() throws ServiceException {
		Scheduler sched = getSchedulerInstance(false);
		List<String> tasks = new ArrayList<String>();
		try {
			List<JobExecutionContext> cTasks = sched.getCurrentlyExecutingJobs();
			for (JobExecutionContext ctx : cTasks) {
				JobDetail jd = ctx.getJobDetail();
				String name = jd.getKey().getName();
				String grp = jd.getKey().getGroup();
				tasks.add(grp + CronUtil.getTasknameDelimiter() + name);
			}
		} catch (SchedulerException e) {
			CFLogs.APPLICATION_LOG.error(e);
		}
		return tasks;
	}

	/**
	 * With a group, pauses that Quartz group's jobs and triggers and marks its tasks Paused.
	 * Without one, walks every visible task: server tasks when mode is "server", and application
	 * tasks of the current application (or of every application when it is "CFADMIN") when mode is
	 * "application"; a null group name enables both branches.
	 */
	public void _pauseAllTasks(Scheduler sched, String groupname, String mode, boolean isGroupSpecific) throws ServiceException {
		try {
			if (isGroupSpecific) {
				groupname = CronUtil.getFullGroupName(groupname, mode);
				// The group is checked against the non-clustered scheduler's groups even when
				// sched is the clustered one.
				if (!listAllTasksByGroups2().keySet().contains(groupname)) {
					throw new ScheduleTag.GroupNotPresentException(groupname);
				}
				sched.pauseJobs(GroupMatcher.jobGroupEquals(groupname));
				sched.pauseTriggers(GroupMatcher.triggerGroupEquals(groupname));
				changeGroupStatus(groupname, "Paused");
			} else {
				List<ScheduleTagData> tasks = listAll();
				for (ScheduleTagData task : tasks) {
					String taskmode = task.getMode();
					if ((("server".equals(mode)) || (groupname == null)) && ("server".equals(taskmode))) {
						pauseTask(task.getTask(), task.getGroup(), taskmode,
								false);
					}

					if (("application".equals(mode)) || (groupname == null)) {
						String appname = CronUtil.getApplicationName()
								.toUpperCase();
						String fullgrpname = task.getFullGroupName();
						if (("application".equals(taskmode))
								&& ((appname.equalsIgnoreCase("CFADMIN")) || (fullgrpname.startsWith(appname + CronUtil.getTasknameDelimiter())))) {
							pauseTask(task.getTask(), task.getGroup(), task.getAppname(), false);
						}
					}
				}
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Sets the status on every task of the group in the non-clustered scheduler, writes it into
	 * each job data map and the _main cache, then persists once.
	 */
	private void changeGroupStatus(String groupname, String state) {
		Map<String, List<ScheduleTagData>> tasksbygroup = listAllTasksByGroups2();
		for (ScheduleTagData metadata : tasksbygroup.get(groupname)) {
			metadata.setStatus(state);
			JobDetail job = metadata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put(CronConstants.METADATA, metadata);
			job.getJobBuilder().usingJobData(jobmap);
			this._main.put(getUniqueKey(metadata.getTask(), metadata.getGroup(), metadata.getMode()), metadata);
		}
		store();
	}

	/**
	 * Public resume reports expired and chained tasks as errors.
	 */
	public void resumeTask(String task, String groupname, String mode)
			throws ServiceException {
		resumeTask(task, groupname, mode, true);
	}

	/**
	 * Mirror of pauseTask: resumes the job and trigger and records Running; a false flag makes
	 * expired and chained tasks return quietly.
	 */
	public void resumeTask(String task, String groupname, String mode, boolean throwExpiredChainedTaskException)
			throws ServiceException {
		ScheduleTagData taskdata = this.findTask2(task, groupname, mode);
		if(taskdata == null){
			taskdata = (ScheduleTagData) this._main.get(getUniqueKey(task, groupname, mode));
			if(null != taskdata){
				return;
			}else{
				throw new SchedulingNoSuchTaskException(task);
			}			
		}
		
		
		validateTaskForOperation(taskdata, "resume");
		Scheduler sched = getSchedulerInstance(taskdata.isClustered());
		try {
			checkExpiry(taskdata);
		} catch (ScheduleTag.PauseExpiredTaskException pete) {
			if (throwExpiredChainedTaskException)
				throw new ScheduleTag.PauseExpiredTaskException(taskdata.getTask());
			return;
		}
		if (taskdata.isChained()) {
			if (throwExpiredChainedTaskException)
				throw new ScheduleTag.PauseResumeChainedtaskException(task);
			return;
		}
		try {
			if (this._logFlag) {
				this._schlogger
						.info("["
								+ task
								+ "] Resuming the task because of user request at "
								+ new Date());
			}
			sched.resumeJob(jobKey(
					CronUtil.getJobname(task),
					CronUtil.getFullGroupName(groupname, mode)));
			sched.resumeTrigger(triggerKey(
					CronUtil.getTriggername(task),
					CronUtil.getFullGroupName(groupname, mode)));
			// Metadata is looked up again after resuming and that object gets the Running status
			// before taskdata is cached and persisted.
			ScheduleTagData metadata = this.findTask2(task, groupname, mode);
			metadata.setStatus("Running");
			JobDetail job = metadata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put(CronConstants.METADATA, metadata);
			job.getJobBuilder().usingJobData(jobmap);
			updateAndStore(taskdata);
			return;
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Same group check and scheduler order as pauseAllTasks; clustered errors are ignored.
	 */
	public void resumeAllTasks(String groupname, String mode,
			boolean isGroupSpecific) throws ServiceException {
		if ((isGroupSpecific)
				&& (!listAllTasksByGroups2().keySet().contains(CronUtil.getFullGroupName(groupname, mode)))) {
			throw new ScheduleTag.GroupNotPresentException(CronUtil.stringNullCheck(groupname) ? "DEFAULT" : groupname);
		}
		_resumeAllTasks(getSchedulerInstance(false), groupname, mode,
				isGroupSpecific);
		try {
			_resumeAllTasks(getSchedulerInstance(true), groupname, mode,
					isGroupSpecific);
		} catch (Exception e) {
		}
	}

	/**
	 * Same task selection as _pauseAllTasks, but the group-specific branch resumes without
	 * checking that the group exists.
	 */
	public void _resumeAllTasks(Scheduler sched, String groupname, String mode, boolean isGroupSpecific) throws ServiceException {
		try {
			if (isGroupSpecific) {
				groupname = CronUtil.getFullGroupName(groupname, mode);
				sched.resumeJobs(GroupMatcher.jobGroupEquals(groupname));
				sched.resumeTriggers(GroupMatcher
						.triggerGroupEquals(groupname));
				changeGroupStatus(groupname, "Running");
			} else {
				List<ScheduleTagData> tasks = this.listAll();
				for (ScheduleTagData task : tasks) {
					String taskmode = task.getMode();
					if ((("server".equals(mode)) || (groupname == null))
							&& ("server".equals(taskmode))) {
						resumeTask(task.getTask(), task.getGroup(), taskmode,
								false);
					}

					if (("application".equals(mode)) || (groupname == null)) {
						String appname = CronUtil.getApplicationName()
								.toUpperCase();
						String fullgrpname = task.getFullGroupName();
						if (("application".equals(taskmode))
								&& ((appname.equalsIgnoreCase("CFADMIN"))
								|| (fullgrpname
										.startsWith(appname + CronUtil.getTasknameDelimiter())))) {
							resumeTask(task.getTask(), task.getGroup(),
									task.getAppname(), false);
						}
					}
				}
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Paused means the task's stored trigger is in Quartz PAUSED state; a task with no trigger is
	 * never reported paused. Scheduler errors become ServiceException.
	 */
	public boolean isTaskPaused(String task, String groupname, String mode)
			throws ServiceException {
		ScheduleTagData taskdata = this.findTask2(task, groupname, mode);
		if (taskdata == null) {
			throw new SchedulingNoSuchTaskException(task);
		}
		try {
			Trigger trig = taskdata.getTrigger();
			if ((trig != null)
					&& (getSchedulerInstance(taskdata.isClustered())
							.getTriggerState(trig.getKey()) == Trigger.TriggerState.PAUSED)) {
				return true;
			}

			return false;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		String oldSeed = this.seed;
		
		if ((o instanceof PasswordUtils) && (arg != null)
				&& ((arg instanceof String))) {
			String seedVal = (String) arg;

			if ((seedVal != null) && (seedVal.length() > 0)) {
				this.seed = seedVal;
				if (oldSeed == null) {
					return;
				}
				reEncryptPassword(oldSeed);
			}
		}
	}

	public String encryptPassword(String password) {
		return PasswordUtils.encryptPassword(password, this.seed);
	}

	public String decryptPassword(String password) {
		return PasswordUtils.decryptPassword(password, this.seed);
	}

	/**
	 * Re-encrypts the password and proxy password of each _main task from oldSeed to the current
	 * seed, then persists; clustered tasks are not touched.
	 */
	private void reEncryptPassword(String oldSeed) {
		for (Object o : this._main.values()) {
			ScheduleTagData std = (ScheduleTagData) o;
			if (!CronUtil.stringNullCheck(std.getPassword())) {
				std.setPassword(PasswordUtils.reEncryptWithNewSeed(std.getPassword(), oldSeed, this.seed));
			}
			if (!CronUtil.stringNullCheck(std.getProxypassword())) {
				std.setProxypassword(PasswordUtils.reEncryptWithNewSeed(std.getProxypassword(), oldSeed, this.seed));
			}
		}
		store();
	}

	/**
	 * Imports tasks from an archive after admin authentication, holding the _main lock with both
	 * schedulers on standby. Passwords are re-encrypted from the archive seed; proxy passwords
	 * from an archive with major version below 9 are encrypted as plain text. Setting encrypted
	 * stops updateTask from encrypting again, and a failing task is logged and skipped.
	 */
	public void updateTasksForArchive(List<ScheduleTagTO> list, String archiveSeed, String oldAlgoValue, int majorVersion, int minorVersion)
			throws ServiceException {
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();

		synchronized (this._main) {
			ScheduleTagData cte = null;
			this.pauseScheduler();
			for (ScheduleTagTO to : list) {
				try {
					Map tmap = getScheduleTagDataAsMap(to);
					cte = new ScheduleTagData(tmap, this._logFlag, this.seed);
					String encPassword = (String) cte.get("password");
					if ((encPassword != null) && (encPassword.length() > 0)) {
						String newEncPassword = PasswordUtils
								.reEncryptWithNewSeed(encPassword, archiveSeed,
										this.seed);
						cte.setPassword(newEncPassword);
						cte.setSeed(this.seed);
					}
					String encProxyPassword = (String) cte.get("proxy_password");
					if ((encProxyPassword != null)
							&& (encProxyPassword.length() > 0)) {
						if(majorVersion < 9)
							encProxyPassword = PasswordUtils.encryptPassword(
									encProxyPassword, this.seed);
						else
							encProxyPassword = PasswordUtils.reEncryptWithNewSeed(
									encProxyPassword, archiveSeed, this.seed);
						cte.setProxypassword(encProxyPassword);
					}

					cte.setEncrypted(true);
					updateTask(cte);
				} catch (Exception ex) {
					CFLogs.SCHEDULER_LOG.error(ex);
				}
			}
			this.resumeScheduler();
		}
	}

	/**
	 * Migrates one server-mode task after admin authentication. The task name itself is the _main
	 * key here; a match is deleted and its object reused, otherwise a new one gets fixed defaults:
	 * group DEFAULT, non-clustered, repeat -1, misfire NEXT_REMAINING and priority 5.
	 */
	public void updateTaskForMigration(String task, String operation,
			String url, String file, String path, Date startdate, Date enddate,
			Date starttime, Date endtime, String interval, boolean publish,
			String requesttimeout, String password, String username,
			String proxyserver, String proxyUser, String proxyPassword,
			boolean resolveurl, String httpport, String httpproxyport,
			boolean paused, boolean disabled, String oldSeed,
			String oldAlgoValue, int majorVersion, int minorVersion) throws ServiceException {
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();

		synchronized (this._main) {
			try {
				ScheduleTagData scheduleTagData = new ScheduleTagData();
				Object obj = this._main.get(task);
				if (obj instanceof ScheduleTagData) {
					scheduleTagData = (ScheduleTagData) obj;
					deleteTask(scheduleTagData.getTask(), scheduleTagData.getGroup(), scheduleTagData.getMode());
				}
				scheduleTagData.setTask(task);

				scheduleTagData.setPublish(publish);
				scheduleTagData.setUsername(username);
				scheduleTagData.setProxyserver(proxyserver);
				scheduleTagData.setProxyuser(proxyUser);
				scheduleTagData.setResolveUrl(resolveurl);
				scheduleTagData.setPort(httpport);
				scheduleTagData.setProxyport(httpproxyport);
				scheduleTagData.setFile(file);
				scheduleTagData.setPath(path);
				scheduleTagData.setUrl(url);
				scheduleTagData.setInterval(interval);
				scheduleTagData.setStartdate(startdate);
				scheduleTagData.setStarttime(starttime);
				scheduleTagData.setEnddate(enddate);
				scheduleTagData.setEndtime(endtime);
				scheduleTagData.setGroup("DEFAULT");
				scheduleTagData.setRepeat("-1");
				scheduleTagData.setClustered(false);
				scheduleTagData.setMode("server");
				scheduleTagData.setOverwrite(true);
				scheduleTagData.setChianedtasks("");
				scheduleTagData.setMisfire("NEXT_REMAINING");
				scheduleTagData.setPriority("5");
				// init runs before status and passwords are set, so those are applied on top of
				// the initialized metadata.
				scheduleTagData.init();
				if (paused) {
					scheduleTagData.setStatus("Paused");
				}
				// Passwords are re-encrypted from the old seed to the current one and then marked
				// encrypted so updateTask keeps them as they are.
				if(password != null)
					password = PasswordUtils.reEncryptWithNewSeed(password,
							oldSeed, this.seed);
				if(proxyPassword != null)
					proxyPassword = PasswordUtils.reEncryptWithNewSeed(
							proxyPassword, oldSeed, this.seed);
				scheduleTagData.setPassword(password);
				scheduleTagData.setProxypassword(proxyPassword);
				scheduleTagData.setEncrypted(true);
				updateTask(scheduleTagData);
			} catch (Exception ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
				throw new ServiceException(ex);
			}
		}
	}

	/**
	 * Migrates a task with its own group, mode and advanced options. The publish path is validated
	 * before admin authentication; the existing task under getUniqueKey is deleted and its object
	 * refilled.
	 */
	public void updateTaskForMigration(String task, String group, String mode,
			String operation, String url, String file, String path,
			Date startdate, Date enddate, Date starttime, Date endtime,
			String interval, boolean publish, String requesttimeout,
			String password, String username, String proxyserver, String proxyUser,
			String proxyPassword, boolean resolveurl, String httpport,
			String httpproxyport, boolean paused, boolean disabled,
			String crontime, String oldSeed, String oldAlgoValue, int majorVersion,
			int minorVersion, String chained, String onException,
			String eventHandler, String misfire, String onComplete)
			throws ServiceException {
		if ((publish) && (path != null) && (!path.isEmpty())) {
			SchedulerValidator.validateTaskPath(task, path + file);
		}
		this.findTask(task, group, mode);
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();

		synchronized (this._main) {
			try {
				ScheduleTagData scheduleTagData = new ScheduleTagData();
				// Keeps only the text after the last delimiter, so "app", delimiter, "grp",
				// delimiter, "t" becomes "t".
				if (task.contains(CronUtil.getTasknameDelimiter())) {
					task = task.substring(task.lastIndexOf(CronUtil.getTasknameDelimiter()) + CronUtil.getTasknameDelimiter().length(), task.length());
				}

				Object obj = this._main.get(getUniqueKey(task, group, mode));
				if (obj instanceof ScheduleTagData) {
					// A failed delete is logged and the rebuild continues on the fetched object.
					try {
						scheduleTagData = (ScheduleTagData) obj;
						deleteTask(scheduleTagData.getTask(), scheduleTagData.getGroup(), scheduleTagData.getMode());
					} catch (Exception e) {
						CFLogs.SCHEDULER_LOG.error(e);
					}
				}
				scheduleTagData.setTask(task);
				scheduleTagData.setGroup(group);
				scheduleTagData.setMode(mode);
				scheduleTagData.setPublish(publish);
				scheduleTagData.setUsername(username);
				scheduleTagData.setProxyserver(proxyserver);
				scheduleTagData.setProxyuser(proxyUser);
				scheduleTagData.setResolveUrl(resolveurl);
				scheduleTagData.setPort(httpport);
				scheduleTagData.setProxyport(httpproxyport);
				scheduleTagData.setFile(file);
				scheduleTagData.setPath(path);
				scheduleTagData.setUrl(url);
				scheduleTagData.setInterval(interval);
				scheduleTagData.setStartdate(startdate);
				scheduleTagData.setStarttime(starttime);
				scheduleTagData.setEnddate(enddate);
				scheduleTagData.setEndtime(endtime);
				scheduleTagData.setRepeat("-1");
				scheduleTagData.setClustered(false);
				scheduleTagData.setOverwrite(true);
				scheduleTagData.setChained(Cast._boolean(chained));
				scheduleTagData.setChianedtasks(onComplete);
				scheduleTagData.setMisfire(misfire);
				scheduleTagData.setEventhandler(eventHandler);
				scheduleTagData.setOnexception(onException);
				scheduleTagData.setPriority("5");
				// An empty cron expression leaves whatever the metadata already held.
				if ((crontime != null) && (!crontime.equals(""))) {
					scheduleTagData.setCrontime(crontime);
				}
				scheduleTagData.init();
				if (paused) {
					scheduleTagData.setStatus("Paused");
				}
				if(password != null)
					password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, this.seed);
				// Proxy passwords from major version below 9 are treated as plain text and
				// encrypted; newer ones are re-encrypted using the old algorithm value and
				// version.
				if(proxyPassword != null){
					if(majorVersion < 9)
						proxyPassword = PasswordUtils.encryptPassword(proxyPassword, this.seed);
					else
						proxyPassword = PasswordUtils.reEncryptWithNewSeed(proxyPassword, oldSeed,
							this.seed, oldAlgoValue, majorVersion, minorVersion);
				}
				scheduleTagData.setPassword(password);
				scheduleTagData.setProxypassword(proxyPassword);
				scheduleTagData.setEncrypted(true);
				updateTask(scheduleTagData);
			} catch (Exception ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
				throw new ServiceException(ex);
			}
		}

	}

	/**
	 * Turns clustering off: clears dsname, shuts down and drops the clustered scheduler, removes
	 * the datasource key from the local properties file and central config, then persists. The
	 * store() call matters because load falls back to the serialized dsname when the properties
	 * file has none.
	 */
	public void disableCluster() throws ServiceException {
		dsname = "";
		try {
			if (null != cScheduler) {
				cScheduler.shutdown();
			}
		} catch (SchedulerException ex) {
		}
		cScheduler = null;
		File f = new File(ServiceFactory.getRuntimeService().getLibDir() + "/" + QUARTZ_PROPERTY_FILE);
		final Properties prop = new Properties();
		try {
			if (f.exists()) {
				try (FileInputStream in = new FileInputStream(f)) {
					prop.load(in);
				}
			}
			String olddsname = (String) prop.remove(DSNAME);
			try (OutputStream stream = new FileOutputStream(f)) {
				prop.store(stream, null);
			}
			CentralConfigClientUtil.pushToCCS(QUARTZ_PROPERTY_FILE_CCS, prop, DSNAME, olddsname, dsname);
		} catch (IOException ex) {
			throw new ServiceException(ex);
		}
		store();
	}
	
	/**
	 * Reflects the system property as read at class load.
	 */
	public Boolean canSystemProbeExecuteFile() {
	    return ENABLE_FILE_EXECUTION_SYSTEMPROBE;
	}
	
	/**
	 * Returns "true" when the text after the last dot matches an allowed extension ignoring case,
	 * otherwise returns the allowed list. Examples with "txt,log": "run.LOG" gives "true",
	 * "data.csv" gives "txt,log", and ".log" has its dot at index 0, so it also gives the list.
	 */
	public String checkAllowedFileExtensions(String file) throws ServiceException{
		int index = file.lastIndexOf(".");
		if(index > 0){
			String extension = file.substring(index + 1, file.length());
			String ext[] = extensions.split(",");
			for(String e : ext){
				if(e.equalsIgnoreCase(extension)){
					return "true";
				} 
			}
		} 
		
		return extensions;
	}

	/**
	 * Switches clustering to a new datasource: the name is set first because getDatasource reads
	 * it, then the database type is verified, tables optionally created, the clustered scheduler
	 * built and its cache reloaded, and the name written to the local properties file and central
	 * config. Any failure restores the previous name and is rethrown as ServiceException.
	 */
	public void setClusterDsnName(String dsn, boolean createtables) throws ServiceException {
		FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features,
				null);
		String olddsname = dsname;
		dsname = dsn;
		try {
			if (!verifyClusterDBSupport()) {
				dsname = olddsname;
				throw new ScheduleTag.ClusterDBNotSupportedException(SUPPORTED_CLUSTER_DBS.toString());
			}
			if (createtables) {
				createTablesForCluster();
			}
			cScheduler = getScheduler(true);
			if (null == cScheduler) {
				dsname = olddsname;
			} else {
				this._mainClustered.clear();
				loadClusteredTasks();
			}

			File f = new File(ServiceFactory.getRuntimeService().getLibDir()
					+ "/" + QUARTZ_PROPERTY_FILE);
			final Properties prop = new Properties();
			AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
				public Void run() throws FileNotFoundException, IOException {
					if (f.exists()) {
						try (FileInputStream in = new FileInputStream(f)) {
							prop.load(in);
						}
					}
					return null;
				}
			});
			prop.put(DSNAME, dsname);
			try (OutputStream stream = new FileOutputStream(f)) {
				prop.store(stream, null);
			}
			CentralConfigClientUtil.pushToCCS(QUARTZ_PROPERTY_FILE_CCS, prop,
					DSNAME, olddsname, dsname);
		} catch (ServiceException ex) {
			dsname = olddsname;
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		} catch (Exception ex) {
			dsname = olddsname;
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Example: "MySQL" maps to "mysql", which is supported; an unmapped product gives null and
	 * false.
	 */
	private boolean verifyClusterDBSupport() throws Exception {
		CFDataSource datasource = getDatasource();
		String dbtype;
		try (Connection con = datasource.getConnection()) {
			dbtype = con.getMetaData().getDatabaseProductName();
		}

		String type = DBNAMEMAP.get(dbtype);
		if (SUPPORTED_CLUSTER_DBS.contains(type)) {
			return true;
		}
		return false;
	}

	public String getClusterDsnName() throws ServiceException {
		return dsname;
	}

	/**
	 * Builds and starts a Quartz scheduler from the local quartz.properties, adding JDBC job store
	 * settings for the cluster. Every scheduler gets a CronListener for job and trigger events; a
	 * start failure is only logged and the scheduler is still returned.
	 */
	public static Scheduler getScheduler(boolean isCluster) throws Exception {
		SchedulerFactory sf = null;
		final Properties prop = new Properties();
		final File f = new File(ServiceFactory.getRuntimeService().getLibDir()
				+ "/" + QUARTZ_PROPERTY_FILE);
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			public Void run() throws FileNotFoundException, IOException {
				if (f.exists()) {
					try (FileInputStream in = new FileInputStream(f)) {
						prop.load(in);
					}
				}
				return null;
			}
		});
		if (isCluster) {
			sf = AccessController
					.doPrivileged(new PrivilegedAction<SchedulerFactory>() {
						public SchedulerFactory run() {
							try {
								// Precedence: quartz.properties, then database settings, then a
								// 20-thread pool only if none is set, then
								// quartz_cluster.properties, which overrides everything.
								prop.putAll(CronServiceImpl.getQrtzDbProperties());
								if (!prop.containsKey("org.quartz.threadPool.threadCount")) {
									prop.put("org.quartz.threadPool.threadCount", "20");
								}
								File f = new File(ServiceFactory.getRuntimeService()
										.getLibDir()
										+ "/"
										+ "quartz"
										+ "/"
										+ "quartz_cluster.properties");
								if (f.exists()) {
									Properties prop2 = new Properties();
									try (FileInputStream in = new FileInputStream(f)) {
										prop2.load(in);
									}
									prop.putAll(prop2);
								}
								return new StdSchedulerFactory(prop);
							} catch (Exception ex) {
								CFLogs.SCHEDULER_LOG.error(ex);
								// Checked errors cannot leave a PrivilegedAction, so they are
								// wrapped in IllegalStateException.
								throw new IllegalStateException(ex);
							}
						}
					});
		} else {
			sf = new StdSchedulerFactory(prop);
		}
		Scheduler sched = null;
		try {
			sched = sf.getScheduler();
		} catch (SchedulerException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw ex;
		}
		CronListener listener = new CronListener("cronlistener");
		sched.getListenerManager().addJobListener(listener);
		sched.getListenerManager().addTriggerListener(listener);
		
		try {
			sched.start();
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
		return sched;
	}

	/**
	 * Clustered requests throw while clustering is off; non-clustered requests may return null
	 * before load has run.
	 */
	static Scheduler getSchedulerInstance(boolean clustered) {
		if (clustered) {
			if (null == cScheduler) {
				throw new ScheduleTag.ClusterNotEnabledException();
			}
			return cScheduler;
		}
		return ncScheduler;
	}

	/**
	 * Builds Quartz JDBC job store properties for the cluster datasource: a clustered JobStoreTX
	 * with the qrtz_ table prefix and AUTO instance ids. The Quartz datasource is named after the
	 * datasource's database, or its SID for Oracle, and served by ConnectionProviderImpl.
	 */
	private static Properties getQrtzDbProperties() throws Exception {
		Properties prop = new Properties();
		CFDataSource datasource = getDatasource();
		DataSourceDef dsdef = datasource.getDataSourceDef();
		String database = dsdef.getDatabase();
		String product;
		try (Connection con = datasource.getConnection()) {
			product = con.getMetaData().getDatabaseProductName();
		}
		// Compares the product name with "oracle" ignoring case, so product "Oracle" switches to
		// the SID.
		if (product.equalsIgnoreCase(DBNAMEMAP.get("Oracle"))) {
			database = dsdef.getSid();
		}
		prop.put("org.quartz.threadPool.class",
				"org.quartz.simpl.SimpleThreadPool");
		prop.put("org.quartz.jobStore.class",
				"org.quartz.impl.jdbcjobstore.JobStoreTX");
		prop.put("org.quartz.jobStore.driverDelegateClass",
				"org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
		prop.put("org.quartz.scheduler.instanceId", "AUTO");
		prop.put("org.quartz.scheduler.instanceName", "MyClusteredScheduler");
		// PostgreSQL needs its own delegate; other databases keep StdJDBCDelegate.
		if ("postgres".equals(DBNAMEMAP.get(product))) {
			prop.put("org.quartz.jobStore.driverDelegateClass",
					"org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");
		}
		// With no database name, no Quartz datasource properties are added.
		if ((database != null) && (database.length() > 0)) {
			prop.put("org.quartz.jobStore.dataSource", database);
			prop.put("org.quartz.dataSource." + database
					+ ".connectionProvider.class",
					"coldfusion.scheduling.mod.ConnectionProviderImpl");
		}
		prop.put("org.quartz.jobStore.tablePrefix", "qrtz_");
		prop.put("org.quartz.jobStore.isClustered", "true");
		return prop;
	}

	public void deleteTask(String taskname, String groupname)
			throws ServiceException {
		this.deleteTask(taskname, groupname, "server");
	}

	/**
	 * Standby stops both schedulers firing without shutting them down; resumeScheduler restarts
	 * them. A missing clustered scheduler is ignored.
	 */
	public void pauseScheduler() {
		try {
			Scheduler cScheduler = getSchedulerInstance(true);
			if (cScheduler != null) {
				cScheduler.standby();
			}
		} catch (Exception e) {
		}
		try {
			Scheduler ncScheduler = getSchedulerInstance(false);
			if (ncScheduler != null) {
				ncScheduler.standby();
			}
		} catch (SchedulerException ex) {
		}
	}

	/**
	 * Restarts both schedulers after standby; clustering being off is ignored.
	 */
	public void resumeScheduler() {
		try {
			Scheduler cScheduler = getSchedulerInstance(true);
			if (cScheduler != null) {
				cScheduler.start();
			}
		} catch (Exception e) {
		}
		try {
			Scheduler ncScheduler = getSchedulerInstance(false);
			if (ncScheduler != null) {
				ncScheduler.start();
			}
		} catch (SchedulerException ex) {
		}
	}
	
	/**
	 * Only publish tasks are checked; an invalid output path is logged with the operation name and
	 * rejected with IllegalPublishPathException before the operation touches the scheduler.
	 */
	private void validateTaskForOperation(ScheduleTagData taskdata,
			String operation) {
		String taskPath = taskdata.getPath();
		String taskFile = taskdata.getFile();
		String path = ((taskPath != null) && (taskFile != null)) ? taskPath + taskFile : null;
		if ((taskdata.isPublish()) && (!SchedulerValidator.isValidSchedulePath(path))) {
			String message = RB.getString(CronServiceImpl.class,
					RB_TASK_PATH_DENIED,
					taskdata.getPath() + taskdata.getFile(),
					"schedulerexecutionpaths");
			CFLogs.SCHEDULER_LOG.warn("Blocking " + operation
					+ " operation on task " + taskdata.getTask()
					+ " due to invalid path: " + taskdata.getPath()
					+ taskdata.getFile());
			throw new SchedulerValidator.IllegalPublishPathException(message);
		}
	}

}
