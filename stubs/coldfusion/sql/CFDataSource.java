package coldfusion.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for ColdFusion's datasource: connections through DriverManager.
 */
public class CFDataSource {

    private final DataSourceDef def;

    CFDataSource(DataSourceDef def) {
        this.def = def;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(def.url, def.username, def.password);
    }

    public DataSourceDef getDataSourceDef() {
        return def;
    }
}
