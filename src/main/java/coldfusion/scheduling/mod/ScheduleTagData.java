/*
 * Keeps one scheduled task's settings twice, as typed fields and as string-keyed entries in the
 * inherited ConfigMap, and turns them into a Quartz JobDetail and Trigger. Most setters write both
 * copies. setAttributes loads a whole map, and setup then parses the start and end date and time
 * entries back into Date fields. init, or the map constructor, runs setup before createJob and
 * createTrigger, because the trigger is built from those parsed dates. createTrigger picks a cron,
 * daily-interval or simple schedule from crontime and interval, then adds the end date, priority
 * and an excluded-dates calendar, while getHttpTag builds the HTTP request a task run makes from
 * the URL and connection settings.
 */
package coldfusion.scheduling.mod;

import coldfusion.cfc.CFCProxy;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFDateTimeParser;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.ScheduleTag;
import coldfusion.tagext.net.HttpTag;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.DateUtils;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TimeOfDay;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.calendar.AnnualCalendar;

/**
 * The map keys written by the setters match the keys setAttributes reads, such as "http_port" and
 * "request_time_out", so each field and its map entry stay paired by name.
 */
public class ScheduleTagData extends ConfigMap
{
    private static final long serialVersionUID = 1;
    /**
     * Case-insensitive table from misfire names to Quartz misfire instruction codes, filled by the
     * static block and read by getMisfireInst.
     */
    public static final Map MISFIREMAP = new CaseInsensitiveHashtable();
    /**
     * Field for the value kept under the map key "oncomplete"; setChianedtasks and setAttributes
     * both use that key.
     */
    private String chianedtasks;
    private String port;
    private String username;
    private String password;
    private String proxyport;
    private String proxyuser;
    private String reqtimeout;
    private String proxypassword;
    private String proxyserver;
    /**
     * Passed to HttpTag.setResolveurl by getHttpTag; false unless set, and setAttributes keeps the
     * current value when the map has no "resolveurl" entry.
     */
    private boolean resolveUrl;
    /**
     * Stored only in this field, never in the map; getHttpTag decrypts the password with the cron
     * service's seed rather than this one.
     */
    private String seed;
    private String file;
    private String path;
    private String task;
    public String getGroup() {
        return this.group;
    }
    
    /**
     * Unlike getGroup, never returns null: a null group reads as "DEFAULT".
     */
    public String getGroupName() {
        return this.group == null ? "DEFAULT" : this.group;
    }
    
    /**
     * Null becomes "DEFAULT" before both copies are written, so this setter never stores a null
     * group.
     */
    public void setGroup(String group) {
        if (null == group) {
            group = "DEFAULT";
        }
        this.put("group", group);
        this.group = group;
    }
    
    public String getTask() {
        return this.task;
    }
    
    public void setTask(final String task) {
        this.put("task", task);
        this.task = task;
    }
    
    public String getChianedtasks() {
        return this.chianedtasks;
    }
    
    public void setChianedtasks(final String onexecute) {
        this.put("oncomplete", onexecute);
        this.chianedtasks = onexecute;
    }
    
    public String getPort() {
        return this.port;
    }
    
    /**
     * Null clears the field but leaves any earlier "http_port" map entry in place, because the map
     * is only written for a non-null port; the credential and proxy setters below follow the same
     * rule.
     */
    public void setPort(final String httpport) {
        this.port = httpport;
        if (null != httpport) {
            this.put("http_port", httpport);
        }
    }
    
    public String getSeed() {
        return this.seed;
    }
    
    /**
     * Kept out of the map, so it is not among the settings that setAttributes reads back.
     */
    public void setSeed(final String seed) {
        this.seed = seed;
    }
    
    public String getFile() {
        return this.file;
    }
    
    public void setFile(final String file) {
        this.put("file", file);
        this.file = file;
    }
    
    public String getPath() {
        return this.path;
    }
    
    public void setPath(final String path) {
        this.put("path", path);
        this.path = path;
    }
    
    public String getUsername() {
        return this.username;
    }
    
