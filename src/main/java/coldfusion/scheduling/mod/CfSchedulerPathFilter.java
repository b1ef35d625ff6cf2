package coldfusion.scheduling.mod;

import coldfusion.log.CFLogs;
import coldfusion.security.AbstractCfPathValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * CFML Scheduler-specific path validator that reads its configuration
 * from pathfilter.json.
 * 
 * Key behaviors:
 * - Reads configuration from pathfilter.json
 * - Uses key "schedulerexecutionpaths"
 * - Default allowed paths: none (empty)
 */
public class CfSchedulerPathFilter extends AbstractCfPathValidator {

    /** The key in pathfilter.json for scheduler execution paths */
    public static final String SCHEDULER_EXECUTION_PATHS = "schedulerexecutionpaths";

    /**
     * Constructor that loads configuration from pathfilter.json
     * for scheduler execution path validation.
     */
    public CfSchedulerPathFilter() {
        // Load scheduler-specific configuration from pathfilter.json
        this.pathFilterInputs = loadPathFilter(SCHEDULER_EXECUTION_PATHS) + ";";
        // Field initializers run before this constructor body, so these two assignments are the
        // values that remain. A ';' is appended so the filter input always ends with a separator,
        // even when no paths are configured.
        this.filters = createFilters(pathFilterInputs);
    }

    /** Default allowed paths */
    private String defaultAllowedPaths = "";

    /** The filter functions built from configuration */
    private List<Function<String, Status>> filters = new ArrayList<>();

    /** The path filter configuration string */
    private String pathFilterInputs = "";

    /**
     * Returns the default allowed paths.
     */
    public String getDefaultAllowedPaths() {
        // Always the empty string. This class adds no built-in allowed paths, so only entries
        // under SCHEDULER_EXECUTION_PATHS can allow a path.
        return defaultAllowedPaths;
    }

    /**
     * Validates a file path against the scheduler execution path filter with optional logging control.
     *
     * @param filePath - the path to validate
     * @param logOnFailure - if true, logs when path validation fails
     * @return true if the path is allowed, false otherwise
     */
    public boolean validatePath(String filePath, boolean logOnFailure) {
        // Any status other than ALLOWED rejects the path.
        Status result = checkInput(filePath, this.filters);

        // The completion hook runs for every result, before returning. logOnFailure only controls
        // logging, never the outcome.
        onValidationComplete(result, filePath, SCHEDULER_EXECUTION_PATHS, logOnFailure);

        // Only an explicitly allowed path passes
        return result == Status.ALLOWED;
    }

    @Override
    protected void logNoPathsWarning(String key) {
        CFLogs.SERVER_LOG.debug("No paths found for key '" + key +
                "' in pathfilter.json for scheduler validation");
    }

    @Override
    protected void logParseError(IOException e) {
        // Only the exception message is logged, not the stack trace.
        CFLogs.SERVER_LOG.error("Error reading path filter JSON file for scheduler validation: " + e.getMessage());
    }
}
