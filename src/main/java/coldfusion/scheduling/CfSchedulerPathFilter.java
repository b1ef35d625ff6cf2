/*
 * Decides whether the scheduler may run a file, using the paths stored under the
 * schedulerexecutionpaths key of the path filter JSON and the inherited loading, filter-building
 * and checking logic. The constructor builds the filters once, validatePath runs a path through
 * them, and rejections are logged at debug level when the caller asks.
 */
package coldfusion.scheduling;

import coldfusion.log.CFLogs;
import coldfusion.security.AbstractCfPathValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class CfSchedulerPathFilter extends AbstractCfPathValidator {

	/**
	 * Field initializers run before this body, so these assignments replace their empty defaults.
	 */
	public CfSchedulerPathFilter() {
		pathFilterInputs = loadPathFilter(SCHEDULER_EXECUTION_PATHS) + ";";
		filters = createFilters(pathFilterInputs);
	}

	private String defaultAllowedPaths = "";
	private List<Function<String, Status>> filters = new ArrayList<Function<String, Status>>();
	private String pathFilterInputs = "";
	public static final String SCHEDULER_EXECUTION_PATHS = "schedulerexecutionpaths";

	public String getDefaultAllowedPaths() {
		if (defaultAllowedPaths.isEmpty()) {
			defaultAllowedPaths = "";
		}
		return defaultAllowedPaths;
	}

	@Override
	protected void logNoPathsMessage(String key) {
		CFLogs.SERVER_LOG.debug("No paths found for key '" + key + "' in pathfilter.json for scheduler validation");
	}

	@Override
	protected void logParseError(IOException e) {
		CFLogs.SERVER_LOG.error("Error reading path filter JSON file for scheduler validation: " + e.getMessage());
	}

	@Override
	protected void onValidationComplete(Status status, String filePath, boolean logOnFailure) {
		if (status == Status.REJECTED && logOnFailure) {
			CFLogs.SERVER_LOG.debug("File is not allowed for scheduler execution: " + filePath);
		}
	}

	/**
	 * Returns true only for ALLOWED; any other status counts as a refusal, and logOnFailure only
	 * controls the debug message.
	 */
	public boolean validatePath(String filePath, boolean logOnFailure) {
		Status status = checkInput(filePath, filters);
		onValidationComplete(status, filePath, logOnFailure);
		return status == Status.ALLOWED;
	}

}
