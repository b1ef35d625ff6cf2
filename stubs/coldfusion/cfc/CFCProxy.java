package coldfusion.cfc;

import coldfusion.log.CFLogs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in for ColdFusion's component proxy. The CFML engine is not here: the proxy needs the component file,
 * and a call is logged (component, method, arguments) and returns nothing.
 */
public class CFCProxy {

    private final String component;

    private boolean schedulerEvent;

    public CFCProxy(String component, boolean invokeOnRequest) throws FileNotFoundException {
        if (!new File(component).isFile()) {
            throw new FileNotFoundException("Component " + component + " not found");
        }
        this.component = component;
    }

    public void setSchedulerEvent(boolean schedulerEvent) {
        this.schedulerEvent = schedulerEvent;
    }

    public Object invoke(String method, Object[] args) {
        CFLogs.APPLICATION_LOG.info("Invoked " + component + " " + method + " " + Arrays.toString(args));
        return null;
    }
}
