/*
 * Adapts a Hadoop FileSystem to IFileSystem by wrapping each string path in a Hadoop Path and
 * forwarding the call.
 */
package com.sap.hadoop.conf;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Hands each call on to Hadoop's FileSystem.
 */
public class HadoopFileSystem implements IFileSystem {
    private final FileSystem fileSystem;

    /**
     * ConfigurationManager builds the wrapped FileSystem from its fs.uri setting.
     */
    public HadoopFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public boolean exists(String path) throws IOException {
        return fileSystem.exists(new Path(path));
    }

    @Override
    public boolean mkdirs(String path) throws IOException {
        return fileSystem.mkdirs(new Path(path));
    }
}
