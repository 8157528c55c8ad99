package com.sap.hadoop.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

/**
 * Holds the user's credentials and the settings read from etl.properties on the classpath: the
 * JDBC URL, the Hadoop file system URI and the remote working folder.
 */
public class ConfigurationManager {
    private final Properties settings = new Properties();
    private final String user;
    private final String password;

    public ConfigurationManager(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        try (InputStream in = ConfigurationManager.class.getResourceAsStream("/etl.properties")) {
            settings.load(in);
        }
    }

    public String getRemoteFolder() {
        return settings.getProperty("remote.folder");
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("jdbc.url"), user, password);
    }

    public IFileSystem getFileSystem() throws IOException {
        return new HadoopFileSystem(FileSystem.get(URI.create(settings.getProperty("fs.uri")), new Configuration()));
    }
}
