/*
 * Defines a step pipeline: steps are registered with optional dependencies given as names or step
 * objects, then runSteps validates and executes them.
 */
package com.sap.hadoop.etl;

import java.util.List;

public interface IContext {
    String getRemoteWorkingFolder();

    void addStep(StepBase step, List<String> dependencyStepNames, boolean overwrite) throws ETLStepContextException;

    void addStep(StepBase step) throws ETLStepContextException;

    void addStep(StepBase step, String... dependencyStepNames) throws ETLStepContextException;

    void addStep(StepBase step, StepBase... dependencyStepBases) throws ETLStepContextException;

    void runSteps() throws Exception;
}
