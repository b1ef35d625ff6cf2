package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ColdFusion's path validator: reads lib/pathfilter.json, whose entries are separated by ';' with
 * '*' as wildcard. A path is ALLOWED only when an entry matches it, REJECTED otherwise.
 */
public abstract class AbstractCfPathValidator {

    public enum Status {
        ALLOWED, REJECTED
    }

    protected String loadPathFilter(String key) {
        File file = new File(ServiceFactory.getRuntimeService().getLibDir(), "pathfilter.json");
        try {
            String paths = new JSONObject(Files.readString(file.toPath())).optString(key, "");
            if (paths.trim().isEmpty()) {
                logNoPathsWarning(key);
            }
            return paths;
        } catch (IOException | JSONException e) {
            logParseError(e instanceof IOException ? (IOException) e : new IOException(e));
            return "";
        }
    }

    protected List<Function<String, Status>> createFilters(String inputs) {
        List<Function<String, Status>> filters = new ArrayList<>();
        for (String entry : inputs.split(";")) {
            if (!entry.trim().isEmpty()) {
                Pattern p = Pattern.compile(Pattern.quote(entry.trim()).replace("*", "\\E.*\\Q"));
                filters.add(path -> p.matcher(path).matches() ? Status.ALLOWED : null);
            }
        }
        return filters;
    }

    protected Status checkInput(String input, List<Function<String, Status>> filters) {
        if (null == input) {
            return Status.REJECTED;
        }
        String path = Paths.get(input).normalize().toString();
        for (Function<String, Status> filter : filters) {
            Status status = filter.apply(path);
            if (null != status) {
                return status;
            }
        }
        return Status.REJECTED;
    }

    protected void onValidationComplete(Status result, String input, String key, boolean logOnFailure) {
        if (Status.ALLOWED != result && logOnFailure) {
            CFLogs.SERVER_LOG.warn("The path " + input + " is not allowed by " + key + " in pathfilter.json");
        }
    }

    protected abstract void logNoPathsWarning(String key);

    protected abstract void logParseError(IOException e);
}
