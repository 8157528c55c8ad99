package com.sap.hadoop.etl;

import java.sql.Statement;

/**
 * Executes its SQL, as given, on the connection that Context hands it.
 */
public class SQLStep extends StepBase {
    private String sql;

    public SQLStep(String stepName) {
        super(stepName);
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    protected void execute() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
