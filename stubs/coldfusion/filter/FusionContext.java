package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

/**
 * Stand-in for ColdFusion's request context: the current request of this thread (none on scheduler threads).
 * The host's part sets it.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public NeoPageContext pageContext;

    private final String applicationName;

    private final boolean admin;

    public FusionContext(String applicationName, boolean admin, NeoPageContext pageContext) {
        this.applicationName = applicationName;
        this.admin = admin;
        this.pageContext = pageContext;
    }

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext context) {
        CURRENT.set(context);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean isAdmin() {
        return admin;
    }
}