    public void setUsername(final String username) {
        if (null != username) {
            this.put("username", username);
        }
        this.username = username;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    /**
     * Stored as given; getHttpTag passes it through PasswordUtils.decryptPassword, so it must be
     * held in the form that call accepts.
     */
    public void setPassword(final String password) {
        if (null != password) {
            this.put("password", password);
        }
        this.password = password;
    }
    
    public String getProxyport() {
        return this.proxyport;
    }
    
    public void setProxyport(final String httpproxyport) {
        if (null != httpproxyport) {
            this.put("http_proxy_port", httpproxyport);
        }
        this.proxyport = httpproxyport;
    }
    
    public String getProxyuser() {
        return this.proxyuser;
    }
    
    public void setProxyuser(final String proxyUser) {
        if (null != proxyUser) {
            this.put("proxy_user", proxyUser);
        }
        this.proxyuser = proxyUser;
    }
    
    public String getProxypassword() {
        return this.proxypassword;
    }
    
    public void setProxypassword(final String proxyPassword) {
        if (null != proxyPassword) {
            this.put("proxy_password", proxyPassword);
        }
        this.proxypassword = proxyPassword;
    }
    
    public String getProxyserver() {
        return this.proxyserver;
    }
    
    public void setProxyserver(final String proxyserver) {
        if (null != proxyserver) {
            this.put("proxy_server", proxyserver);
        }
        this.proxyserver = proxyserver;
    }
    
    public String getReqtimeout() {
        return this.reqtimeout;
    }
    
    /**
     * The map key is "request_time_out"; getHttpTag turns the value into the HTTP timeout with
     * Cast._int.
     */
    public void setReqtimeout(final String requesttimeout) {
        if (null != requesttimeout) {
            this.put("request_time_out", requesttimeout);
        }
        this.reqtimeout = requesttimeout;
    }
    
    public boolean isResolveUrl() {
        return this.resolveUrl;
    }
    
    /**
     * Stored in the map as a Boolean, whereas setClustered and setChained store text.
     */
    public void setResolveUrl(final boolean resolveurl) {
        this.resolveUrl = resolveurl;
        this.put("resolveurl", resolveurl);
    }
    
    public boolean isPublish() {
        return this.publish;
    }
    
    public void setPublish(final boolean publish) {
        this.put("publish", publish);
        this.publish = publish;
    }
    
    public boolean isValidPublishPath() {
        return this.isValidPublishPath;
    }
    
    public void setValidPublishPath(final boolean isValidPublishPath) {
        this.put("isValidPublishPath", isValidPublishPath);
        this.isValidPublishPath = isValidPublishPath;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public void setUrl(final String url) {
        this.put("url", url);
        this.url = url;
    }
    
    public String getOnexception() {
        return this.onexception;
    }
    
    public String getMode() {
        return this.mode;
    }
    
    /**
     * Read by init, createJob and getFullGroupName: "server", the constructor default, makes init
     * use the server name as appname, and the mode becomes the group-name part when
     * CronUtil.stringNullCheck flags appname.
     */
    public void setMode(final String mode) {
        this.mode = mode;
        this.put("mode", mode);
    }
    
    public void setOnexception(final String onexception) {
        this.put("onexception", onexception);
        this.onexception = onexception;
    }
    
    public String getEventhandler() {
        return this.eventhandler;
    }
    
    /**
     * validateEventhandler replaces this value through this setter with the resolved absolute file
     * path.
     */
    public void setEventhandler(final String eventhandler) {
        this.put("eventhandler", eventhandler);
        this.eventhandler = eventhandler;
    }
    
    public String getEventhandlerrp() {
        return this.eventhandlerrp;
    }
    
    /**
     * validateEventhandler stores the handler path here exactly as given, before resolving it to
     * an absolute path.
     */
    public void setEventhandlerrp(final String eventhandlerrp) {
        this.put("eventhandlerrp", eventhandlerrp);
        this.eventhandlerrp = eventhandlerrp;
    }
    
    /**
     * Replaces the settings from a map that uses the same keys as the setters, then calls setup so
     * the date and time entries become Date fields. Optional keys that are absent keep the current
     * field value or a default, such as overwrite true and disabled FALSE. task, url, file, path,
     * interval, onexception, oncomplete, crontime, eventhandler, eventhandlerrp and exclude are
     * copied even when null. Most values are cast to String, so those keys must hold strings or be
     * absent.
     */
    public void setAttributes(final Map map) {
        this.task = (String)map.get("task");
        this.put("task", this.task);
        this.url = (String)map.get("url");
        this.put("url", this.url);
        this.file = (String)map.get("file");
        this.put("file", this.file);
        this.path = (String)map.get("path");
        this.put("path", this.path);
        this.publish = Cast._boolean(map.get("publish"));
        this.put("publish", this.publish);
        if (null != map.get("isValidPublishPath")) {
            this.isValidPublishPath = Cast._boolean(map.get("isValidPublishPath"));
            this.put("isValidPublishPath", this.isValidPublishPath);
        }
        // Start date and time are copied even when absent, but end date and time only when
        // present, so an end entry from an earlier load survives when the new map has none.
        this.put("start_date", map.get("start_date"));
        if (null != map.get("end_date")) {
            this.put("end_date", map.get("end_date"));
        }
        this.put("start_time", map.get("start_time"));
        if (null != map.get("end_time")) {
            this.put("end_time", map.get("end_time"));
        }
        // A null interval is stored too; setup reads it back as the text "null" and treats that as
        // no interval.
        this.interval = (String)map.get("interval");
        this.put("interval", this.interval);
        this.reqtimeout = (String)map.get("request_time_out");
        if (null != this.reqtimeout) {
            this.put("request_time_out", this.reqtimeout);
        }
        // Taken as stored, with no decryption here; getHttpTag decrypts it when the request is
        // built.
        this.password = (String)map.get("password");
        if (null != this.password) {
            this.put("password", this.password);
        }
        this.username = (String)map.get("username");
        if (null != this.username) {
            this.put("username", this.username);
        }
        this.proxyserver = (String)map.get("proxy_server");
        if (null != this.proxyserver) {
            this.put("proxy_server", this.proxyserver);
        }
        this.proxyuser = (String)map.get("proxy_user");
        if (null != this.proxyuser) {
            this.put("proxy_user", this.proxyuser);
        }
        this.proxypassword = (String)map.get("proxy_password");
        if (null != this.proxypassword) {
            this.put("proxy_password", this.proxypassword);
        }
        // An absent key keeps the field's current value, false in a new object, but the map entry
        // is written either way.
        if (null != map.get("resolveurl")) {
            this.resolveUrl = Cast._boolean(map.get("resolveurl"));
        }
        this.put("resolveurl", this.resolveUrl);
        if (null != map.get("chained")) {
            this.chained = Cast._boolean(map.get("chained"));
        }
        this.put("chained", this.chained);
        if (null != map.get("clustered")) {
            this.clustered = Cast._boolean(map.get("clustered"));
        }
        this.put("clustered", this.clustered);
        // An absent "overwrite" means true, not the current field value.
        if (null == map.get("overwrite")) {
            this.overwrite = true;
        }
        else {
            this.overwrite = Cast._boolean(map.get("overwrite"));
        }
        this.put("overwrite", this.overwrite);
        this.port = (String)map.get("http_port");
        if (null != this.port) {
            this.put("http_port", this.port);
        }
        this.proxyport = (String)map.get("http_proxy_port");
        if (null != this.proxyport) {
            this.put("http_proxy_port", this.proxyport);
        }
        // These last-run texts are only copied into the map; the lastfire Date field is not parsed
        // from them.
        String str = (String)map.get("last_run");
        if (null != str) {
            this.put("last_run", str);
        }
        str = (String)map.get("lastfire");
        if (null != str) {
            this.put("lastfire", str);
        }
        // A missing "disabled" entry is written as Boolean.FALSE; any other value is copied
        // unchanged.
        this.put("disabled", (null == map.get("disabled")) ? Boolean.FALSE : map.get("disabled"));
        final String group = (String)map.get("group");
        // The group keeps its current value, "DEFAULT" in a new object, unless
        // CronUtil.stringNullCheck returns false for the supplied one.
        if (!CronUtil.stringNullCheck(group)) {
            this.group = group;
        }
        this.put("group", this.group);
        if (!CronUtil.stringNullCheck((String)map.get("misfire"))) {
            this.misfire = (String)map.get("misfire");
        }
        // setMisfire runs even when the map has no misfire, so the field is upper-cased. For
        // example "next_existing" stays as given in the map but becomes "NEXT_EXISTING" in the
        // field, the form the trigger builders compare against.
        this.setMisfire(this.misfire);
        this.put("onexception", map.get("onexception"));
        this.onexception = (String)map.get("onexception");
        this.put("oncomplete", map.get("oncomplete"));
        this.chianedtasks = (String)map.get("oncomplete");
        // repeat, retrycount, priority and status follow the same pattern, keeping the constructor
        // defaults "-1", "3", "5" and "0" unless the map supplies a value.
        if (!CronUtil.stringNullCheck((String)map.get("repeat"))) {
            this.repeat = (String)map.get("repeat");
        }
        this.put("repeat", this.repeat);
        this.put("crontime", map.get("crontime"));
        this.crontime = (String)map.get("crontime");
        if (!CronUtil.stringNullCheck((String)map.get("retrycount"))) {
            this.retrycount = (String)map.get("retrycount");
        }
        this.put("retrycount", this.retrycount);
        this.put("eventhandler", map.get("eventhandler"));
        this.eventhandler = (String)map.get("eventhandler");
        this.put("eventhandlerrp", map.get("eventhandlerrp"));
        this.eventhandlerrp = (String)map.get("eventhandlerrp");
        if (!CronUtil.stringNullCheck((String)map.get("priority"))) {
            this.priority = (String)map.get("priority");
        }
        this.put("priority", this.priority);
        if (!CronUtil.stringNullCheck((String)map.get("status"))) {
            this.status = (String)map.get("status");
        }
        this.put("status", this.status);
        // May be a comma-separated String or an Array; excludeDates accepts both and rewrites an
        // Array into a String.
        this.put("exclude", map.get("exclude"));
        this.exclude = map.get("exclude");
        if (!CronUtil.stringNullCheck((String)map.get("mode"))) {
            this.mode = (String)map.get("mode");
        }
        this.put("mode", this.mode);
        // An appname from the map wins. In "application" mode without one, an empty appname is
        // stored; otherwise the constructor's server name stays in the field and no map entry is
        // written.
        if (!CronUtil.stringNullCheck((String)map.get("appname"))) {
            this.appname = (String)map.get("appname");
            this.put("appname", this.appname);
        }
        else if (this.mode.equalsIgnoreCase("application")) {
            this.appname = "";
            this.put("appname", "");
        }
        // setup must come last, after the date, time and interval entries are in the map.
        this.setup();
    }
    
    public Object getExclude() {
        return this.exclude;
    }
    
    public void setExclude(final Object exclude) {
        this.exclude = exclude;
        this.put("exclude", exclude);
    }
    
    public String getRepeat() {
        return this.repeat;
    }
    
    public void setRepeat(final String repeat) {
        this.put("repeat", repeat);
        this.repeat = repeat;
    }
    
    public String getInterval() {
        return this.interval;
    }
    
    /**
     * While a non-empty crontime is set, interval changes are ignored, so a cron expression takes
     * precedence over any interval.
     */
    public void setInterval(final String interval) {
        if (this.crontime != null && this.crontime.length() > 0) {
            return;
        }
        this.put("interval", interval);
        this.interval = interval;
    }
    
    public String getCrontime() {
        return this.crontime;
    }
    
    /**
     * setInterval("") runs before the field is assigned, so its guard checks the previous
     * expression, not the new one.
     */
    public void setCrontime(final String crontime) {
        if (crontime != null && crontime.length() > 0) {
            this.setInterval("");
        }
        this.put("crontime", crontime);
        this.crontime = crontime;
    }
    
    public String getMisfire() {
        return this.misfire;
    }
    
    /**
     * "firenow" in any case becomes "FIRENOW" in both copies; every other value keeps its case in
     * the map and is upper-cased in the field. The argument must be non-null: null throws
     * NullPointerException at toUpperCase after the map write.
     */
    public void setMisfire(String misfire) {
        if ("firenow".equalsIgnoreCase(misfire)) {
            misfire = "FIRENOW";
        }
        this.put("misfire", misfire);
        this.misfire = misfire.toUpperCase();
    }
    
    public String getPriority() {
        return this.priority;
    }
    
    public void setPriority(final String priority) {
        this.put("priority", priority);
        this.priority = priority;
    }
    
    /**
     * Converts the four date and time map entries into Date fields. An entry that is already a
     * Date is used directly, and a string is parsed with DateUtils.parseDateTime. Only the start
     * values retry with the default locale when the first parse throws; an end value that fails to
     * parse throws out of setup. Absent end entries leave the end fields unchanged.
     */
    public void setup() {
        String str = null;
        if (this.get("end_date") instanceof Date) {
            this.enddate = (Date)this.get("end_date");
        }
        else {
            str = (String)this.get("end_date");
            if (null != str) {
                this.enddate = DateUtils.parseDateTime(str);
            }
        }
        if (this.get("end_time") instanceof Date) {
            this.endtime = (Date)this.get("end_time");
        }
        else {
            str = (String)this.get("end_time");
            if (null != str) {
                this.endtime = DateUtils.parseDateTime(str);
            }
        }
        if (this.get("start_date") instanceof Date) {
            this.startdate = (Date)this.get("start_date");
        }
        else {
            str = (String)this.get("start_date");
            if (!CronUtil.stringNullCheck(str)) {
                try {
                    this.startdate = DateUtils.parseDateTime(str);
                }
                catch (Exception e) {
                    this.startdate = DateUtils.parseDateTime(str, Locale.getDefault());
                }
            }
        }
        if (this.get("start_time") instanceof Date) {
            this.starttime = (Date)this.get("start_time");
        }
        else {
            str = (String)this.get("start_time");
            if (!CronUtil.stringNullCheck(str)) {
                try {
                    this.starttime = DateUtils.parseDateTime(str);
                }
                catch (Exception e) {
                    this.starttime = DateUtils.parseDateTime(str, Locale.getDefault());
                }
            }
        }
        // String concatenation turns a missing interval into the text "null", which is why that
        // text counts as no interval here.
        str = "" + this.get("interval");
        // An interval without any start date or time starts now: both fields become the current
        // moment and are written back to the map in their display formats.
        if (!str.equalsIgnoreCase("null") && str.length() > 0 && this.startdate == null && this.starttime == null) {
            this.startdate = new Date();
            this.starttime = new Date();
            this.setStartdate(this.startdate);
            this.setStarttime(this.starttime);
        }
        // The map entry is cast back to Boolean; setPublish and setAttributes store it in that
        // type.
        this.publish = (Boolean)this.get("publish");
    }
    
    /**
     * Returns null when the URL is null or empty; otherwise each optional setting is applied only
     * when non-empty. Port and proxy port go through Integer.parseInt, so a non-numeric value such
     * as "80a" throws NumberFormatException.
     */
    public HttpTag getHttpTag() {
        final String url = this.url;
        if (url != null && !"".equals(url)) {
            final HttpTag http = new HttpTag(url);
            http.setResolveurl(this.resolveUrl);
            http.setUseragent("CFSCHEDULE");
            if (!this.isEmpty(this.port)) {
                http.setPort(Integer.parseInt(this.port));
            }
            if (!this.isEmpty(this.username)) {
                http.setUsername(this.username);
            }
            if (!this.isEmpty(this.password)) {
                // The stored password is decrypted with the seed held by the cron service, cast to
                // CronServiceImpl, and the decrypted text goes only into the HttpTag.
                final String p = PasswordUtils.decryptPassword(this.password, ((CronServiceImpl)ServiceFactory.getCronService()).getSeed());
                http.setPassword(p);
            }
            if (!this.isEmpty(this.proxyport)) {
                http.setProxyport(Integer.parseInt(this.proxyport));
            }
            if (!this.isEmpty(this.proxyserver)) {
                http.setProxyserver(this.proxyserver);
            }
            if (!this.isEmpty(this.reqtimeout)) {
                http.setTimeout(Cast._int(this.reqtimeout));
            }
            http.disableDeflate();
            return http;
        }
        return null;
    }
    
    /**
     * Treats null and "" alike; a whitespace-only string counts as set.
     */
    private boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }
    
    public void setRetrycount(final String retrycount) {
        this.put("retrycount", retrycount);
        this.retrycount = retrycount;
    }
    
    public String getRetrycount() {
        return this.retrycount;
    }
    
    /**
     * The map gets the text form, so a null status is stored as "null" while the field stays null.
     */
    public void setStatus(final String status) {
        this.status = status;
        this.put("status", "" + status);
    }
    
    public String getStatus() {
        return this.status;
    }
    
    /**
     * The map entry becomes "true" or "false" text here, while setAttributes stores a Boolean
     * under the same key, so readers of the map must accept both types.
     */
    public void setClustered(final boolean clustered) {
        this.clustered = clustered;
        this.put("clustered", "" + clustered);
    }
    
    public void setChained(final boolean chained) {
        this.chained = chained;
        this.put("chained", "" + chained);
    }
    
    public boolean isClustered() {
        return this.clustered;
    }
    
    public boolean isChained() {
        return this.chained;
    }
    
    /**
     * Same text conversion as setStatus: a null appname is stored in the map as "null".
     */
    public void setAppname(final String appname) {
        this.appname = appname;
        this.put("appname", "" + appname);
    }
    
    public String getAppname() {
        return this.appname;
    }
    
    /**
     * Strict form: a handler that cannot be resolved or does not implement the required interface
     * throws.
     */
    public void init() throws ServiceException {
        this.init(true);
    }
    
    /**
     * Recomputes appname, parses dates, validates and resolves the event handler, and only then
     * builds the job and trigger, because createTrigger reads the parsed start and end fields and
     * the CFCProxy needs the resolved handler path. Passing false turns handler validation errors
     * into silent returns.
     */
    public void init(final boolean validateEventHandler) throws ServiceException {
        final String appname = CronUtil.getApplicationName();
        // The current application's name is used only outside "server" mode; otherwise, including
        // when no application name is found, the server name is used.
        if (null != appname && !"server".equalsIgnoreCase(this.mode)) {
            this.appname = appname;
            this.put("appname", appname);
        }
        else {
            this.appname = CronUtil.getServerName();
            this.put("appname", this.appname);
        }
        this.setup();
        this.validateEventhandler(!validateEventHandler);
        try {
            // Failures while creating the CFCProxy are logged and swallowed, so init still
            // completes and cfcProxy keeps its earlier value.
            if (this.eventhandler != null && this.eventhandler.length() > 0) {
                this.cfcProxy = new CFCProxy(this.eventhandler, false);
            }
        }
        catch (Throwable ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
        }
        // The status becomes Running before the job and trigger exist; a failure in createTrigger
        // leaves it Running.
        this.setStatus(ACTIVE);
        this.createJob();
        this.createTrigger();
    }
    
    /**
     * Builds a durable job that requests recovery, so Quartz keeps it stored while it has no
     * trigger and re-executes it if the scheduler stops abruptly during a run. Its name comes from
     * the task, and its group from group plus appname, or plus mode when CronUtil.stringNullCheck
     * flags appname.
     */
    private void createJob() {
        if (CronUtil.stringNullCheck(this.appname)) {
            this.jobdetail = JobBuilder.newJob(CronTask.class)
                    .withIdentity(CronUtil.getJobname(this.task), CronUtil.getFullGroupName(this.group, this.mode))
                    .storeDurably(true).requestRecovery(true).build();
        }
        else {
            this.jobdetail = JobBuilder.newJob(CronTask.class)
                    .withIdentity(CronUtil.getJobname(this.task), CronUtil.getFullGroupName(this.group, this.appname))
                    .storeDurably(true).requestRecovery(true).build();
        }
    }
    
    /**
     * Resolves the handler to an absolute file and checks, through component metadata, that it
     * implements CronConstants.EVENTHANDLER_IFC directly or through its direct parent. It needs a
     * current FusionContext for the page context. With ignoreError true, a resolution failure
     * returns early and a missing interface is not reported; with false they throw
     * SchedulingEventhandlerNofileException and SchedulingEventhandlerInterfaceException.
     */
    public void validateEventhandler(final boolean ignoreError) {
        if (null == this.eventhandler || "".equals(this.eventhandler)) {
            return;
        }
        // The unresolved path is kept in eventhandlerrp before the lines below overwrite
        // eventhandler with the absolute path.
        this.setEventhandlerrp(this.eventhandler);
        final FusionContext fusionContext = FusionContext.getCurrent();
        final NeoPageContext pageContext = fusionContext.pageContext;
        AttributeCollection metaData = null;
        boolean isImplemented = false;
        Object implement = null;
        final String cfc = this.eventhandler;
        try {
            // A path that exists as given is used directly; otherwise it is resolved relative to
            // the current page through TemplateProxyFactory.
            File cfcFile = new File(this.eventhandler);
            if (!cfcFile.exists()) {
                cfcFile = TemplateProxyFactory.getResolvedFile(this.eventhandler, pageContext);
            }
            this.eventhandler = cfcFile.getAbsolutePath();
            this.setEventhandler(this.eventhandler);
            metaData = (AttributeCollection)MetadataUtils.getComponentMetadata(new File(this.eventhandler), pageContext, this.eventhandler, true);
        }
        catch (Throwable t) {
            if (!ignoreError) {
                throw new ScheduleTag.SchedulingEventhandlerNofileException(t.getMessage());
            }
            return;
        }
        // Only one level of inheritance is checked: the component's own IMPLEMENTS, then the
        // IMPLEMENTS inside its EXTENDS entry, not further ancestors.
        isImplemented = checkImplemented(implement = metaData.get("IMPLEMENTS"));
        if (!isImplemented) {
            final Object extendsObj = metaData.get("EXTENDS");
            if (null != extendsObj && extendsObj instanceof AttributeCollection) {
                final AttributeCollection aCollection = (AttributeCollection)extendsObj;
                implement = aCollection.get("IMPLEMENTS");
                isImplemented = checkImplemented(implement);
            }
        }
        if (!isImplemented && !ignoreError) {
            // The error names the handler as it was passed in, held in cfc, not the resolved path.
            throw new ScheduleTag.SchedulingEventhandlerInterfaceException(cfc);
        }
    }
    
    /**
     * A String IMPLEMENTS value matches when it contains the interface name anywhere, ignoring
     * case, so a comma-separated list with the name among others passes. An AttributeCollection
     * matches through containsKey; null or any other type gives false.
     */
    private boolean checkImplemented(final Object implement) {
        if (null != implement) {
            if (implement instanceof String) {
                if (((String)implement).toLowerCase().indexOf(CronConstants.EVENTHANDLER_IFC.toLowerCase()) >= 0) {
                    return true;
                }
            }
            else if (implement instanceof AttributeCollection) {
                return ((AttributeCollection)implement).containsKey(CronConstants.EVENTHANDLER_IFC);
            }
        }
        return false;
    }
    
    /**
     * The map gets the pattern "M/d/yyyy h:mm:ss a" in the default locale; a null leaves any
     * earlier map entry in place, unlike setNextfire.
     */
    public void setLastfire(final Date lastfire) {
        this.lastfire = lastfire;
        if (lastfire != null) {
            this.put("lastfire", new SimpleDateFormat("M/d/yyyy h:mm:ss a").format(lastfire));
        }
    }
    
    public Date getLastfire() {
        return this.lastfire;
    }
    
    /**
     * A null next fire time removes the map entry, so the map no longer reports one.
     */
    public void setNextfire(final Date nextfire) {
        this.nextfire = nextfire;
        if (nextfire != null) {
            this.put("nextfire", new SimpleDateFormat("M/d/yyyy h:mm:ss a").format(nextfire));
        }
        else {
            this.remove("nextfire");
        }
    }
    
    public Date getNextfire() {
        return this.nextfire;
    }
    
    /**
     * These encryption flags live only in fields and are not written to the map.
     */
    public void setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
    }
    
