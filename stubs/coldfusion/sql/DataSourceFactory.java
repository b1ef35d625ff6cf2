package coldfusion.sql;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for ColdFusion's datasource service: the datasources named in lib/neo-datasource.properties
 * (name.url, name.username, name.password, name.database).
 */
public class DataSourceFactory {

    private static final DataSourceFactory INSTANCE = new DataSourceFactory();

    public static DataSourceFactory getInstance() {
        return INSTANCE;
    }

    public CFDataSource getDatasource(String name) {
        return getDataSource(name);
    }

    /** CronServiceImpl reaches this one by reflection. */
    private CFDataSource getDataSource(String name) {
        Properties props = new Properties();
        File file = new File(ServiceFactory.getRuntimeService().getLibDir(), "neo-datasource.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String url = props.getProperty(name + ".url");
        if (null == url) {
            throw new IllegalArgumentException("Datasource " + name + " is not defined");
        }
        return new CFDataSource(new DataSourceDef(url, props.getProperty(name + ".username"),
                props.getProperty(name + ".password"), props.getProperty(name + ".database")));
    }
}
