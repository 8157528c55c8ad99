/*
 * Checked exception for step setup and validation failures, built from a message or a cause.
 */
package com.sap.hadoop.etl;

public class ETLStepContextException extends Exception {
    public ETLStepContextException(String message) {
        super(message);
    }

    public ETLStepContextException(Throwable cause) {
        super(cause);
    }
}