    public boolean isEncrypted() {
        return this.encrypted;
    }
    
    public boolean isProxypasswordencrypted() {
        return this.proxypasswordencrypted;
    }
    
    public void setProxypasswordencrypted(final boolean proxypasswordencrypted) {
        this.proxypasswordencrypted = proxypasswordencrypted;
    }
    
    public void setRemainingCount(final String remainingCount) {
        this.remainingCount = remainingCount;
        this.put("remainingCount", remainingCount);
    }
    
    public String getRemainingCount() {
        return this.remainingCount;
    }
    
    /**
     * The map receives "true" or "false" text; getOverwrite returns the field boxed.
     */
    public void setOverwrite(final boolean overwrite) {
        this.overwrite = overwrite;
        this.put("overwrite", "" + overwrite);
    }
    
    public Boolean getOverwrite() {
        return this.overwrite;
    }
    
    public CFCProxy getCfcProxy() {
        return this.cfcProxy;
    }
    
    public void setCfcProxy(final CFCProxy cfcProxy) {
        this.cfcProxy = cfcProxy;
    }
    
    /**
     * Field only; the same flag is also reachable as a public field.
     */
    public void setShouldNotMisfire(final boolean shouldNotMisfire) {
        this.shouldNotMisfire = shouldNotMisfire;
    }
    
