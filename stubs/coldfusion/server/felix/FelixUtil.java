package coldfusion.server.felix;

import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.ServiceException;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Observer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for ColdFusion's OSGi helper: registers a service in the framework under its class name,
 * makes it ServiceFactory's, and starts it; stop unregisters it.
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
        Object service = context.getService(registration.getReference());
        if (service instanceof Observer) {
            // a stopped service no longer hears of seed changes
            try {
                PasswordUtils.getInstance().deleteObserver((Observer) service);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        registration.unregister();
    }
}
