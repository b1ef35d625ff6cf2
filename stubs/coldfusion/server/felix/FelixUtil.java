package coldfusion.server.felix;

import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.ServiceException;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for ColdFusion's OSGi helper: registers a service in the framework under its class name,
 * makes it ServiceFactory's, and starts it.
 */
public class FelixUtil {

    public static ServiceRegistration startBundle(BundleContext context, String bundleName, String className,
            Object service, Dictionary properties) throws ServiceException {
        ServiceRegistration registration = context.registerService(className, service, properties);
        if (service instanceof CronService) {
            ServiceFactory.setCronService((CronService) service);
        }
        try {
            ((ServiceBase) service).start();
        } catch (coldfusion.server.ServiceException e) {
            registration.unregister();
            throw new ServiceException(e);
        }
        return registration;
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
        registration.unregister();
    }
}
