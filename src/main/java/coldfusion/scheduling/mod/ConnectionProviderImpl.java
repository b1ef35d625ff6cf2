/*
 * Supplies Quartz with JDBC connections from the datasource named by CronServiceImpl.dsname. Each
 * getConnection call replaces the remembered connection, and shutdown closes the one from the
 * latest call.
 */
package coldfusion.scheduling.mod;

import coldfusion.server.ServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

public class ConnectionProviderImpl implements ConnectionProvider {

    protected Connection con = null;

    @Override
    public Connection getConnection() throws SQLException {
        con = ServiceFactory.getDataSourceService().getDatasource(CronServiceImpl.dsname).getConnection();
        return con;
    }

    @Override
    public void shutdown() throws SQLException {
        if (null != con) {
            con.close();
        }
    }

    @Override
    public void initialize() throws SQLException {

    }
}
