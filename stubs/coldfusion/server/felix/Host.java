package coldfusion.server.felix;

import coldfusion.scheduling.mod.SchedulerActivator;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;

/**
 * Stand-in for the ColdFusion server's start: an embedded Felix framework in which the scheduler bundle's
 * activator is started; it runs until standard input ends, then stops the bundle and the framework.
 */
public class Host {

    private final Felix framework;

    private final SchedulerActivator activator = new SchedulerActivator();

    public Host() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new Felix(config);
        framework.start();
        activator.start(framework.getBundleContext());
    }

    public void stop() throws Exception {
        activator.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        System.out.println("Scheduler started; end the input (Ctrl-D) to stop.");
        System.in.transferTo(OutputStream.nullOutputStream());
        host.stop();
        System.out.println("Scheduler stopped.");
    }
}
