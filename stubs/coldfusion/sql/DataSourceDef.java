package coldfusion.sql;

/**
 * Stand-in for ColdFusion's datasource definition.
 */
public class DataSourceDef {

    final String url;

    final String username;

    final String password;

    private final String database;

    DataSourceDef(String url, String username, String password, String database) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.database = database;
    }

    public String getDatabase() {
        return database;
    }

    public String getSid() {
        return database;
    }
}
