/*
 * Declares the two file operations steps receive, with paths as plain strings.
 */
package com.sap.hadoop.conf;

import java.io.IOException;

public interface IFileSystem {
    boolean exists(String path) throws IOException;

    boolean mkdirs(String path) throws IOException;
}
