/*
 * Integration tests for pipelines built by ContextFactory, run against the database and file
 * system named in etl.properties. One test builds a diamond of SQL steps and checks the result
 * table and working folder. Another checks that duplicate names, self-dependencies, missing
 * dependencies and cycles raise ETLStepContextException with exact messages. A third expects
 * Context.main's demo pipeline to fail.
 */
package com.sap.hadoop.etl;

import com.sap.hadoop.conf.ConfigurationManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ContextTest {
    private final ConfigurationManager configurationManager;

    public ContextTest() throws Exception {
        configurationManager = new ConfigurationManager("demo_user", "<password>");
    }

    private static SQLStep sqlStep(String name, String sql) {
        SQLStep step = new SQLStep(name);
        step.setSql(sql);
        return step;
    }

    @Test
    public void demoFailsOnMissingTable() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> Context.main(new String[0]));
        assertEquals("\"bad sql\" got an exception!!!", e.getMessage());
    }

    @Test(timeout = 60000)
    public void pipelineRunsEachStepAfterItsDependencies() throws Exception {
        IContext context = ContextFactory.createContext(configurationManager);
        // Removes the working folder first so the later isDirectory check reflects this run;
        // File.delete only removes a file or empty directory.
        new File(context.getRemoteWorkingFolder()).delete();
        SQLStep create = sqlStep("create", "CREATE TABLE pipeline_rows (id INT)");
        context.addStep(create);
        context.addStep(sqlStep("insert1", "INSERT INTO pipeline_rows VALUES (1)"), "create");
        // Dependencies may be named by string or by step object; both inserts depend only on
        // create, not on each other.
        context.addStep(sqlStep("insert2", "INSERT INTO pipeline_rows VALUES (2)"), create);
        // count waits for both inserts, so it sees exactly two rows.
        context.addStep(sqlStep("count", "CREATE TABLE pipeline_count AS SELECT COUNT(*) AS n FROM pipeline_rows"), "insert1", "insert2");
        context.runSteps();

        try (Connection connection = configurationManager.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT n FROM pipeline_count")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
        assertTrue(new File(context.getRemoteWorkingFolder()).isDirectory());
    }

    @Test(timeout = 60000)
    public void setupErrorsAreRejected() throws Exception {
        IContext context = ContextFactory.createContext(configurationManager);
        context.addStep(sqlStep("a", "SELECT 1"));
        // A duplicate name with overwrite false is rejected at addStep, not deferred to runSteps.
        Exception e = assertThrows(ETLStepContextException.class, () -> context.addStep(sqlStep("a", "SELECT 1"), null, false));
        assertEquals("Step 'a' already exist and overwrite flag is false", e.getMessage());

        IContext selfDependent = ContextFactory.createContext(configurationManager);
        selfDependent.addStep(sqlStep("a", "SELECT 1"), "a");
        // A self-dependency passes addStep and is only reported by runSteps; the message's leading
        // space is matched exactly.
        e = assertThrows(ETLStepContextException.class, selfDependent::runSteps);
        assertEquals(" Step 'a' can not depend on itself", e.getMessage());

        IContext missing = ContextFactory.createContext(configurationManager);
        missing.addStep(sqlStep("b", "SELECT 1"), "x", "y");
        e = assertThrows(ETLStepContextException.class, missing::runSteps);
        assertEquals("When validating \"b\", some of its dependency steps do not exist: \"x\",\"y\"", e.getMessage());

        IContext cycle = ContextFactory.createContext(configurationManager);
        // a and b depend on each other while c is independent, so the cycle is reported even
        // though c could run.
        cycle.addStep(sqlStep("a", "SELECT 1"), "b");
        cycle.addStep(sqlStep("b", "SELECT 1"), "a");
        cycle.addStep(sqlStep("c", "SELECT 1"));
        e = assertThrows(ETLStepContextException.class, cycle::runSteps);
        assertEquals("Some steps depend on each other in a cycle", e.getMessage());
    }
}
