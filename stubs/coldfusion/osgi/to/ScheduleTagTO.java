package coldfusion.osgi.to;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for ColdFusion's scheduled task transfer object. Its fields start from the defaults of
 * ScheduleTagData(), so that a task with a URL and a schedule is a whole task.
 */
public class ScheduleTagTO implements Serializable {

    public boolean shouldNotMisfire;

    private String task;
    private String group = "DEFAULT";
    private String mode = "server";
    private String url;
    private String appname;
    private boolean chained;
    private String chianedtasks;
    private boolean clustered;
    private String crontime;
    private boolean encrypted;
    private Date startdate;
    private Date starttime;
    private Date enddate;
    private Date endtime;
    private String eventhandler;
    private String eventhandlerrp;
    private Object exclude;
    private String file;
    private String path;
    private boolean publish;
    private String interval;
    private Date lastfire;
    private Date nextfire;
    private String misfire = "";
    private String onexception;
    private boolean overwrite = true;
    private String username;
    private String password;
    private String port;
    private String priority = "5";
    private String proxyserver;
    private String proxyport;
    private String proxyuser;
    private String proxypassword;
    private boolean proxypasswordencrypted;
    private String remainingCount;
    private String repeat = "-1";
    private boolean resolveUrl;
    private String retrycount = "3";
    private String status;
    private String seed;
    private String requestTimeOut;

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public boolean isChained() {
        return chained;
    }

    public void setChained(boolean chained) {
        this.chained = chained;
    }

    public String getChianedtasks() {
        return chianedtasks;
    }

    public void setChianedtasks(String chianedtasks) {
        this.chianedtasks = chianedtasks;
    }

    public boolean isClustered() {
        return clustered;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public String getCrontime() {
        return crontime;
    }

    public void setCrontime(String crontime) {
        this.crontime = crontime;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getEventhandler() {
        return eventhandler;
    }

    public void setEventhandler(String eventhandler) {
        this.eventhandler = eventhandler;
    }

    public String getEventhandlerrp() {
        return eventhandlerrp;
    }

    public void setEventhandlerrp(String eventhandlerrp) {
        this.eventhandlerrp = eventhandlerrp;
    }

    public Object getExclude() {
        return exclude;
    }

    public void setExclude(Object exclude) {
        this.exclude = exclude;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public Date getLastfire() {
        return lastfire;
    }

    public void setLastfire(Date lastfire) {
        this.lastfire = lastfire;
    }

    public Date getNextfire() {
        return nextfire;
    }

    public void setNextfire(Date nextfire) {
        this.nextfire = nextfire;
    }

    public String getMisfire() {
        return misfire;
    }

    public void setMisfire(String misfire) {
        this.misfire = misfire;
    }

    public String getOnexception() {
        return onexception;
    }

    public void setOnexception(String onexception) {
        this.onexception = onexception;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProxyserver() {
        return proxyserver;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    public String getProxyport() {
        return proxyport;
    }

    public void setProxyport(String proxyport) {
        this.proxyport = proxyport;
    }

    public String getProxyuser() {
        return proxyuser;
    }

    public void setProxyuser(String proxyuser) {
        this.proxyuser = proxyuser;
    }

    public String getProxypassword() {
        return proxypassword;
    }

    public void setProxypassword(String proxypassword) {
        this.proxypassword = proxypassword;
    }

    public boolean isProxypasswordencrypted() {
        return proxypasswordencrypted;
    }

    public void setProxypasswordencrypted(boolean proxypasswordencrypted) {
        this.proxypasswordencrypted = proxypasswordencrypted;
    }

    public String getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(String remainingCount) {
        this.remainingCount = remainingCount;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public boolean isResolveUrl() {
        return resolveUrl;
    }

    public void setResolveUrl(boolean resolveUrl) {
        this.resolveUrl = resolveUrl;
    }

    public String getRetrycount() {
        return retrycount;
    }

    public void setRetrycount(String retrycount) {
        this.retrycount = retrycount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getRequestTimeOut() {
        return requestTimeOut;
    }

    public void setRequestTimeOut(String requestTimeOut) {
        this.requestTimeOut = requestTimeOut;
    }

    public void setShouldNotMisfire(boolean shouldNotMisfire) {
        this.shouldNotMisfire = shouldNotMisfire;
    }
}
