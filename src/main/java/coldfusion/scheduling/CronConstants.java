/*
 * Holds the string keys, database names, handler method names and option values that the scheduler
 * classes share. CronListener, for example, reads task metadata under METADATA and calls the
 * ontaskstart and onmisfire handler methods.
 */
package coldfusion.scheduling;

/**
 * Various String constants needed by the Scheduler Engine for coldfusion
 */
public final class CronConstants {
  /**
   * Keys and option words used in task data; CronListener compares the misfire setting with
   * INVOKEHANDLER, ignoring case.
   */
  public static final String ORDER_CREATED = "ORDER_CREATED";
  public static final String METADATA = "metadata";
  public static final String UNSCHEDULE_ALL = "unscheduleall";
  public static final String RE_FIRE = "refire";
  public static final String PAUSE = "pause";
  public static final String INVOKEHANDLER = "invokehandler";
  public static final String TASK = "task";
  public static final String URL = "url";
  public static final String CLUSTERED = "clustered";
  public static final String GROUP = "group";
  public static final String MODE = "mode";
  public static final String FIRE_INSTANCE_ID = "fireinstanceid";
  /**
   * Database identifiers, all lower case as written.
   */
  public static final String MYSQL = "mysql";
  public static final String ORACLE = "oracle";
  public static final String SYBASE = "sybase";
  public static final String INFORMIX = "informix";
  public static final String CLOUDSCAPE = "cloudspace";
  public static final String DERBY = "derby";
  public static final String FIREBIRD = "firebird";
  public static final String HSQLDB = "hsqldb";
  public static final String POINTBASE = "pointbase";
  public static final String POSTGRES = "postgres";
  public static final String SAPDB = "sapdb";
  public static final String SQLSERVER = "sqlserver";
  public static final String DB2 = "db2";
  /**
   * Method names called on a task's event handler component; each call CronListener makes passes
   * one struct of task details.
   */
  public static final String TASKSTART_METHOD = "ontaskstart";
  public static final String TASKEND_METHOD = "ontaskend";
  public static final String TASKERROR_METHOD = "onerror";
  public static final String TASKMISFIRE_METHOD = "onmisfire";
  public static final String TASKEXECUTE_METHOD = "execute";
  /**
   * Upper-case option words, separate from the lower-case keys above.
   */
  public static final String FIRENOW = "FIRENOW";
  public static final String NEXT_EXISTING = "NEXT_EXISTING";
  public static final String NEXT_REMAINING = "NEXT_REMAINING";
  public static final String NOW_EXISTING = "NOW_EXISTING";
  public static final String NOW_REMAINING = "NOW_REMAINING";
  public static final String EVENTHANDLER_IFC = "cfide.scheduler.ITaskEventHandler";
  public static final String PROBES_PREFIX = "cfprobe___";

  /**
   * Private so the class is never instantiated; it only carries constants.
   */
  private CronConstants() {
  }
}
