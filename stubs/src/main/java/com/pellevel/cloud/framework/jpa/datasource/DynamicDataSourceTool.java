// Stand-in for the framework's tenant data-source lookup (settings framework.datasource.*).
package com.pellevel.cloud.framework.jpa.datasource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import javax.sql.DataSource;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

@Component
public class DynamicDataSourceTool {

    /** Database name in jdbc:xxx://host:port/NAME?params */
    private static final String DB_IN_URL = "^(jdbc:[^/]*//[^/]+/)([^?;]*)(.*)$";

    private static final Map<String, DataSource> OTHERS = new ConcurrentHashMap<>();
    private static boolean dbSub;
    private static String dbName;
    private static String slaveDb;
    private static String dialect;
    private static DataSource appDataSource;
    private static String url;
    private static String username;
    private static String password;

    public DynamicDataSourceTool(DataSource dataSource,
                                 @Value("${framework.datasource.db-sub:false}") boolean dbSub,
                                 @Value("${framework.datasource.db-name:}") String dbName,
                                 @Value("${framework.datasource.slave-db:}") String slaveDb,
                                 @Value("${framework.datasource.dialect:}") String dialect,
                                 @Value("${spring.datasource.url}") String url,
                                 @Value("${spring.datasource.username:}") String username,
                                 @Value("${spring.datasource.password:}") String password) {
        DynamicDataSourceTool.appDataSource = dataSource;
        DynamicDataSourceTool.dbSub = dbSub;
        // Without db-name, the database of spring.datasource.url is the application's database.
        DynamicDataSourceTool.dbName = StringUtils.hasText(dbName) ? dbName : url.replaceFirst(DB_IN_URL, "$2");
        DynamicDataSourceTool.slaveDb = slaveDb;
        DynamicDataSourceTool.dialect = dialect;
        DynamicDataSourceTool.url = url;
        DynamicDataSourceTool.username = username;
        DynamicDataSourceTool.password = password;
    }

    public static boolean isDBSub() {
        return dbSub;
    }

    public static String getDbName() {
        return dbName;
    }

    public static String getSlaveDb() {
        return slaveDb;
    }

    public static String getDialect() {
        return dialect;
    }

    /** The application's DataSource for db-name; otherwise one for that database on the same server, same user. */
    public static DataSource getDataSource(String database) {
        if (database.equals(dbName)) {
            return appDataSource;
        }
        return OTHERS.computeIfAbsent(database, db -> DataSourceBuilder.create()
                .url(url.replaceFirst(DB_IN_URL, "$1" + Matcher.quoteReplacement(db) + "$3"))
                .username(username).password(password).build());
    }
}
