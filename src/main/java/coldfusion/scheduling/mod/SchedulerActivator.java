package coldfusion.scheduling.mod;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * SchedulerActivator is responsible to initialize the Schedule API and publish it using OSGi.
 * Scheduler is exported as a service, so that this service can be used by any bundle.
 */
public class SchedulerActivator implements BundleActivator
{
	private ServiceRegistration serviceReg;	
	private String bundleName = "scheduler";
        
	@Override
        public void start( BundleContext context ) throws ServiceException
	{				
		// The scheduler configuration is read from neo-cron.xml in the runtime lib directory.
		File config = new File(ServiceFactory.getRuntimeService().getLibDir()+ File.separator + "neo-cron.xml");
                try{
                    // Registered under the CronService interface name. serviceReg stays null if
                    // this fails.
                    serviceReg = FelixUtil.startBundle(context, bundleName, CronService.class.getName(), 
                            new CronServiceImpl(config), null);
		} catch(ServiceException se) {
		    CFLogs.APPLICATION_LOG.error(se);
		    // Rethrown after logging, so the bundle fails to start.
		    throw se;
		}
        }
		
    @Override
	public void stop(BundleContext context)
	{
		// Start failed or never ran, so there is nothing to stop.
		if (null == serviceReg) {
			return;
		}
		CronService cs = (CronService) context.getService(serviceReg.getReference());
		// The service is stopped before its bundle registration is removed.
		cs.stop();
		FelixUtil.stopBundle(bundleName,context,serviceReg);
	}
	
}
