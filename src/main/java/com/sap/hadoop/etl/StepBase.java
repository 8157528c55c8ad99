/*
 * Base for pipeline steps, each a Thread named after its step. run calls the subclass's execute,
 * logs and flags any Throwable, and marks the step finished. The volatile flags let another thread
 * poll progress without locking. The connection and file system are injected through setAttribute
 * and must be set before the thread starts.
 */
package com.sap.hadoop.etl;

import com.sap.hadoop.conf.IFileSystem;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * A step runs its work in its own thread; Context polls finished() and hasErrorOrException().
 */
public abstract class StepBase extends Thread {
    private final static Logger LOG = Logger.getLogger(StepBase.class.getName());
    protected Connection connection;
    protected IFileSystem fileSystem;
    private volatile boolean finished = false;
    private volatile boolean errorOrException = false;

    public StepBase(String stepName) {
        super(stepName);
    }

    public String getStepName() {
        return getName();
    }

    public void setAttribute(Connection connection) {
        this.connection = connection;
    }

    public void setAttribute(IFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        try {
            execute();
        } catch (Throwable e) {
            LOG.error("Step '" + getStepName() + "' failed", e);
            errorOrException = true;
        } finally {
            // Set in finally so a failed step still reports finished and a poller never waits on
            // it forever.
            finished = true;
        }
    }

    public boolean finished() {
        return finished;
    }

    public boolean hasErrorOrException() {
        return errorOrException;
    }
}
