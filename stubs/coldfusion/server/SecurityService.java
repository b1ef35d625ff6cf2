package coldfusion.server;

import coldfusion.filter.FusionContext;

/**
 * Stand-in for ColdFusion's security service: the administrator is the current request's FusionContext
 * when that context is the administrator's.
 */
public class SecurityService {

    public boolean isAdminUser() {
        FusionContext context = FusionContext.getCurrent();
        return null != context && context.isAdmin();
    }

    public void authenticateAdmin() {
        if (!isAdminUser()) {
            throw new SecurityException("The administrator must be logged in for this operation");
        }
    }
}