    static {
        // Keys are matched ignoring case, so the "FIRENOW" spelling produced by setMisfire finds
        // this entry; "invokehandler" maps to the reschedule-next-with-remaining-count
        // instruction.
        MISFIREMAP.put("FIRENOW", SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
        MISFIREMAP.put("invokehandler", SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
    }
    
    private String onexception;
    private String eventhandler;
    private String eventhandlerrp;
    private String group;
    private Object exclude;
    private String retrycount;
    /**
     * Set from the constructor's logFlag argument; false otherwise.
     */
    protected boolean _logFlag;
    /**
     * Both stay null until createJob and createTrigger run, and trigger also stays unbuilt when
     * createTrigger marks the task chained.
     */
    private JobDetail jobdetail;
    private Trigger trigger;
    /**
     * handleInterval and createDailyTriggerBuilder read only the time of day of starttime and the
     * calendar day of startdate.
     */
    private Date starttime;
    private Date endtime;
    private String repeat;
    private String interval;
    private String crontime;
    private String misfire;
    private String priority;
    private String appname;
    private Date startdate;
    private Date enddate;
    private boolean clustered;
    private boolean chained;
    private boolean overwrite;
    private boolean publish;
    private boolean isValidPublishPath;
    private String url;
    private String remainingCount;
    private Date lastfire;
    private Date nextfire;
    private String mode;
    private boolean encrypted;
    private boolean proxypasswordencrypted;
    /**
     * Transient, so it is not serialized with the rest of the settings; only init and setCfcProxy
     * assign it.
     */
    private transient CFCProxy cfcProxy;
    /**
     * NOT_STARTED is "0" while the other states are display words; setStatus stores whichever is
     * given.
     */
    public static final String NOT_STARTED = "0";
    public static final String PAUSED = "Paused";
    public static final String FINISHED = "Expired";
    public static final String RESUMED = "Resumed";
    public static final String ACTIVE = "Running";
    private static final String REPEAT = "repeat";
    private static final String ONMISFIRE = "misfire";
    private static final String ONCOMPLETE = "oncomplete";
    private static final String RETRYCOUNT = "retrycount";
    private static final String STATUS = "status";
    private static final String APPNAME = "appname";
    private static final String MODE = "mode";
    private String status;
    /**
     * Also settable through setShouldNotMisfire.
     */
    public boolean shouldNotMisfire;
    
    /**
     * Defaults: group "DEFAULT", repeat "-1", which the daily schedule treats as no per-day limit,
     * retry "3", priority "5", mode "server" and status "0". appname is taken from
     * CronUtil.getServerName at construction, and no job or trigger is built.
     */
    public ScheduleTagData() {
        this.group = "DEFAULT";
        this.retrycount = "3";
        this._logFlag = false;
        this.endtime = null;
        this.repeat = "-1";
        this.misfire = "";
        this.priority = "5";
        this.appname = CronUtil.getServerName();
        this.clustered = false;
        this.chained = false;
        this.overwrite = true;
        this.publish = false;
        this.mode = "server";
        this.encrypted = false;
        this.proxypasswordencrypted = false;
        this.status = NOT_STARTED;
        this.shouldNotMisfire = false;
    }
    
    /**
     * Same defaults, then loads tmap and builds the job and trigger directly; unlike init, it does
     * not recompute appname, validate the event handler, create a CFCProxy or change status.
     */
    public ScheduleTagData(final Map tmap, final boolean logFlag, final String seed) throws ServiceException {
        this.group = "DEFAULT";
        this.retrycount = "3";
        this._logFlag = false;
        this.endtime = null;
        this.repeat = "-1";
        this.misfire = "";
        this.priority = "5";
        this.appname = CronUtil.getServerName();
        this.clustered = false;
        this.chained = false;
        this.overwrite = true;
        this.publish = false;
        this.mode = "server";
        this.encrypted = false;
        this.proxypasswordencrypted = false;
        this.status = NOT_STARTED;
        this.shouldNotMisfire = false;
        this._logFlag = logFlag;
        this.seed = seed;
        this.setAttributes(tmap);
        this.createJob();
        this.createTrigger();
    }
    
    /**
     * Builds a trigger only for a task that is not chained and has a start date, a start time or a
     * cron expression; any other task is marked chained and gets no trigger. A missing start date
     * or time is first filled with the current moment. Traces: interval "daily" with start
     * 14:30:00 becomes cron "0 30 14 * * ?" and takes the cron branch; "3600" gets no cron and
     * takes the daily branch, firing hourly; "once" takes the simple branch with zero repeats.
     */
    private void createTrigger() throws ServiceException {
        if (!this.chained && (null != this.startdate || null != this.starttime || !CronUtil.stringNullCheck(this.crontime))) {
            this.setChained(false);
            if (null != this.startdate && null == this.starttime) {
                this.setStarttime(new Date());
            }
            if (null == this.startdate && null != this.starttime) {
                this.setStartdate(new Date());
            }
            // The trigger group is appname, the delimiter and the group, upper-cased later by the
            // builders; it is assembled here rather than through getFullGroupName.
            final String groupname = CronUtil.stringNullCheck(this.group) ? "DEFAULT" : this.group;
            final String fullgrpname = this.appname + CronUtil.getTasknameDelimiter() + groupname;
            // The interval is copied before handleInterval, which rewrites it to "0" for "once";
            // inter keeps the original word for the branch below.
            String inter = this.interval;
            // Named intervals are converted only when no cron expression was given and both start
            // fields exist.
            if (CronUtil.stringNullCheck(this.crontime) && this.starttime != null && this.startdate != null) {
                this.handleInterval();
            }
            Date edate = null;
            if (null != this.enddate) {
                Date localEndTime = this.endtime;
                // without an end time, the end date runs until 23:59
                if (localEndTime == null) {
                    final LocalDate currentDate = LocalDate.now();
                    final LocalTime endOfDayTime = LocalTime.of(23, 59);
                    final LocalDateTime endOfDayDateTime = LocalDateTime.of(currentDate, endOfDayTime);
                    localEndTime = Date.from(endOfDayDateTime.atZone(ZoneId.systemDefault()).toInstant());
                }
                // Without an end date edate stays null, and endAt(null) gives the trigger no end
                // time.
                edate = CronUtil.getMergedTime(this.enddate, localEndTime);
            }
            // Reached with no start time only when a cron expression exists and neither start
            // field was set.
            if (this.starttime == null) {
                this.setStarttime(new Date(System.currentTimeMillis()));
            }
            final TriggerBuilder<Trigger> triggerbuilder = TriggerBuilder.newTrigger().endAt(edate);
            // An unset start date, or a merge that yields null, starts the trigger immediately.
            if (null != this.startdate && null != CronUtil.getMergedTime(this.startdate, this.starttime)) {
                triggerbuilder.startAt(CronUtil.getMergedTime(this.startdate, this.starttime));
            }
            else {
                triggerbuilder.startAt(new Date());
            }
            if (!CronUtil.stringNullCheck(this.crontime) && this.crontime.length() > 0) {
                this.createCronTriggerBuilder(triggerbuilder, fullgrpname);
            }
            else {
                if (!"once".equalsIgnoreCase(inter)) {
                    // A null interval leaves the task chained with no trigger, returning before
                    // priority and exclusions are applied.
                    if (null == this.starttime || null == this.interval) {
                        this.setChained(true);
                        return;
                    }
                    if (this.startdate == null) {
                        throw new ScheduleTag.InvalidStartdateException();
                    }
                    this.createDailyTriggerBuilder(triggerbuilder, fullgrpname);
                }
                else {
                    // A single run drops the end time set above, so the end date cannot prevent
                    // it.
                    triggerbuilder.endAt(null);
                    this.createNonDailyTriggerBuilder(triggerbuilder, fullgrpname, inter);
                }
            }
            // Priority and excluded dates apply to all three schedule kinds.
            this.setPriority(triggerbuilder);
            this.excludeDates(triggerbuilder);
            this.trigger = triggerbuilder.build();
            // A task started without a start date records the trigger's actual start time, written
            // to the map as M/d/yyyy.
            if (this.startdate == null) {
                this.setStartdate(this.trigger.getStartTime());
            }
            return;
        }
        this.setChained(true);
    }
    
    /**
     * CronScheduleBuilder.cronSchedule throws a runtime exception for an invalid expression. Only
     * "FIRENOW" fires a missed run at once; any other misfire value makes Quartz skip missed runs
     * and wait for the next scheduled time.
     */
    private void createCronTriggerBuilder(final TriggerBuilder<Trigger> triggerbuilder, final String fullgrpname) throws ServiceException {
        final CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(this.crontime);
        if ("FIRENOW".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionFireAndProceed();
        }
        else {
            schedule.withMisfireHandlingInstructionDoNothing();
        }
        // Trigger and job keys are both derived from the task name, each with the upper-cased
        // group.
        triggerbuilder.withIdentity(CronUtil.getTriggername(this.task), fullgrpname.toUpperCase()).forJob(CronUtil.getJobname(this.task), fullgrpname.toUpperCase()).withSchedule(schedule);
    }
    
    /**
     * Builds a simple schedule; for "once", repeat becomes "0" and interval "0", so the trigger
     * fires once at its start. Repeat and interval must parse as integers through Integer.valueOf.
     */
    private void createNonDailyTriggerBuilder(final TriggerBuilder<Trigger> triggerbuilder, final String fullgrpname, final String inter) {
        if (null != this.enddate && null != this.endtime && !"once".equalsIgnoreCase(inter) && Integer.valueOf(this.repeat) <= 0) {
            this.repeat = "-1";
        }
        if ("once".equalsIgnoreCase(inter)) {
            this.setRepeat("0");
            this.interval = "0";
        }
        // Next-with-remaining-count is the default; any of the listed misfire names replaces it,
        // and an unknown name keeps it.
        final SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(Integer.valueOf(this.interval)).withRepeatCount(Integer.valueOf(this.repeat)).withMisfireHandlingInstructionNextWithRemainingCount();
        if ("FIRENOW".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionFireNow();
        }
        else if ("NEXT_EXISTING".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionNextWithExistingCount();
        }
        else if ("NEXT_REMAINING".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionNextWithRemainingCount();
        }
        else if ("NOW_EXISTING".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionNowWithExistingCount();
        }
        else if ("NOW_REMAINING".equals(this.misfire)) {
            schedule.withMisfireHandlingInstructionNowWithRemainingCount();
        }
        triggerbuilder.withIdentity(CronUtil.getTriggername(this.task), fullgrpname.toUpperCase()).forJob(CronUtil.getJobname(this.task), fullgrpname.toUpperCase()).withSchedule(schedule);
        // Overrides the start set by createTrigger only when the start date and time cannot be
        // merged.
        if (null == CronUtil.getMergedTime(this.startdate, this.starttime)) {
            triggerbuilder.startAt(new Date());
        }
    }
    
    /**
     * Fires every interval seconds from the start time of day each day, stopping at the end time
     * of day when one is set; for example interval "1800" with start 09:00:00 and end 17:00:00
     * fires at 09:00, 09:30 and so on until 17:00. Time fields come from the Date getters, so they
     * follow the JVM's default time zone.
     */
    private void createDailyTriggerBuilder(final TriggerBuilder<Trigger> triggerbuilder, final String fullgrpname) {
        final TimeOfDay stime = new TimeOfDay(this.starttime.getHours(), this.starttime.getMinutes(), this.starttime.getSeconds());
        TimeOfDay etime = null;
        if (null != this.endtime) {
            etime = new TimeOfDay(this.endtime.getHours(), this.endtime.getMinutes(), this.endtime.getSeconds());
        }
        final DailyTimeIntervalScheduleBuilder schedBuilder = DailyTimeIntervalScheduleBuilder.dailyTimeIntervalSchedule().withIntervalInSeconds(Integer.valueOf(this.interval)).startingDailyAt(stime);
        if ("FIRENOW".equals(this.misfire)) {
            schedBuilder.withMisfireHandlingInstructionFireAndProceed();
        }
        else {
            schedBuilder.withMisfireHandlingInstructionDoNothing();
        }
        if (null != etime) {
            schedBuilder.endingDailyAt(etime);
        }
        // A repeat other than -1 caps the runs per day at repeat plus one, so "2" gives three
        // firings a day.
        if (Integer.valueOf(this.repeat) != -1) {
            schedBuilder.endingDailyAfterCount(Integer.valueOf(this.repeat) + 1);
        }
        triggerbuilder.withIdentity(CronUtil.getTriggername(this.task), fullgrpname.toUpperCase()).forJob(CronUtil.getJobname(this.task), fullgrpname.toUpperCase()).withSchedule(schedBuilder);
    }
    
    /**
     * priority must be an integer string; it defaults to "5".
     */
    private void setPriority(final TriggerBuilder triggerbuilder) {
        triggerbuilder.withPriority(Integer.valueOf(this.priority));
    }
    
    /**
     * Turns a named interval into a Quartz cron expression of seconds, minutes, hours, day of
     * month, month and day of week, using the start time and start date. Date.getDay counts Sunday
     * as 0 while Quartz counts it as 1, hence the +1: a Monday start at 14:30:00 gives weekly "0
     * 30 14 ? * 2", and a start on the 15th gives monthly "0 30 14 15 * ?". Numeric intervals are
     * left alone.
     */
    private void handleInterval() {
        if (null == this.interval) {
            return;
        }
        final int seconds = this.starttime.getSeconds();
        final int minutes = this.starttime.getMinutes();
        final int hours = this.starttime.getHours();
        final int dayofweek = this.startdate.getDay() + 1;
        final int dayofmonth = this.startdate.getDate();
        if (CronUtil.stringNullCheck(this.interval)) {
            return;
        }
        if (this.interval.equalsIgnoreCase("weekly")) {
            // The cron expression is assigned to the field directly, so the map's "crontime" and
            // "interval" entries keep their earlier values.
            this.crontime = seconds + " " + minutes + " " + hours + " ? * " + dayofweek;
        }
        else if (this.interval.equalsIgnoreCase("daily")) {
            this.crontime = seconds + " " + minutes + " " + hours + " * * ?";
        }
        else if (this.interval.equalsIgnoreCase("monthly")) {
            this.crontime = seconds + " " + minutes + " " + hours + " " + dayofmonth + " * ?";
        }
        else if (this.interval.equalsIgnoreCase("once")) {
            // repeat goes through setRepeat and reaches the map, but interval "0" is set on the
            // field only.
            this.setRepeat("0");
            this.interval = "0";
        }
    }
    
    /**
     * Builds a Quartz AnnualCalendar of excluded days and attaches it to the trigger; days are
     * matched by month and day, so each exclusion recurs every year. Input is either a
     * comma-separated String, each item a date or a "start to end" range, or an Array of date
     * strings and Date objects. Parse failures are logged and rethrown as
     * InvalidExcludedateException.
     */
    private void excludeDates(final TriggerBuilder triggerbuilder) {
        if (null == this.exclude) {
            return;
        }
        if ((this.exclude instanceof String && !((String)this.exclude).trim().equals("")) || (this.exclude instanceof Array && ((Array)this.exclude).size() > 0)) {
            // Any non-empty exclusion passes through FeatureRouter.allowFeature before parsing.
            FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features, null);
        }
        String excludelist = "";
        try {
            final ArrayList<Calendar> calendarlist = new ArrayList<Calendar>();
            if (this.exclude instanceof String) {
                // Lower-casing lets " TO " and " to " both mark a range.
                final String excludestr = ((String)this.exclude).toLowerCase();
                if (CronUtil.stringNullCheck(excludestr)) {
                    return;
                }
                final String[] dateArray = excludestr.split(",");
                for (final String date : dateArray) {
                    if (date.toLowerCase().contains(" to ")) {
                        final int startendindex = date.indexOf(" to ");
                        final String startdate = date.substring(0, startendindex).trim();
                        final String enddate = date.substring(startendindex + 4).trim();
                        final Date parsedstartdate = CFDateTimeParser.parseDateTime(startdate);
                        final Date parsedenddate = CFDateTimeParser.parseDateTime(enddate);
                        final Calendar cal = Calendar.getInstance();
                        cal.setTime(parsedstartdate);
                        final Calendar endcal = Calendar.getInstance();
                        endcal.setTime(parsedenddate);
                        calendarlist.add(cal);
                        Calendar nextday;
                        // Each day after the start is added until the end is reached, inclusive;
                        // when both ends parse to the same time of day, a range ending three days
                        // after its start adds four days.
                        for (Calendar day = cal; day.before(endcal); day = nextday) {
                            nextday = Calendar.getInstance();
                            nextday.setTime(day.getTime());
                            nextday.add(Calendar.DATE, 1);
                            calendarlist.add(nextday);
                        }
                    }
                    else {
                        final Date parseddate = CFDateTimeParser.parseDateTime(date.trim());
                        final Calendar cal = Calendar.getInstance();
                        cal.setTime(parseddate);
                        calendarlist.add(cal);
                    }
                }
            }
            else if (this.exclude instanceof Array) {
                final Array ary = (Array)this.exclude;
                final ListIterator iter = ary.listIterator();
                while (iter.hasNext()) {
                    final Object obj = iter.next();
                    String date = "";
                    Date parseddate = null;
                    if (obj instanceof String) {
                        date = obj.toString().trim();
                        // Only Array input builds excludelist, so only then is exclude rewritten
                        // below.
                        excludelist = excludelist + date + ",";
                        parseddate = CFDateTimeParser.parseDateTime(date);
                    }
                    else if (obj instanceof Date) {
                        parseddate = (Date)obj;
                        excludelist = excludelist + parseddate.toString() + ",";
                    }
                    // An element that is neither String nor Date leaves parseddate null, and
                    // setTime then throws, which ends as InvalidExcludedateException.
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(parseddate);
                    calendarlist.add(cal);
                }
            }
            // The trailing comma is dropped and the Array is replaced by a comma-separated String
            // in both copies, so later calls take the String branch; Date elements are written
            // with Date.toString.
            if (excludelist.length() > 0) {
                excludelist = excludelist.substring(0, excludelist.length() - 1);
                this.setExclude(excludelist);
            }
            final AnnualCalendar excludedates = new AnnualCalendar();
            excludedates.setDaysExcluded(calendarlist);
            try {
                // The calendar name joins the job name, the full group name and "_holidays";
                // replace and updateTriggers are true, so an existing calendar of that name is
                // replaced. A SchedulerException here is only logged, and the trigger is then
                // built without the calendar.
                CronServiceImpl.getSchedulerInstance(this.clustered).addCalendar(CronUtil.getJobname(this.task) + "_" + CronUtil.getFullGroupName(this.group, this.mode) + "_holidays", excludedates, true, true);
                triggerbuilder.modifiedByCalendar(CronUtil.getJobname(this.task) + "_" + CronUtil.getFullGroupName(this.group, this.mode) + "_holidays");
            }
            catch (SchedulerException ex) {
                CFLogs.SCHEDULER_LOG.error(ex);
            }
        }
        catch (Exception ex) {
            CFLogs.SCHEDULER_LOG.error(ex);
            throw new ScheduleTag.InvalidExcludedateException();
        }
    }
    
    /**
     * Cron-free tasks and FIRENOW look up MISFIREMAP; other cron tasks get the do-nothing
     * instruction. A name absent from MISFIREMAP makes the unboxing throw NullPointerException.
     */
    private int getMisfireInst(final String misfire) {
        if (CronUtil.stringNullCheck(this.crontime) || "FIRENOW".equalsIgnoreCase(misfire)) {
            return (Integer)ScheduleTagData.MISFIREMAP.get(misfire);
        }
        return CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING;
    }
    
    /**
     * Upper-cased group key built the same way as createJob's; if CronUtil throws, it falls back
     * to appname, the delimiter and getGroupName.
     */
    public String getFullGroupName() {
        String fullname = "";
        try {
            if (CronUtil.stringNullCheck(this.appname)) {
                fullname = CronUtil.getFullGroupName(this.group, this.mode);
            }
            else {
                fullname = CronUtil.getFullGroupName(this.group, this.appname);
            }
        }
        catch (Exception e) {
            fullname = this.appname + CronUtil.getTasknameDelimiter() + this.getGroupName();
        }
        return fullname.toUpperCase();
    }
    
    public JobDetail getJobdetail() {
        return this.jobdetail;
    }
    
    public Trigger getTrigger() {
        return this.trigger;
    }
    
    public Date getStarttime() {
        return this.starttime;
    }
    
    /**
     * The map copy holds only the time of day in the display locale, such as "2:30:00 PM", which
     * setup later parses back with DateUtils; a null leaves the map unchanged.
     */
    public void setStarttime(final Date starttime) {
        this.starttime = starttime;
        if (starttime != null) {
            this.put("start_time", new SimpleDateFormat("h:mm:ss a", Locale.getDefault(Locale.Category.DISPLAY)).format(starttime));
        }
    }
    
    public Date getEndtime() {
        return this.endtime;
    }
    
    /**
     * Same format as the start time; a null leaves any earlier "end_time" entry in the map.
     */
    public void setEndtime(final Date endtime) {
        this.endtime = endtime;
        if (endtime != null) {
            this.put("end_time", new SimpleDateFormat("h:mm:ss a", Locale.getDefault(Locale.Category.DISPLAY)).format(endtime));
        }
    }
    
    public Date getStartdate() {
        return this.startdate;
    }
    
    /**
     * The map copy holds only the date in M/d/yyyy form, with no time of day.
     */
    public void setStartdate(final Date startdate) {
        this.startdate = startdate;
        if (startdate != null) {
            this.put("start_date", new SimpleDateFormat("M/d/yyyy").format(startdate));
        }
    }
    
    public Date getEnddate() {
        return this.enddate;
    }
    
    /**
     * Same format as the start date; a null leaves any earlier "end_date" entry, which setup would
     * parse again.
     */
    public void setEnddate(final Date enddate) {
        this.enddate = enddate;
        if (enddate != null) {
            this.put("end_date", new SimpleDateFormat("M/d/yyyy").format(enddate));
        }
    }
}
