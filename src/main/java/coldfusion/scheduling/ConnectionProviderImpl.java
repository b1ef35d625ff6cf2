package coldfusion.scheduling;

import coldfusion.server.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/*
 * Supplies Quartz with connections taken from the connection pool of the
 * datasource configured in CronServiceImpl.
 */
public class ConnectionProviderImpl implements  ConnectionProvider {
    /**
     * Holds only the most recently acquired connection, because each getConnection call replaces
     * it.
     */
    protected Connection con=null;
    public ConnectionProviderImpl() {
    }
    /**
     * This method is used to return a Connection object from the corresponding datasource's connection pool.
     */
    public Connection getConnection()
            throws SQLException {
        // The datasource is looked up by CronServiceImpl.dsname on every call, so a changed name
        // applies to the next connection.
        con = ServiceFactory.getDataSourceService().getDatasource(CronServiceImpl.dsname).getConnection();
        return con;
    }
    /**
     * Closes the Connection most recently acquired, if any.
     */
    public void shutdown()
            throws SQLException {
        if(null!=con){
          con.close();
        }
    }

    public void initialize()
            throws SQLException {

    }
    
}
