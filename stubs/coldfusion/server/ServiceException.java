package coldfusion.server;

/**
 * Stand-in for ColdFusion's checked service exception.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
